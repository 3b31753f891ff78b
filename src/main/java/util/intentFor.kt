package util

import android.content.Intent
import service.AppHolder
import kotlin.reflect.KClass

/** An explicit intent for one of this app's services. */
fun intentFor(service: KClass<*>) = Intent(AppHolder.application, service.java)

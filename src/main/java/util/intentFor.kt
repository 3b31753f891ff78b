/*
 * Caches one Intent per service class in a concurrent map, created on the first request.
 */
package util

import android.content.Intent
import service.AppHolder
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Entries are only ever added, never removed.
 */
private val intents = ConcurrentHashMap<KClass<*>, Intent>()

/** An explicit intent for one of this app's services: one instance per service, so callers compare it by identity. */
fun intentFor(service: KClass<*>): Intent = intents.getOrPut(service) { Intent(AppHolder.application, service.java) }

/*
 * Gives ServiceStarter a context to work in and the scope that bounds its coroutines.
 */
package app.service2

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** A service that ServiceStarter runs for: the service and the scope its work runs in. */
interface StartLimit {
    val service: Context
    val scope: CoroutineScope
}

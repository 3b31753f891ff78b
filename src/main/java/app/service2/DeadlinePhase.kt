/*
 * A Kotlin object, so every caller locks the very same Mutex.
 */
package app.service2

import kotlinx.coroutines.sync.Mutex

/** The one lock that GuardedRunner actions run under. */
object DeadlinePhase {
    @JvmField
    val mutex = Mutex()
}

/*
 * The teardown hook for runtime modules and the single coroutine mutex they share.
 */
package modules

import kotlinx.coroutines.sync.Mutex

/** A part installed at run time; torn down in reverse order under ModuleLock. */
interface Module {
    fun uninstall()
}

object ModuleLock {
    @JvmField
    val mutex = Mutex()
}

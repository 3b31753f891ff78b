/*
 * Runs one of five suspend jobs chosen by kind, casting the untyped arguments as each job needs.
 * The jobs cache a package icon as a webp file, run DispatchedTask against the ProxyController's
 * handle in two argument shapes, bind a service for the life of a ProducerScope, or cancel a job
 * and uninstall modules under a shared mutex. Arguments that do not match the kind fail with
 * ClassCastException.
 */
package snapshot

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import modules.Module
import modules.ModuleLock
import service.AppHolder
import service.BindingConnection
import service.MainThreadPoster
import service.ProxyController
import tasks.DispatchedTask
import util.writeToFile
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class MultiTask(
    private val kind: Int,
    private val arg1: Any?,
    private val arg2: Any?,
    private val holder: Any? = null
) {
    /**
     * Any kind outside 0 to 3 falls through to flushModules.
     */
    suspend operator fun invoke(): Any? = when (kind) {
        0 -> packageIcon(arg1 as PackageManager, arg2 as String)
        1 -> kind1()
        2 -> kind2()
        3 -> bindService()
        else -> flushModules()
    }

    private suspend fun packageIcon(pm: PackageManager, pkg: String): String {
        val context = AppHolder.application!!
        val iconDir = File(context.cacheDir, "icons").also { it.mkdirs() }

        try {
            val packageInfo = pm.getPackageInfo(pkg, 0)
            val lastUpdateTime = packageInfo.lastUpdateTime
            // The name embeds lastUpdateTime, so after an app update the older cached file no
            // longer matches this name.
            val iconFile = File(iconDir, "${pkg}_${lastUpdateTime}.webp")

            val oneDayMillis = TimeUnit.DAYS.toMillis(1)
            val currentTime = System.currentTimeMillis()

            // A cached icon is reused only if it was written within the last day; one written 25
            // hours ago is regenerated.
            if (iconFile.exists() && (currentTime - iconFile.lastModified()) <= oneDayMillis) {
                return iconFile.absolutePath
            }

            // Deletes the files that AttemptFileFilter accepts for this package before the new
            // icon is written.
            iconDir.listFiles(AttemptFileFilter(pkg))?.forEach { it.delete() }

            val drawable = pm.getApplicationIcon(pkg)
            drawable.writeToFile(iconFile)

            return iconFile.absolutePath
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("[FlClash]", "[pkg-icon] fallback: $pkg", e)
            // Any other failure, such as an unknown package, returns one shared default icon,
            // written only the first time it is needed.
            val defaultFile = File(iconDir, "default_icon.webp")
            if (!defaultFile.exists()) {
                pm.defaultActivityIcon.writeToFile(defaultFile)
            }
            return defaultFile.absolutePath
        }
    }

    private suspend fun kind1(): Any? {
        val holder = holder as ProxyController
        // Suspends until state emits a non-null pair; a null first element or a null task result
        // ends in the exception below.
        val e = holder.state.filterNotNull().first()
        e.first?.let { p ->
            val r = withContext(Dispatchers.Default) {
                DispatchedTask(p, arg2 as String, arg1 as String)()
            }
            if (r != null) return r
        }
        throw Exception(e.second as String?)
    }

    private suspend fun kind2(): Any? {
        val holder = holder as ProxyController
        val e = holder.state.filterNotNull().first()
        @Suppress("UNCHECKED_CAST")
        e.first?.let { p ->
            val r = withContext(Dispatchers.Default) {
                DispatchedTask(p, arg1 as Function1<*, *>?, arg2 as HashMap<String, Int>)()
            }
            if (r != null) return r
        }
        throw Exception(e.second as String?)
    }

    private suspend fun bindService(): Any? {
        val context = arg1 as Context
        val scope = holder as ProducerScope<*>
        val connection = BindingConnection(scope)
        val result = withContext(Dispatchers.Main) {
            DispatchedTask(
                context,
                arg2 as Intent,
                connection
            )()
        }
        // A false bind result throws IllegalStateException so the caller can retry.
        if (!(result as Boolean)) error("bindService() failed, will retry")

        val receiver = MainThreadPoster(context, connection, scope)
        // Suspends until the producer scope closes, then runs the receiver as the close handler.
        scope.awaitClose(receiver)

        return Unit
    }

    private suspend fun flushModules(): Any? {
        ((arg1 as AtomicReference<*>).get() as Job?)?.cancelAndJoin()
        ModuleLock.mutex.lock()
        try {
            @Suppress("UNCHECKED_CAST")
            val moduleList = arg2 as ArrayList<Module>
            // Uninstall modules in reverse order
            val iterator = moduleList.asReversed().iterator()
            while (iterator.hasNext()) {
                val module = iterator.next()
                try {
                    module.uninstall()
                } catch (e: Throwable) {
                    AppHolder.logDebug("[g0a] module uninstall failed: ${module.javaClass.simpleName}: ${e.message}")
                }
            }
            moduleList.clear()
        } finally {
            ModuleLock.mutex.unlock()
        }
        return Unit
    }
}

/*
 * Static suspend entry points that forward to sendEvent and Drawable.writeToFile, so Java code can
 * call them by name.
 */
package support

import android.graphics.drawable.Drawable
import app.bridge.ClashServicePlugin
import snapshot.sendEvent
import util.writeToFile
import java.io.File

/** The names ContinuationDeferred and ContinuationFileRead resume. */
object ChannelSender {
    @JvmStatic
    suspend fun send(plugin: ClashServicePlugin, event: String) = sendEvent(plugin, event)

    @JvmStatic
    suspend fun read(drawable: Drawable, file: File) = drawable.writeToFile(file)
}

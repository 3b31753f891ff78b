/*
 * Renders the drawable to a bitmap on the Default dispatcher, then compresses it into the file on
 * the IO dispatcher.
 */
package util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snapshot.SnapshotCandidateTask
import java.io.File

/** Renders the drawable at 128 by 128 (SnapshotCandidateTask mode 1) and writes it to file as WEBP. */
@Suppress("UNCHECKED_CAST")
suspend fun Drawable.writeToFile(file: File) {
    val bitmap = withContext(Dispatchers.Default, SnapshotCandidateTask(this, null, 1) as suspend CoroutineScope.() -> Bitmap)
    withContext(Dispatchers.IO) {
        // WEBP is written at quality 100, and the file is created or truncated. use closes the
        // stream even if compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.WEBP, 100, it) }
    }
}

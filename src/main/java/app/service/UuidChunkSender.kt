package app.service

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import util.Utils
import java.util.UUID

class UuidChunkSender(private val payload: String?, private val target: UploadTarget) {
    suspend fun run() {
        runCatching {
            // One request id is shared by every chunk of this run; a null payload sends nothing,
            // and errors are discarded, but a cancellation is passed on.
            val requestId = UUID.randomUUID().toString()
            val chunks = if (payload != null) Utils.toChunks(payload) else emptyList()
            chunks.forEachIndexed { index, bytes ->
                suspendCancellableCoroutine<Unit> { c -> target.sendChunk(requestId, bytes, index == chunks.lastIndex, ChunkCallback(c, 2)) }
            }
        }.onFailure { if (it is CancellationException) throw it }
    }
}

/*
 * Sends a string payload to a sink in chunks, or merges several flows into one collector,
 * depending on kind. The merge path launches one producer per source in the given scope. Each
 * producer feeds an indexed channel, and the last producer to finish closes it, which ends the
 * receive loop. The merger gets the latest value of every source once all of them have emitted.
 * Only the constructor arguments that the chosen kind uses need to be set; those arguments are
 * force-unwrapped.
 */
package app.service

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import util.Utils
import java.util.concurrent.atomic.AtomicInteger

class ChunkDispatcher(
    private val kind: Int,
    private val input: String? = null,
    private val sink: ChunkSink? = null,
    private val scope: CoroutineScope? = null,
    private val sources: Array<Flow<Any?>>? = null,
    private val merger: (suspend FlowCollector<Any?>.(Array<Any?>) -> Unit)? = null,
    private val collector: FlowCollector<Any?>? = null,
) {
    suspend fun run() {
        when (kind) {
            // Any exception, including a null sink, is caught by runCatching and discarded; a
            // cancellation is passed on.
            0, 1 -> runCatching {
                val payload = input
                val chunks = if (payload != null) Utils.toChunks(payload) else emptyList()
                // Kind 1 sends one empty chunk flagged last when a non-null payload yields no
                // chunks, while kind 0 sends nothing then.
                val effective = if (kind == 1 && payload != null && chunks.isEmpty()) listOf(ByteArray(0)) else chunks
                // Each send suspends until its continuation is resumed, so chunks go out one at a
                // time in order.
                effective.forEachIndexed { index, bytes ->
                    suspendCancellableCoroutine<Unit> { c -> sink!!.sendChunk(bytes, index == effective.lastIndex, ChunkCallback(c, kind)) }
                }
            }.onFailure { if (it is CancellationException) throw it }
            else -> mergeSources(
                scope = scope!!,
                sources = sources!!,
                merger = merger!!,
                collector = collector!!,
            )
        }
    }

    private suspend fun mergeSources(
        scope: CoroutineScope,
        sources: Array<Flow<Any?>>,
        merger: suspend FlowCollector<Any?>.(Array<Any?>) -> Unit,
        collector: FlowCollector<Any?>,
    ) {
        val count = sources.size
        // With no sources the collector receives nothing.
        if (count == 0) return
        // Unset marks a slot with no value yet, so a null emitted by a source still counts as
        // present.
        val latest = Array<Any?>(count) { Unset }
        val channel = Channel<IndexedValue<Any?>>(count)
        val remaining = AtomicInteger(count)
        val producers = sources.mapIndexed { i, source ->
            scope.launch {
                try {
                    source.collect { value -> channel.send(IndexedValue(i, value)) }
                } finally {
                    // Only the producer that brings the counter to zero closes the channel,
                    // whether it finished, failed or was cancelled.
                    if (remaining.decrementAndGet() == 0) channel.close()
                }
            }
        }
        var absent = count
        // Each slot holds the round in which that source last delivered; epoch is a byte and
        // cycles through 256 values.
        val lastEpoch = ByteArray(count)
        var epoch: Byte = 0
        // However the loop ends, producers still running are cancelled with it.
        try {
            while (true) {
                epoch = (epoch + 1).toByte()
                // A closed channel yields null and ends the loop.
                var element = channel.receiveCatching().getOrNull() ?: break
                // Take already buffered updates until a source repeats within this round
                while (true) {
                    // Buffered updates (0,a),(1,b),(0,c) form one round: a and b are stored, then
                    // c overwrites a and ends the batch, so the merger sees [c, b].
                    val index = element.index
                    val previous = latest[index]
                    latest[index] = element.value
                    if (previous === Unset) absent--
                    if (lastEpoch[index] == epoch) break
                    lastEpoch[index] = epoch
                    element = channel.tryReceive().getOrNull() ?: break
                }
                // The merger runs at most once per round, and only after every source has
                // delivered.
                if (absent == 0) {
                    merger(collector, latest)
                }
            }
        } finally {
            // Leaving the loop through any path cancels producers still running.
            producers.forEach { it.cancel() }
        }
    }
}

private object Unset

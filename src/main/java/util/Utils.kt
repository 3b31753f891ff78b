/*
 * Splits strings into 64 KiB byte chunks and builds service intents.
 */
package util

import kotlin.reflect.KClass

object Utils {
    private const val CHUNK_SIZE = 64 * 1024

    /** The string's UTF-8 bytes in binder-sized chunks; none for an empty string. */
    @JvmStatic
    fun toChunks(s: String): List<ByteArray> = s.toByteArray().asList().chunked(CHUNK_SIZE) { it.toByteArray() }

    fun serviceIntent(service: KClass<*>) = intentFor(service)
}

/*
 * Joins byte chunks back into one string.
 */
package support

object ChunkJoiner {
    /** The chunks' bytes in order, decoded as UTF-8: the inverse of Utils.toChunks. */
    @JvmStatic
    fun join(chunks: List<*>): String {
        val out = java.io.ByteArrayOutputStream()
        // Each element must be a ByteArray, or the cast throws. An empty list gives an empty
        // string.
        for (chunk in chunks) out.write(chunk as ByteArray)
        return out.toString(Charsets.UTF_8.name())
    }
}

/*
 * Follows a byte stream of frames, each led by a 4-byte big-endian length, and validates only the
 * lengths. Frame bodies are skipped, not stored. State carries over between accept calls, so a
 * header or a body may be split across chunks. A length of zero or above maximum throws
 * IOException.
 */
package app.ralritix.drop

import java.io.IOException

/** Rejects malformed peer-controlled BLE length prefixes. */
class BleFrameGuard(private val maximum: Int = 8192) {
    /**
     * Counts prefix bytes read so far (0–3), while size accumulates their value.
     */
    private var headerBytes = 0
    private var size = 0L
    private var bodyRemaining = 0

    fun accept(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset) {
        // Written as offset <= bytes.size - length so that offset + length cannot overflow.
        require(offset >= 0 && length >= 0 && offset <= bytes.size - length)
        var position = offset
        val end = offset + length
        while (position < end) {
            if (bodyRemaining > 0) {
                val consumed = minOf(bodyRemaining, end - position)
                bodyRemaining -= consumed
                position += consumed
                continue
            }
            // Big-endian accumulation: the prefix 00 00 01 00 yields 256.
            size = (size shl 8) or (bytes[position].toLong() and 0xff)
            position++
            headerBytes++
            if (headerBytes == 4) {
                if (size !in 1..maximum.toLong()) throw IOException("Ugyldig Bluetooth-rammelengde.")
                bodyRemaining = size.toInt()
                headerBytes = 0
                size = 0
            }
        }
    }
}

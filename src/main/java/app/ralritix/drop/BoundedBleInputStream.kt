/*
 * Buffers byte chunks pushed by offer for a blocking reader and limits the total of unread bytes
 * to capacity. Each chunk is passed to BleFrameGuard before a copy is queued, and read drains the
 * head chunk, zeroing it once it is empty. close records a failure that ends both sides: later
 * offers and reads throw, and queued data is wiped.
 */
package app.ralritix.drop

import java.io.IOException
import java.io.InputStream
import java.util.ArrayDeque

class BoundedBleInputStream(
    private val capacity: Int = 16_392,
) : InputStream() {
    private val monitor = Object()
    private val frames = BleFrameGuard()
    private val queue = ArrayDeque<ByteArray>()
    private var queued = 0
    private var headOffset = 0
    private var failure: IOException? = null

    fun offer(bytes: ByteArray) {
        synchronized(monitor) {
            failure?.let { throw it }
            // A chunk that would push unread bytes past capacity is rejected whole rather than
            // partly queued; with the default 16,392 and 16,000 bytes queued, a 500-byte chunk
            // throws.
            if (bytes.isEmpty() || bytes.size > capacity - queued) {
                throw IOException("Bluetooth-bufferen er full eller pakken er tom.")
            }
            frames.accept(bytes)
            queue.addLast(bytes.copyOf())
            queued += bytes.size
            monitor.notifyAll()
        }
    }

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
        if (length == 0) return 0
        synchronized(monitor) {
            // Reads wait without a timeout until data arrives or close records a failure; after
            // close they throw instead of returning -1.
            while (queue.isEmpty() && failure == null) monitor.wait()
            failure?.let { throw it }
            val source = queue.first()
            val count = minOf(length, source.size - headOffset)
            source.copyInto(buffer, offset, headOffset, headOffset + count)
            headOffset += count
            queued -= count
            if (headOffset == source.size) {
                queue.removeFirst().fill(0)
                headOffset = 0
            }
            return count
        }
    }

    override fun available(): Int = synchronized(monitor) { queued }

    override fun close() {
        synchronized(monitor) {
            if (failure == null) failure = IOException("Bluetooth-forbindelsen er lukket.")
            queue.forEach { it.fill(0) }
            queue.clear()
            queued = 0
            headOffset = 0
            monitor.notifyAll()
        }
    }
}

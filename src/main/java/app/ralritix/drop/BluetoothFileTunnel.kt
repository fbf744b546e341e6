/*
 * Carries a byte stream over a JSON message channel as numbered Base64 fragments with
 * stop-and-wait acknowledgment. The output stream splits writes into fragments and blocks in
 * sendFragment until the peer's bt_ack for that sequence arrives. The input stream hands out one
 * buffered fragment at a time and sends bt_ack once that fragment is drained. handle must be given
 * every inbound message for this id, and it updates the shared state that both streams wait on
 * under the state monitor. Failures, aborts and closes are recorded once and reported to the peer
 * through a background sender thread.
 */
package app.ralritix.drop

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class BluetoothFileTunnel(
    val id: String,
    private val acknowledgmentTimeoutMillis: Long = 120_000,
    initialReadTimeoutMillis: Long = 180_000,
    private val send: (JSONObject) -> Unit,
) : Closeable {
    /**
     * state guards every mutable field below and is the monitor that readers, senders and handle
     * wait on and notify; writer only serializes whole write calls, so the fragments of one write
     * are not interleaved with another's.
     */
    private val state = Object()
    private val writer = Object()
    private val frameGuard = InnerFrameGuard()
    /**
     * At most one received fragment is held at a time: incoming stays non-null until read drains
     * it, and handle rejects new data meanwhile, which forces the peer to wait for each ack.
     */
    private var incoming: ByteArray? = null
    private var incomingOffset = 0
    private var incomingSequence = 0L
    private var receiveSequence = 0L
    private var sendSequence = 0L
    /**
     * Sequence of the fragment currently awaiting acknowledgment, or null when no fragment is in
     * flight; sendFragment requires null before it claims the next sequence.
     */
    private var expectedAcknowledgment: Long? = null
    private var acknowledged = false
    /**
     * Only the first failure is kept; later errors leave it unchanged.
     */
    private var failure: IOException? = null
    private var localClosed = false
    private var remoteClosed = false
    private var readTimeoutMillis = initialReadTimeoutMillis

    init {
        // Ids must be 32 lowercase hex characters, the form newId produces.
        require(validId(id))
        require(acknowledgmentTimeoutMillis > 0 && initialReadTimeoutMillis > 0)
    }

    val input: InputStream = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
            if (length == 0) return 0
            return try {
                var acknowledgeSequence: Long? = null
                // The timeout runs from the start of this call, and each wakeup recomputes the
                // remaining time from readTimeoutMillis, so a value changed by setReadTimeout
                // takes effect on the current wait.
                val count = synchronized(state) {
                    val started = System.nanoTime()
                    var result = -1
                    while (true) {
                        val bytes = incoming
                        if (bytes != null) {
                            // A recorded failure takes precedence over pending data, since
                            // markFailedLocked may already have wiped the buffer.
                            failure?.let { throw it }
                            result = minOf(length, bytes.size - incomingOffset)
                            bytes.copyInto(buffer, offset, incomingOffset, incomingOffset + result)
                            incomingOffset += result
                            // The fragment is zeroed and released only when fully consumed; for
                            // example, a 4096-byte fragment read with length 1000 takes five
                            // calls, and only the fifth records the sequence to acknowledge.
                            if (incomingOffset == bytes.size) {
                                acknowledgeSequence = incomingSequence
                                bytes.fill(0)
                                incoming = null
                                incomingOffset = 0
                            }
                            break
                        }
                        failure?.let { throw it }
                        // After a close with nothing buffered, the read returns -1 as end of
                        // stream.
                        if (localClosed || remoteClosed) break
                        val remaining = TimeUnit.MILLISECONDS.toNanos(readTimeoutMillis) -
                            (System.nanoTime() - started)
                        if (remaining <= 0) throw IOException("Bluetooth-overføringen svarte ikke innen tidsfristen.")
                        TimeUnit.NANOSECONDS.timedWait(state, remaining)
                    }
                    result
                }
                // The acknowledgment is sent outside the lock once a fragment is fully consumed.
                acknowledgeSequence?.let { sequence ->
                    send(
                        JSONObject()
                            .put("t", "bt_ack")
                            .put("id", id)
                            .put("seq", sequence),
                    )
                }
                count
            } catch (error: InterruptedException) {
                // Restores the interrupt flag before converting the interruption to an
                // IOException.
                Thread.currentThread().interrupt()
                val exception = IOException("Bluetooth-overføringen ble avbrutt.", error)
                this@BluetoothFileTunnel.fail(exception, "cancelled")
                throw exception
            } catch (error: Exception) {
                val exception = error.asIo()
                this@BluetoothFileTunnel.fail(exception, "receive_failed")
                throw exception
            }
        }

        override fun available(): Int = synchronized(state) { (incoming?.size ?: 0) - incomingOffset }

        override fun close() = this@BluetoothFileTunnel.close()
    }

    val output: OutputStream = object : OutputStream() {
        override fun write(value: Int) = write(byteArrayOf(value.toByte()))

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            require(offset >= 0 && length >= 0 && offset <= bytes.size - length)
            // Holding writer across the loop keeps one caller's fragments contiguous and in order;
            // 10,000 bytes go out as 4096, 4096 and 1808 byte fragments, each waiting for its ack
            // before the next.
            synchronized(writer) {
                var position = offset
                while (position < offset + length) {
                    val end = minOf(offset + length, position + FRAGMENT_SIZE)
                    try {
                        // A copy is passed because sendFragment zeroes its argument when done,
                        // leaving the caller's array untouched.
                        sendFragment(bytes.copyOfRange(position, end))
                        position = end
                    } catch (error: InterruptedException) {
                        Thread.currentThread().interrupt()
                        val exception = IOException("Bluetooth-overføringen ble avbrutt.", error)
                        this@BluetoothFileTunnel.fail(exception, "cancelled")
                        throw exception
                    } catch (error: Exception) {
                        val exception = error.asIo()
                        this@BluetoothFileTunnel.fail(exception, "send_failed")
                        throw exception
                    }
                }
            }
        }

        override fun close() = this@BluetoothFileTunnel.close()
    }

    fun isClosed(): Boolean = synchronized(state) {
        localClosed || remoteClosed || failure != null
    }

    fun setReadTimeout(millis: Long) {
        synchronized(state) {
            require(millis > 0)
            // Values below 60,000 ms are raised to 60,000; notifyAll wakes a waiting read so it
            // re-evaluates its deadline against the new value.
            readTimeoutMillis = maxOf(60_000, millis)
            state.notifyAll()
        }
    }

    fun handle(message: JSONObject) {
        // An id mismatch throws before the try block, so the message is rejected without failing
        // this tunnel.
        require(WireRules.string(message, "id") == id) { "Feil Bluetooth-overførings-ID." }
        try {
            synchronized(state) {
                when (WireRules.string(message, "t")) {
                    "bt_data" -> {
                        failure?.let { throw it }
                        val sequence = WireRules.requireInteger(message, "seq")
                        val encoded = WireRules.string(message, "data")
                        // 5,464 is the Base64 length of a full 4096-byte fragment (1366 groups of
                        // 4 characters); the sequence must equal the next expected one, starting
                        // at 0, and no earlier fragment may still be unread.
                        require(
                            !localClosed && !remoteClosed && incoming == null &&
                                sequence == receiveSequence && sequence in 0 until Long.MAX_VALUE &&
                                encoded.length in 1..5_464,
                        ) { "Ugyldig eller uventet Bluetooth-filblokk." }
                        val bytes = Base64.getDecoder().decode(encoded)
                        // Re-encoding and comparing rejects any non-canonical Base64 text, so each
                        // fragment has exactly one accepted encoding.
                        require(bytes.size in 1..FRAGMENT_SIZE && Base64.getEncoder().encodeToString(bytes) == encoded)
                        // The inner framing is checked across fragment boundaries before the bytes
                        // become readable.
                        frameGuard.accept(bytes)
                        incoming = bytes
                        incomingOffset = 0
                        incomingSequence = sequence
                        receiveSequence++
                        state.notifyAll()
                    }
                    "bt_ack" -> {
                        val sequence = WireRules.requireInteger(message, "seq")
                        // A duplicate ack, or one for a sequence not in flight, is a protocol
                        // error.
                        require(sequence == expectedAcknowledgment && !acknowledged) { "Uventet Bluetooth-kvittering." }
                        acknowledged = true
                        state.notifyAll()
                    }
                    "bt_close" -> {
                        remoteClosed = true
                        state.notifyAll()
                    }
                    "bt_abort" -> {
                        markFailedLocked(IOException("Bluetooth-overføringen ble avbrutt."))
                    }
                    else -> throw IOException("Ukjent Bluetooth-overføringsmelding.")
                }
            }
        } catch (error: Exception) {
            // Any rejected message fails the tunnel and notifies the peer, then the original
            // exception is rethrown to the caller.
            fail(error.asIo(), "invalid_packet")
            throw error
        }
    }

    private fun sendFragment(bytes: ByteArray) {
        // The sequence is claimed under the lock, but send runs outside it; an ack that arrives
        // before the wait starts leaves acknowledged true, and the loop below exits at once.
        val sequence = synchronized(state) {
            checkWritableLocked()
            require(sendSequence < Long.MAX_VALUE && expectedAcknowledgment == null)
            acknowledged = false
            expectedAcknowledgment = sendSequence
            sendSequence
        }
        try {
            send(
                JSONObject()
                    .put("t", "bt_data")
                    .put("id", id)
                    .put("seq", sequence)
                    .put("data", Base64.getEncoder().encodeToString(bytes)),
            )
            synchronized(state) {
                val deadline = System.nanoTime() +
                    TimeUnit.MILLISECONDS.toNanos(acknowledgmentTimeoutMillis)
                // checkWritableLocked inside the loop ends the wait with an exception as soon as
                // the tunnel fails or either side closes.
                while (!acknowledged) {
                    checkWritableLocked()
                    val remaining = deadline - System.nanoTime()
                    if (remaining <= 0) throw IOException("Bluetooth-mottakeren bekreftet ikke filblokken.")
                    TimeUnit.NANOSECONDS.timedWait(state, remaining)
                }
                failure?.let { throw it }
                // sendSequence advances only after a successful ack, so a failed fragment never
                // consumes a sequence number.
                sendSequence++
            }
        } finally {
            // Wipes the fragment copy and frees the in-flight slot whether the send succeeded or
            // threw.
            bytes.fill(0)
            synchronized(state) { expectedAcknowledgment = null }
        }
    }

    fun abort(reason: String = "cancelled") {
        fail(IOException("Bluetooth-overføringen ble avbrutt."), reason)
    }

    override fun close() {
        val shouldNotify = synchronized(state) {
            // Repeated closes return early; bt_close goes to the peer only when no failure was
            // recorded.
            if (localClosed) return
            localClosed = true
            state.notifyAll()
            failure == null
        }
        if (shouldNotify) emitLater(JSONObject().put("t", "bt_close").put("id", id))
    }

    private fun checkWritableLocked() {
        failure?.let { throw it }
        if (localClosed || remoteClosed) throw IOException("Bluetooth-filforbindelsen er lukket.")
    }

    private fun markFailedLocked(error: IOException) {
        if (failure == null) failure = error
        // Wipes and drops any unread fragment, so a reader blocked on data wakes up and throws the
        // failure instead.
        incoming?.fill(0)
        incoming = null
        incomingOffset = 0
        state.notifyAll()
    }

    private fun fail(error: IOException, reason: String) {
        val notifyPeer = synchronized(state) {
            // The peer is told of a failure at most once, and not at all after this side has
            // already closed.
            val shouldNotify = failure == null && !localClosed
            markFailedLocked(error)
            shouldNotify
        }
        if (notifyPeer) {
            emitLater(
                JSONObject()
                    .put("t", "bt_abort")
                    .put("id", id)
                    .put("reason", reason.take(128)),
            )
        }
    }

    private fun emitLater(message: JSONObject) {
        // Messages go through one shared daemon thread with a 16-slot queue; when the queue is
        // full the message is silently discarded, and any exception from send is swallowed, so
        // close and abort never block or throw on notification.
        notifications.execute { runCatching { send(message) } }
    }

    /**
     * Checks that the decoded bytes form consecutive frames, each a 4-byte big-endian length from
     * 1 to 300,000 followed by that many payload bytes; header and payload may split anywhere
     * across fragments because parser state persists between calls. For example, header bytes 00
     * 00 01 00, possibly arriving in two fragments, set remaining to 256, and the next 256 bytes
     * are counted off before another header is expected.
     */
    private class InnerFrameGuard {
        private var headerBytes = 0
        private var length = 0L
        private var remaining = 0

        fun accept(bytes: ByteArray) {
            var position = 0
            while (position < bytes.size) {
                if (remaining > 0) {
                    val count = minOf(remaining, bytes.size - position)
                    position += count
                    remaining -= count
                } else {
                    length = (length shl 8) or (bytes[position++].toLong() and 0xff)
                    headerBytes++
                    if (headerBytes == 4) {
                        require(length in 1..300_000L) { "Ugyldig indre Bluetooth-rammelengde." }
                        remaining = length.toInt()
                        headerBytes = 0
                        length = 0
                    }
                }
            }
        }
    }

    companion object {
        const val FRAGMENT_SIZE = 4_096
        const val FILE_CHUNK_SIZE = 4_000
        private val notifications = ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(16),
            ThreadFactory { command -> Thread(command, "ralritix-bt-close").apply { isDaemon = true } },
            ThreadPoolExecutor.DiscardPolicy(),
        )

        /**
         * Strips the hyphens from a random UUID, giving the 32 lowercase hex characters that
         * validId accepts.
         */
        fun newId(): String = UUID.randomUUID().toString().replace("-", "")
        fun validId(value: String): Boolean =
            value.length == 32 && value.all { character -> character in '0'..'9' || character in 'a'..'f' }

        /**
         * Wraps non-IO exceptions, keeping the original as cause, so stream methods can throw
         * IOException.
         */
        private fun Exception.asIo(): IOException = this as? IOException ?: IOException(message, this)
    }
}

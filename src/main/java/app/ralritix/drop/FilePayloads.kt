/*
 * Streams one file over a DropWire as chunked data packets and checks it end to end with SHA-256.
 * send reads exactly the declared size from the source, then sends a file_end control carrying the
 * size and hex digest and waits for a file_ok with the same index. receive mirrors this: it
 * accepts packets only in offset order, writes and hashes their payloads, then requires a matching
 * file_end. Both poll cancellation between chunks and report the running byte total to progress.
 */
package app.ralritix.drop

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.json.JSONObject

object FilePayloads {
    fun send(wire: DropWire, index: Int, size: Long, source: InputStream, chunkSize: Int = 256 * 1024,
             cancelled: () -> Boolean = { false }, progress: (Long) -> Unit = {}) {
        // Size is capped at 2^43 bytes, and a chunk may not exceed 256 KiB, the largest payload
        // receive accepts.
        require(index in 0..127 && size >= 0 && size <= 1L shl 43 && chunkSize in 1..256 * 1024)
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(chunkSize)
        var offset = 0L
        while (offset < size) {
            if (cancelled()) error("Avbrutt.")
            // For a 300 KiB file, the second pass starts at offset 256 KiB and asks for 44 KiB.
            val wanted = minOf(buffer.size.toLong(), size - offset).toInt()
            val read = source.read(buffer, 0, wanted)
            if (read < 0) throw IOException("Filen ble endret eller er kortere enn oppgitt.")
            if (read == 0) continue
            wire.sendData(index, offset, buffer, read)
            digest.update(buffer, 0, read)
            offset += read
            progress(offset)
        }
        if (cancelled()) error("Avbrutt.")
        // One more readable byte after size bytes means the file grew since it was chosen.
        if (source.read() != -1) throw IllegalArgumentException("Filen ble endret etter at du valgte den.")
        wire.sendControl(JSONObject().put("t", "file_end").put("index", index).put("size", size).put("sha256", WireRules.hex(digest.digest())))
        val ack = wire.receive().control()
        require(WireRules.string(ack, "t") == "file_ok" && WireRules.requireInteger(ack, "index") == index.toLong()) { "Mangler filkvittering." }
    }

    fun receive(wire: DropWire, index: Int, size: Long, destination: OutputStream,
                cancelled: () -> Boolean = { false }, progress: (Long) -> Unit = {}) {
        require(index in 0..127 && size >= 0 && size <= 1L shl 43)
        val digest = MessageDigest.getInstance("SHA-256")
        var offset = 0L
        while (offset < size) {
            if (cancelled()) error("Avbrutt.")
            val message = wire.receive()
            // Data packets carry a 12-byte header (index, offset) followed by up to one chunk
            require(message.type == 2 && message.bytes.size in 13..(12 + 256 * 1024)) { "Ugyldig fildatamelding." }
            val header = ByteBuffer.wrap(message.bytes)
            // The int index is read before the long offset, so gaps, duplicates and reordering all
            // fail here.
            require(header.int == index && header.long == offset) { "Ugyldig filrekkefølge." }
            val data = message.bytes.size - 12
            // Rejects a packet that would run past the declared size.
            require(data > 0 && data <= size - offset) { "Feil filstørrelse." }
            destination.write(message.bytes, 12, data)
            digest.update(message.bytes, 12, data)
            offset += data
            progress(offset)
        }
        destination.flush()
        if (cancelled()) error("Avbrutt.")
        val end = wire.receive().control()
        require(WireRules.string(end, "t") == "file_end" && WireRules.requireInteger(end, "index") == index.toLong() &&
            WireRules.requireInteger(end, "size") == size && WireRules.string(end, "sha256") == WireRules.hex(digest.digest())) {
            "Filkontrollen feilet. Den ufullstendige filen ble fjernet."
        }
    }
}

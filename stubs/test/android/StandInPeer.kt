// Stand-in for the other program on the shared network (the Mac, or another phone): it listens and
// connects on this machine's loopback only and runs the app's own DropWire and FilePayloads as the
// other side. The batch functions are also the Mac's side of a Bluetooth tunnel (StandInMac).
package app.ralritix.drop

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import org.json.JSONObject

class StandInPeer(val name: String) {
    /** The six-digit code this side saw; it confirms every code, as its user would after comparing. */
    val confirmedCode = CompletableFuture<String>()
    private val listener = ServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
    val port get() = listener.localPort

    private fun wire(socket: Socket, client: Boolean) = DropWire(socket.getInputStream(), socket.getOutputStream()).apply {
        handshake(client, name) { _, shown -> confirmedCode.complete(shown); true }
    }

    /** Waits for the app to connect and takes the files it sends. */
    fun receive(): CompletableFuture<List<Pair<String, ByteArray>>> = CompletableFuture<List<Pair<String, ByteArray>>>().also { result ->
        thread(isDaemon = true) { runCatching { listener.accept().use { receiveFiles(wire(it, client = false)) } }.fold(result::complete, result::completeExceptionally) }
    }

    /** Connects to the app's listener and offers files. */
    fun send(port: Int, files: List<Pair<String, ByteArray>>): CompletableFuture<JSONObject> = CompletableFuture<JSONObject>().also { result ->
        thread(isDaemon = true) {
            runCatching { Socket(InetAddress.getLoopbackAddress(), port).use { sendFiles(wire(it, client = true), files) } }
                .fold(result::complete, result::completeExceptionally)
        }
    }

    fun close() = listener.close()

    companion object {
        /** The receiving side of a batch: accept the offer, confirm each file, answer with the receipt. */
        fun receiveFiles(wire: DropWire): List<Pair<String, ByteArray>> {
            val files = WireRules.files(wire.receive().control())
            wire.sendControl(JSONObject().put("t", "accept"))
            val received = files.mapIndexed { index, file ->
                val bytes = ByteArrayOutputStream().also { FilePayloads.receive(wire, index, file.size, it) }.toByteArray()
                wire.sendControl(JSONObject().put("t", "file_ok").put("index", index))
                file.name to bytes
            }
            check(wire.receive().control().getString("t") == "complete")
            wire.sendControl(JSONObject().put("t", "receipt").put("files", files.size).put("bytes", received.sumOf { it.second.size.toLong() }))
            return received
        }

        /** The sending side: offer, and when accepted send each file; returns the answer or the receipt. */
        fun sendFiles(wire: DropWire, files: List<Pair<String, ByteArray>>): JSONObject {
            wire.sendControl(DropWire.offer(files.map { OfferFile(it.first, it.second.size.toLong()) }))
            val response = wire.receive(150_000).control()
            if (response.getString("t") != "accept") return response
            files.forEachIndexed { index, (_, bytes) -> FilePayloads.send(wire, index, bytes.size.toLong(), bytes.inputStream(), 4_000) }
            wire.sendControl(JSONObject().put("t", "complete"))
            return wire.receive().control()
        }
    }
}

// Stand-in for the Mac, another program that cannot run here. It plays the Bluetooth LE central
// against the app's own GATT server the way Android delivers a central's actions (connection, MTU,
// indications switched on at the CCCD, writes to RX, each indication on TX confirmed with
// onNotificationSent), and speaks the protocol through the app's own classes: NearbyLink as the
// client, then BluetoothFileTunnel, DropWire and FilePayloads for files. Every reply comes from
// that protocol code; nothing here is canned.
package app.ralritix.drop

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothProfile
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class StandInMac(private val server: BluetoothGattServer, address: String = "11:22:33:44:55:66", val name: String = "Kontorets Mac") {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)!!
    private val callback = shadowOf(server).gattServerCallback
    private val service = server.getService(NearbyGattServer.SERVICE)
    private val confirmations = Executors.newSingleThreadExecutor()
    private val requests = AtomicInteger()
    private val received = LinkedBlockingQueue<ByteArray>()
    @Volatile private var closed = false

    /** The bytes the phone indicates, in order. */
    val input: InputStream = object : InputStream() {
        private var current = ByteArray(0)
        private var offset = 0
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
        override fun read(buffer: ByteArray, start: Int, length: Int): Int {
            while (offset == current.size) {
                if (closed) throw IOException("Mac-forbindelsen er lukket.")
                // A connection the phone cancels ends in a disconnection, as Android reports it.
                current = received.poll(100, TimeUnit.MILLISECONDS) ?: continue.also { if (cancelled) disconnect() }
                offset = 0
            }
            val count = minOf(length, current.size - offset)
            current.copyInto(buffer, start, offset, offset + count)
            offset += count
            return count
        }
    }

    /** Writes to RX, one write request per MTU-sized chunk, as the central's stack does. */
    val output: OutputStream = object : OutputStream() {
        override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)
        override fun write(buffer: ByteArray, start: Int, length: Int) {
            var sent = 0
            while (sent < length) {
                if (closed) throw IOException("Mac-forbindelsen er lukket.")
                val chunk = buffer.copyOfRange(start + sent, start + sent + minOf(MTU - 3, length - sent))
                callback.onCharacteristicWriteRequest(device, requests.incrementAndGet(), service.getCharacteristic(NearbyGattServer.RX), false, true, 0, chunk)
                sent += chunk.size
            }
        }
    }

    /** Connects, raises the MTU and switches indications on, which hands the link to the app. */
    fun connect() {
        BleShadows.centrals[device] = { bytes ->
            received.add(bytes)
            confirmations.execute { callback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS) }
        }
        callback.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        callback.onMtuChanged(device, MTU)
        val cccd = service.getCharacteristic(NearbyGattServer.TX).getDescriptor(NearbyGattServer.CCCD)
        callback.onDescriptorWriteRequest(device, requests.incrementAndGet(), cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
    }

    /** Runs the nearby handshake as the Mac; [approve] is the Mac user's answer to the code. */
    fun link(contacts: List<NearbyContact> = emptyList(), approve: (String, String) -> NearbyDecision): NearbyLink =
        NearbyLink.establish(input, output, abort = ::disconnect, client = true, name = name, platform = "macOS",
            visibility = NearbyVisibility.EVERYONE, contacts = contacts, approve = approve)

    fun disconnect() {
        if (closed) return
        closed = true
        BleShadows.centrals.remove(device)
        callback.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        confirmations.shutdown()
    }

    val cancelled get() = shadowOf(server).isConnectionCancelled(device)

    /** The Mac's side of a linked session: it answers the phone's control messages and carries file tunnels. */
    inner class Session(private val link: NearbyLink) {
        private val tunnels = ConcurrentHashMap<String, BluetoothFileTunnel>()
        private val answers = ConcurrentHashMap<String, CompletableFuture<String>>()
        private val opened = LinkedBlockingQueue<BluetoothFileTunnel>()

        init {
            thread(isDaemon = true, name = "stand-in-mac") {
                runCatching {
                    while (true) {
                        val message = link.receive(120_000)
                        val id = message.optString("id")
                        when (message.getString("t")) {
                            "ping" -> link.send(JSONObject().put("t", "pong"))
                            "bt_open" -> {
                                val tunnel = BluetoothFileTunnel(id) { link.send(it) }
                                tunnels[id] = tunnel
                                link.send(JSONObject().put("t", "bt_accept").put("id", id).put("v", 1))
                                opened.add(tunnel)
                            }
                            "bt_accept", "bt_reject" -> answers[id]?.complete(message.getString("t"))
                            else -> tunnels[id]?.handle(message)
                        }
                    }
                }
            }
        }

        private fun wire(tunnel: BluetoothFileTunnel, client: Boolean) =
            DropWire(tunnel.input, tunnel.output, frameDeadlines = false).apply {
                handshake(client, name, authKey = link.linkKey.copyOf()) { _, _ -> true }
            }

        /** Takes the files the phone sends over the tunnel it opens, and confirms them. */
        fun receiveFiles(): List<Pair<String, ByteArray>> {
            val tunnel = checkNotNull(opened.poll(30, TimeUnit.SECONDS)) { "the phone opened no tunnel" }
            return StandInPeer.receiveFiles(wire(tunnel, client = false)).also { tunnel.close() }
        }

        /** Opens a tunnel and offers files; returns the phone's answer and, when accepted, its receipt. */
        fun sendFiles(files: List<Pair<String, ByteArray>>): JSONObject {
            val id = BluetoothFileTunnel.newId()
            val tunnel = BluetoothFileTunnel(id) { link.send(it) }.also { tunnels[id] = it }
            val answer = CompletableFuture<String>().also { answers[id] = it }
            link.send(JSONObject().put("t", "bt_open").put("id", id).put("v", 1))
            check(answer.get(30, TimeUnit.SECONDS) == "bt_accept") { "the phone refused the tunnel" }
            return StandInPeer.sendFiles(wire(tunnel, client = true), files).also { tunnel.close() }
        }
    }

    private companion object {
        const val MTU = 185
    }
}

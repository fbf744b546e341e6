package app.ralritix.drop

import android.app.Application
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DropRepository(
    private val context: Application,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(DropState())
    val state: StateFlow<DropState> = _state.asStateFlow()
    private val busy = AtomicBoolean(false)
    private val userCancelled = AtomicBoolean(false)
    private val preparing = AtomicBoolean(false)
    private var preparingJob: Job? = null
    private val activeSocket = AtomicReference<Socket?>(null)
    private val activeFile = AtomicReference<FileConnection?>(null)
    private val activeTunnel = AtomicReference<BluetoothFileTunnel?>(null)
    private val recentBluetoothIds = ArrayDeque<String>()
    private val pendingBluetooth = AtomicReference<PendingBluetooth?>(null)
    private var bluetoothOpenTimeout: Job? = null
    private val pairDecision = AtomicReference<CompletableDeferred<Boolean>?>(null)
    private val offerDecision = AtomicReference<CompletableDeferred<Boolean>?>(null)
    private val nearbyMode = AtomicReference(NearbyVisibility.OFF)
    // Guards changes to the nearby link state.
    private val lifecycleLock = Any()
    // Incremented on every close, so callers holding an older token are ignored.
    private val nearbySession = AtomicLong(0)
    private val nearbyLink = AtomicReference<NearbyLink?>(null)
    private val nearbyConnection = AtomicReference<NearbyBleConnection?>(null)
    private val nearbyKey = AtomicReference<ByteArray?>(null)
    private val nearbyDecision = AtomicReference<CompletableDeferred<NearbyDecision>?>(null)
    private val directPeer = AtomicReference<Peer?>(null)
    private val pendingNearbyFiles = AtomicReference<List<SelectedFile>?>(null)
    private val wifiNegotiating = AtomicBoolean(false)
    private val pendingWifiRelease = AtomicBoolean(false)

    /**
     * Tears down the nearby link. When [retainTransfer] is set, a running
     * non-Bluetooth file transfer is left untouched.
     */
    private fun closeNearby(retainTransfer: Boolean, expectedSession: Long?) {
        val closing: NearbyBleConnection?
        val oldSession: NearbyLink?
        synchronized(lifecycleLock) {
            // A non-null token that no longer matches means another close already ran, so this
            // call does nothing; null always closes.
            if (expectedSession != null && nearbySession.get() != expectedSession) return
            nearbySession.incrementAndGet()
            closing = nearbyConnection.getAndSet(null)
            oldSession = nearbyLink.getAndSet(null)
            // The key bytes are zeroed before the reference is dropped, so no copy of the key
            // stays in this array.
            nearbyKey.getAndSet(null)?.fill(0)
            pendingWifiRelease.set(false)
            recentBluetoothIds.clear()
            directPeer.set(null)
            nearbyDecision.getAndSet(null)?.complete(NearbyDecision(false))
            if (pendingNearbyFiles.getAndSet(null) != null) {
                busy.set(false)
                _state.update { it.copy(sendingTo = null) }
            }
            _state.update { state ->
                state.copy(
                    peers = state.peers.filterNot { it.nearby },
                    pairPrompt = state.pairPrompt.takeIf { it?.nearby != true },
                    nearbyStatus = if (nearbyMode.get() == NearbyVisibility.OFF) {
                        context.getString(R.string.not_visible)
                    } else {
                        context.getString(R.string.not_connected_note)
                    },
                )
            }
        }
        // The link and connection are closed after leaving the lifecycle lock.
        runCatching { oldSession?.close() }
        runCatching { closing?.close() }
        // With no active file, `null == false` is false, so the transfer is still cancelled. Only
        // a running non-Bluetooth transfer survives.
        if (retainTransfer && activeFile.get()?.bluetooth == false) return
        cancelTransfer()
        releaseDirectWifi()
    }

    /**
     * Returns the first private IPv4 address offered by the peer that lies on
     * one of this device's subnets.
     */
    private fun directAddress(addresses: JSONArray): String {
        // Outside 1 to 8 entries, this throws IllegalArgumentException.
        require(addresses.length() in 1..8)
        val candidates = buildList {
            for (index in 0 until addresses.length()) {
                val address = addresses[index] as? String ?: throw IllegalArgumentException("Failed requirement.")
                // One malformed or public entry rejects the whole list rather than being skipped.
                // Accepted ranges are 10/8, 172.16/12 and 192.168/16.
                require(address.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}")))
                val bytes = address.split('.').map(String::toInt)
                require(bytes.all { it in 0..255 })
                require(
                    bytes[0] == 10 ||
                        (bytes[0] == 192 && bytes[1] == 168) ||
                        (bytes[0] == 172 && bytes[1] in 16..31),
                )
                add(address)
            }
        }
        val localSubnets = NetworkInterface.getNetworkInterfaces()
            ?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses }
            .filter { it.address is Inet4Address && it.networkPrefixLength.toInt() in 1..32 }
        // The peer's order is kept and the first address on a local subnet wins. If none matches,
        // the call throws.
        return candidates.firstOrNull { candidate ->
            val peer = ByteBuffer.wrap(InetAddress.getByName(candidate).address).int
            localSubnets.any { interfaceAddress ->
                val local = ByteBuffer.wrap(interfaceAddress.address.address).int
                val mask = -1 shl (32 - interfaceAddress.networkPrefixLength)
                (local and mask) == (peer and mask)
            }
        } ?: error("Mac-en er ikke på det direkte Wi-Fi-nettverket enn\u00e5.")
    }

    fun clearError() = _state.update { it.copy(error = null) }

    fun showError(message: String) = _state.update { it.copy(error = message) }

    fun confirmPair(accepted: Boolean, remember: Boolean = false) {
        if (!accepted) userCancelled.set(true)
        // A pending nearby decision takes precedence over the pairing prompt.
        if (nearbyDecision.get()?.complete(NearbyDecision(accepted, accepted && remember)) == true) return
        pairDecision.get()?.complete(accepted)
    }

    fun confirmOffer(accepted: Boolean) {
        offerDecision.get()?.complete(accepted)
    }

    fun cancelTransfer() {
        userCancelled.set(true)
        // Clearing the references means each waiter gets false once, and later confirm calls find
        // nothing to complete.
        pairDecision.getAndSet(null)?.complete(false)
        offerDecision.getAndSet(null)?.complete(false)
        activeTunnel.get()?.abort()
        activeFile.get()?.let { runCatching { it.close() } }
        activeSocket.getAndSet(null)?.let { socket -> runCatching { socket.close() } }
        pendingBluetooth.getAndSet(null)?.let { pending ->
            // Retire the pending Bluetooth id and tell the peer it was cancelled.
            rememberBluetoothId(pending.id)
            bluetoothOpenTimeout?.cancel()
            nearbyLink.get()?.let { link ->
                scope.launch {
                    runCatching {
                        sendNearby(link, JSONObject().put("t", "bt_abort").put("id", pending.id).put("reason", "cancelled"))
                    }
                }
            }
            busy.set(false)
            _state.update { it.copy(sendingTo = null) }
        }
        if (pendingNearbyFiles.getAndSet(null) != null) {
            busy.set(false)
            _state.update { it.copy(sendingTo = null) }
        }
        // Only the call that flips the flag releases Wi-Fi, so repeated cancels release it once.
        if (wifiNegotiating.getAndSet(false)) {
            _state.update { it.copy(negotiatingWifi = false) }
            releaseDirectWifi()
        }
    }

    fun cancelPreparing() {
        preparingJob?.cancel()
    }

    fun clearSelection() {
        // The selection stays while a send or preparation may still read these files.
        if (busy.get() || preparing.get()) return
        _state.value.files.forEach { releaseGrant(it.uri) }
        // Release copied content as well as persistable read grants.
        _state.value.files.filter { it.staged }.forEach { runCatching { File(requireNotNull(it.uri.path)).delete() } }
        _state.update { it.copy(files = emptyList()) }
    }

}

package app.ralritix.drop

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DropRepository(
    private val context: Application,
    private val scope: CoroutineScope,
) {
    private val main = Handler(Looper.getMainLooper())
    private val prefs = context.getSharedPreferences("ralritix-drop-v2", Context.MODE_PRIVATE)
    private val mutableState = MutableStateFlow(
        app.ralritix.drop.DropState(
            transport = prefs.getString("selected_transport_v1", null)
                ?.let { name -> runCatching { app.ralritix.drop.DropTransport.valueOf(name) }.getOrNull() }
                ?: app.ralritix.drop.DropTransport.WIFI,
        )
    )
    val state: StateFlow<app.ralritix.drop.DropState> = mutableState
    private val running = AtomicBoolean(false)
    private val busy = AtomicBoolean(false)
    private val userCancelled = AtomicBoolean(false)
    private val preparing = AtomicBoolean(false)
    private val generation = AtomicLong(0)
    private val lifecycleLock = Any()
    private val activeSocket = AtomicReference<Socket?>(null)
    private val server = AtomicReference<ServerSocket?>(null)
    private val nearbyMode = AtomicReference(NearbyVisibility.OFF)
    private val visibleUntil = AtomicLong(0)
    private val acceptedTransfer = AtomicBoolean(false)
    private val nearbyLink = AtomicReference<NearbyLink?>(null)
    private val nearbyKey = AtomicReference<ByteArray?>(null)
    private val directPeer = AtomicReference<Peer?>(null)
    private val hotspotCredentials = AtomicReference<HotspotCredentials?>(null)
    private val wifiNegotiating = AtomicBoolean(false)
    private val pendingWifiRelease = AtomicBoolean(false)
    private val hotspot = LocalHotspot(context, mutableState::update)
    private val visibilityTick = object : Runnable {
        override fun run() {
            // The tick stops rescheduling itself once the mode is no longer EVERYONE.
            if (nearbyMode.get() != NearbyVisibility.EVERYONE) return
            if (SystemClock.elapsedRealtime() >= visibleUntil.get()) {
                expireVisibility()
            } else {
                main.postDelayed(this, 1_000)
            }
        }
    }

    fun restartDiscovery(mode: NearbyVisibility) {
        // Requests are ignored while a transfer or Wi-Fi setup is in progress, since restarting
        // would stop it.
        if (mode == NearbyVisibility.OFF || busy.get() || preparing.get() || wifiNegotiating.get() ||
            acceptedTransfer.get()
        ) return
        mutableState.update { it.copy(statusText = context.getString(R.string.android_wait), error = null) }
        stop()
        start(mode)
    }

    /**
     * The lock keeps concurrent callers from binding two servers. An open listener is reused.
     */
    private fun ensureTcpListener(): ServerSocket = synchronized(lifecycleLock) {
        val current = server.get()
        if (current != null && !current.isClosed) return@synchronized current
        // This throws `IllegalStateException` when sharing is off or visibility has lapsed.
        check(running.get() && visibilityAllowsNewRequests()) { "Synligheten er av." }
        val socket = ServerSocket().apply {
            reuseAddress = true
            // Port 0 lets the system pick a free port, which is published in the state.
            bind(InetSocketAddress(0))
        }
        server.set(socket)
        val listenerGeneration = generation.get()
        val addresses = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filterNot { it.isLoopbackAddress }
            .mapNotNull { it.hostAddress }
            .distinct()
        mutableState.update {
            it.copy(localAddresses = addresses, port = socket.localPort)
        }
        scope.launch {
            try {
                // The generation and identity checks make a listener from an earlier start exit
                // even if `running` is true again after a restart.
                while (running.get() && generation.get() == listenerGeneration && server.get() === socket) {
                    val client = socket.accept()
                    // `accept()` blocks, so visibility or a stop may have changed while waiting.
                    // The connection is closed and this listener ends.
                    if (
                        !running.get() ||
                        generation.get() != listenerGeneration ||
                        !visibilityAllowsNewRequests()
                    ) {
                        client.close()
                        break
                    }
                    // Ukryptert LAN godtas bare mens synlighet for alle er aktiv; ellers kreves nøkkelen fra Wi-Fi-oppsettet.
                    val useLegacyLan = mutableState.value.legacyLan &&
                        nearbyMode.get() == NearbyVisibility.EVERYONE &&
                        SystemClock.elapsedRealtime() < visibleUntil.get()
                    val credentials = hotspotCredentials.get()
                    val key = if (
                        !useLegacyLan &&
                        mutableState.value.transport == app.ralritix.drop.DropTransport.WIFI &&
                        credentials != null
                    ) {
                        // The receiver gets its own copy, so it can wipe it without touching the
                        // stored key.
                        nearbyKey.get()?.copyOf()
                    } else null
                    // Without a key, only plain LAN while visible to everyone may connect.
                    // Everything else is refused.
                    if (key == null && !useLegacyLan) {
                        client.close()
                        continue
                    }
                    // Only one transfer runs at a time. Further connections are closed instead of
                    // queued.
                    if (!busy.compareAndSet(false, true)) {
                        // The copy is not passed on, so it is zeroed before dropping it.
                        key?.fill(0)
                        client.close()
                        continue
                    }
                    // A cancel from an earlier transfer must not stop this one.
                    userCancelled.set(false)
                    activeSocket.set(client)
                    scope.launch { receiveOverTcp(client, key) }
                }
            } catch (e: Exception) {
                // Closing the socket from `stop()` makes `accept()` throw. The error is shown only
                // when this listener is still the current one, so a normal stop stays silent.
                if (running.get() && generation.get() == listenerGeneration && server.get() === socket) {
                    showError("Mottak på Wi-Fi stoppet: ${friendly(e)}")
                    stop()
                }
            } finally {
                runCatching { socket.close() }
            }
        }
        socket
    }

    fun stop() {
        nearbyMode.set(NearbyVisibility.OFF)
        visibleUntil.set(0)
        main.removeCallbacks(visibilityTick)
        synchronized(lifecycleLock) {
            // The generation is bumped before the server socket closes, so the accept loop sees
            // itself as stale when `accept()` throws.
            generation.incrementAndGet()
            running.set(false)
            cancelTransfer()
            server.getAndSet(null)?.let { socket -> runCatching { socket.close() } }
            main.post { stopDiscovery() }
            mutableState.update {
                it.copy(
                    sharing = false,
                    visibility = NearbyVisibility.OFF,
                    progressPercent = 0,
                    pendingName = null,
                    statusText = context.getString(R.string.not_visible),
                    localAddresses = emptyList(),
                    port = 0,
                    notice = "Deling er av",
                    devices = emptyList(),
                )
            }
        }
        closeNearby()
        bluetooth.stop()
    }

    fun setLegacyLan(enabled: Boolean) {
        // Sharing is stopped first, so the new LAN mode applies from the next start.
        stop()
        mutableState.update { it.copy(legacyLan = enabled) }
    }

    fun setTransport(transport: app.ralritix.drop.DropTransport) {
        if (busy.get() || preparing.get() || wifiNegotiating.get()) return
        if (mutableState.value.transport == transport) return
        if (transport == app.ralritix.drop.DropTransport.BLUETOOTH && mutableState.value.legacyLan) return
        mutableState.update { it.copy(transport = transport, error = null) }
        prefs.edit().putString("selected_transport_v1", transport.name).apply()
        if (transport == app.ralritix.drop.DropTransport.BLUETOOTH) {
            val existingLink = nearbyLink.get()
            if (hotspotCredentials.get() != null && existingLink != null && existingLink.supportsBluetoothFiles) {
                pendingWifiRelease.set(true)
                scope.launch {
                    runCatching { flushWifiRelease(existingLink) }
                }
            }
            releaseDirectWifi()
        }
    }

    private fun releaseDirectWifi() {
        wifiNegotiating.set(false)
        hotspot.close()
        hotspotCredentials.set(null)
        directPeer.set(null)
        // With plain LAN on, the listener does not depend on the hotspot and is kept.
        if (!mutableState.value.legacyLan) {
            server.getAndSet(null)?.let { socket -> runCatching { socket.close() } }
        }
        mutableState.update {
            it.copy(
                receiving = false,
                localAddresses = if (it.legacyLan) it.localAddresses else emptyList(),
                port = if (it.legacyLan) it.port else 0,
            )
        }
    }

    private fun expireVisibility() {
        val hasTransferAt = synchronized(lifecycleLock) {
            // A non-local return leaves `expireVisibility` when the mode was not EVERYONE, for
            // example after `stop()` already ran.
            if (nearbyMode.getAndSet(NearbyVisibility.OFF) != NearbyVisibility.EVERYONE) return
            visibleUntil.set(0)
            acceptedTransfer.get()
        }
        if (!hasTransferAt) {
            stop()
            return
        }
        // En godkjent overføring får fullføre selv om synligheten utløper.
        synchronized(lifecycleLock) {
            running.set(false)
            generation.incrementAndGet()
            server.getAndSet(null)?.let { socket -> runCatching { socket.close() } }
            bluetooth.hide()
            main.post { stopDiscovery() }
            mutableState.update {
                it.copy(
                    sharing = false,
                    visibility = NearbyVisibility.OFF,
                    progressPercent = 0,
                    pendingName = null,
                    notice = "Synlighet er av. Den godkjente overføringen fullføres.",
                    devices = emptyList(),
                )
            }
        }
    }

    private fun visibilityAllowsNewRequests(): Boolean {
        return when (nearbyMode.get()) {
            NearbyVisibility.OFF, null -> false
            NearbyVisibility.CONTACTS -> true
            // Only EVERYONE has a deadline. CONTACTS stays open until the mode changes.
            NearbyVisibility.EVERYONE -> SystemClock.elapsedRealtime() < visibleUntil.get()
        }
    }

    private fun acceptTransferIfVisible(): Boolean = synchronized(lifecycleLock) {
        // This runs under the lifecycle lock, so acceptance cannot interleave with
        // `expireVisibility` reading `acceptedTransfer`.
        if (!visibilityAllowsNewRequests() || userCancelled.get()) return false
        acceptedTransfer.set(true)
        true
    }

}

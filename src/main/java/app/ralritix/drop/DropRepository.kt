/*
 * Coordinates device-to-device file sharing from a single process-wide instance, and publishes
 * everything the UI needs through one DropState flow. Visibility runs either as a shared-network
 * mode (a TCP listener plus NSD discovery) or over a Bluetooth GATT server. A generation counter
 * lets stale asynchronous work notice that it has been superseded. Transfers enter runFileSession
 * over a socket or a Bluetooth tunnel, pass a handshake with a confirmation prompt, then run
 * sendBatch or receiveBatch. User answers travel through CompletableDeferreds that confirmPair,
 * confirmOffer and cancelTransfer complete. The busy flag allows only one transfer at a time, and
 * lifecycleLock serialises changes to sessions, the listener and recently used Bluetooth ids.
 */
package app.ralritix.drop

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.ralritix.drop.WireRules.requireInteger
import app.ralritix.drop.WireRules.string
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subfolder under Downloads for received files. createDownload inserts into it and
 * cleanAbandonedDownloads queries it with an exact RELATIVE_PATH match, so both must build the
 * same string, including the trailing slash.
 */
internal const val DROP_FOLDER = "Ralritix Drop"

/**
 * The constructor is private; instances come only from the companion's get, which keeps one per
 * process bound to the Application context.
 */
class DropRepository private constructor(private val context: Application) {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the others. The IO dispatcher
     * suits the blocking socket calls and the runBlocking waits inside awaitPair and awaitOffer.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * NSD bookkeeping (resolving, resolveQueue, lostServices), the visibility ticker and discovery
     * start and stop all run through this main-thread handler, so those fields need no lock.
     */
    private val main = Handler(Looper.getMainLooper())
    private val resolver = context.contentResolver
    private val historyLock = Any()
    private val prefs = context.getSharedPreferences("drop", Context.MODE_PRIVATE)
    /**
     * Generated once and then persisted. startDiscovery uses its first 8 characters in the
     * advertised service name and the full value as the "id" attribute, which is how this device
     * filters out its own advertisement.
     */
    private val ownId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device_id", it).apply()
    }
    private val initialName = "${Build.MANUFACTURER} ${Build.MODEL}".trim().boundedName()
    /**
     * When remember_transport is true (the default), the saved key is selected_transport_v1,
     * otherwise it is default_transport. A missing value falls back to default_transport, then to
     * BLUETOOTH. An unknown enum name also becomes BLUETOOTH through runCatching. Example:
     * remember_transport false and default_transport "WIFI" gives WIFI.
     */
    private val savedTransport =
        prefs.getString(
            if (prefs.getBoolean("remember_transport", true)) "selected_transport_v1" else "default_transport",
            prefs.getString("default_transport", DropTransport.BLUETOOTH.name),
        )?.let { runCatching { DropTransport.valueOf(it) }.getOrNull() } ?: DropTransport.BLUETOOTH

    internal val mutableState =
        MutableStateFlow(
            DropState(
                deviceName = initialName,
                transport = savedTransport,
            ),
        )
    val state: StateFlow<DropState> = mutableState.asStateFlow()

    /**
     * running marks visibility as active. busy is claimed with compareAndSet by whichever path
     * starts a transfer and released in that transfer's cleanup. userCancelled suppresses error
     * messages for sessions the user aborted.
     */
    internal val running = AtomicBoolean(false)
    internal val busy = AtomicBoolean(false)
    internal val userCancelled = AtomicBoolean(false)
    private val preparing = AtomicBoolean(false)
    /**
     * Incremented by start, stop and expireVisibility. The accept loop and start's coroutine
     * capture the value and give up once it changes.
     */
    private val generation = AtomicLong(0)
    private val lifecycleLock = Any()
    /**
     * Holds only URIs whose persistable grant this instance took in addFiles. releaseGrant
     * releases a grant only when its URI is found here, so grants taken elsewhere are left alone.
     */
    private val retainedUris = ConcurrentHashMap.newKeySet<Uri>()
    internal val activeSocket = AtomicReference<Socket?>(null)
    private val activeFile = AtomicReference<FileConnection?>(null)
    internal val activeTunnel = AtomicReference<BluetoothFileTunnel?>(null)

    /**
     * Holds the last 8 Bluetooth tunnel ids, trimmed by rememberBluetoothId and guarded by
     * lifecycleLock. handleBluetoothPayload uses it to ignore late packets for finished tunnels
     * instead of treating them as an unexpected stream.
     */
    private val recentBluetoothIDs = ArrayDeque<String>()
    internal val pendingBluetooth = AtomicReference<PendingBluetooth?>(null)
    private val pairDecision = AtomicReference<CompletableDeferred<Boolean>?>(null)
    private val offerDecision = AtomicReference<CompletableDeferred<Boolean>?>(null)

    private var bluetoothOpenTimeout: Job? = null
    private var nearbyJob: Job? = null
    private var preparingJob: Job? = null
    /**
     * Throttle state for progress(). resetProgress sets it at the start of each batch, and only
     * the transfer coroutine writes it.
     */
    private var lastProgressAt = 0L
    private var lastProgressBytes = 0L
    private var cleanupJob: Job? = null
    private val server = AtomicReference<ServerSocket?>(null)
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private val nsd by lazy { context.getSystemService(NsdManager::class.java) }

    /**
     * Main-thread-only resolver state. At most one NSD resolve is in flight; lostServices drops
     * results for services that disappeared while they were queued or resolving.
     */
    private var resolving = false
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private val lostServices = mutableSetOf<String>()
    internal val contactStore = NearbyContactStore(context)
    internal val nearbyMode = AtomicReference(NearbyVisibility.OFF)
    /**
     * Deadline on the elapsedRealtime clock for EVERYONE visibility; 0 means no deadline is
     * running.
     */
    private val visibleUntil = AtomicLong(0)
    internal val acceptedTransfer = AtomicBoolean(false)
    /**
     * Token for the current nearby BLE session. It is bumped on each accepted connection and by
     * closeNearby, and callbacks holding an older token back off.
     */
    internal val nearbySession = AtomicLong()
    internal val nearbyLink = AtomicReference<NearbyLink?>(null)
    private val nearbyConnection = AtomicReference<NearbyBleConnection?>(null)
    internal val nearbyKey = AtomicReference<ByteArray?>(null)
    internal val nearbyDecision = AtomicReference<CompletableDeferred<NearbyDecision>?>(null)
    internal val directPeer = AtomicReference<Peer?>(null)
    internal val pendingNearbyFiles = AtomicReference<List<SelectedFile>?>(null)
    internal val hotspotCredentials = AtomicReference<HotspotCredentials?>(null)
    private val hotspotStarting = AtomicBoolean(false)
    internal val wifiNegotiating = AtomicBoolean(false)
    private val nearbySendLock = Any()
    private val pendingWifiRelease = AtomicBoolean(false)

    /**
     * A hotspot failure shows the message, cancels any transfer and tears down the nearby link, in
     * that order.
     */
    private val hotspot = LocalHotspot(context) { message ->
        showError(message)
        cancelTransfer()
        closeNearby()
    }

    /**
     * Lazy, so the GATT server is built only when first started, stopped or hidden. Its error
     * callback stops all sharing rather than only the nearby link.
     */
    private val bluetooth by lazy {
        NearbyGattServer(
            context = context,
            onReady = bluetoothAcceptCallback(this),
            onDisconnected = bluetoothDisconnectCallback(this),
            onError = {
                showError(it)
                stop()
            },
        )
    }

    /**
     * Shows the remaining visible time rounded up to whole seconds. Example: 1,500 ms left gives
     * (1500+999)/1000 = 2, and 1 ms left gives 1. When nothing is left it calls expireVisibility
     * instead of reposting. The ticker stops by itself when the mode is no longer EVERYONE or
     * there is no deadline.
     */
    private val visibilityTick = object : Runnable {
        override fun run() {
            val endsAt = visibleUntil.get()
            if (nearbyMode.get() != NearbyVisibility.EVERYONE || endsAt <= 0L) return
            val remaining = ((endsAt - SystemClock.elapsedRealtime() + 999L) / 1000
                ).toInt().coerceAtLeast(0)
            if (remaining == 0) {
                expireVisibility()
                return
            }
            mutableState.update {
                it.copy(visibleSeconds = remaining)
            }
            main.postDelayed(this, 1_000)
        }
    }

    init {
        // Leftover staged copies from an earlier process are deleted before any selection can
        // reference them.
        context.cacheDir.resolve("drop-staging").listFiles()?.forEach { it.delete() }
        // start, addFiles and addFolder join cleanupJob before doing work, so contacts, history
        // and grant cleanup finish first. Every persisted read grant is released here because
        // retainedUris starts empty and could not release them later.
        cleanupJob = scope.launch {
            refreshContacts()
            loadHistory()
            resolver.persistedUriPermissions.forEach {
                runCatching {
                    resolver.releasePersistableUriPermission(
                        it.uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
            cleanAbandonedDownloads()
        }
    }

    /**
     * OFF delegates to stop. Asking for the mode already running does nothing; a different mode
     * stops first and restarts. Shared-network mode is refused for any mode except EVERYONE.
     */
    fun start(mode: NearbyVisibility = NearbyVisibility.EVERYONE) {
        if (mode == NearbyVisibility.OFF) return stop()
        if (running.get() && nearbyMode.get() == mode) return
        if (running.get()) stop()
        if (mutableState.value.legacyLan && mode != NearbyVisibility.EVERYONE) {
            return showError("Deling på felles lokalnett er bare tilgjengelig med Alle i 10 minutter.")
        }
        nearbyMode.set(mode)
        visibleUntil.set(
            if (mode == NearbyVisibility.EVERYONE) {
                // 10 × 60,000 ms = 600,000 ms, which matches the 600 visibleSeconds published
                // below.
                SystemClock.elapsedRealtime() + 10 * 60_000L
            } else {
                0L
            },
        )
        main.removeCallbacks(visibilityTick)
        main.post(visibilityTick)
        // Only the caller that flips running from false to true continues. The incremented
        // generation identifies this run to the coroutine and main-thread posts that follow.
        val session = synchronized(lifecycleLock) {
            if (!running.compareAndSet(false, true)) return
            generation.incrementAndGet()
        }
        // A manual pairing code exists only for EVERYONE over Bluetooth; it is shown in the state
        // and handed to bluetooth.start.
        val claim = if (mode == NearbyVisibility.EVERYONE && !mutableState.value.legacyLan) {
            ManualDeviceCode.create()
        } else {
            null
        }
        mutableState.update {
            it.copy(
                visibility = mode,
                visibleSeconds = if (mode == NearbyVisibility.EVERYONE) 600 else 0,
                manualCode = claim?.let { code -> ManualDeviceCode.display(code) },
                nearbyStatus = context.getString(if (it.legacyLan) R.string.visible_mac else R.string.android_wait),
                status = "Starter deling …",
            )
        }

        scope.launch {
            try {
                cleanupJob?.join()
                // stop may have run while cleanupJob was being awaited, so the generation is
                // checked again before a listener is opened.
                if (!running.get() || generation.get() != session) return@launch
                // A TCP listener is only opened in same-network mode; otherwise Bluetooth is used.
                val socket = if (mutableState.value.legacyLan) ensureTcpListener() else null
                // Checking again under lifecycleLock keeps a concurrent stop from being
                // overwritten by enabled = true after it has reset the state.
                synchronized(lifecycleLock) {
                    if (!running.get() || generation.get() != session) return@launch
                    mutableState.update {
                        it.copy(
                            enabled = true,
                            status = if (it.legacyLan) "Synlig på dette nettverket" else "Synlig via Bluetooth",
                        )
                    }
                }
                // Discovery and the GATT server must start on the main thread. The post checks the
                // generation once more, so a stop queued in between wins.
                main.post {
                    if (generation.get() == session) {
                        try {
                            if (socket != null) startDiscovery(socket.localPort) else bluetooth.start(claim)
                        } catch (error: Exception) {
                            showError(friendly(error))
                            stop()
                        }
                    }
                }
            } catch (error: Exception) {
                if (running.get() && generation.get() == session) {
                    showError("Kunne ikke starte deling: ${friendly(error)}")
                    stop()
                }
            }
        }
    }


    fun restartDiscovery(mode: NearbyVisibility) {
        // Refused while a transfer, file preparation, Wi-Fi negotiation or accepted transfer is
        // active, because the stop() below would cancel it.
        if (mode == NearbyVisibility.OFF || busy.get() || preparing.get() || wifiNegotiating.get() ||
            acceptedTransfer.get()
        ) return
        mutableState.update { it.copy(status = context.getString(R.string.android_wait), error = null) }
        stop()
        start(mode)
    }

    /**
     * Reuses an open listener, or binds a new one to an ephemeral port (port 0) and publishes this
     * device's non-loopback IPv4 addresses with that port. stop closes the socket, which makes
     * accept throw. The catch then stays silent because server no longer points at this socket.
     */
    private fun ensureTcpListener(): ServerSocket = synchronized(lifecycleLock) {
        val current = server.get()
        if (current != null && !current.isClosed) return@synchronized current
        check(running.get() && visibilityAllowsNewRequests()) { "Synligheten er av." }
        val socket = ServerSocket().apply {
            reuseAddress = true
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
                while (running.get() && generation.get() == listenerGeneration && server.get() === socket) {
                    val client = socket.accept()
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
                        mutableState.value.transport == DropTransport.WIFI &&
                        credentials != null
                    ) {
                        nearbyKey.get()?.copyOf()
                    } else null
                    if (key == null && !useLegacyLan) {
                        client.close()
                        continue
                    }
                    // Only one transfer runs at a time. A second client is closed and its key copy
                    // zeroed, while the loop keeps accepting.
                    if (!busy.compareAndSet(false, true)) {
                        key?.fill(0)
                        client.close()
                        continue
                    }
                    userCancelled.set(false)
                    activeSocket.set(client)
                    // The session runs in its own coroutine so this loop can return to accept at
                    // once.
                    scope.launch { ensureTcpSession(this@DropRepository, client, key) }
                }
            } catch (e: Exception) {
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
        // Setting the mode to OFF first makes visibilityAllowsNewRequests false immediately,
        // before the lock is taken. The generation bump inside the lock invalidates pending start
        // and accept-loop work. The nearby link and GATT server are closed after the lock is
        // released.
        nearbyMode.set(NearbyVisibility.OFF)
        visibleUntil.set(0)
        main.removeCallbacks(visibilityTick)
        synchronized(lifecycleLock) {
            generation.incrementAndGet()
            running.set(false)
            cancelTransfer()
            server.getAndSet(null)?.let { socket -> runCatching { socket.close() } }
            main.post { stopDiscovery() }
            mutableState.update {
                it.copy(
                    enabled = false,
                    visibility = NearbyVisibility.OFF,
                    nearbyStatus = context.getString(R.string.not_visible),
                    localAddresses = emptyList(),
                    port = 0,
                    status = "Deling er av",
                    peers = emptyList(),
                )
            }
        }
        closeNearby()
        bluetooth.stop()
    }

    fun setLegacyLan(enabled: Boolean) {
        // Stopping first means the flag never changes while sharing is visible in the other mode.
        stop()
        mutableState.update { it.copy(legacyLan = enabled) }
    }

    fun setTransport(transport: DropTransport) {
        // Changes are ignored during transfers, preparation or Wi-Fi negotiation. Bluetooth cannot
        // be chosen in shared-network mode.
        if (busy.get() || preparing.get() || wifiNegotiating.get()) return
        if (mutableState.value.transport == transport) return
        if (transport == DropTransport.BLUETOOTH && mutableState.value.legacyLan) return
        mutableState.update { it.copy(transport = transport, error = null) }
        prefs.edit().putString("selected_transport_v1", transport.name).apply()
        // When moving to Bluetooth while a hotspot is up and the peer supports Bluetooth files,
        // the peer is told "wifi_release" asynchronously. The hotspot is torn down right away
        // without waiting for that send.
        if (transport == DropTransport.BLUETOOTH) {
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

    /**
     * Clears hotspot state and direct-peer knowledge. The TCP listener is closed only outside
     * shared-network mode, where it served only the hotspot; in shared-network mode it keeps
     * serving discovery.
     */
    internal fun releaseDirectWifi() {
        wifiNegotiating.set(false)
        hotspot.close()
        hotspotCredentials.set(null)
        directPeer.set(null)
        if (!mutableState.value.legacyLan) {
            server.getAndSet(null)?.let { socket -> runCatching { socket.close() } }
        }
        mutableState.update {
            it.copy(
                localAddresses = if (it.legacyLan) it.localAddresses else emptyList(),
                port = if (it.legacyLan) it.port else 0,
            )
        }
    }

    /**
     * getAndSet under the lock lets only the first caller proceed, and only from EVERYONE. If no
     * transfer was accepted this is a plain stop. Otherwise advertising ends but the active
     * connection is left alone, and runFileSession's cleanup calls stop later because the mode is
     * now OFF.
     */
    private fun expireVisibility() {
        val hasTransferAt = synchronized(lifecycleLock) {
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
                    enabled = false,
                    visibility = NearbyVisibility.OFF,
                    status = "Synlighet er av. Den godkjente overføringen fullføres.",
                    peers = emptyList(),
                )
            }
        }
    }

    /**
     * CONTACTS visibility has no deadline; EVERYONE is allowed only until visibleUntil. A null
     * mode counts as off.
     */
    internal fun visibilityAllowsNewRequests(): Boolean {
        return when (nearbyMode.get()) {
            NearbyVisibility.OFF, null -> false
            NearbyVisibility.CONTACTS -> true
            NearbyVisibility.EVERYONE -> SystemClock.elapsedRealtime() < visibleUntil.get()
        }
    }

    /**
     * The visibility check and setting acceptedTransfer happen under the same lock as
     * expireVisibility. Expiry therefore sees the transfer either as not yet accepted, and stops
     * everything, or as accepted, and lets it finish.
     */
    private fun acceptTransferIfVisible(): Boolean = synchronized(lifecycleLock) {
        if (!visibilityAllowsNewRequests() || userCancelled.get()) return false
        acceptedTransfer.set(true)
        true
    }


    internal fun refreshContacts() {
        runCatching {
            contactStore.all().map { ContactInfo(it.id, it.name, it.platform) }
        }.onSuccess { contacts ->
            mutableState.update { it.copy(contacts = contacts) }
        }.onFailure { error ->
            showError(friendly(error))
        }
    }

    /**
     * If the removed contact is the one matched on the current link, the link is closed before the
     * contact list is reloaded.
     */
    fun forgetContact(id: String) {
        scope.launch {
            runCatching { contactStore.remove(id) }
                .onFailure { showError(friendly(it)) }
                .onSuccess {
                    if (nearbyLink.get()?.matchedContactID == id) closeNearby()
                    refreshContacts()
                }
        }
    }

    fun forgetAllContacts() {
        scope.launch {
            runCatching { contactStore.clear() }
                .onFailure { showError(friendly(it)) }
                .onSuccess {
                    closeNearby()
                    refreshContacts()
                }
        }
    }

    @SuppressLint("MissingPermission")
    internal fun acceptBluetooth(connection: NearbyBleConnection) {
        val token: Long
        val mode: NearbyVisibility
        synchronized(lifecycleLock) {
            mode = nearbyMode.get()
            if (!running.get() || !visibilityAllowsNewRequests() || mutableState.value.legacyLan || nearbyConnection.get() != null || busy.get()) {
                connection.close()
                return
            }
            token = nearbySession.incrementAndGet()
            nearbyConnection.set(connection)
        }
        mutableState.update { it.copy(nearbyStatus = "Kontrollerer Bluetooth-forbindelsen …") }
        nearbyJob = scope.launch { acceptBluetoothSession(connection, mode, token) }
    }

    /**
     * Blocks the calling thread until confirmPair, closeNearby or the timeout helper completes the
     * decision. If the session changed or visibility turned off before the prompt appeared, it
     * declines at once. finally clears only its own deferred, and removes the prompt only if it is
     * the nearby one.
     */
    internal fun awaitNearbyPair(token: Long, name: String, digits: String): NearbyDecision {
        val decision = CompletableDeferred<NearbyDecision>()
        nearbyDecision.set(decision)
        mutableState.update { it.copy(pairPrompt = PairPrompt(name, digits, true)) }
        if (nearbySession.get() != token || nearbyMode.get() == NearbyVisibility.OFF) {
            decision.complete(NearbyDecision(accepted = false))
        }
        return try {
            runBlocking { awaitNearbyPairWithTimeout(decision) }
        } finally {
            nearbyDecision.compareAndSet(decision, null)
            mutableState.update { if (it.pairPrompt?.nearby == true) it.copy(pairPrompt = null) else it }
        }
    }

    internal fun sendNearby(link: NearbyLink, message: JSONObject) {
        // nearbySendLock serialises all writes to the link. A link that has been replaced or
        // closed is refused with an exception instead of receiving the message.
        synchronized(nearbySendLock) {
            if (nearbyLink.get() !== link) throw IllegalStateException("Bluetooth-forbindelsen er lukket.")
            link.send(message)
        }
    }

    private fun flushWifiRelease(link: NearbyLink) {
        // The flag is checked and cleared while holding the send lock. The lock is re-entrant, so
        // the nested sendNearby works, and one flag setting produces at most one "wifi_release".
        synchronized(nearbySendLock) {
            if (pendingWifiRelease.getAndSet(false)) {
                sendNearby(link, JSONObject().put("t", "wifi_release"))
            }
        }
    }

    internal fun startDirectWifi(token: Long, link: NearbyLink, force: Boolean = false) {
        // Skipped unless Wi-Fi is the transport or force is set. It is also skipped while a
        // Bluetooth tunnel exists or is pending. hotspotStarting's getAndSet lets only one start
        // run at a time. Existing credentials are reused; otherwise a new hotspot is started. The
        // peer then receives SSID, passphrase, security, addresses and the listener port over the
        // link.
        if ((!force && mutableState.value.transport != DropTransport.WIFI) || activeTunnel.get() != null || pendingBluetooth.get() != null || hotspotStarting.getAndSet(true)) return
        wifiNegotiating.set(true)
        mutableState.update { it.copy(nearbyStatus = "Oppretter et lokalt Wi-Fi-nettverk …", connecting = true) }
        scope.launch {
            try {
                val credentials = hotspotCredentials.get() ?: hotspot.start().also(hotspotCredentials::set)
                check(nearbySession.get() == token && visibilityAllowsNewRequests())
                val port = ensureTcpListener().localPort
                sendNearby(
                    link,
                    JSONObject()
                        .put("t", "wifi_credentials")
                        .put("ssid", credentials.ssid)
                        .put("password", credentials.passphrase)
                        .put("security", credentials.security)
                        .put("addresses", JSONArray(credentials.addresses))
                        .put("port", port),
                )
                mutableState.update { it.copy(nearbyStatus = "Godkjenn tilkoblingen til direkte Wi-Fi på Mac-en.") }
            } catch (e: Exception) {
                if (nearbySession.get() == token) {
                    showError("Direkte Wi-Fi kunne ikke starte: ${friendly(e)}")
                    // Best effort: the link may already be gone.
                    runCatching { sendNearby(link, JSONObject().put("t", "wifi_declined")) }
                    closeNearby(token = token)
                }
            } finally {
                hotspotStarting.set(false)
            }
        }
    }


    private fun openBluetoothFile(link: NearbyLink, files: List<SelectedFile>) {
        // The caller has already claimed busy, so each early exit here releases it.
        if (!link.supportsBluetoothFiles) { busy.set(false); showError("Bluetooth-overføring krever Ralritix Drop 0.3.0 eller nyere på begge enheter. Oppdater Mac-appen, eller velg Wi-Fi."); return }
        if (wifiNegotiating.get()) { busy.set(false); showError("Avbryt Wi-Fi-tilkoblingen først."); return }
        // The pending request records the current session token, which acceptBluetoothOpen checks.
        val pending = PendingBluetooth(BluetoothFileTunnel.newId(), files.toList(), nearbySession.get())
        pendingBluetooth.set(pending)
        mutableState.update { state ->
            state.copy(
                transfer = TransferProgress(
                    peerName = link.peerName,
                    receiving = false,
                    transferred = 0,
                    total = files.sumOf { it.size },
                    bytesPerSecond = 0.0,
                    phase = "Kobler til med Bluetooth …",
                )
            )
        }
        scope.launch {
            try {
                // Any direct Wi-Fi is released first, and the peer is told when a hotspot existed.
                // Then the request is checked again, since it may have been cancelled meanwhile.
                if (hotspotCredentials.get() != null) pendingWifiRelease.set(true)
                flushWifiRelease(link)
                releaseDirectWifi()
                if (pendingBluetooth.get() != pending || !visibilityAllowsNewRequests()) throw IllegalStateException("Avbrutt.")
                sendNearby(link, JSONObject().put("t", "bt_open").put("id", pending.id).put("v", 1))
                // Cancelled once the peer accepts, rejects or aborts the request.
                bluetoothOpenTimeout = scope.launch { openBluetoothFileTimeout(this@DropRepository, pending, link) }
            } catch (error: Exception) {
                // compareAndSet lets only one of this catch, cancelTransfer, the reject and abort
                // handlers or the timeout clean up the request. The id is also retired so late
                // packets for it are ignored.
                if (pendingBluetooth.compareAndSet(pending, null)) {
                    rememberBluetoothId(pending.id)
                    busy.set(false)
                    mutableState.update { it.copy(transfer = null) }
                    if (!userCancelled.get()) showError(friendly(error))
                }
            }
        }
    }

    /**
     * Receiver side of a "bt_open". Malformed ids throw; an unsupported version or peer gets
     * "bt_reject" with reason "unsupported". Availability and claiming busy are decided together
     * under the lock. If anything fails after the tunnel is registered, the tunnel is aborted,
     * busy is released and the error is rethrown.
     */
    internal fun receiveBluetoothOpen(token: Long, link: NearbyLink, message: JSONObject) {
        val id = message.string("id")
        if (!BluetoothFileTunnel.validId(id)) throw IllegalArgumentException("Ugyldig Bluetooth-overføring.")
        if (message.requireInteger("v") != 1L || !link.supportsBluetoothFiles) {
            sendNearby(link, JSONObject().put("t", "bt_reject").put("id", id).put("reason", "unsupported")); return
        }
        val available = synchronized(lifecycleLock) {
            nearbySession.get() == token && running.get() && visibilityAllowsNewRequests() && !wifiNegotiating.get() && !preparing.get() && busy.compareAndSet(false, true)
        }
        if (!available) { sendNearby(link, JSONObject().put("t", "bt_reject").put("id", id).put("reason", "busy")); return }
        userCancelled.set(false); releaseDirectWifi()
        val tunnel = BluetoothFileTunnel(id) { sendNearby(link, it) }
        activeTunnel.set(tunnel); rememberBluetoothId(id)
        try {
            if (nearbySession.get() != token || !visibilityAllowsNewRequests() || userCancelled.get()) throw IllegalStateException("Avbrutt.")
            sendNearby(link, JSONObject().put("t", "bt_accept").put("id", id).put("v", 1))
            startBluetoothFile(tunnel, link, client = false, emptyList())
        } catch (error: Exception) {
            activeTunnel.compareAndSet(tunnel, null); tunnel.abort("Tilkoblingen ble avbrutt"); busy.set(false); throw error
        }
    }

    /**
     * Sender side, on "bt_accept". The id and session token must match the pending request, and
     * compareAndSet claims it. Any mismatch or lost race answers the peer with "bt_abort". The
     * timeout is cancelled before the tunnel starts sending pending.files.
     */
    internal fun acceptBluetoothOpen(token: Long, link: NearbyLink, message: JSONObject) {
        val id = message.string("id")
        require(BluetoothFileTunnel.validId(id) && message.requireInteger("v") == 1L)
        val pending = pendingBluetooth.get()
        if (pending == null || pending.id != id || pending.token != token || !visibilityAllowsNewRequests() || !pendingBluetooth.compareAndSet(pending, null)) {
            sendNearby(link, JSONObject().put("t", "bt_abort").put("id", id).put("reason", "cancelled")); return
        }
        bluetoothOpenTimeout?.cancel()
        val tunnel = BluetoothFileTunnel(id) { sendNearby(link, it) }
        activeTunnel.set(tunnel); rememberBluetoothId(id)
        startBluetoothFile(tunnel, link, client = true, pending.files)
    }

    /**
     * Handles a peer's rejection of this device's pending request. An unknown or stale id is
     * ignored. Otherwise the request is cleared, busy is released and the reason picks the
     * message.
     */
    internal fun rejectBluetoothOpen(message: JSONObject) {
        val id = message.string("id")
        require(BluetoothFileTunnel.validId(id))
        val pending = pendingBluetooth.get() ?: return
        if (pending.id != id || !pendingBluetooth.compareAndSet(pending, null)) return
        bluetoothOpenTimeout?.cancel(); rememberBluetoothId(id); busy.set(false); mutableState.update { it.copy(transfer = null) }
        showError(if (message.optString("reason") == "unsupported") "Oppdater begge enhetene til Ralritix Drop 0.3.0 for Bluetooth-overføring." else "Den andre enheten er opptatt eller avslo Bluetooth-overføringen. Prøv å sende fra én enhet om gangen.")
    }

    /**
     * Routes tunnel packets. Packets for the active tunnel are handled there, and a closed tunnel
     * or a close/abort packet declines any waiting prompts so blocked waits return. A close/abort
     * for the pending request clears it. Recently retired ids and stray close/abort packets are
     * ignored. Any other packet ends in an exception.
     */
    internal fun handleBluetoothPayload(link: NearbyLink, message: JSONObject) {
        val id = message.string("id")
        require(BluetoothFileTunnel.validId(id))
        val active = activeTunnel.get()
        if (active?.id == id) {
            try { active.handle(message) } catch (error: Exception) {
                active.abort("invalid_packet"); showError("Bluetooth-overføringen ble avbrutt: ${friendly(error)}")
            }
            if (active.isClosed() || message.string("t") in setOf("bt_abort", "bt_close")) { pairDecision.get()?.complete(false); offerDecision.get()?.complete(false) }
            return
        }
        val pending = pendingBluetooth.get()
        if (pending?.id == id && message.string("t") in setOf("bt_abort", "bt_close")) {
            if (pendingBluetooth.compareAndSet(pending, null)) { bluetoothOpenTimeout?.cancel(); rememberBluetoothId(id); busy.set(false); mutableState.update { it.copy(transfer = null) } }
            return
        }
        val recent = synchronized(lifecycleLock) { recentBluetoothIDs.contains(id) }
        if (recent || message.string("t") in setOf("bt_close", "bt_abort")) return
        check(nearbyLink.get() == link)
        throw IllegalStateException("Uventet Bluetooth-filstrøm.")
    }

    /**
     * Moves id to the newest position and keeps at most 8 entries. Example: remembering a ninth
     * distinct id evicts the oldest.
     */
    internal fun rememberBluetoothId(id: String) { synchronized(lifecycleLock) { recentBluetoothIDs.remove(id); recentBluetoothIDs.addLast(id); while (recentBluetoothIDs.size > 8) recentBluetoothIDs.removeFirst() } }

    private fun startBluetoothFile(tunnel: BluetoothFileTunnel, link: NearbyLink, client: Boolean, files: List<SelectedFile>) {
        val connection = BluetoothFileConnection(tunnel); activeFile.set(connection)
        // Conditions are rechecked after the connection is registered. If cancellation, a link
        // change or lost visibility happened meanwhile, everything registered so far, including
        // busy, is unwound.
        if (userCancelled.get() || nearbyLink.get() != link || !visibilityAllowsNewRequests()) { connection.close(); activeFile.compareAndSet(connection, null); activeTunnel.compareAndSet(tunnel, null); busy.set(false); mutableState.update { it.copy(transfer = null) }; return }
        // The key is copied because runFileSession zeroes its authKey when done.
        val authKey = link.linkKey.copyOf()
        scope.launch { runFileSession(connection, client, files, peerHint = link.peerName, authKey = authKey) }
    }

    internal fun bluetoothDisconnected() {
        closeNearby(retainTransfer = acceptedTransfer.get())
    }

    /**
     * Tears down the nearby link. When [retainTransfer] is set, a running
     * non-Bluetooth file transfer is left untouched.
     */
    internal fun closeNearby(retainTransfer: Boolean = false, token: Long? = null) {
        // A given token closes the link only if it still belongs to the current session, so stale
        // callers cannot tear down a newer link. The session bump invalidates in-flight nearby
        // work, and a waiting nearby decision is answered as declined.
        val closing: NearbyBleConnection?
        val oldSession: NearbyLink?
        synchronized(lifecycleLock) {
            if (token != null && nearbySession.get() != token) return
            nearbySession.incrementAndGet()
            closing = nearbyConnection.getAndSet(null)
            oldSession = nearbyLink.getAndSet(null)
            nearbyKey.getAndSet(null)?.fill(0)
            pendingWifiRelease.set(false)
            recentBluetoothIDs.clear()
            directPeer.set(null)
            nearbyDecision.getAndSet(null)?.complete(NearbyDecision(false))
            if (pendingNearbyFiles.getAndSet(null) != null) {
                busy.set(false)
                mutableState.update { it.copy(transfer = null) }
            }
            mutableState.update { state ->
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
        // Only a running non-Bluetooth transfer survives. A Bluetooth one cannot outlive its link,
        // and with no active file `null == false` is false, so the transfer is cancelled as usual.
        if (retainTransfer && activeFile.get()?.bluetooth == false) return
        cancelTransfer()
        releaseDirectWifi()
    }

    /**
     * Returns the first private IPv4 address offered by the peer that lies on
     * one of this device's subnets.
     */
    internal fun directAddress(addresses: JSONArray): String {
        // The peer may offer 1 to 8 addresses. Each must be a dotted quad with octets 0–255 in a
        // private IPv4 range: 10/8, 192.168/16 or 172.16/12.
        require(addresses.length() in 1..8)
        val candidates = buildList {
            for (index in 0 until addresses.length()) {
                val address = addresses[index]
                require(address is String)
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
        return candidates.firstOrNull { candidate ->
            val peer = ByteBuffer.wrap(InetAddress.getByName(candidate).address).int
            localSubnets.any { interfaceAddress ->
                val local = ByteBuffer.wrap(interfaceAddress.address.address).int
                val mask = -1 shl (32 - interfaceAddress.networkPrefixLength)
                (local and mask) == (peer and mask)
            }
        } ?: error("Mac-en er ikke på det direkte Wi-Fi-nettverket enn\u00e5.")
    }

    fun clearError() = mutableState.update { it.copy(error = null) }

    fun showError(message: String) = mutableState.update { it.copy(error = message) }

    /**
     * Declining sets userCancelled so the aborted session shows no error. A pending nearby pairing
     * takes the answer first, and remember counts only when accepted.
     */
    fun confirmPair(accepted: Boolean, remember: Boolean = false) {
        if (!accepted) userCancelled.set(true)
        // A pending nearby decision takes precedence over the pairing prompt.
        if (nearbyDecision.get()?.complete(NearbyDecision(accepted, accepted && remember)) == true) return
        pairDecision.get()?.complete(accepted)
    }

    fun confirmOffer(accepted: Boolean) {
        offerDecision.get()?.complete(accepted)
    }

    /**
     * Completing both decisions with false unblocks any thread waiting in awaitPair or awaitOffer.
     * Closing the file, tunnel and socket makes blocked reads or writes in the session fail, and
     * its cleanup then releases busy.
     */
    fun cancelTransfer() {
        userCancelled.set(true)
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
            mutableState.update { it.copy(transfer = null) }
        }
        if (pendingNearbyFiles.getAndSet(null) != null) {
            busy.set(false)
            mutableState.update { it.copy(transfer = null) }
        }
        if (wifiNegotiating.getAndSet(false)) {
            mutableState.update { it.copy(connecting = false) }
            releaseDirectWifi()
        }
    }

    fun cancelPreparing() {
        preparingJob?.cancel()
    }

    /**
     * Refused while busy or preparing. Grants are released and staged copies deleted before the
     * list is emptied.
     */
    fun clearSelection() {
        if (busy.get() || preparing.get()) return
        mutableState.value.files.forEach { releaseGrant(it.uri) }
        // Release copied content as well as persistable read grants.
        mutableState.value.files.filter { it.staged }.forEach { runCatching { File(requireNotNull(it.uri.path)).delete() } }
        mutableState.update { it.copy(files = emptyList()) }
    }



    /**
     * At most 128 files in total may be selected. The preparing flag admits one preparation at a
     * time, and invokeOnCompletion clears it whether the job succeeds, fails or is cancelled.
     */
    fun addFiles(uris: List<Uri>, persistUris: Boolean) {
        if (busy.get()) return
        if (!preparing.compareAndSet(false, true)) return
        if (uris.size + mutableState.value.files.size > 128) {
            preparing.set(false)
            showError("Du kan sende opptil 128 filer om gangen.")
            return
        }
        mutableState.update { it.copy(preparing = true, error = null) }
        val job = scope.launch {
            val added = ArrayList<SelectedFile>()
            val grantedNow = LinkedHashSet<Uri>()
            try {
                cleanupJob?.join()
                uris.distinct().forEach { uri ->
                    ensureActive()
                    // Only content URIs are accepted. One bad URI fails the whole batch through
                    // the catch below.
                    if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
                        throw IllegalArgumentException("Velg en fil fra Androids filvelger.")
                    }
                    if (persistUris) {
                        // Taking the persistable grant is best effort. Only grants new to
                        // retainedUris are tracked in grantedNow, so a failed batch never releases
                        // grants that earlier selections still rely on.
                        runCatching {
                            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            if (retainedUris.add(uri)) grantedNow += uri
                        }
                    }
                    var displayName: String? = null
                    var size = -1L
                    resolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            displayName = cursor.getString(0)
                            if (!cursor.isNull(1)) size = cursor.getLong(1)
                        }
                    }
                    // Fallback chain for size: the provider's SIZE column, then the asset
                    // descriptor's length, then staging a full copy. Example: a null SIZE and a
                    // descriptor length of -1 means the content is staged.
                    if (size < 0) {
                        runCatching {
                            resolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                                if (descriptor.length >= 0) size = descriptor.length
                            }
                        }
                    }
                    val name = (displayName ?: "Fil").safeName()
                    val known = when {
                        size >= 0 -> SelectedFile(uri, name, size)
                        // Size still unknown: stage a local copy to learn it.
                        else -> stageUnknown(uri, name)
                    }
                    added += known
                    val offered = mutableState.value.files + added
                    // The combined selection is checked against the wire rules after every file,
                    // so an oversized or invalid batch fails before the state is changed.
                    WireRules.files(DropWire.offer(offered.map { OfferFile(it.name, it.size) }))
                }
            } catch (error: CancellationException) {
                // On cancellation or failure, copies staged in this batch are deleted and grants
                // taken in this batch released. The existing selection is left unchanged.
                added.filter { it.staged }.forEach { stagedFile -> File(requireNotNull(stagedFile.uri.path)).delete() }
                grantedNow.forEach(::releaseGrant)
                return@launch
            } catch (error: Exception) {
                added.filter { it.staged }.forEach { stagedFile -> File(requireNotNull(stagedFile.uri.path)).delete() }
                // Do not retain grants for a batch that failed to prepare.
                grantedNow.forEach(::releaseGrant)
                showError("Kunne ikke klargjøre filene: ${friendly(error)}")
                return@launch
            }
            mutableState.update { current ->
                current.copy(
                    files = (current.files + added).distinctBy { it.uri },
                )
            }
        }
        job.invokeOnCompletion {
            preparing.set(false)
            mutableState.update { it.copy(preparing = false) }
        }
        preparingJob = job
    }

    private fun releaseGrant(uri: Uri) {
        if (retainedUris.remove(uri)) {
            runCatching {
                resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    /**
     * Copies into cache/drop-staging and returns a file URI marked staged, with the copy's length
     * as size. The finally deletes the partial file on any failure, including cancellation
     * detected inside the copy loop.
     */
    private suspend fun stageUnknown(uri: Uri, name: String): SelectedFile {
        val staging = File(context.cacheDir, "drop-staging").apply { mkdirs() }
        val temporary = File.createTempFile("source-", ".part", staging)
        var completed = false
        try {
            val input = resolver.openInputStream(uri) ?: throw IOException("Filen kan ikke åpnes.")
            input.use { source ->
                temporary.outputStream().use { target ->
                    val buffer = ByteArray(256 * 1024)
                    var total = 0L
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = source.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        total += read
                        // Upper bound of 8 TiB for a staged copy.
                        check(total <= 8_796_093_022_208L) { "Filen er for stor." }
                        target.write(buffer, 0, read)
                    }
                }
            }
            completed = true
            return SelectedFile(Uri.fromFile(temporary), name, temporary.length(), true)
        } finally {
            if (!completed) temporary.delete()
        }
    }

    fun sendTo(peer: Peer) {
        val files = state.value.files
        // The send starts only when visible, with a non-empty selection, no preparation running
        // and busy claimed. Every early return after that releases busy.
        if (!running.get() || !visibilityAllowsNewRequests() || files.isEmpty() || state.value.preparing || !busy.compareAndSet(false, true)) return
        userCancelled.set(false)
        if (peer.nearby) {
            val link = nearbyLink.get()
            if (link == null) {
                busy.set(false)
                showError("Koble til Mac-en via Bluetooth først.")
                return
            }
            // Nearby peers go over Bluetooth only when it is the chosen transport and the batch
            // fits BLUETOOTH_TRANSFER_LIMIT. Larger batches are forced onto direct Wi-Fi. Example:
            // 40 MiB with Bluetooth selected gives directRequired and startDirectWifi with force.
            val totalNearbyBytes = files.sumOf(SelectedFile::size)
            // Batches above 32 MB go over direct Wi-Fi instead of Bluetooth.
            val directRequired = totalNearbyBytes > BLUETOOTH_TRANSFER_LIMIT
            if (state.value.transport == DropTransport.BLUETOOTH && !directRequired) {
                openBluetoothFile(link, files)
                return
            }
            // A peer already reached over direct Wi-Fi is used at once. Otherwise the files wait
            // in pendingNearbyFiles while the hotspot starts, and closeNearby or cancelTransfer
            // release busy if it never completes.
            val existingPeer = directPeer.get()
            if (existingPeer != null) {
                sendPrepared(
                    peer = existingPeer,
                    files = files,
                    authKey = link.linkKey.copyOf(),
                    initialPhase = if (directRequired) "Filer over 32 MB krever Wi-Fi …" else "Kobler til …"
                )
                return
            }
            pendingNearbyFiles.set(files.toList())
            mutableState.update {
                it.copy(
                    transfer = TransferProgress(
                        peerName = link.peerName,
                        receiving = false,
                        total = totalNearbyBytes,
                        phase = if (directRequired) "Store filer krever Wi-Fi …" else "Oppretter direkte Wi-Fi …"
                    ),
                    error = null
                )
            }
            startDirectWifi(nearbySession.get(), link, directRequired)
            return
        }
        // Peers found without the nearby link are reached only in shared-network mode while
        // EVERYONE is active, and without an auth key.
        if (!state.value.legacyLan ||
            nearbyMode.get() != NearbyVisibility.EVERYONE ||
            SystemClock.elapsedRealtime() >= visibleUntil.get()
        ) {
            busy.set(false)
            showError("Manuell lokalnettdeling krever Alle i 10 minutter og felles lokalnett.")
            return
        }
        sendPrepared(peer, files, authKey = null)
    }

    internal fun sendPrepared(peer: Peer, files: List<SelectedFile>, authKey: ByteArray?, initialPhase: String = "Kobler til …") {
        // The socket is registered before the coroutine starts so cancelTransfer can close it even
        // while connecting. The finally clears it only if it was not replaced.
        val socket = Socket()
        activeSocket.set(socket)
        mutableState.update {
            it.copy(
                transfer = TransferProgress(peer.name, false, total = files.sumOf(SelectedFile::size), phase = initialPhase),
                error = null
            )
        }
        scope.launch {
            try {
                sendPreparedBlock(peer, socket, files, authKey)
            } finally {
                if (activeSocket.get() === socket) activeSocket.set(null)
            }
        }
    }

    internal fun runSession(socket: Socket, client: Boolean, files: List<SelectedFile>, peerHint: String, authKey: ByteArray? = null) {
        val connection = SocketFileConnection(socket)
        activeFile.set(connection)
        runFileSession(connection, client, files, peerHint, authKey)
    }

    /**
     * Runs one whole session on the calling thread. The transfer card is published, the handshake
     * runs with a pairing prompt, a wake lock is held, and the batch runs. The finally restores
     * shared state in every outcome: busy, acceptedTransfer, prompts, the zeroed auth key and the
     * registered connection.
     */
    private fun runFileSession(
        connection: FileConnection,
        client: Boolean,
        files: List<SelectedFile>,
        peerHint: String,
        authKey: ByteArray? = null
    ) {
        val totalBytes = files.sumOf(SelectedFile::size)
        mutableState.update {
            it.copy(transfer = TransferProgress(peerHint, receiving = !client, total = totalBytes), error = null)
        }
        var wire: DropWire? = null
        var wakeLock: PowerManager.WakeLock? = null
        var success = false
        try {
            if (connection is SocketFileConnection) {
                connection.socket.tcpNoDelay = true
                connection.socket.keepAlive = true
            }
            // The handshake read timeout is longer over Bluetooth (120 s) than over TCP (15 s). It
            // rises to 150 s while the user compares codes, and the batches later set 30 s for
            // file data.
            connection.setReadTimeout(if (connection.bluetooth) 120_000 else 15_000)
            wire = DropWire(connection.input, connection.output, frameDeadlines = !connection.bluetooth, abort = { runCatching { connection.close() } })
            val remote = wire.handshake(
                client = client,
                deviceName = state.value.deviceName,
                onDisconnect = { runCatching { connection.close() }; pairDecision.get()?.complete(false) },
                authKey = authKey
            ) { peer, sas ->
                connection.setReadTimeout(150_000)
                mutableState.update {
                    it.copy(transfer = it.transfer?.copy(peerName = peer.name, phase = "Bekreft sikkerhetskoden på begge enheter"))
                }
                // The result of awaitPair, which blocks until confirmPair, a disconnect or
                // cancelTransfer answers, is returned to the handshake.
                awaitPair(peer.name, sas, connection)
            }
            // Idle timeout for the transfer itself, once the handshake is done.
            connection.setReadTimeout(150_000)
            wakeLock = context.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalritixDrop:transfer")
            // 6 × 60 × 60 × 1000 = 21,600,000 ms, a six-hour ceiling. finally releases the lock
            // earlier if it is still held.
            wakeLock.acquire(6 * 60 * 60 * 1000L)
            if (client) sendBatch(wire, connection, remote, files)
            else receiveBatch(wire, connection, remote)
            // success means only that the batch returned normally. A receiver that declined also
            // returns normally, but then acceptedTransfer is false and the status reads as ready
            // rather than finished.
            success = true
            wire.destroy()
            runCatching { connection.finish(true) }
        } catch (exception: Exception) {
            if (!userCancelled.get()) {
                showError("Overføringen ble avbrutt: ${friendly(exception)}")
            }
            wire?.destroy()
            runCatching { connection.finish(false) }
        } catch (throwable: Throwable) {
            wire?.destroy()
            runCatching { connection.finish(false) }
            throw throwable
        } finally {
            wakeLock?.takeIf { it.isHeld }?.release()
            activeFile.compareAndSet(connection, null)
            if (connection is SocketFileConnection) activeSocket.compareAndSet(connection.socket, null)
            if (connection is BluetoothFileConnection) activeTunnel.compareAndSet(connection.tunnel, null)
            pairDecision.getAndSet(null)?.complete(false)
            offerDecision.getAndSet(null)?.complete(false)
            mutableState.update {
                it.copy(
                    status = if (success && acceptedTransfer.get()) "Overføringen er ferdig" else "Klar for en ny overføring",
                    transfer = null,
                    pairPrompt = null,
                    offerPrompt = null
                )
            }
            busy.set(false)
            acceptedTransfer.set(false)
            authKey?.fill(0)
            // With visibility still on, direct Wi-Fi is released only when no nearby link remains.
            // With it off, as after expireVisibility let an accepted transfer finish, the rest of
            // sharing is stopped now.
            if (nearbyMode.get() != NearbyVisibility.OFF) {
                if (nearbyLink.get() == null) releaseDirectWifi()
            } else {
                stop()
            }
        }
    }


    /**
     * Blocks until the decision is completed by confirmPair, cancelTransfer, the handshake's
     * disconnect callback or the timeout helper. A connection that is already closed declines at
     * once.
     */
    private fun awaitPair(peerName: String, shortCode: String, connection: FileConnection): Boolean {
        val decision = CompletableDeferred<Boolean>()
        pairDecision.set(decision)
        mutableState.update { it.copy(pairPrompt = PairPrompt(peerName, shortCode)) }
        if (connection.isClosed) decision.complete(false)
        return try {
            runBlocking { awaitPairWithTimeout(decision) }
        } finally {
            pairDecision.compareAndSet(decision, null)
            mutableState.update { it.copy(pairPrompt = null) }
        }
    }

    /**
     * Like awaitPair, but it also declines at once if the user already cancelled. The transfer
     * card's total is replaced by the offered size while the prompt is shown.
     */
    private fun awaitOffer(peer: String, files: List<OfferFile>, connection: FileConnection): Boolean {
        val decision = CompletableDeferred<Boolean>()
        offerDecision.set(decision)
        mutableState.update {
            it.copy(
                offerPrompt = OfferPrompt(peer, files),
                transfer = it.transfer?.copy(phase = "Venter på godkjenning", total = files.sumOf(OfferFile::size))
            )
        }
        if (connection.isClosed || userCancelled.get()) decision.complete(false)
        return try {
            runBlocking { awaitOfferWithTimeout(decision) }
        } finally {
            offerDecision.compareAndSet(decision, null)
            mutableState.update { it.copy(offerPrompt = null) }
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    /**
     * Protocol order: offer, then an "accept" reply within 150 s, then a visibility check that
     * also marks the transfer accepted, then each file by index, then "complete". The "receipt"
     * must match the file count and byte total. Example: files of 10 and 20 bytes need a receipt
     * with files=2 and bytes=30.
     */
    private fun sendBatch(wire: DropWire, connection: FileConnection, remote: RemoteIdentity, files: List<SelectedFile>) {
        wire.sendControl(DropWire.offer(files.map { OfferFile(it.name, it.size) }).also(WireRules::files))
        mutableState.update { it.copy(transfer = it.transfer?.copy(phase = "Venter på at mottakeren godtar")) }
        val response = wire.receive(150_000L).control()
        require(WireRules.string(response, "t") == "accept") { "Mottakeren avslo overføringen." }
        check(acceptTransferIfVisible()) { "Synligheten utløp før overføringen ble godkjent." }
        connection.setReadTimeout(30_000)
        var baseline = 0L
        resetProgress()
        files.forEachIndexed { index, selected ->
            val input = if (selected.staged) File(requireNotNull(selected.uri.path)).inputStream()
            else resolver.openInputStream(selected.uri) ?: throw IOException("Filen kan ikke åpnes.")
            // Bluetooth uses the tunnel's chunk size and TCP uses 256 KiB. The abort check polls
            // for a closed connection or user cancellation, and progress adds the current file's
            // bytes to the bytes already finished.
            input.use { source -> FilePayloads.send(wire, index, selected.size, source, if (connection.bluetooth) BluetoothFileTunnel.FILE_CHUNK_SIZE else 256 * 1024, { connection.isClosed || userCancelled.get() }, { current -> progress(selected.name, baseline + current) }) }
            baseline += selected.size
            progress(selected.name, baseline, force = true)
        }
        wire.sendControl(JSONObject().put("t", "complete"))
        val receipt = wire.receive().control()
        require(WireRules.string(receipt, "t") == "receipt" && WireRules.requireInteger(receipt, "files") == files.size.toLong() && WireRules.requireInteger(receipt, "bytes") == baseline) { "Mangler mottakskvittering." }
        record(TransferHistory(peerName = remote.name, receiving = false, fileCount = files.size, bytes = baseline, name = files.joinToString(", ") { it.name }))
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    private fun receiveBatch(wire: DropWire, connection: FileConnection, remote: RemoteIdentity) {
        val offer = wire.receive().control()
        val files = WireRules.files(offer)
        val total = files.sumOf(OfferFile::size)
        val available = context.getExternalFilesDir(null)
        // Requires the offered total plus a 32 MiB margin to fit. When the app's external files
        // directory is unavailable (null), the space check is skipped.
        require(available == null || available.usableSpace > total + 32L * 1024L * 1024L) { "Det er ikke nok ledig lagringsplass." }
        // A declined offer, or visibility that ended before the answer, sends "reject" and returns
        // normally. No download entries are created.
        if (!awaitOffer(remote.name, files, connection) || !acceptTransferIfVisible()) {
            wire.sendControl(JSONObject().put("t", "reject").put("reason", "Avslått av mottakeren"))
            return
        }
        wire.sendControl(JSONObject().put("t", "accept"))
        connection.setReadTimeout(30_000)
        var baseline = 0L
        resetProgress()
        // Each file is written into a pending Downloads entry and published by clearing
        // IS_PENDING, which must update exactly one row. It is then recorded in history and
        // confirmed with "file_ok". Files finished before a later failure stay saved.
        files.forEachIndexed { index, file ->
            var completed = false
            val uri = createDownload(file.name)
            try {
                val output = resolver.openOutputStream(uri, "w") ?: throw IOException("Kunne ikke opprette filen i Nedlastinger.")
                output.use { destination -> FilePayloads.receive(wire, index, file.size, destination, { connection.isClosed || userCancelled.get() }, { current -> progress(file.name, baseline + current) }) }
                val ready = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                check(resolver.update(uri, ready, null, null) == 1) { "Kunne ikke ferdigstille filen." }
                completed = true
                record(TransferHistory(peerName = remote.name, receiving = true, fileCount = 1, bytes = file.size, savedUri = uri, name = file.name, folderArchive = file.name.endsWith(".zip", ignoreCase = true)))
                baseline += file.size
                progress(file.name, baseline, force = true)
                wire.sendControl(JSONObject().put("t", "file_ok").put("index", index))
            } finally {
                // Drop the pending entry unless the file was fully written and published.
                if (!completed) runCatching { resolver.delete(uri, null, null) }
            }
        }
        // After the last file the sender must send "complete"; the receipt echoes the count and
        // the bytes actually written.
        val complete = wire.receive().control()
        require(WireRules.string(complete, "t") == "complete") { "Mangler avslutning." }
        wire.sendControl(JSONObject().put("t", "receipt").put("files", files.size).put("bytes", baseline))
    }

    /**
     * The MIME type comes from the lowercased extension ("Photo.JPG" → "jpg"). A name with no dot
     * gives an empty extension, and any failed lookup falls back to application/octet-stream. The
     * entry starts as pending, so it stays hidden until receiveBatch publishes it.
     */
    @Throws(IOException::class)
    private fun createDownload(name: String): Uri {
        require(WireRules.validName(name))
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, type)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$DROP_FOLDER/")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw IOException("Kunne ikke opprette mottaksfilen.")
    }

    /**
     * Deletes this package's still-pending entries in the drop folder, which are left over from
     * receives that ended before publishing. Failures are ignored.
     */
    private fun cleanAbandonedDownloads() {
        runCatching {
            @Suppress("Recycle")
            resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.IS_PENDING}=1 AND ${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.OWNER_PACKAGE_NAME}=?",
                arrayOf("${Environment.DIRECTORY_DOWNLOADS}/$DROP_FOLDER/", context.packageName),
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) resolver.delete(
                    Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0).toString()),
                    null,
                    null
                )
            }
        }
    }

    private fun resetProgress() {
        lastProgressAt = System.nanoTime()
        lastProgressBytes = 0L
    }

    /**
     * Emits at most every 0.15 s unless forced. The rate is bytes since the last emission divided
     * by the elapsed seconds. Example: 1,048,576 bytes over 0.5 s gives 2,097,152 bytes/s.
     */
    private fun progress(file: String, transferred: Long, force: Boolean = false) {
        val now = System.nanoTime()
        val seconds = (now - lastProgressAt) / 1_000_000_000.0
        if (!force && seconds < 0.15) return
        val rate = if (seconds <= 0.0) 0.0 else (transferred - lastProgressBytes) / seconds
        lastProgressAt = now
        lastProgressBytes = transferred
        // With no transfer shown, the safe call skips copy and its arguments entirely, so
        // receiving is read only from an existing transfer.
        mutableState.update { it.copy(transfer = it.transfer?.copy(fileName = file, transferred = transferred, bytesPerSecond = rate, phase = if (it.transfer!!.receiving) "Mottar" else "Sender")) }
    }

    /**
     * Newest entries first, capped at 200. The state update and the save share historyLock, so
     * concurrent records and clears cannot interleave their writes.
     */
    private fun record(item: TransferHistory) {
        synchronized(historyLock) {
            mutableState.update { it.copy(history = (listOf(item) + it.history).take(200)) }
            saveHistory()
        }
    }

    /**
     * Entries without a saved URI are stored with an empty "uri"; loadHistory maps that back to
     * null.
     */
    private fun saveHistory() {
        val arr = JSONArray()
        mutableState.value.history.take(200).forEach { h ->
            arr.put(JSONObject()
                .put("id", h.id).put("peer", h.peerName).put("receiving", h.receiving)
                .put("count", h.fileCount).put("bytes", h.bytes).put("time", h.finishedAt)
                .put("uri", h.savedUri?.toString() ?: "").put("name", h.name)
                .put("folder", h.folderArchive))
        }
        prefs.edit().putString("history_v2", arr.toString()).apply()
    }

    private fun loadHistory(): Result<Unit> = synchronized(historyLock) {
        runCatching {
            val raw = prefs.getString("history_v2", "[]") ?: "[]"
            require(raw.length < 2_000_000)
            val arr = JSONArray(raw)
            val list = (0 until arr.length().coerceAtMost(200)).map { i ->
                val o = arr.getJSONObject(i)
                TransferHistory(
                    id = o.getString("id"), peerName = o.getString("peer"),
                    receiving = o.getBoolean("receiving"), fileCount = o.getInt("count"),
                    bytes = o.getLong("bytes"), finishedAt = o.getLong("time"),
                    savedUri = o.optString("uri").takeIf { it.startsWith("content://media/") }?.let(Uri::parse),
                    name = o.optString("name"), folderArchive = o.optBoolean("folder"),
                )
            }
            mutableState.update { it.copy(history = list) }
        }
    }

    /** Removes the log. Files already saved are not touched. */
    fun clearHistory() {
        synchronized(historyLock) {
            mutableState.update { it.copy(history = emptyList()) }
            saveHistory()
        }
    }

    /** Drops a file from the selection, deleting its staged copy if any, and releases its grant. */
    fun removeFile(uri: Uri) {
        if (busy.get() || preparing.get()) return
        val victim = mutableState.value.files.find { it.uri == uri } ?: return
        // The file leaves the selection first, then its staged copy is deleted and its grant
        // released.
        mutableState.update { it.copy(files = it.files.filterNot { f -> f.uri == uri }) }
        if (victim.staged) runCatching { File(requireNotNull(uri.path)).delete() }
        releaseGrant(uri)
    }

    /** Archives a picked folder and adds the archive to the selection. */
    fun addFolder(uri: Uri) {
        if (busy.get() || !preparing.compareAndSet(false, true)) return
        // A full selection of 128 files refuses the folder silently, releasing the preparing flag
        // taken just above.
        if (mutableState.value.files.size >= 128) { preparing.set(false); return }
        mutableState.update { it.copy(preparing = true, error = null) }
        val job = scope.launch {
            var prepared: SelectedFile? = null
            try {
                cleanupJob?.join() // Wait for any pending cleanup before staging.
                prepared = FolderArchive.prepare(context, uri)
                val next = mutableState.value.files + prepared
                // Validate the new selection against the wire limits before accepting it.
                WireRules.files(DropWire.offer(next.map { OfferFile(it.name, it.size) }))
                mutableState.update { it.copy(files = next) }
            } catch (e: CancellationException) { prepared?.let { File(requireNotNull(it.uri.path)).delete() }; throw e }
            catch (e: Exception) {
                showError(context.getString(R.string.folder_error))
                prepared?.let { File(requireNotNull(it.uri.path)).delete() }
            }
            catch (t: Throwable) { prepared?.let { File(requireNotNull(it.uri.path)).delete() }; throw t }
        }
        job.invokeOnCompletion {
            preparing.set(false)
            mutableState.update { it.copy(preparing = false) }
        }
        preparingJob = job
    }



    /**
     * A non-reference-counted multicast lock means one release in stopDiscovery frees it. This
     * device is advertised with id, name, platform and version attributes, and discovery starts
     * for the same service type. Failures are shown as errors but leave sharing running.
     */
    private fun startDiscovery(port: Int) {
        if (!running.get()) return
        try {
            val wifi = context.getSystemService(WifiManager::class.java)
            val lock = wifi.createMulticastLock("RalritixDrop:discovery").apply {
                setReferenceCounted(false)
                acquire()
            }
            multicastLock = lock
            val local = NsdServiceInfo().apply {
                serviceName = "Ralritix-${ownId.take(8)}"
                serviceType = "_mindradrop._tcp."
                this.port = port
                setAttribute("id", ownId)
                setAttribute("name", mutableState.value.deviceName)
                setAttribute("platform", "Android")
                setAttribute("v", "1")
            }
            val registrationListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    showError("Automatisk synlighet feilet ($errorCode). Du kan bruke manuell adresse.")
                }
                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
            }
            registration = registrationListener
            nsd.registerService(local, NsdManager.PROTOCOL_DNS_SD, registrationListener)

            val discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) = Unit
                // Found services are queued on the main thread and resolved one at a time.
                // Un-marking a lost name lets a service that came back be shown again.
                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    main.post {
                        // Skip the service this device advertises itself.
                        if (serviceInfo.serviceName.startsWith("Ralritix-${ownId.take(8)}")) return@post
                        lostServices.remove(serviceInfo.serviceName)
                        resolveQueue.add(serviceInfo)
                        resolveNext()
                    }
                }
                // The peer id is the service name, so a lost service removes exactly its own
                // entry.
                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    main.post {
                        lostServices += serviceInfo.serviceName
                        mutableState.update { current -> current.copy(peers = current.peers.filterNot { it.id == serviceInfo.serviceName }) }
                    }
                }
                override fun onDiscoveryStopped(serviceType: String) = Unit
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    showError("Enhetssøket startet ikke ($errorCode). Prøv manuell adresse.")
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            }
            discovery = discoveryListener
            nsd.discoverServices("_mindradrop._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (exception: Exception) {
            showError("Automatisk enhetssøk: ${friendly(exception)}")
        }
    }

    /**
     * Keeps a single resolve in flight. Each callback reposts to the main thread, clears resolving
     * and continues with the queue, so one failure does not stall the rest.
     */
    private fun resolveNext() {
        if (!running.get() || resolving || resolveQueue.isEmpty()) return
        resolving = true
        val service = resolveQueue.removeFirst()
        nsd.resolveService(service, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                main.post {
                    resolving = false
                    resolveNext()
                }
            }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                main.post {
                    if (!running.get() || serviceInfo.serviceName in lostServices) {
                        resolving = false
                        resolveNext()
                        return@post
                    }
                    val port = serviceInfo.port
                    val attributes = serviceInfo.attributes
                    val id = attributes["id"]?.toString(Charsets.UTF_8)
                    val host = serviceInfo.host?.hostAddress
                    // Results need a valid port, a host and an id other than this device's own. A
                    // re-resolved peer replaces its old entry, and the list is re-sorted by name.
                    if (port in 1..65535 && id != ownId && host != null) {
                        val peer = Peer(
                            id = serviceInfo.serviceName,
                            name = (attributes["name"]?.toString(Charsets.UTF_8) ?: serviceInfo.serviceName).boundedName(),
                            host = host,
                            port = serviceInfo.port,
                            platform = attributes["platform"]
                                ?.toString(Charsets.UTF_8)
                                ?.boundedName()
                                ?: "Enhet"
                        )
                        mutableState.update { current ->
                            current.copy(peers = (current.peers.filterNot { old -> old.id == peer.id } + peer).sortedWith(PeerNameComparator()))
                        }
                    }
                    resolving = false
                    resolveNext()
                }
            }
        })
    }

    /**
     * Only called on the main thread. Listener unregistration is best effort, the queue and lost
     * set are cleared, and the multicast lock is released if still held.
     */
    private fun stopDiscovery() {
        discovery?.let { listener -> runCatching { nsd.stopServiceDiscovery(listener) } }
        registration?.let { listener -> runCatching { nsd.unregisterService(listener) } }
        discovery = null
        registration = null
        resolveQueue.clear()
        lostServices.clear()
        resolving = false
        multicastLock?.let { lock -> if (lock.isHeld) lock.release() }
        multicastLock = null
    }

    /**
     * The token is the nearby session at creation time, so an accept arriving after the link was
     * replaced does not match.
     */
    internal data class PendingBluetooth(val id: String, val files: List<SelectedFile>, val token: Long)

    companion object {
        @Volatile
        private var instance: DropRepository? = null

        fun get(context: Context): DropRepository = instance ?: synchronized(this) {
            instance ?: DropRepository(context.applicationContext as Application).also { instance = it }
        }

        /**
         * Drops control characters (codes below 32 and DEL) and trims. A blank result becomes
         * "Enhet", and the name is then cut to 128 UTF-8 bytes.
         */
        private fun String.boundedName(): String {
            val cleaned = filter { it.code >= 32 && it != '\u007F' }.trim().ifBlank { "Enhet" }
            return cleaned.truncateUtf8(128)
        }

        /**
         * Replaces slashes, backslashes, colons and control characters with '_'. Example: "a/b:c"
         * becomes "a_b_c". Blank, "." and ".." become "Fil", and the result is cut to 255 UTF-8
         * bytes.
         */
        private fun String.safeName(): String {
            val cleaned = map { character ->
                when {
                    character == '/' || character == '\\' || character == ':' || character.code < 32 || character == '\u007F' -> '_'
                    else -> character
                }
            }.joinToString("").trim().ifBlank { "Fil" }
            return cleaned.takeUnless { it == "." || it == ".." }?.truncateUtf8(255) ?: "Fil"
        }

        /**
         * Removes trailing characters until the UTF-8 encoding fits, taking a surrogate pair as
         * one unit so no half pair is left. Example: "héllo" is 6 bytes; with a limit of 5 it
         * becomes "héll".
         */
        private fun String.truncateUtf8(maxBytes: Int): String {
            var result = this
            while (result.toByteArray(Charsets.UTF_8).size > maxBytes) {
                val drop = if (result.last().isLowSurrogate() && result.length > 1 && result[result.length - 2].isHighSurrogate()) 2 else 1
                result = result.dropLast(drop)
            }
            return result
        }

        /**
         * Order matters: ConnectException is a SocketException, so it is matched before the
         * general socket case. Unknown errors show their own message cut to 240 characters, or a
         * generic fallback when there is none.
         */
        fun friendly(error: Throwable): String = when (error) {
            is SocketTimeoutException -> "Forbindelsen svarte ikke. Flytt enhetene nærmere og prøv igjen."
            is ConnectException -> "Enheten kan ikke nås. Kontroller at Ralritix Drop er åpen."
            is SocketException, is EOFException -> "Forbindelsen ble brutt. Kontroller den andre enheten og prøv igjen."
            is TimeoutException, is TimeoutCancellationException -> "Den andre enheten svarte ikke innen tidsfristen. Prøv igjen."
            is SecurityException -> "Ralritix Drop trenger tilgang til lokalt nettverk eller den valgte filen."
            is AEADBadTagException -> "Sikkerhetskontrollen feilet. Ingen uverifisert fil ble lagret."
            else -> error.message?.take(240) ?: "Ukjent feil. Prøv igjen."
        }
    }
}

/**
 * 32 × 1,024 × 1,024 = 33,554,432 bytes. sendTo compares with a strict greater-than, so a batch of
 * exactly this size still goes over Bluetooth.
 */
internal const val BLUETOOTH_TRANSFER_LIMIT = 32L * 1_024 * 1_024

@Volatile
private var instance: DropRepository? = null

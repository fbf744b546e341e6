package app.ralritix.drop

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.ServerSocket
import java.net.Socket
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DropRepository private constructor(private val context: Application) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private val resolver = context.contentResolver
    private val historyLock = Any()
    private val prefs = context.getSharedPreferences("drop", Context.MODE_PRIVATE)
    /**
     * Generated once on first run and kept so the device keeps the same id across launches.
     */
    private val ownId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device_id", it).apply()
    }
    private val initialName = "${Build.MANUFACTURER} ${Build.MODEL}".trim().boundedName()
    /**
     * With remember_transport on (the default) the last selected transport is used, otherwise
     * default_transport; a missing or unknown name falls back to BLUETOOTH.
     */
    private val savedTransport =
        prefs.getString(
            if (prefs.getBoolean("remember_transport", true)) "selected_transport_v1" else "default_transport",
            prefs.getString("default_transport", DropTransport.BLUETOOTH.name),
        )?.let { runCatching { DropTransport.valueOf(it) }.getOrNull() } ?: DropTransport.BLUETOOTH

    private val mutableState =
        MutableStateFlow(
            DropState(
                deviceName = initialName,
                transport = savedTransport,
            ),
        )
    val state: StateFlow<DropState> = mutableState.asStateFlow()

    private val running = AtomicBoolean(false)
    private val busy = AtomicBoolean(false)
    private val userCancelled = AtomicBoolean(false)
    private val preparing = AtomicBoolean(false)
    private val generation = AtomicLong(0)
    private val lifecycleLock = Any()
    private val retainedUris = ConcurrentHashMap.newKeySet<Uri>()
    private val activeSocket = AtomicReference<Socket?>(null)
    private val activeFile = AtomicReference<FileConnection?>(null)
    private val activeTunnel = AtomicReference<BluetoothFileTunnel?>(null)

    private val recentBluetoothIDs = ArrayDeque<String>()
    private val pendingBluetooth = AtomicReference<PendingBluetooth?>(null)
    private val pairDecision = AtomicReference<CompletableDeferred<Boolean>?>(null)
    private val offerDecision = AtomicReference<CompletableDeferred<Boolean>?>(null)

    private var bluetoothOpenTimeout: Job? = null
    private var nearbyJob: Job? = null
    private var preparingJob: Job? = null
    private var lastProgressAt = 0L
    private var lastProgressBytes = 0L
    private var cleanupJob: Job? = null
    private val server = AtomicReference<ServerSocket?>(null)
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private val nsd by lazy { context.getSystemService(NsdManager::class.java) }

    private var resolving = false
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private val lostServices = mutableSetOf<String>()
    private val contactStore = NearbyContactStore(context)
    private val nearbyMode = AtomicReference(NearbyVisibility.OFF)
    private val visibleUntil = AtomicLong(0)
    private val acceptedTransfer = AtomicBoolean(false)
    private val nearbySession = AtomicLong()
    private val nearbyLink = AtomicReference<NearbyLink?>(null)
    private val nearbyConnection = AtomicReference<NearbyBleConnection?>(null)
    private val nearbyKey = AtomicReference<ByteArray?>(null)
    private val nearbyDecision = AtomicReference<CompletableDeferred<NearbyDecision>?>(null)
    private val directPeer = AtomicReference<Peer?>(null)
    private val pendingNearbyFiles = AtomicReference<List<SelectedFile>?>(null)
    private val hotspotCredentials = AtomicReference<HotspotCredentials?>(null)
    private val hotspotStarting = AtomicBoolean(false)
    private val wifiNegotiating = AtomicBoolean(false)
    private val nearbySendLock = Any()
    private val pendingWifiRelease = AtomicBoolean(false)

    private val hotspot = LocalHotspot(context) { message ->
        showError(message)
        cancelTransfer()
        closeNearby()
    }

    /**
     * Created on first use only, so the GATT server is not built in shared-network mode.
     */
    private val bluetooth by lazy {
        NearbyGattServer(
            context = context,
            sessionKey = ::bluetoothInput,
            connected = ::bluetoothReady,
            failed = {
                showError(it)
                stop()
            },
        )
    }

    private val visibilityTick = object : Runnable {
        override fun run() {
            val endsAt = visibleUntil.get()
            if (nearbyMode.get() != NearbyVisibility.EVERYONE || endsAt <= 0L) return
            // Rounds up to whole seconds, so 1,500 ms left shows 2 and only a true 0 ms or less
            // expires; 1 ms still shows 1.
            val remaining = ((endsAt - SystemClock.elapsedRealtime() + 999L) / 1000
                ).toInt().coerceAtLeast(0)
            if (remaining == 0) {
                expireVisibility()
                return
            }
            mutableState.update {
                it.copy(visibilityRemainingSeconds = remaining)
            }
            main.postDelayed(this, 1_000)
        }
    }

    init {
        // listFiles returns null when the folder does not exist yet, so nothing is deleted then.
        context.cacheDir.resolve("drop-staging").listFiles()?.forEach { it.delete() }
        cleanupJob = scope.launch {
            refreshContacts()
            loadHistory()
            // Every persisted read grant is released; a failure on one URI does not stop the rest.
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

    fun start(mode: NearbyVisibility = NearbyVisibility.EVERYONE) {
        if (mode == NearbyVisibility.OFF) return stop()
        // Asking for the mode already running does nothing; a different mode restarts sharing.
        if (running.get() && nearbyMode.get() == mode) return
        if (running.get()) stop()
        // Shared-network mode supports only the timed Everyone visibility.
        if (mutableState.value.legacyLan && mode != NearbyVisibility.EVERYONE) {
            return showError("Deling på felles lokalnett er bare tilgjengelig med Alle i 10 minutter.")
        }
        nearbyMode.set(mode)
        visibleUntil.set(
            if (mode == NearbyVisibility.EVERYONE) {
                SystemClock.elapsedRealtime() + 10 * 60_000L
            } else {
                0L
            },
        )
        // Removing first keeps a single tick chain, even when start is called repeatedly.
        main.removeCallbacks(visibilityTick)
        main.post(visibilityTick)
        // The generation value is this start's session token; every later step compares it so work
        // from a stopped or replaced session does nothing.
        val session = synchronized(lifecycleLock) {
            // A concurrent start that already set running wins, and this call returns without
            // touching the session.
            if (!running.compareAndSet(false, true)) return
            generation.incrementAndGet()
        }
        // A manual device code exists only for Everyone over Bluetooth and is handed to the GATT
        // server.
        val claim = if (mode == NearbyVisibility.EVERYONE && !mutableState.value.legacyLan) {
            ManualDeviceCode.create()
        } else {
            null
        }
        mutableState.update {
            it.copy(
                visibilityMode = mode,
                visibilityRemainingSeconds = if (mode == NearbyVisibility.EVERYONE) 600 else 0,
                manualDeviceCode = claim?.let { code -> ManualDeviceCode.display(code) },
                activeRole = null,
                remoteName = context.getString(if (it.legacyLan) R.string.visible_mac else R.string.android_wait),
                statusText = "Starter deling …",
            )
        }

        scope.launch {
            try {
                // Sharing waits for the init cleanup so persisted grants are released and
                // abandoned downloads are removed first.
                cleanupJob?.join()
                // Startup cleanup may take a while, and stop or a newer start can happen
                // meanwhile, so the session is rechecked after the join.
                if (!running.get() || generation.get() != session) return@launch
                // A TCP listener is only opened in same-network mode; otherwise Bluetooth is used.
                val socket = if (mutableState.value.legacyLan) ensureTcpListener() else null
                synchronized(lifecycleLock) {
                    // Checked again under the lock so running = true is never published after a
                    // stop that happened while the listener was opening.
                    if (!running.get() || generation.get() != session) return@launch
                    mutableState.update {
                        it.copy(
                            running = true,
                            statusText = if (it.legacyLan) "Synlig på dette nettverket" else "Synlig via Bluetooth",
                        )
                    }
                }
                main.post {
                    // The posted block can run after stop or a restart, so it only starts
                    // discovery or Bluetooth for the current generation.
                    if (generation.get() == session) {
                        try {
                            if (socket != null) startDiscovery(socket.localPort) else bluetooth.start(claim)
                        } catch (error: Exception) {
                            showError(error.friendly())
                            stop()
                        }
                    }
                }
            } catch (error: Exception) {
                // Failures from an outdated session are dropped so they cannot stop a newer one.
                if (running.get() && generation.get() == session) {
                    showError("Kunne ikke starte deling: ${error.friendly()}")
                    stop()
                }
            }
        }
    }

}

/**
 * 32 MiB, that is 33,554,432 bytes.
 */
private const val BLUETOOTH_TRANSFER_LIMIT = 32L * 1_024 * 1_024

@Volatile
private var instance: DropRepository? = null

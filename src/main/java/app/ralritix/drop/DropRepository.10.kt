package app.ralritix.drop

import android.app.Application
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.ArrayDeque
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DropRepository private constructor(private val context: Application) {
    private val ownId: String
    private val mutableState: MutableStateFlow<DropState>

    init {
        val identity = DropIdentity.load(context.getSharedPreferences("ralritix_drop", Context.MODE_PRIVATE))
        ownId = identity.id
        mutableState = MutableStateFlow(DropState(ownId = identity.id, deviceName = identity.name))
    }

    private val main = Handler(Looper.getMainLooper())

    val state: StateFlow<DropState> = mutableState

    private val running = AtomicBoolean(false)

    private fun startDiscovery(port: Int) {
        // Does nothing unless the repository is running.
        if (!running.get()) return
        try {
            val wifi = context.getSystemService(WifiManager::class.java)
            val lock = wifi.createMulticastLock("RalritixDrop:discovery").apply {
                // Not reference-counted, so the single release in stopDiscovery frees the lock
                // however often acquire ran.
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
            getNsd().registerService(local, NsdManager.PROTOCOL_DNS_SD, registrationListener)

            val discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) = Unit
                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // Posting to the main thread keeps the queue, lost set and resolving flag on
                    // one thread.
                    main.post {
                        // Skip the service this device advertises itself.
                        if (serviceInfo.serviceName.startsWith("Ralritix-${ownId.take(8)}")) return@post
                        // A name found again is no longer treated as lost, so its new resolve
                        // result is kept.
                        lostServices.remove(serviceInfo.serviceName)
                        resolveQueue.add(serviceInfo)
                        resolveNext()
                    }
                }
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
            getNsd().discoverServices("_mindradrop._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (exception: Exception) {
            showError("Automatisk enhetssøk: ${friendly(exception)}")
        }
    }

    private var discovery: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var registration: NsdManager.RegistrationListener? = null
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private val lostServices = mutableSetOf<String>()
    private var resolving = false

    private fun resolveNext() {
        // Only one resolve is in flight at a time; the flag is cleared on the main thread in both
        // resolve callbacks, which then start the next queued service.
        if (!running.get() || resolving || resolveQueue.isEmpty()) return
        resolving = true
        val service = resolveQueue.removeFirst()
        getNsd().resolveService(service, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                main.post {
                    resolving = false
                    resolveNext()
                }
            }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                main.post {
                    // A service reported lost while its resolve was pending is dropped instead of
                    // being added back as a peer.
                    if (!running.get() || serviceInfo.serviceName in lostServices) {
                        resolving = false
                        resolveNext()
                        return@post
                    }
                    val port = serviceInfo.port
                    val attributes = serviceInfo.attributes
                    val id = attributes["id"]?.toString(Charsets.UTF_8)
                    val host = serviceInfo.host?.hostAddress
                    // The attribute check catches this device even if its service name did not
                    // match the prefix; ports outside 1..65535 and unknown hosts are ignored.
                    if (port in 1..65535 && id != ownId && host != null) {
                        // Peers are keyed by service name so onServiceLost can remove them with
                        // the name alone.
                        val peer = Peer(
                            id = serviceInfo.serviceName,
                            displayName = (attributes["name"]?.toString(Charsets.UTF_8) ?: serviceInfo.serviceName).boundedName(),
                            host = host,
                            port = serviceInfo.port,
                            platform = attributes["platform"]
                                ?.toString(Charsets.UTF_8)
                                ?.boundedName()
                                ?: "Enhet"
                        )
                        mutableState.update { current ->
                            current.copy(peers = (current.peers.filterNot { old -> old.id == peer.id } + peer).sortedBy { it.displayName })
                        }
                    }
                    resolving = false
                    resolveNext()
                }
            }
        })
    }

    private fun stopDiscovery() {
        // A failed stop or unregister is ignored so the rest of the teardown always runs.
        discovery?.let { listener -> runCatching { getNsd().stopServiceDiscovery(listener) } }
        registration?.let { listener -> runCatching { getNsd().unregisterService(listener) } }
        discovery = null
        registration = null
        resolveQueue.clear()
        lostServices.clear()
        resolving = false
        multicastLock?.let { lock -> if (lock.isHeld) lock.release() }
        multicastLock = null
    }

    private data class PendingBluetooth(val id: String, val files: List<SelectedFile>, val token: Long)

    companion object {
        @Volatile
        private var instance: DropRepository? = null

        fun get(context: Context): DropRepository = instance ?: synchronized(this) {
            instance ?: DropRepository(context.applicationContext as Application).also { instance = it }
        }

        private fun String.boundedName(): String {
            // Control characters and DEL are removed; a blank result becomes "Enhet" before the
            // 128-byte limit.
            val cleaned = filter { it.code >= 32 && it != '\u007F' }.trim().ifBlank { "Enhet" }
            return cleaned.truncateUtf8(128)
        }

        private fun String.safeName(): String {
            val cleaned = map { character ->
                when {
                    // Path separators, colons and control characters become '_', so "a/b:c"
                    // becomes "a_b_c".
                    character == '/' || character == '\\' || character == ':' || character.code < 32 || character == '\u007F' -> '_'
                    else -> character
                }
            }.joinToString("").trim().ifBlank { "Fil" }
            // "." and ".." are rejected outright; other names are capped at 255 UTF-8 bytes.
            return cleaned.takeUnless { it == "." || it == ".." }?.truncateUtf8(255) ?: "Fil"
        }

        private fun String.truncateUtf8(maxBytes: Int): String {
            var result = this
            while (result.toByteArray(Charsets.UTF_8).size > maxBytes) {
                // A surrogate pair is dropped as a unit so no lone surrogate is left. With
                // maxBytes 2, "aé" (3 bytes) loses "é" and becomes "a".
                val drop = if (result.last().isLowSurrogate() && result.length > 1 && result[result.length - 2].isHighSurrogate()) 2 else 1
                result = result.dropLast(drop)
            }
            return result
        }

        /**
         * Order matters: ConnectException is a SocketException and must be matched first.
         * Unmatched messages are cut to 240 characters.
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

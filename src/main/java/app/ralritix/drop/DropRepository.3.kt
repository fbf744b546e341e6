package app.ralritix.drop

import android.annotation.SuppressLint
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
class DropRepository(private val context: Context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val contactStore = NearbyContactStore(context)
    private val mutableState = MutableStateFlow(
        DropState(contacts = try { contactStore.all().map { ContactInfo(it.id, it.name, it.platform) } } catch (_: Exception) { emptyList() })
    )
    val state: StateFlow<DropState> = mutableState.asStateFlow()
    private val running = AtomicBoolean(false)
    private val busy = AtomicBoolean(false)
    private val lifecycleLock = Any()
    private val activeTunnel = AtomicReference<BluetoothFileTunnel?>(null)
    private val pendingBluetooth = AtomicReference<PendingBluetooth?>(null)
    private val nearbyMode = AtomicReference(NearbyVisibility.OFF)
    private val nearbySession = AtomicLong(0)
    private val nearbyLink = AtomicReference<NearbyLink?>(null)
    private val nearbyConnection = AtomicReference<NearbyBleConnection?>(null)
    private val nearbyDecision = AtomicReference<CompletableDeferred<NearbyDecision>?>(null)
    private var nearbyJob: Job? = null
    private val hotspotCredentials = AtomicReference<HotspotCredentials?>(null)
    private val hotspotStarting = AtomicBoolean(false)
    private val wifiNegotiating = AtomicBoolean(false)
    private val nearbySendLock = Any()
    private val pendingWifiRelease = AtomicBoolean(false)
    private val hotspot = LocalHotspot(context)

    private fun refreshContacts() {
        runCatching {
            contactStore.all().map { ContactInfo(it.id, it.name, it.platform) }
        }.onSuccess { contacts ->
            mutableState.update { it.copy(contacts = contacts) }
        }.onFailure { error ->
            showError(error.friendly())
        }
    }

    fun forgetContact(id: String) {
        scope.launch {
            runCatching { contactStore.remove(id) }
                .onFailure { showError(it.friendly()) }
                .onSuccess {
                    if (nearbyLink.get()?.matchedContactID == id) closeNearby()
                    refreshContacts()
                }
        }
    }

    fun forgetAllContacts() {
        scope.launch {
            runCatching { contactStore.clear() }
                .onFailure { showError(it.friendly()) }
                .onSuccess {
                    closeNearby()
                    refreshContacts()
                }
        }
    }

    @SuppressLint("MissingPermission")
    private fun acceptBluetooth(connection: NearbyBleConnection) {
        val token: Long
        val mode: NearbyVisibility
        synchronized(lifecycleLock) {
            mode = nearbyMode.get()
            // Only one Bluetooth session at a time; rejected connections are closed here rather
            // than left open.
            if (!running.get() || !visibilityAllowsNewRequests() || mutableState.value.legacyLan || nearbyConnection.get() != null || busy.get()) {
                connection.close()
                return
            }
            // The new token marks this session; later steps compare against it to drop stale work.
            token = nearbySession.incrementAndGet()
            nearbyConnection.set(connection)
        }
        mutableState.update { it.copy(activity = "Kontrollerer Bluetooth-forbindelsen …") }
        nearbyJob = scope.launch { acceptBluetoothSession(connection, this@DropRepository, mode, token) }
    }

    private fun awaitNearbyPair(token: Long, name: String, digits: String): NearbyDecision {
        val decision = CompletableDeferred<NearbyDecision>()
        nearbyDecision.set(decision)
        mutableState.update { it.copy(pairPrompt = PairPrompt(name, digits, true)) }
        // The deferred is published before this check, so a close after this point can complete
        // it, and one that came earlier is caught here as a refusal.
        if (nearbySession.get() != token || nearbyMode.get() == NearbyVisibility.OFF) {
            decision.complete(NearbyDecision(approved = false))
        }
        return try {
            // Blocks the calling thread until the decision completes.
            runBlocking { awaitPairDecision(decision) }
        } finally {
            // compareAndSet leaves a newer decision in place if another pairing has already
            // replaced this one.
            nearbyDecision.compareAndSet(decision, null)
            // Only a nearby prompt is cleared; a prompt with nearby false stays on screen.
            mutableState.update { if (it.pairPrompt?.nearby == true) it.copy(pairPrompt = null) else it }
        }
    }

    private fun sendNearby(link: NearbyLink, message: JSONObject) {
        synchronized(nearbySendLock) {
            // Identity check: once the link is swapped or cleared, sending fails instead of
            // writing to a stale link. The lock keeps concurrent messages from interleaving.
            if (nearbyLink.get() !== link) throw IllegalStateException("Bluetooth-forbindelsen er lukket.")
            link.send(message)
        }
    }

    private fun flushWifiRelease(link: NearbyLink) {
        synchronized(nearbySendLock) {
            // getAndSet clears the flag before sending, so one release is sent at most once. If
            // the send throws, the flag stays cleared. Monitors are reentrant, so sendNearby may
            // take the same lock again.
            if (pendingWifiRelease.getAndSet(false)) {
                sendNearby(link, JSONObject().put("t", "wifi_release"))
            }
        }
    }

    private fun startDirectWifi(token: Long, link: NearbyLink, force: Boolean = false) {
        // hotspotStarting is tested last, so it is set only when every other check passes; the
        // finally block resets it. force skips only the transport check.
        if ((!force && mutableState.value.transport != DropTransport.WIFI) || activeTunnel.get() != null || pendingBluetooth.get() != null || hotspotStarting.getAndSet(true)) return
        wifiNegotiating.set(true)
        mutableState.update { it.copy(activity = "Oppretter et lokalt Wi-Fi-nettverk …", nearbyNegotiating = true) }
        scope.launch {
            try {
                val credentials = hotspotCredentials.get() ?: hotspot.start().also(hotspotCredentials::set)
                // The session may have ended while the hotspot started, so it is checked again
                // before credentials go out.
                if (nearbySession.get() != token || !visibilityAllowsNewRequests()) {
                    throw IllegalStateException("Check failed.")
                }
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
                mutableState.update { it.copy(activity = "Godkjenn tilkoblingen til direkte Wi-Fi på Mac-en.") }
            } catch (e: Exception) {
                // Work from a superseded session ends silently, without an error or close.
                if (nearbySession.get() == token) {
                    showError("Direkte Wi-Fi kunne ikke starte: ${e.friendly()}")
                    // Best effort: the link may already be gone.
                    runCatching { sendNearby(link, JSONObject().put("t", "wifi_declined")) }
                    closeNearby(token = token)
                }
            } finally {
                hotspotStarting.set(false)
            }
        }
    }

}

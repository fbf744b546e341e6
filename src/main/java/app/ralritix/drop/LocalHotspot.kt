/*
 * Starts a local-only Android Wi-Fi hotspot and returns its name, passphrase, security kind and up
 * to eight private IPv4 addresses it can be reached on. start checks permissions, records a
 * pending request under the lock, posts the start call to the main thread, waits for the callback,
 * then polls network interfaces for addresses. A generation counter is raised on each start, on a
 * stop reported by Android, and on close. Callbacks and posted work compare it with the value
 * captured at their own start and give up when it differs. onStopped runs when Android ends a
 * hotspot that was pending or running.
 */
package app.ralritix.drop

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback
import android.net.wifi.WifiSsid
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Owns one local-only Android hotspot and reports its credentials together
 * with the local IPv4 addresses it can be reached on.
 */
internal class LocalHotspot(
    context: Context,
    private val onStopped: (String) -> Unit,
) {
    /**
     * Keeps the application context rather than the caller's, so this object does not hold on to a
     * shorter-lived context.
     */
    private val context = context.applicationContext
    private val manager = this.context.getSystemService(WifiManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each start captures the value returned by its increment; any later increment marks that
     * start as superseded.
     */
    private val generation = AtomicLong()

    private val lock = Any()
    /**
     * Guarded by lock together with pending; start refuses to run while either is set, so only one
     * hotspot request is owned at a time.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    private var pending: CompletableDeferred<WifiManager.LocalOnlyHotspotReservation>? = null

    /**
     * Throws IllegalStateException with a user-facing message on a missing permission, disabled
     * location, an active hotspot, an Android failure or lost addresses, and
     * TimeoutCancellationException after 30 seconds without a callback.
     */
    suspend fun start(): HotspotCredentials {
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
            else Manifest.permission.ACCESS_FINE_LOCATION
        check(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                "Tillat enheter i nærheten for å opprette direkte Wi-Fi."
            } else {
                "Tillat posisjon for direkte Wi-Fi på denne Android-versjonen."
            }
        }
        // Below Tiramisu the location service itself must also be on, not just the permission
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val location = context.getSystemService(LocationManager::class.java)
            check(location.isLocationEnabled) {
                "Slå på Posisjon i Android-innstillingene. Android 10–12 krever dette for å opprette et lokalt Wi-Fi-nettverk."
            }
        }

        // Addresses that exist before the hotspot starts; later polling prefers addresses not in
        // this set.
        val existingAddresses = ipv4Candidates().map { it.second }.toSet()
        val request = CompletableDeferred<WifiManager.LocalOnlyHotspotReservation>()
        // Registering the request and taking the new generation happen under one lock, so no
        // callback can see one without the other.
        val startGeneration = synchronized(lock) {
            check(reservation == null && pending == null) {
                "Et direkte Wi-Fi-nettverk er allerede aktivt."
            }
            pending = request
            generation.incrementAndGet()
        }

        val callback = object : LocalOnlyHotspotCallback() {
            override fun onStarted(started: WifiManager.LocalOnlyHotspotReservation) {
                synchronized(lock) {
                    // A reservation that arrives after close or after a newer start is closed at
                    // once, so no hotspot stays up without an owner.
                    if (generation.get() != startGeneration) {
                        started.close()
                        return
                    }
                    reservation = started
                    if (pending === request) pending = null
                }
                // Completed only after the reservation is stored, so a later close or
                // closeIfCurrent can find and release it.
                request.complete(started)
            }

            override fun onStopped() {
                val wasActive = synchronized(lock) {
                    // A stop for an older generation is ignored; otherwise the increment makes the
                    // polling loop in start fail its generation check.
                    if (generation.get() != startGeneration) return@synchronized false
                    generation.incrementAndGet()
                    val wasPending = pending === request
                    if (wasPending) pending = null
                    val wasStarted = reservation != null
                    reservation = null
                    if (wasPending) request.completeExceptionally(
                        IllegalStateException("Android avbrøt det direkte Wi-Fi-nettverket under oppstart."),
                    )
                    wasPending || wasStarted
                }
                if (wasActive) this@LocalHotspot.onStopped(
                    "Android stoppet det direkte Wi-Fi-nettverket. Start Drop på nytt.",
                )
            }

            override fun onFailed(reason: Int) {
                synchronized(lock) {
                    // A failure counts only while this exact request is still pending; the
                    // generation is not raised because nothing was started.
                    if (generation.get() != startGeneration || pending !== request) return
                    pending = null
                    request.completeExceptionally(
                        IllegalStateException(failureMessage(reason)),
                    )
                }
            }
        }

        main.post {
            // close may have run between posting and this block executing; in that case no hotspot
            // is requested.
            if (generation.get() != startGeneration) return@post
            try {
                // From SDK 37 the hotspot gets its own name and WPA2 passphrase; below that
                // Android picks both and the callback runs on the main handler.
                if (Build.VERSION.SDK_INT >= 37) {
                    // Start with an explicit configuration: random network name
                    // suffix and a random WPA2 passphrase.
                    val random = SecureRandom()
                    val suffixBytes = ByteArray(4)
                    random.nextBytes(suffixBytes)
                    // Four random bytes give eight hex characters. "Ralritix-" plus the suffix is 15
                    // UTF-8 bytes, within the 32-byte SSID limit.
                    val suffix = suffixBytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    // 24 random bytes become 48 hex characters, inside the 8 to 63 character range
                    // that credentials checks.
                    val secretBytes = ByteArray(24)
                    random.nextBytes(secretBytes)
                    val secret = secretBytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    val configuration = SoftApConfiguration.Builder()
                        .setWifiSsid(WifiSsid.fromBytes("Ralritix-$suffix".toByteArray(Charsets.UTF_8)))
                        .setPassphrase(secret, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                        .build()
                    manager.startLocalOnlyHotspotWithConfiguration(configuration, context.mainExecutor, callback)
                } else {
                    manager.startLocalOnlyHotspot(callback, main)
                }
            } catch (error: SecurityException) {
                // An exception thrown by the start call fails the request, unless it was already
                // settled or superseded.
                synchronized(lock) {
                    if (generation.get() != startGeneration || pending !== request) return@post
                    pending = null
                    request.completeExceptionally(error)
                }
            } catch (error: Exception) {
                synchronized(lock) {
                    if (generation.get() != startGeneration || pending !== request) return@post
                    pending = null
                    request.completeExceptionally(error)
                }
            }
        }

        // Any failure, including the timeout or cancellation of the caller, tears the hotspot down
        // through closeIfCurrent, which leaves a newer generation alone.
        return try {
            val started = withTimeout(30_000) { request.await() }
            val values = credentials(started)

            // Poll until an address shows up that was not there before the
            // hotspot started, or one that sits on a hotspot interface.
            var candidates = emptyList<Pair<String, String>>()
            // Up to 15 polls 200 ms apart, about three seconds. The loop stops early once a new
            // address or a hotspot-named interface appears; otherwise it keeps the last list it
            // saw.
            for (attempt in 0 until 15) {
                check(generation.get() == startGeneration) { "Det direkte nettverket ble avbrutt." }
                candidates = withContext(Dispatchers.IO) { ipv4Candidates() }
                if (candidates.any { (name, address) -> address !in existingAddresses || isHotspotInterface(name) }) break
                delay(200)
            }

            // Sort key: a new address on ap0 scores 0, a new one on wlan0 scores 1, an old one on
            // a hotspot interface 2, any other old one 3. sortedBy is stable, so equal keys keep
            // interface order. distinct drops an address seen on two interfaces.
            val ordered = candidates
                .sortedBy { (name, address) ->
                    (if (address in existingAddresses) 2 else 0) + (if (isHotspotInterface(name)) 0 else 1)
                }
                .map { it.second }
                .distinct()
                .take(8)

            check(ordered.isNotEmpty()) {
                "Android opprettet nettverket, men ga ingen lokal IPv4-adresse. Prøv igjen."
            }
            // Rechecked because Android may have stopped the hotspot during the last poll.
            check(generation.get() == startGeneration) { "Det direkte nettverket ble avbrutt." }
            HotspotCredentials(values.first, values.second, values.third, ordered)
        } catch (error: Throwable) {
            closeIfCurrent(startGeneration)
            throw error
        }
    }

    /**
     * Unconditional: raises the generation, fails any pending start and releases the reservation
     * outside the lock. A second call finds both fields null and only raises the generation.
     * Errors from the reservation's close are swallowed.
     */
    fun close() {
        val current = synchronized(lock) {
            generation.incrementAndGet()
            pending?.completeExceptionally(
                IllegalStateException("Direkte Wi-Fi ble avbrutt."),
            )
            pending = null
            reservation.also { reservation = null }
        }
        runCatching { current?.close() }
    }

    /**
     * Unlike close, does nothing once the generation has moved on, so a failing older start cannot
     * close a newer hotspot.
     */
    private fun closeIfCurrent(startGeneration: Long) {
        val current = synchronized(lock) {
            if (generation.get() != startGeneration) return
            generation.incrementAndGet()
            pending?.completeExceptionally(IllegalStateException("Direkte Wi-Fi ble avbrutt."))
            pending = null
            reservation.also { reservation = null }
        }
        runCatching { current?.close() }
    }

    private fun credentials(
        value: WifiManager.LocalOnlyHotspotReservation,
    ): Triple<String, String, String> {
        val ssid: String
        val passphrase: String
        val security: String
        // From R the values come from SoftApConfiguration, and WPA3 transition mode is reported as
        // wpa2. Older versions read the deprecated WifiConfiguration, whose strings may be wrapped
        // in quotes, and always report wpa2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val config = value.softApConfiguration ?: error("Android mangler Wi-Fi-konfigurasjon.")
            ssid = config.ssid ?: error("Android mangler Wi-Fi-navn.")
            passphrase = config.passphrase ?: error("Android opprettet ikke et passordbeskyttet nettverk.")
            security = when (config.securityType) {
                SoftApConfiguration.SECURITY_TYPE_WPA2_PSK,
                SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION,
                -> "wpa2"
                SoftApConfiguration.SECURITY_TYPE_WPA3_SAE -> "wpa3"
                else -> error("Android opprettet en Wi-Fi-sikkerhetstype som ikke støttes.")
            }
        } else {
            @Suppress("DEPRECATION")
            val config = value.wifiConfiguration ?: error("Android mangler Wi-Fi-konfigurasjon.")
            ssid = checkNotNull(config.SSID).removeSurrounding("\"")
            passphrase = checkNotNull(config.preSharedKey).removeSurrounding("\"")
            security = "wpa2"
        }
        // The SSID limit is counted in UTF-8 bytes, not characters. A failed check throws
        // IllegalStateException, as error() does above.
        val ssidLength = ssid.toByteArray(Charsets.UTF_8).size
        check(ssidLength in 1..32 && passphrase.length in 8..63) {
            "Android ga ugyldige Wi-Fi-opplysninger."
        }
        return Triple(ssid, passphrase, security)
    }

    /**
     * Returns interface name and address pairs for up, non-loopback interfaces carrying site-local
     * IPv4 addresses (10/8, 172.16/12, 192.168/16). A null interface enumeration yields an empty
     * list.
     */
    private fun ipv4Candidates(): List<Pair<String, String>> = buildList {
        (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty())
            .filter { it.isUp && !it.isLoopback }
            .forEach { networkInterface ->
                Collections.list(networkInterface.inetAddresses)
                    .filterIsInstance<Inet4Address>()
                    .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && it.isSiteLocalAddress }
                    .forEach { address -> address.hostAddress?.let { add(networkInterface.name to it) } }
            }
    }

    /**
     * Used only to rank addresses and to end polling early, so a name this misses only lowers that
     * address's rank.
     */
    private fun isHotspotInterface(name: String) =
        name.startsWith("ap") || name.startsWith("swlan") || name.contains("softap")

    /**
     * ERROR_GENERIC and unknown codes include the numeric reason in the message.
     */
    private fun failureMessage(reason: Int) = when (reason) {
        LocalOnlyHotspotCallback.ERROR_NO_CHANNEL ->
            "Android fant ingen ledig Wi-Fi-kanal. Prøv igjen."
        LocalOnlyHotspotCallback.ERROR_GENERIC ->
            "Android kunne ikke starte direkte Wi-Fi (feilkode $reason)."
        LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED ->
            "Enhetens innstillinger eller administrator tillater ikke et lokalt Wi-Fi-nettverk."
        LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE ->
            "Stopp eventuell annen internettdeling på Android før du starter direkte Wi-Fi."
        else -> "Android kunne ikke starte direkte Wi-Fi (feilkode $reason)."
    }
}

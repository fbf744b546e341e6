/*
 * Runs the accepting side of a nearby Bluetooth session. It builds a NearbyLink over the BLE
 * connection, with pairing approval routed to awaitNearbyPair, and publishes the peer. It then
 * reads messages until the session token changes. Frames for the active tunnel skip the rate
 * limit; all other messages are counted and dispatched to the tunnel, direct Wi-Fi, error and
 * keepalive handlers. A heartbeat coroutine runs beside the loop, and closeNearby always runs last
 * with the same token.
 */
package app.ralritix.drop

import android.os.SystemClock
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The token identifies this session; it is compared with nearbySession throughout so that a newer
 * session is never disturbed by this one.
 */
internal suspend fun DropRepository.acceptBluetoothSession(
    connection: NearbyBleConnection,
    visibility: NearbyVisibility,
    token: Long
) {
    // The outer finally guarantees closeNearby, including after the early returns and after errors
    // caught by the inner catch.
    try {
        try {
            // Acts as the non-client side. If the link drops, any pending nearby decision is
            // completed as rejected, so a waiting pair prompt does not stay open.
            val link = NearbyLink.establish(
                input = connection.input,
                output = connection.output,
                abort = linkCloser(connection),
                client = false,
                name = mutableState.value.deviceName,
                visibility = visibility,
                contacts = contactStore.all(),
                onDisconnect = {
                    nearbyDecision.get()?.complete(NearbyDecision(accepted = false))
                },
                approve = { peerName, code -> awaitNearbyPair(token, peerName, code) }
            )
            // The handshake can block long enough for the session to be replaced or visibility to
            // change; in that case the link is closed without being published.
            if (nearbySession.get() != token || !visibilityAllowsNewRequests()) {
                link.close()
                return
            }
            nearbyLink.set(link)
            // Stores a copy, so the shared key array is separate from the link's own array.
            nearbyKey.set(link.linkKey.copyOf())
            // A failed save is shown to the user, but the contact list is still refreshed.
            link.newContact?.let { contact ->
                runCatching { contactStore.save(contact) }
                    .onFailure { showError(DropRepository.friendly(it)) }
                refreshContacts()
            }
            // The peer starts with an empty address and port 0 because no direct Wi-Fi address is
            // known yet; the matched contact id wins over a newly created one.
            mutableState.update {
                it.copy(
                    connecting = false,
                    status = if (link.trusted) {
                        "${link.peerName} er en godkjent Ralritix-kontakt."
                    } else {
                        "Tilkoblet. Velg Wi-Fi eller Bluetooth for filene."
                    },
                    peers = listOf(
                        Peer(
                            "nearby",
                            link.peerName,
                            "",
                            0,
                            link.peerPlatform,
                            true,
                            link.matchedContactID ?: link.newContact?.id
                        )
                    )
                )
            }
            // The heartbeat is cancelled in the inner finally, whether the loop ends normally,
            // returns or throws.
            val heartbeat = scope.launch { heartbeat(token, link, connection) }
            try {
                // Sliding-window limit of 120 control messages per 60 000 ms. For example, 120
                // messages in the first 30 s pass, a 121st at 40 s throws and ends the session,
                // and a message at 61 s resets the count to 1.
                var commandWindowStartedAt = SystemClock.elapsedRealtime()
                var commandsInWindow = 0
                while (nearbySession.get() == token) {
                    val payload = link.receive(65_000L)
                    if (WireRules.string(payload, "t") in setOf("bt_data", "bt_ack", "bt_close", "bt_abort") &&
                        activeTunnel.get()?.id == payload.optString("id")
                    ) {
                        // Frames for the active tunnel are not counted as control messages.
                        handleBluetoothPayload(link, payload)
                        continue
                    }
                    // Tunnel frames carrying another id fall through to here, are counted, and
                    // still reach handleBluetoothPayload below.
                    val now = SystemClock.elapsedRealtime()
                    if (now - commandWindowStartedAt > 60_000L) {
                        commandWindowStartedAt = now
                        commandsInWindow = 0
                    }
                    commandsInWindow += 1
                    check(commandsInWindow <= 120) { "For mange Bluetooth-kontrollmeldinger." }
                    when (WireRules.string(payload, "t")) {
                        "bt_open" -> receiveBluetoothOpen(token, link, payload)
                        "bt_accept" -> acceptBluetoothOpen(token, link, payload)
                        "bt_reject" -> rejectBluetoothOpen(payload)
                        "bt_data", "bt_ack", "bt_close", "bt_abort" ->
                            handleBluetoothPayload(link, payload)
                        "wifi_request" -> {
                            // A failed check throws and is caught below, which ends the session.
                            check(visibilityAllowsNewRequests() && running.get()) { "Synligheten er av." }
                            val bytes = payload.optLong("bytes", 0L)
                            // A missing bytes field defaults to 0, so such a request never counts
                            // as automatic.
                            val automatic = bytes > BLUETOOTH_TRANSFER_LIMIT
                            // Store filer får Wi-Fi selv når Bluetooth er valgt.
                            if ((mutableState.value.transport == DropTransport.BLUETOOTH &&
                                    !automatic) || activeTunnel.get() != null || busy.get()
                            ) {
                                // Declined when Bluetooth is the chosen transport and the size is
                                // within the limit, when a tunnel is active, or when another
                                // transfer is busy.
                                sendNearby(link, JSONObject().put("t", "wifi_declined"))
                                showError("Velg Bluetooth på begge enheter, eller bytt til Wi-Fi før du sender.")
                            } else {
                                startDirectWifi(token, link, automatic)
                            }
                        }
                        "wifi_ready" -> {
                            // Only valid on the side that holds hotspot credentials.
                            check(hotspotCredentials.get() != null && visibilityAllowsNewRequests())
                            val port = WireRules.requireInteger(payload, "port")
                            // The port must fit a TCP port before the toInt conversion below.
                            require(port in 1L..65_535L)
                            val addresses = payload.getJSONArray("addresses")
                            val chosen = directAddress(addresses)
                            val peer = Peer(
                                "nearby",
                                link.peerName,
                                chosen,
                                port.toInt(),
                                link.peerPlatform,
                                true,
                                link.matchedContactID ?: link.newContact?.id
                            )
                            // The direct peer is set and negotiation is cleared before the queued
                            // files are sent.
                            directPeer.set(peer)
                            wifiNegotiating.set(false)
                            mutableState.update {
                                it.copy(
                                    connecting = false,
                                    status = "Direkte Wi-Fi er klar.",
                                )
                            }
                            // getAndSet(null) takes the queued files, so this path sends them at
                            // most once.
                            pendingNearbyFiles.getAndSet(null)?.let {
                                sendPrepared(peer, it, link.linkKey.copyOf())
                            }
                        }
                        "wifi_release" -> {
                            // A release is refused while a transfer, a negotiation or a tunnel is
                            // active, and the peer is told why.
                            if (busy.get() || wifiNegotiating.get() || activeTunnel.get() != null) {
                                sendNearby(
                                    link,
                                    JSONObject().put("t", "error").put("message", "En overføring pågår.")
                                )
                            } else {
                                releaseDirectWifi()
                            }
                        }
                        "error" -> showError(
                            WireRules.string(payload, if (payload.has("message")) "message" else "reason").take(240)
                        )
                        "ping" -> sendNearby(link, JSONObject().put("t", "pong"))
                        "pong" -> Unit
                        "disconnect" -> {
                            // Returning still runs the outer finally, which calls closeNearby
                            // again with the same token.
                            closeNearby(token = token)
                            return
                        }
                        else -> throw IllegalStateException("Ukjent Bluetooth-kontrollmelding.")
                    }
                }
            } finally {
                heartbeat.cancel()
            }
        } catch (throwable: Exception) {
            // A replacement session or an explicit user teardown also collapses
            // the blocking receive. Never let that old close publish over it.
            if (nearbySession.get() == token &&
                nearbyMode.get() != NearbyVisibility.OFF &&
                visibility != NearbyVisibility.CONTACTS
            ) {
                // Contacts-only sessions never report the stop as an error.
                showError("Bluetooth-forbindelsen stoppet: ${DropRepository.friendly(throwable)}")
            }
        }
    } finally {
        // retainTransfer keeps an accepted transfer alive beyond the Bluetooth link.
        closeNearby(retainTransfer = acceptedTransfer.get(), token = token)
    }
}

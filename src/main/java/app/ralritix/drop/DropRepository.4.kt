package app.ralritix.drop

import app.ralritix.drop.WireRules.requireInteger
import app.ralritix.drop.WireRules.string
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class DropRepository {
    private fun openBluetoothFile(link: NearbyLink, files: List<SelectedFile>) {
        if (!link.supportsBluetoothFiles) { busy.set(false); showError("Bluetooth-overføring krever Ralritix Drop 0.3.0 eller nyere på begge enheter. Oppdater Mac-appen, eller velg Wi-Fi."); return }
        if (wifiNegotiating.get()) { busy.set(false); showError("Avbryt Wi-Fi-tilkoblingen først."); return }
        // The session token is stored so acceptBluetoothOpen can reject an accept from a different
        // nearby session.
        val pending = PendingBluetooth(BluetoothFileTunnel.newId(), files.toList(), nearbySession.get())
        pendingBluetooth.set(pending)
        mutableState.update { state ->
            state.copy(
                transferProgress = TransferProgress(
                    peerName = link.peerName,
                    incoming = false,
                    fileId = null,
                    sentBytes = 0,
                    totalBytes = files.sumOf { it.size },
                    speedBps = 0.0,
                    message = "Kobler til med Bluetooth …",
                )
            )
        }
        scope.launch {
            try {
                if (hotspotCredentials.get() != null) pendingWifiRelease.set(true)
                flushWifiRelease(link)
                releaseDirectWifi()
                // The coroutine can suspend while Wi-Fi is released, so this checks that the
                // request was not replaced or cancelled meanwhile and that visibility still allows
                // new requests.
                if (pendingBluetooth.get() != pending || !visibilityAllowsNewRequests()) throw IllegalStateException("Avbrutt.")
                sendNearby(link, JSONObject().put("t", "bt_open").put("id", pending.id).put("v", 1))
                // Cancelled once the peer accepts, rejects or aborts the request.
                bluetoothOpenTimeout = scope.launch { awaitBluetoothOpenTimeout(pending, link) }
            } catch (error: Exception) {
                // Only the path that clears this exact pending request cleans up, so a reject,
                // abort or timeout that already handled it is not repeated.
                if (pendingBluetooth.compareAndSet(pending, null)) {
                    rememberBluetoothId(pending.id)
                    busy.set(false)
                    mutableState.update { it.copy(transferProgress = null) }
                    if (!userCancelled.get()) showError(error.friendly())
                }
            }
        }
    }

    private fun receiveBluetoothOpen(token: Long, link: NearbyLink, message: JSONObject) {
        val id = message.string("id")
        if (!BluetoothFileTunnel.validId(id)) throw IllegalArgumentException("Ugyldig Bluetooth-overføring.")
        if (message.requireInteger("v") != 1L || !link.supportsBluetoothFiles) {
            sendNearby(link, JSONObject().put("t", "bt_reject").put("id", id).put("reason", "unsupported")); return
        }
        val available = synchronized(lifecycleLock) {
            // Busy is claimed under the same lock as the checks, so two open requests arriving
            // together cannot both pass.
            nearbySession.get() == token && running.get() && visibilityAllowsNewRequests() && !wifiNegotiating.get() && !preparing.get() && busy.compareAndSet(false, true)
        }
        if (!available) { sendNearby(link, JSONObject().put("t", "bt_reject").put("id", id).put("reason", "busy")); return }
        userCancelled.set(false); releaseDirectWifi()
        val tunnel = BluetoothFileTunnel(id) { sendNearby(link, it) }
        activeTunnel.set(tunnel); rememberBluetoothId(id)
        try {
            // Re-checked after releasing Wi-Fi, since the session, visibility or user cancel may
            // have changed before accepting.
            if (nearbySession.get() != token || !visibilityAllowsNewRequests() || userCancelled.get()) throw IllegalStateException("Avbrutt.")
            sendNearby(link, JSONObject().put("t", "bt_accept").put("id", id).put("v", 1))
            startBluetoothFile(tunnel, link, client = false, emptyList())
        } catch (error: Exception) {
            // The peer is told the tunnel was aborted, busy is freed, and the error is still
            // rethrown to the caller.
            activeTunnel.compareAndSet(tunnel, null); tunnel.abort("Tilkoblingen ble avbrutt"); busy.set(false); throw error
        }
    }

    private fun acceptBluetoothOpen(token: Long, link: NearbyLink, message: JSONObject) {
        val id = message.string("id")
        if (!BluetoothFileTunnel.validId(id) || message.requireInteger("v") != 1L) throw IllegalArgumentException("Failed requirement.")
        val pending = pendingBluetooth.get()
        // Any mismatch, including a request from an older nearby session token, is answered with
        // bt_abort so the peer does not keep a tunnel waiting.
        if (pending == null || pending.id != id || pending.token != token || !visibilityAllowsNewRequests() || !pendingBluetooth.compareAndSet(pending, null)) {
            sendNearby(link, JSONObject().put("t", "bt_abort").put("id", id).put("reason", "cancelled")); return
        }
        bluetoothOpenTimeout?.cancel()
        val tunnel = BluetoothFileTunnel(id) { sendNearby(link, it) }
        activeTunnel.set(tunnel); rememberBluetoothId(id)
        startBluetoothFile(tunnel, link, client = true, pending.files)
    }

    private fun rejectBluetoothOpen(message: JSONObject) {
        val id = message.string("id")
        if (!BluetoothFileTunnel.validId(id)) throw IllegalArgumentException("Failed requirement.")
        val pending = pendingBluetooth.get() ?: return
        if (pending.id != id || !pendingBluetooth.compareAndSet(pending, null)) return
        bluetoothOpenTimeout?.cancel(); rememberBluetoothId(id); busy.set(false); mutableState.update { it.copy(transferProgress = null) }
        showError(if (message.optString("reason") == "unsupported") "Oppdater begge enhetene til Ralritix Drop 0.3.0 for Bluetooth-overføring." else "Den andre enheten er opptatt eller avslo Bluetooth-overføringen. Prøv å sende fra én enhet om gangen.")
    }

    private fun handleBluetoothPayload(link: NearbyLink, message: JSONObject) {
        val id = message.string("id")
        if (!BluetoothFileTunnel.validId(id)) throw IllegalArgumentException("Failed requirement.")
        val active = activeTunnel.get()
        if (active?.id == id) {
            try { active.handle(message) } catch (error: Exception) {
                active.abort("invalid_packet"); showError("Bluetooth-overføringen ble avbrutt: ${error.friendly()}")
            }
            // A closed tunnel resolves any waiting pair or offer decision as declined so those
            // waits do not hang.
            if (active.isClosed || message.string("t") in setOf("bt_abort", "bt_close")) { pairDecision.get()?.complete(false); offerDecision.get()?.complete(false) }
            return
        }
        val pending = pendingBluetooth.get()
        if (pending?.id == id && message.string("t") in setOf("bt_abort", "bt_close")) {
            if (pendingBluetooth.compareAndSet(pending, null)) { bluetoothOpenTimeout?.cancel(); rememberBluetoothId(id); busy.set(false); mutableState.update { it.copy(transferProgress = null) } }
            return
        }
        val recent = synchronized(lifecycleLock) { recentBluetoothIDs.contains(id) }
        // Late packets for recently finished ids, and close or abort for unknown ids, are dropped
        // silently.
        if (recent || message.string("t") in setOf("bt_close", "bt_abort")) return
        if (nearbyLink.get() == link) throw IllegalStateException("Uventet Bluetooth-filstrøm.")
        throw IllegalStateException("Check failed.")
    }

    /**
     * Keeps the 8 most recent ids, newest last; re-adding an id moves it to the end, and a 9th
     * distinct id evicts the oldest.
     */
    private fun rememberBluetoothId(id: String) { synchronized(lifecycleLock) { recentBluetoothIDs.remove(id); recentBluetoothIDs.addLast(id); while (recentBluetoothIDs.size > 8) recentBluetoothIDs.removeFirst() } }

    private fun startBluetoothFile(tunnel: BluetoothFileTunnel, link: NearbyLink, client: Boolean, files: List<SelectedFile>) {
        val connection = BluetoothFileConnection(tunnel); activeFile.set(connection)
        // If anything was cancelled before the session starts, every claim made so far is undone.
        if (userCancelled.get() || nearbyLink.get() != link || !visibilityAllowsNewRequests()) { connection.close(); activeFile.compareAndSet(connection, null); activeTunnel.compareAndSet(tunnel, null); busy.set(false); mutableState.update { it.copy(transferProgress = null) }; return }
        val authKey = link.linkKey.copyOf()
        scope.launch { runFileSession(connection, client, files, peerHint = link.peerName, authKey = authKey) }
    }

    private fun bluetoothDisconnected() {
        // An already accepted transfer is kept when the link drops.
        closeNearby(retainTransfer = acceptedTransfer.get())
    }
}

/*
 * Waits 15 seconds, then abandons the Bluetooth request if still pending: resets busy and transfer
 * state, sends bt_abort to the peer, and shows an error.
 */
package app.ralritix.drop

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun openBluetoothFileTimeout(
    repository: DropRepository,
    pending: DropRepository.PendingBluetooth,
    link: NearbyLink,
) {
    delay(15_000)
    // Acts only if nothing has already replaced or cleared this exact request.
    if (repository.pendingBluetooth.compareAndSet(pending, null)) {
        repository.rememberBluetoothId(pending.id); repository.busy.set(false); repository.mutableState.update { it.copy(transfer = null) }
        // A failed send is ignored so the error still shows.
        runCatching { repository.sendNearby(link, JSONObject().put("t", "bt_abort").put("id", pending.id).put("reason", "timeout")) }
        repository.showError("Mac-en svarte ikke på Bluetooth-forespørselen. Prøv igjen.")
    }
}

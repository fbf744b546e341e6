package app.ralritix.drop

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun DropRepository.heartbeat(
    token: Ref.LongRef,
    link: NearbyLink,
    connection: NearbyBleConnection,
) {
    if (nearbySession.get() != token.element) return
    delay(20_000L)
    while (nearbySession.get() == token.element) {
        // A failed ping closes the connection; the loop still runs until the session token
        // changes.
        runCatching { sendNearby(link, JSONObject().put("t", "ping")) }
            .onFailure { connection.close() }
        if (nearbySession.get() != token.element) return
        delay(20_000L)
    }
}

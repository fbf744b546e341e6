/*
 * Pings a nearby link every 20 seconds until the session token changes, closing the connection
 * whenever a send fails.
 */
package app.ralritix.drop

import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun DropRepository.heartbeat(
    token: Long,
    link: NearbyLink,
    connection: NearbyBleConnection,
) {
    if (nearbySession.get() != token) return
    delay(20_000L)
    while (nearbySession.get() == token) {
        runCatching { sendNearby(link, JSONObject().put("t", "ping")) }
            .onFailure { connection.close() }
        // Recheck so an ended session returns without another 20-second wait.
        if (nearbySession.get() != token) return
        delay(20_000L)
    }
}

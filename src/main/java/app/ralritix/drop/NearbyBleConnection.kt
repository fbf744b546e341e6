package app.ralritix.drop

import java.io.InputStream
import java.io.OutputStream

/** The byte streams of one subscribed BLE central, and the action that disconnects it. */
class NearbyBleConnection(
    val input: InputStream,
    val output: OutputStream,
    private val closer: () -> Unit,
) {
    fun close() = closer()
}

/*
 * Snapshot of a running transfer's bytes and speed; phase defaults to a connecting message.
 */
package app.ralritix.drop

data class TransferProgress(
    val peerName: String,
    val receiving: Boolean,
    val fileName: String = "",
    val transferred: Long = 0,
    val total: Long = 0,
    val bytesPerSecond: Double = 0.0,
    val phase: String = "Kobler til …",
)

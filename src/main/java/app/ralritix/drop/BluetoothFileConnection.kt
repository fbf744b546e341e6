/*
 * Adapts a BluetoothFileTunnel to FileConnection. An atomic flag ensures that only the first call
 * to close or finish reaches the tunnel, and any later call does nothing.
 */
package app.ralritix.drop

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/** Android BLE file tunnel with idempotent lifecycle management. */
class BluetoothFileConnection(val tunnel: BluetoothFileTunnel) : FileConnection {
    private val closed = AtomicBoolean(false)
    override val input: InputStream get() = tunnel.input
    override val output: OutputStream get() = tunnel.output
    /**
     * Also reports closed when the tunnel closed itself, even if this wrapper never did.
     */
    override val isClosed: Boolean get() = closed.get() || tunnel.isClosed()
    override val bluetooth: Boolean = true

    override fun setReadTimeout(millis: Int) {
        tunnel.setReadTimeout(millis.toLong())
    }

    override fun close() {
        // An explicit close always aborts the tunnel and never ends it gracefully.
        if (closed.compareAndSet(false, true)) tunnel.abort()
    }

    override fun finish(success: Boolean) {
        if (!closed.compareAndSet(false, true)) return
        // Success ends the tunnel normally; failure aborts it with a message.
        if (success) tunnel.close() else tunnel.abort("Overføringen ble avbrutt")
    }
}

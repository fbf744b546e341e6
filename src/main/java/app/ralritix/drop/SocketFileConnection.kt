/*
 * Adapts a plain socket to FileConnection, handing streams, read timeouts and closing straight to
 * the socket and reporting that the link is not Bluetooth.
 */
package app.ralritix.drop

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

class SocketFileConnection(val socket: Socket) : FileConnection {
    override val input: InputStream get() = socket.getInputStream()
    override val output: OutputStream get() = socket.getOutputStream()
    override val isClosed: Boolean get() = socket.isClosed
    override val bluetooth = false
    override fun setReadTimeout(millis: Int) { socket.soTimeout = millis }
    override fun close() { socket.close() }

    override fun finish(success: Boolean) {
        // On success, linger lets close wait up to two seconds for unsent output to drain; errors
        // here and in close are swallowed.
        if (success) runCatching { socket.setSoLinger(true, 2) }
        runCatching { close() }
    }
}

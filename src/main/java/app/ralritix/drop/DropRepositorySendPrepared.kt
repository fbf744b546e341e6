/*
 * Connects the given socket to the peer within eight seconds, then runs a sending session; any
 * exception, including a rejected address, closes the socket, resets shared transfer state and
 * reports the error.
 */
package app.ralritix.drop

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.flow.update

internal fun DropRepository.sendPreparedBlock(peer: Peer, socket: Socket, files: List<SelectedFile>, authKey: ByteArray?) {
    try {
        require(peer.port in 1..65535 && peer.host.isNotBlank()) { "Ugyldig adresse." }
        socket.connect(InetSocketAddress(peer.host, peer.port), 8000)
        runSession(socket, true, files, peer.name, authKey)
    } catch (e: Exception) {
        runCatching { socket.close() }
        // Clears activeSocket only while it still holds this socket, so a newer socket is kept.
        activeSocket.compareAndSet(socket, null)
        mutableState.update { it.copy(transfer = null) }
        busy.set(false)
        authKey?.fill(0)
        if (!userCancelled.get()) showError("Kunne ikke koble til ${peer.name}: ${DropRepository.friendly(e)}")
    }
}

package app.ralritix.drop

import java.net.Socket

internal suspend fun ensureTcpSession(
    repository: DropRepository,
    socket: Socket,
    binding: ByteArray?,
) {
    val link = repository.nearbyLink.get()
    // Runs as the receiving side with nothing to send; generic name without link.
    repository.runSession(socket, client = false, files = emptyList(), link?.peerName ?: "Enhet i nærheten", binding)
}

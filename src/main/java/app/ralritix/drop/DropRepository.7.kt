package app.ralritix.drop

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DropRepository(context: Context) {
    private val context = context.applicationContext as Application
    internal val scope = CoroutineScope(Job() + Dispatchers.IO)
    private val resolver = this.context.contentResolver

    internal val mutableState = MutableStateFlow(
        DropState(
            deviceName = Build.MODEL?.takeIf(String::isNotBlank) ?: "Android",
            bluetoothStatus = if (bluetooth.connected) "Klar" else "Krever pålogging",
            signedIn = bluetooth.connected,
            ralritixDroneAvailable = bluetooth.ralritixDroneAvailable,
            status = if (bluetooth.connected) "Starter tilkobling …" else "Logg inn i Ralritix Drone for å lenke"
        )
    )
    val state = mutableState.asStateFlow()

    internal val running = AtomicBoolean(false)
    internal val busy = AtomicBoolean(false)
    internal val userCancelled = AtomicBoolean(false)
    internal val activeSocket = AtomicReference<Socket?>()
    private val activeFile = AtomicReference<FileConnection?>()
    internal val activeTunnel = AtomicReference<BluetoothFileTunnel?>()
    private val pairDecision = AtomicReference<CompletableDeferred<Boolean>?>()
    private val offerDecision = AtomicReference<CompletableDeferred<Boolean>?>()
    internal val nearbyMode = AtomicReference(NearbyVisibility.OFF)
    private val visibleUntil = AtomicLong(0L)
    internal val acceptedTransfer = AtomicBoolean(false)
    internal val nearbySession = AtomicLong(0L)
    internal val nearbyLink = AtomicReference<NearbyLink?>()
    internal val directPeer = AtomicReference<Peer?>()
    internal val pendingNearbyFiles = AtomicReference<List<SelectedFile>>(emptyList())

    /**
     * Copies the content behind uri into a temp file in the cache. On any failure or cancellation,
     * the partial file is deleted.
     */
    private suspend fun stageUnknown(uri: Uri, name: String): SelectedFile {
        val staging = File(context.cacheDir, "drop-staging").apply { mkdirs() }
        val temporary = File.createTempFile("source-", ".part", staging)
        var completed = false
        try {
            val input = resolver.openInputStream(uri) ?: throw IOException("Filen kan ikke åpnes.")
            input.use { source ->
                temporary.outputStream().use { target ->
                    val buffer = ByteArray(256 * 1024)
                    var total = 0L
                    while (true) {
                        // Checking on every chunk lets cancellation stop a long copy promptly.
                        currentCoroutineContext().ensureActive()
                        val read = source.read(buffer)
                        if (read < 0) break
                        // A zero-byte read adds nothing and simply retries.
                        if (read == 0) continue
                        total += read
                        // Upper bound of 8 TiB for a staged copy.
                        check(total <= 8_796_093_022_208L) { "Filen er for stor." }
                        target.write(buffer, 0, read)
                    }
                }
            }
            // This is set only after both streams have closed, so the returned file is complete
            // and its length is final.
            completed = true
            return SelectedFile(Uri.fromFile(temporary), name, temporary.length(), true)
        } finally {
            if (!completed) temporary.delete()
        }
    }

    fun sendTo(peer: Peer) {
        val files = state.value.files
        // The compareAndSet on busy claims the single transfer slot and is checked last, so
        // earlier rejections leave busy untouched. Every later path that gives up must clear it
        // again.
        if (!running.get() || !visibilityAllowsNewRequests() || files.isEmpty() || state.value.preparing || !busy.compareAndSet(false, true)) return
        userCancelled.set(false)
        if (peer.nearby) {
            val link = nearbyLink.get()
            if (link == null) {
                busy.set(false)
                showError("Koble til Mac-en via Bluetooth først.")
                return
            }
            val totalNearbyBytes = files.sumOf(SelectedFile::size)
            // Batches above 32 MB go over direct Wi-Fi instead of Bluetooth.
            val directRequired = totalNearbyBytes > 32L * 1024 * 1024
            if (state.value.transport == DropTransport.BLUETOOTH && !directRequired) {
                openBluetoothFile(link, files)
                return
            }
            val existingPeer = directPeer.get()
            if (existingPeer != null) {
                sendPrepared(
                    peer = existingPeer,
                    files = files,
                    authKey = link.linkKey.copyOf(),
                    initialPhase = if (directRequired) "Filer over 32 MB krever Wi-Fi …" else "Kobler til …"
                )
                return
            }
            // The files are snapshotted so the send can continue once direct Wi-Fi is up.
            pendingNearbyFiles.set(files.toList())
            mutableState.update {
                it.copy(
                    transfer = TransferProgress(
                        peerName = link.peerName,
                        incoming = false,
                        totalBytes = totalNearbyBytes,
                        connectionPhase = if (directRequired) "Store filer krever Wi-Fi …" else "Oppretter direkte Wi-Fi …"
                    ),
                    error = null
                )
            }
            startDirectWifi(nearbySession.get(), link, directRequired)
            return
        }
        // Manual LAN sending needs legacy LAN, visibility set to EVERYONE, and an unexpired
        // visibility window.
        if (!state.value.legacyLan ||
            nearbyMode.get() != NearbyVisibility.EVERYONE ||
            SystemClock.elapsedRealtime() >= visibleUntil.get()
        ) {
            busy.set(false)
            showError("Manuell lokalnettdeling krever Alle i 10 minutter og felles lokalnett.")
            return
        }
        sendPrepared(peer, files, authKey = null)
    }

    private fun sendPrepared(peer: Peer, files: List<SelectedFile>, authKey: ByteArray?, initialPhase: String = "Kobler til …") {
        // The socket is registered before the coroutine starts, so a cancel can close it even
        // while the session is still being prepared.
        val socket = Socket()
        activeSocket.set(socket)
        mutableState.update {
            it.copy(
                transfer = TransferProgress(peer.name, false, totalBytes = files.sumOf(SelectedFile::size), connectionPhase = initialPhase),
                error = null
            )
        }
        scope.launch {
            var session: PreparedNearbySession? = null
            var linkedFiles: List<SelectedFile>? = null
            try {
                session = PreparedNearbySession.prepare(
                    context = context,
                    selectedFiles = files,
                    peerName = peer.name,
                    sender = NearbySessionSender
                )
                linkedFiles = session.files
                runSession(socket, client = true, files = linkedFiles, peerHint = peer.name, authKey = authKey)
            } catch (_: CancellationException) {
                session?.cleanup() ?: linkedFiles?.cleanup()
                // On cancellation, only a user cancel releases busy and stops here.
                if (userCancelled.get()) {
                    busy.set(false)
                    stop()
                }
            } catch (exception: Exception) {
                session?.cleanup() ?: linkedFiles?.cleanup()
                if (!userCancelled.get()) showError("Overføringen ble avbrutt: ${friendly(exception)}")
                busy.set(false)
                runCatching { socket.close() }
            } finally {
                // This is an identity check, so a socket registered by a newer transfer is not
                // cleared by this one finishing.
                if (activeSocket.get() === socket) activeSocket.set(null)
            }
        }
    }

    internal fun runSession(socket: Socket, client: Boolean, files: List<SelectedFile>, peerHint: String, authKey: ByteArray? = null) {
        val connection = SocketFileConnection(socket)
        activeFile.set(connection)
        runFileSession(connection, client, files, peerHint, authKey)
    }

    private fun runFileSession(
        connection: FileConnection,
        client: Boolean,
        files: List<SelectedFile>,
        peerHint: String,
        authKey: ByteArray? = null
    ) {
        val totalBytes = files.sumOf(SelectedFile::size)
        mutableState.update {
            it.copy(transfer = TransferProgress(peerHint, incoming = !client, totalBytes = totalBytes), error = null)
        }
        var wire: DropWire? = null
        var wakeLock: PowerManager.WakeLock? = null
        var success = false
        try {
            if (connection is SocketFileConnection) {
                connection.socket.tcpNoDelay = true
                connection.socket.keepAlive = true
            }
            // The handshake timeout is 120 s over Bluetooth and 15 s otherwise.
            connection.setReadTimeout(if (connection.bluetooth) 120_000 else 15_000)
            wire = DropWire(connection.input, connection.output, verifyInactiveWireReader = !connection.bluetooth, close = { runCatching { connection.close() } })
            val remote = wire.handshake(
                client = client,
                localName = state.value.deviceName,
                abort = { runCatching { connection.close() }; pairDecision.get()?.complete(false) },
                authKey = authKey
            ) { peer, sas ->
                connection.setReadTimeout(150_000)
                mutableState.update {
                    it.copy(transfer = it.transfer?.copy(peerName = peer.name, connectionPhase = "Bekreft sikkerhetskoden på begge enheter"))
                }
                awaitPair(peer.name, sas, connection)
            }
            // Idle timeout for the transfer itself, once the handshake is done.
            connection.setReadTimeout(150_000)
            wakeLock = context.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalritixDrop:transfer")
            // The wake lock is capped at 6 h (21,600,000 ms) and released in finally if still
            // held.
            wakeLock.acquire(6 * 60 * 60 * 1000L)
            if (client) sendBatch(wire, connection, remote, files)
            else receiveBatch(wire, connection, remote)
            success = true
            wire.destroy()
            runCatching { connection.finish(true) }
        } catch (exception: Exception) {
            if (!userCancelled.get()) {
                showError("Overføringen ble avbrutt: ${friendly(exception)}")
            }
            wire?.destroy()
            runCatching { connection.finish(false) }
        } catch (throwable: Throwable) {
            wire?.destroy()
            runCatching { connection.finish(false) }
            throw throwable
        } finally {
            wakeLock?.takeIf { it.isHeld }?.release()
            // compareAndSet clears only what this session registered, never a successor's
            // connection or tunnel.
            activeFile.compareAndSet(connection, null)
            if (connection is SocketFileConnection) activeSocket.compareAndSet(connection.socket, null)
            if (connection is BluetoothFileConnection) activeTunnel.compareAndSet(connection.tunnel, null)
            // Pending pair and offer prompts are completed with false so any coroutine still
            // awaiting them resumes instead of hanging.
            pairDecision.getAndSet(null)?.complete(false)
            offerDecision.getAndSet(null)?.complete(false)
            mutableState.update {
                it.copy(
                    status = if (success && acceptedTransfer.get()) "Overføringen er ferdig" else "Klar for en ny overføring",
                    transfer = null,
                    pairPrompt = null,
                    offerPrompt = null
                )
            }
            busy.set(false)
            acceptedTransfer.set(false)
            // Key material is zeroed once the session is over, whether it succeeded or not.
            authKey?.fill(0)
            // While nearby visibility is on, the repository keeps running. Direct Wi-Fi is
            // released only if no nearby link remains.
            if (nearbyMode.get() != NearbyVisibility.OFF) {
                if (nearbyLink.get() == null) releaseDirectWifi()
            } else {
                stop()
            }
        }
    }

}

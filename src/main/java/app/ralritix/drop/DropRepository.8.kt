package app.ralritix.drop

import android.app.Application
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject

internal const val DROP_FOLDER = "Ralritix Drop"

class DropRepository(context: Context) {
    private val app = context.applicationContext as Application
    private val resolver: ContentResolver = app.contentResolver
    private val mutableState = MutableStateFlow(DropState())
    val state: StateFlow<DropState> = mutableState.asStateFlow()

    private val userCancelled = AtomicBoolean()

    private val pairDecision = AtomicReference<CompletableDeferred<Boolean>?>()

    private val offerDecision = AtomicReference<CompletableDeferred<Boolean>?>()

    companion object

    private fun awaitPair(session: String, shortCode: String, connection: FileConnection): Boolean {
        val decision = CompletableDeferred<Boolean>()
        pairDecision.set(decision)
        mutableState.update { it.copy(pairPrompt = PairPrompt(session, shortCode)) }
        // A connection that is already closed completes the deferred before await, so runBlocking
        // returns false at once instead of waiting.
        if (connection.isClosed) decision.complete(false)
        return try {
            runBlocking { decision.await() }
        } finally {
            // compareAndSet clears the slot only if it still holds this prompt's deferred, so a
            // newer prompt is never wiped. The finally block hides the prompt even when await
            // throws.
            pairDecision.compareAndSet(decision, null)
            mutableState.update { it.copy(pairPrompt = null) }
        }
    }

    private fun awaitOffer(peer: String, files: List<OfferFile>, connection: FileConnection): Boolean {
        val decision = CompletableDeferred<Boolean>()
        offerDecision.set(decision)
        mutableState.update {
            it.copy(
                offer = OfferPrompt(peer, files),
                transfer = it.transfer?.copy(phase = "Venter på godkjenning", total = files.sumOf(OfferFile::size))
            )
        }
        // Same early exit as pairing, and also when the user has already cancelled.
        if (connection.isClosed || userCancelled.get()) decision.complete(false)
        return try {
            runBlocking { decision.await() }
        } finally {
            offerDecision.compareAndSet(decision, null)
            mutableState.update { it.copy(offer = null) }
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    private fun sendBatch(wire: DropWire, connection: FileConnection, remote: RemoteIdentity, files: List<SelectedFile>) {
        wire.sendControl(DropWire.offer(files.map { OfferFile(it.name, it.size) }).also(WireRules::files))
        mutableState.update { it.copy(transfer = it.transfer?.copy(phase = "Venter på at mottakeren godtar")) }
        // Waits up to 150 s for the receiver's decision. After acceptance, reads time out after 30
        // s.
        val response = wire.receive(150_000L).control()
        require(WireRules.string(response, "t") == "accept") { "Mottakeren avslo overføringen." }
        // Visibility is checked again after the remote accepts, since it may have expired while
        // waiting.
        check(acceptTransferIfVisible()) { "Synligheten utløp før overføringen ble godkjent." }
        connection.setReadTimeout(30_000)
        var baseline = 0L
        resetProgress()
        files.forEachIndexed { index, selected ->
            val input = if (selected.staged) File(requireNotNull(selected.uri.path)).inputStream()
            else resolver.openInputStream(selected.uri) ?: throw IOException("Filen kan ikke åpnes.")
            // Bluetooth uses 4,000-byte chunks, other links 256 KiB. Progress adds the earlier
            // files' sizes, so it counts across the whole batch.
            input.use { source -> FilePayloads.send(wire, index, selected.size, source, if (connection.bluetooth) 4_000 else 256 * 1024, { connection.isClosed || userCancelled.get() }, { current -> progress(selected.name, baseline + current) }) }
            baseline += selected.size
            progress(selected.name, baseline, force = true)
        }
        wire.sendControl(JSONObject().put("t", "complete"))
        val receipt = wire.receive().control()
        // The receipt must echo the file count and the byte total sent, which is the sum of the
        // declared sizes.
        require(WireRules.string(receipt, "t") == "receipt" && WireRules.requireInteger(receipt, "files") == files.size.toLong() && WireRules.requireInteger(receipt, "bytes") == baseline) { "Mangler mottakskvittering." }
        record(TransferHistory(peerName = remote.name, incoming = false, files = files.size, bytes = baseline, preview = files.joinToString(", ") { it.name }))
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    private fun receiveBatch(wire: DropWire, connection: FileConnection, remote: RemoteIdentity) {
        val offer = wire.receive().control()
        val files = WireRules.files(offer)
        val total = files.sumOf(OfferFile::size)
        val available = app.getExternalFilesDir(null)
        // Free space must exceed the offered total plus a 32 MiB margin, so a 100 MiB offer needs
        // more than 132 MiB usable. A null directory skips the check.
        require(available == null || available.usableSpace > total + 32L * 1024L * 1024L) { "Det er ikke nok ledig lagringsplass." }
        // Declining or lapsed visibility sends an explicit reject, so the sender's accept check
        // fails instead of the sender waiting for its timeout.
        if (!awaitOffer(remote.name, files, connection) || !acceptTransferIfVisible()) {
            wire.sendControl(JSONObject().put("t", "reject").put("reason", "Avslått av mottakeren"))
            return
        }
        wire.sendControl(JSONObject().put("t", "accept"))
        connection.setReadTimeout(30_000)
        var baseline = 0L
        resetProgress()
        files.forEachIndexed { index, file ->
            var completed = false
            val uri = createDownload(file.name)
            try {
                val output = resolver.openOutputStream(uri, "w") ?: throw IOException("Kunne ikke opprette filen i Nedlastinger.")
                output.use { destination -> FilePayloads.receive(wire, index, file.size, destination, { connection.isClosed || userCancelled.get() }, { current -> progress(file.name, baseline + current) }) }
                val ready = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                // Clearing IS_PENDING makes the download visible. It must update exactly one row,
                // or the finally block deletes the entry.
                check(resolver.update(uri, ready, null, null) == 1) { "Kunne ikke ferdigstille filen." }
                // Set only after the entry is published. If record, progress or file_ok fails
                // after this, the file is kept.
                completed = true
                record(TransferHistory(peerName = remote.name, incoming = true, files = 1, bytes = file.size, downloadUri = uri, preview = file.name, zip = file.name.endsWith(".zip", ignoreCase = true)))
                baseline += file.size
                progress(file.name, baseline, force = true)
                wire.sendControl(JSONObject().put("t", "file_ok").put("index", index))
            } finally {
                // Drop the pending entry unless the file was fully written and published.
                if (!completed) runCatching { resolver.delete(uri, null, null) }
            }
        }
        val complete = wire.receive().control()
        require(WireRules.string(complete, "t") == "complete") { "Mangler avslutning." }
        wire.sendControl(JSONObject().put("t", "receipt").put("files", files.size).put("bytes", baseline))
    }

    @Throws(IOException::class)
    private fun createDownload(name: String): Uri {
        require(WireRules.validName(name))
        // A name with no dot gives an empty extension, which falls back to
        // application/octet-stream.
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, type)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$DROP_FOLDER/")
            // Pending entries stay hidden until the payload is written. cleanAbandonedDownloads
            // removes any that are left behind.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw IOException("Kunne ikke opprette mottaksfilen.")
    }

    /**
     * Removes this package's pending entries in the drop folder. Any failure is ignored.
     */
    private fun cleanAbandonedDownloads() {
        runCatching {
            @Suppress("Recycle")
            resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.IS_PENDING}=1 AND ${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.OWNER_PACKAGE_NAME}=?",
                arrayOf("${Environment.DIRECTORY_DOWNLOADS}/$DROP_FOLDER/", app.packageName),
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) resolver.delete(
                    Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0).toString()),
                    null,
                    null
                )
            }
        }
    }

    private var lastProgressAt = 0L
    private var lastProgressBytes = 0L

    private fun resetProgress() {
        lastProgressAt = System.nanoTime()
        lastProgressBytes = 0L
    }

    private fun progress(file: String, transferred: Long, force: Boolean = false) {
        val now = System.nanoTime()
        val seconds = (now - lastProgressAt) / 1_000_000_000.0
        // Updates are throttled to one every 0.15 s unless forced at a file boundary.
        if (!force && seconds < 0.15) return
        // Rate covers only the bytes since the last update. For example, 3,000,000 bytes over 0.5
        // s gives 6,000,000 B/s.
        val rate = if (seconds <= 0.0) 0.0 else (transferred - lastProgressBytes) / seconds
        lastProgressAt = now
        lastProgressBytes = transferred
        // The !! is only evaluated when transfer is non-null, because ?.copy skips its arguments
        // otherwise.
        mutableState.update { it.copy(transfer = it.transfer?.copy(file = file, bytes = transferred, bytesPerSecond = rate, phase = if (it.transfer!!.receiving) "Mottar" else "Sender")) }
    }
}

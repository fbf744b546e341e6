package app.ralritix.drop

import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DropRepository(
    private val scope: CoroutineScope,
    private val app: Application,
) {
    private val resolver = app.contentResolver
    private val retainedUris = ConcurrentHashMap.newKeySet<Uri>()

    private val mutableState = MutableStateFlow(DropState())
    val state: StateFlow<DropState> = mutableState.asStateFlow()

    private val busy = AtomicBoolean(false)
    private val preparing = AtomicBoolean(false)
    private var cleanupJob: Job? = null

    private var preparingJob: Job? = null

    fun addFiles(uris: List<Uri>, persistUris: Boolean) {
        if (busy.get()) return
        // Only one batch can be prepared at a time. A second call while one is running is dropped.
        if (!preparing.compareAndSet(false, true)) return
        // Counts duplicates and files already selected, so 100 selected plus 30 picks is rejected
        // even if some picks repeat.
        if (uris.size + mutableState.value.files.size > 128) {
            preparing.set(false)
            showError("Du kan sende opptil 128 filer om gangen.")
            return
        }
        mutableState.update { it.copy(preparingFiles = true, error = null) }
        val job = scope.launch {
            val added = ArrayList<SelectedFile>()
            val grantedNow = LinkedHashSet<Uri>()
            try {
                cleanupJob?.join()
                uris.distinct().forEach { uri ->
                    ensureActive()
                    if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
                        throw IllegalArgumentException("Velg en fil fra Androids filvelger.")
                    }
                    if (persistUris) {
                        // A failed persistable grant is ignored, and the file is still read with
                        // the grant it came with.
                        runCatching {
                            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // grantedNow holds only URIs this batch newly added to retainedUris.
                            // Rolling back the batch therefore never releases a grant that an
                            // earlier batch still relies on.
                            if (retainedUris.add(uri)) grantedNow += uri
                        }
                    }
                    var displayName: String? = null
                    var size = -1L
                    resolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            displayName = cursor.getString(0)
                            if (!cursor.isNull(1)) size = cursor.getLong(1)
                        }
                    }
                    // The provider did not report a size, so ask the descriptor. A length of -1
                    // means the size is still unknown.
                    if (size < 0) {
                        runCatching {
                            resolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                                if (descriptor.length >= 0) size = descriptor.length
                            }
                        }
                    }
                    val name = safeName(displayName ?: "Fil")
                    val known = when {
                        size >= 0 -> SelectedFile(uri, name, size)
                        // Size still unknown: stage a local copy to learn it.
                        else -> stageUnknown(uri, name)
                    }
                    added += known
                    val offered = mutableState.value.files + added
                    // This runs on the existing files plus everything added so far, after each
                    // file. Any exception it throws rolls back the whole batch.
                    WireRules.files(DropWire.offer(offered.map { OfferFile(it.name, it.size) }))
                }
            } catch (error: CancellationException) {
                // CancellationException is an IllegalStateException, so it has to be caught before
                // Exception. Otherwise a cancelled batch would show an error message.
                added.filter { it.staged }.forEach { stagedFile -> File(requireNotNull(stagedFile.uri.path)).delete() }
                grantedNow.forEach(::releaseGrant)
                return@launch
            } catch (error: Exception) {
                added.filter { it.staged }.forEach { stagedFile -> File(requireNotNull(stagedFile.uri.path)).delete() }
                // Do not retain grants for a batch that failed to prepare.
                grantedNow.forEach(::releaseGrant)
                showError("Kunne ikke klargjøre filene: ${friendly(error)}")
                return@launch
            }
            // distinctBy keeps the first entry, so a file already in the list wins over a new pick
            // with the same URI.
            mutableState.update { current ->
                current.copy(
                    files = (current.files + added).distinctBy { it.uri },
                )
            }
        }
        // Runs on success, failure and cancellation, so the flags are always reset.
        job.invokeOnCompletion {
            preparing.set(false)
            mutableState.update { it.copy(preparingFiles = false) }
        }
        preparingJob = job
    }

    fun showError(message: String) = mutableState.update { it.copy(error = message) }

    @Throws(IOException::class)
    private suspend fun stageUnknown(uri: Uri, name: String): SelectedFile {
        // Copies the stream into the cache directory to get a fixed size.
        val staged = withContext(Dispatchers.IO) { stageStreamForOffer(resolver, uri, name, app.cacheDir) }
        currentCoroutineContext().ensureActive()
        return SelectedFile(staged.uri, staged.displayName, staged.size, staged = true)
    }

    private fun releaseGrant(uri: Uri) {
        // Returns false if the URI was already released, so each grant is released at most once.
        if (retainedUris.remove(uri)) {
            runCatching {
                resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    companion object {
        private val disallowedNameChars = "[\\\\/:*?\"<>|]".toRegex()

        /**
         * Control characters become spaces and reserved characters become underscores, so "a/b:c"
         * becomes "a_b_c". A blank result falls back to "Fil".
         */
        private fun safeName(raw: String) =
            raw.map { if (it.isISOControl()) ' ' else it }
                .joinToString("")
                .replace(disallowedNameChars, "_")
                .take(DropConstants.MAX_NAME_LENGTH)
                .ifBlank { "Fil" }

        /**
         * Non-argument errors are cut to 160 characters.
         */
        private fun friendly(error: Throwable): String = when (error) {
            is IllegalArgumentException -> error.message ?: "Ugyldig svar fra den andre enheten."
            else -> error.localizedMessage?.takeIf { it.isNotBlank() }?.take(160) ?: "Ukjent feil."
        }
    }
}

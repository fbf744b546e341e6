package app.ralritix.drop

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DropRepository(private val context: Application) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var cleanupJob: Job? = null
    private var preparingJob: Job? = null

    private val historyLock = Any()
    private val prefs: SharedPreferences = context.getSharedPreferences("legacy_drop", Context.MODE_PRIVATE)

    private val mutableState = MutableStateFlow(DropState())
    val state: StateFlow<DropState> = mutableState.asStateFlow()
    private val busy = AtomicBoolean(false)
    private val preparing = AtomicBoolean(false)

    private fun record(item: TransferHistory) {
        synchronized(historyLock) {
            // Newest entry first, capped at 200. Saving inside the lock keeps the stored order the
            // same as the state's.
            mutableState.update { it.copy(history = (listOf(item) + it.history).take(200)) }
            saveHistory()
        }
    }

    private fun saveHistory() {
        val arr = JSONArray()
        mutableState.value.history.take(200).forEach { h ->
            arr.put(JSONObject()
                .put("id", h.id).put("peer", h.peerName).put("receiving", h.receiving)
                .put("count", h.fileCount).put("bytes", h.bytes).put("time", h.finishedAt)
                .put("uri", h.savedUri?.toString() ?: "").put("name", h.name)
                .put("folder", h.folderArchive))
        }
        prefs.edit().putString("history_v2", arr.toString()).apply()
    }

    private fun loadHistory(): Result<Unit> = synchronized(historyLock) {
        runCatching {
            val raw = prefs.getString("history_v2", "[]") ?: "[]"
            // Oversized stored history is rejected before parsing. Any failure returns a failed
            // Result and leaves the current history unchanged.
            require(raw.length < 2_000_000)
            val arr = JSONArray(raw)
            val list = (0 until arr.length().coerceAtMost(200)).map { i ->
                val o = arr.getJSONObject(i)
                TransferHistory(
                    id = o.getString("id"), peerName = o.getString("peer"),
                    receiving = o.getBoolean("receiving"), fileCount = o.getInt("count"),
                    bytes = o.getLong("bytes"), finishedAt = o.getLong("time"),
                    savedUri = o.optString("uri").takeIf { it.startsWith("content://media/") }?.let(Uri::parse),
                    name = o.optString("name"), folderArchive = o.optBoolean("folder"),
                )
            }
            mutableState.update { it.copy(history = list) }
        }
    }

    /** Removes the log. Files already saved are not touched. */
    fun clearHistory() {
        synchronized(historyLock) {
            mutableState.update { it.copy(history = emptyList()) }
            saveHistory()
        }
    }

    /** Drops a file from the selection, deleting its staged copy if any, and releases its grant. */
    fun removeFile(uri: Uri) {
        // The selection cannot change while a send or a staging job is running.
        if (busy.get() || preparing.get()) return
        val victim = mutableState.value.files.find { it.uri == uri } ?: return
        mutableState.update { it.copy(files = it.files.filterNot { f -> f.uri == uri }) }
        if (victim.staged) runCatching { File(requireNotNull(uri.path)).delete() }
        releaseGrant(uri)
    }

    /** Archives a picked folder and adds the archive to the selection. */
    fun addFolder(uri: Uri) {
        // Only one folder can be staged at a time, and none while busy. The completion handler
        // clears the flag again.
        if (busy.get() || !preparing.compareAndSet(false, true)) return
        // No job is launched here, so the flag has to be cleared by hand.
        if (mutableState.value.files.size >= 128) { preparing.set(false); return }
        mutableState.update { it.copy(staging = true, error = null) }
        val job = scope.launch {
            var prepared: SelectedFile? = null
            try {
                cleanupJob?.join() // Wait for any pending cleanup before staging.
                prepared = FolderArchive.prepare(context, uri)
                val next = mutableState.value.files + prepared
                // Validate the new selection against the wire limits before accepting it.
                WireRules.files(DropWire.offer(next.map { OfferFile(it.name, it.size) }))
                mutableState.update { it.copy(files = next) }
            } catch (e: CancellationException) { prepared?.let { File(requireNotNull(it.uri.path)).delete() }; throw e }
            catch (e: Exception) {
                showError(context.getString(R.string.folder_error))
                prepared?.let { File(requireNotNull(it.uri.path)).delete() }
            }
            catch (t: Throwable) { prepared?.let { File(requireNotNull(it.uri.path)).delete() }; throw t }
        }
        // This runs on success, failure and cancellation alike, so staging never stays stuck.
        job.invokeOnCompletion {
            preparing.set(false)
            mutableState.update { it.copy(staging = false) }
        }
        preparingJob = job
    }

}

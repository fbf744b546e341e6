/*
 * Seeds history as the app stores it in shared preferences, plus one saved download in the stub
 * Downloads provider, then launches and checks that only the 200 newest entries are kept, newest
 * first. It opens the saved file and the Downloads app and checks the error when no activity can
 * open Downloads. After resetting history it restarts the repository to check that the empty list
 * was also written to preferences.
 */
package app.ralritix.drop

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Before fun setUp() {
        Host.fresh()
        StubDownloadsProvider.install()
    }

    @After fun tearDown() = Host.forget()

    private val state get() = Host.repository.state.value

    /** Job 14: stored history (at most 200, newest first) opens a received file and Downloads, and resets. */
    @Test
    fun historyOpensFilesAndResets() {
        // The inserted row gives the content URI and MIME type that the view intent must carry.
        val saved = Host.app.contentResolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "kvittering.pdf")
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
            },
        )!!
        // 205 entries as an earlier run of the app stored them, newest first.
        val stored = JSONArray((0 until 205).map { i ->
            JSONObject().put("id", "h$i").put("peer", "Anne").put("receiving", i == 0).put("count", 1).put("bytes", 10L)
                .put("time", 10_000L - i).put("uri", if (i == 0) saved.toString() else "").put("name", "fil$i.txt").put("folder", false)
        })
        // commit writes at once, so the repository reads the seeded history at launch.
        Host.app.getSharedPreferences("drop", Context.MODE_PRIVATE).edit().putString("history_v2", stored.toString()).commit()

        val activity = Host.launch()
        // 205 stored entries become 200.
        Host.waitFor("history") { state.history.size == 200 }
        // Entry 0 has the largest time, 10000, so it comes first.
        assertEquals("fil0.txt", state.history.first().name)
        Screen.scrollTo(activity, "fil0.txt")
        // Exact text wins over the longer button text, and only entry 0 has a URI to open.
        Screen.click(activity, "Åpne")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(saved, view.data)
        assertEquals("application/pdf", view.type)

        Screen.scrollTo(activity, "Åpne Nedlastinger")
        Screen.click(activity, "Åpne Nedlastinger")
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(activity).nextStartedActivity.action)
        // Robolectric now throws for intents that no activity resolves, so the next tap reaches
        // the app's error path.
        shadowOf(Host.app).checkActivities(true)
        Screen.click(activity, "Åpne Nedlastinger")
        // The app reports a failed Downloads launch with the missing_file message.
        assertEquals(Host.app.getString(R.string.missing_file), state.error)

        Screen.click(activity, "Nullstill historikk")
        Screen.click(activity, "Ferdig")
        assertTrue(state.history.isEmpty())
        // Drops the repository as a process restart would; the new one reads history back from
        // preferences.
        Host.forget()
        Host.launch()
        Host.waitFor("restart") { Host.repository.state.value.history.isEmpty() }
        // The reset was written through as an empty JSON array, not only cleared in memory.
        assertTrue(Host.app.getSharedPreferences("drop", Context.MODE_PRIVATE).getString("history_v2", "")!! == "[]")
    }
}

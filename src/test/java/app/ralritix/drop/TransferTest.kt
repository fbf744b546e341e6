/*
 * Robolectric tests of file transfer over the Bluetooth tunnel, with StandInMac as the other end.
 * Each test links a Mac through Share.pair, then drives the phone's UI while the Mac's blocking
 * calls run on CompletableFuture threads. A coroutine watcher copies every non-null transfer
 * snapshot into a synchronized list, because it collects on Dispatchers.Default while the test
 * thread reads the list. Saved files are checked by querying MediaStore.Downloads and hashing what
 * each row holds.
 */
package app.ralritix.drop

import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleShadows.Manager::class, BleShadows.Advertiser::class, BleShadows.Server::class])
class TransferTest {
    private val dir: File = Files.createTempDirectory("documents").toFile()
    /**
     * Cancelled in tearDown, which stops the progress collection that linkedMac launches.
     */
    private val watcher = CoroutineScope(Dispatchers.Default)
    private val progress = Collections.synchronizedList(mutableListOf<TransferProgress>())

    @Before fun setUp() {
        BleShadows.reset()
        Host.fresh()
        StubDocumentsProvider.install(dir)
        StubDownloadsProvider.install()
    }

    @After fun tearDown() {
        watcher.cancel()
        Host.forget()
        dir.deleteRecursively()
    }

    private val state get() = Host.repository.state.value

    private fun linkedMac(activity: MainActivity): StandInMac.Session {
        // Pairs in Everyone mode and returns the StandInMac with its NearbyLink. The watcher
        // starts only after pairing, so progress holds only later transfers.
        val (mac, link) = Share.pair(activity, Share.everyone(activity))
        Host.repository.state.onEach { it.transfer?.let(progress::add) }.launchIn(watcher)
        // Creating a Session starts its daemon thread, which answers pings and tunnel requests for
        // as long as the link lives.
        return mac.Session(link)
    }

    /**
     * Returned as a List so that assertEquals compares contents; arrays compare by identity.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toList()

    /** Saved downloads: name, relative path, pending flag and bytes. */
    private fun downloads(): List<List<Any>> =
        Host.app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf("_id", "_display_name", "relative_path", "is_pending"), null, null, "_id")!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // Rows are sorted by _id, so they come in insert order. The sequence ends at the
                // first failed moveToNext, and each row's stored bytes are read back and hashed.
                val uri = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
                listOf(it.getString(1), it.getString(2), it.getInt(3), sha256(Host.app.contentResolver.openInputStream(uri)!!.readBytes()))
            }.toList()
        }

    /** Job 10: choosing the linked Mac sends the selection through the Bluetooth tunnel, byte for byte. */
    @Test
    fun sendsFilesOverBluetooth() {
        val activity = Host.launch()
        val mac = linkedMac(activity)
        // The seeded Random gives the same bytes on every run. 20,000 photo bytes plus 3 bytes of
        // "hei" make the 20,003 expected below.
        val photo = Random(1).nextBytes(20_000)
        File(dir, "bilde.jpg").writeBytes(photo)
        File(dir, "a.txt").writeText("hei")
        Screen.click(activity, "Velg filer")
        Host.pick(activity, StubDocumentsProvider.document("bilde.jpg"), StubDocumentsProvider.document("a.txt"))
        Host.waitFor("selection") { state.files.size == 2 }

        // receiveFiles blocks for up to 30 seconds waiting for the tunnel the phone opens, so it
        // must be running before the click.
        val received = CompletableFuture.supplyAsync { mac.receiveFiles() }
        Screen.click(activity, "Kontorets Mac")
        val files = received.get(60, TimeUnit.SECONDS)
        // Files arrive in the order they were picked.
        assertEquals(listOf("bilde.jpg", "a.txt"), files.map { it.first })
        assertEquals(sha256(photo), sha256(files[0].second))
        assertEquals("hei", String(files[1].second))
        Host.waitFor("history") { state.history.isNotEmpty() && state.transfer == null }
        state.history.single().let {
            assertEquals(false, it.receiving)
            assertEquals(2, it.fileCount)
            assertEquals(20_003L, it.bytes)
        }
        // At least one sending snapshot has a total of 20,003, so progress counts the whole batch
        // rather than a single file.
        assertTrue(progress.any { !it.receiving && it.total == 20_003L })
    }

    /** Job 11: an offer from the Mac is shown; accepted files land in Downloads, a declined offer saves nothing. */
    @Test
    fun receivesOffersIntoDownloads() {
        val activity = Host.launch()
        val mac = linkedMac(activity)
        val report = Random(2).nextBytes(50_000)
        // sendFiles blocks until the phone answers, so it runs off the test thread while the test
        // clicks.
        val answer = CompletableFuture.supplyAsync { mac.sendFiles(listOf("rapport.pdf" to report, "notat.txt" to "melk".toByteArray())) }
        Host.waitFor("offer") { Screen.shows(activity, "Innkommende filer") }
        assertTrue(Screen.shows(activity, "rapport.pdf") && Screen.shows(activity, "notat.txt"))
        Screen.click(activity, "Godta")
        val receipt = answer.get(60, TimeUnit.SECONDS)
        assertEquals("receipt", receipt.getString("t"))
        // 50,000 report bytes plus 4 bytes of "melk" give 50,004.
        assertEquals(50_004L, receipt.getLong("bytes"))
        // Both files land under Download/Ralritix Drop/ with is_pending 0, meaning finished, and
        // with contents byte for byte.
        assertEquals(
            listOf(
                listOf("rapport.pdf", "Download/Ralritix Drop/", 0, sha256(report)),
                listOf("notat.txt", "Download/Ralritix Drop/", 0, sha256("melk".toByteArray())),
            ),
            downloads(),
        )
        // Receiving two files leaves two history entries, each with a saved URI, unlike the single
        // entry with fileCount 2 when sending.
        Host.waitFor("history") { state.history.size == 2 && state.transfer == null }
        assertTrue(state.history.all { it.receiving && it.savedUri != null })

        val declined = CompletableFuture.supplyAsync { mac.sendFiles(listOf("uønsket.txt" to ByteArray(10))) }
        Host.waitFor("second offer") { Screen.shows(activity, "uønsket.txt") }
        Screen.click(activity, "Avslå")
        // A declined offer gets "reject", and no new Downloads row appears.
        assertEquals("reject", declined.get(60, TimeUnit.SECONDS).getString("t"))
        assertEquals(2, downloads().size)
    }

    /** Job 12: cancelling a running transfer stops both ends, removes the partial file, and the next transfer works. */
    @Test
    fun cancelStopsBothEnds() {
        val activity = Host.launch()
        val mac = linkedMac(activity)
        // 1.5 MB is large enough that the transfer is still running at the click. runCatching
        // keeps the failure, because the Mac's stream disconnects and throws once the phone
        // cancels the connection.
        val attempt = CompletableFuture.supplyAsync { runCatching { mac.sendFiles(listOf("stor.bin" to Random(3).nextBytes(1_500_000))) } }
        Host.waitFor("offer") { Screen.shows(activity, "stor.bin") }
        Screen.click(activity, "Godta")
        // Waits until bytes have moved, so the cancel hits a running transfer and not the offer.
        Host.waitFor("bytes moving") { (state.transfer?.transferred ?: 0L) > 0L }
        Screen.click(activity, "Avbryt")
        assertTrue(attempt.get(60, TimeUnit.SECONDS).isFailure)
        Host.waitFor("ready again") { state.transfer == null }
        // The partly written file must not remain in Downloads.
        assertTrue(downloads().isEmpty())

        // The same linked session carries the next offer, so cancelling did not break the link.
        val next = CompletableFuture.supplyAsync { mac.sendFiles(listOf("liten.txt" to "ok".toByteArray())) }
        Host.waitFor("next offer") { Screen.shows(activity, "liten.txt") }
        Screen.click(activity, "Godta")
        assertEquals("receipt", next.get(60, TimeUnit.SECONDS).getString("t"))
        assertEquals(1, downloads().size)
    }
}

/*
 * Adds files to the selection in every way the app takes them: share intents, the file, photo and
 * folder pickers, and a second share into a running activity. A temporary directory holds the
 * documents the pickers return; setUp writes a.txt (3 bytes), u.dat (5 bytes) and b.bin (1500
 * bytes) into it. The tests check the repository's file list, the staging folder in the cache and
 * the persisted read grants. They cover the 128-file limit, a non-content link, folders packed as
 * zips, and removing, clearing and cancelling.
 */
package app.ralritix.drop

import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own directory, which
     * tearDown deletes.
     */
    private val dir: File = Files.createTempDirectory("documents").toFile()

    @Before fun setUp() {
        Host.fresh()
        StubDocumentsProvider.install(dir)
        File(dir, "a.txt").writeText("abc")
        // Five bytes, 0 to 4; the size the app finds for this file must be 5.
        File(dir, "u.dat").writeBytes(ByteArray(5) { it.toByte() })
        // 1500 bytes, which the screen shows as 1.5 kB.
        File(dir, "b.bin").writeBytes(ByteArray(1500) { 1 })
    }

    @After fun tearDown() {
        Host.forget()
        dir.deleteRecursively()
    }

    /**
     * A getter, so each read inside a waitFor loop sees the latest state.
     */
    private val files get() = Host.repository.state.value.files

    /**
     * listFiles gives null when the folder doesn't exist, which counts as nothing staged.
     */
    private fun staged() = File(Host.app.cacheDir, "drop-staging").listFiles().orEmpty().toList()

    /** Job 6: picked files, photos and shares appear with name and size, also when the provider reports none. */
    @Test
    fun pickersAndSharesAddFiles() {
        // u.dat is served without a size; the later assertion of 5 shows the app finds the size
        // some other way.
        StubDocumentsProvider.unsized = setOf("u.dat")
        // Built through its controller rather than Host.launch, because the second share below
        // needs newIntent on the same activity.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, StubDocumentsProvider.document("b.bin")).setClassName(Host.app, MainActivity::class.java.name),
        ).setup()
        val activity = controller.get()
        Host.waitFor("share") { files.size == 1 }
        Screen.click(activity, "Velg filer")
        Host.pick(activity, StubDocumentsProvider.document("a.txt"), StubDocumentsProvider.document("u.dat"))
        // Three files: the shared b.bin and the two picked ones.
        Host.waitFor("picked files") { files.size == 3 }
        assertTrue(Screen.texts(activity).toString(), Screen.shows(activity, "a.txt") && Screen.shows(activity, "3 B") && Screen.shows(activity, "1.5 kB"))
        assertEquals(5L, files.single { it.name == "u.dat" }.size)

        File(dir, "photo.jpg").writeBytes(ByteArray(10))
        Screen.click(activity, "Velg bilder")
        Host.pick(activity, StubDocumentsProvider.document("photo.jpg"))
        Host.waitFor("photo") { files.any { it.name == "photo.jpg" } }

        File(dir, "c.txt").writeText("c")
        // Delivered to the running activity, so new files must be added to the current selection.
        controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(StubDocumentsProvider.document("c.txt"))))
        Host.waitFor("second share") { files.any { it.name == "c.txt" } }
    }

    /** Job 6: more than 128 files, or a link that is not content, is refused with the app's message. */
    @Test
    fun oversizedOrForeignPicksAreRefused() {
        val activity = Host.launch()
        Screen.click(activity, "Velg filer")
        // 129 links, one over the limit; the query parameter makes each link different so none is
        // dropped as a duplicate.
        Host.pick(activity, *Array(129) { StubDocumentsProvider.document("a.txt").buildUpon().appendQueryParameter("n", "$it").build() })
        Host.waitFor("refusal") { Screen.shows(activity, "opptil 128 filer") }
        // The pick is refused as a whole: not even the first 128 are added.
        assertTrue(files.isEmpty())
        Screen.click(activity, "Lukk")

        // A file link, not content; no wait is needed because Host.launch already runs the looper.
        Host.launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(dir, "a.txt"))))
        assertEquals(Host.app.getString(R.string.photos_files_folders), Host.repository.state.value.error)
        assertTrue(files.isEmpty())
    }

    /** Job 7: a picked folder becomes one zip holding its tree; a bad name leaves no archive. */
    @Test
    fun folderBecomesZip() {
        File(dir, "Ferie/notater").mkdirs()
        File(dir, "Ferie/bilde.jpg").writeBytes(ByteArray(300) { 3 })
        File(dir, "Ferie/notater/liste.txt").writeText("melk")
        val activity = Host.launch()
        Screen.click(activity, "Velg mappe")
        Host.pick(activity, StubDocumentsProvider.tree("Ferie"))
        Host.waitFor("archive") { files.isNotEmpty() }
        val archive = files.single()
        assertEquals("Ferie.zip", archive.name)
        assertTrue(archive.folderArchive && archive.staged)
        // The staged archive is a local file, so its URI path opens as a zip; each folder has its
        // own entry, ending in a slash, before what it holds.
        ZipFile(archive.uri.path!!).use { zip ->
            assertEquals(listOf("Ferie/", "Ferie/bilde.jpg", "Ferie/notater/", "Ferie/notater/liste.txt"), zip.entries().toList().map { it.name })
            assertEquals("melk", zip.getInputStream(zip.getEntry("Ferie/notater/liste.txt")).reader().readText())
        }

        File(dir, "Feil").mkdirs()
        // A child name the app refuses, so packing the folder must fail.
        File(dir, "Feil/a%2Fb.txt").writeText("x")
        Screen.click(activity, "Velg mappe")
        Host.pick(activity, StubDocumentsProvider.tree("Feil"))
        Host.waitFor("folder error") { Screen.shows(activity, "Mappen kunne ikke pakkes") }
        // Only the first archive is left in staging; the failed one leaves no partial zip behind.
        assertEquals(listOf(File(archive.uri.path!!)), staged())
    }

    /** Job 8: remove one, clear all and cancel preparing; staged copies go and read grants are released. */
    @Test
    fun selectionEditsReleaseFilesAndGrants() {
        val activity = Host.launch()
        Screen.click(activity, "Velg filer")
        Host.pick(activity, StubDocumentsProvider.document("a.txt"), StubDocumentsProvider.document("u.dat"))
        Host.waitFor("picked") { files.size == 2 }
        // One persisted grant for each picked document.
        assertEquals(2, Host.app.contentResolver.persistedUriPermissions.size)
        // The click presses the last matching button, and the grants left must then match the
        // files left exactly, so the removed file's grant was released.
        Screen.click(activity, "Fjern")
        assertEquals(1, files.size)
        assertEquals(files.map { it.uri }, Host.app.contentResolver.persistedUriPermissions.map { it.uri })
        Screen.click(activity, "Tøm")
        assertTrue(files.isEmpty() && staged().isEmpty())
        assertTrue(Host.app.contentResolver.persistedUriPermissions.isEmpty())

        File(dir, "Stor").mkdirs()
        // setLength makes a file of 4294967296 bytes (1 shl 32), so packing runs long enough for
        // the cancel to arrive while the files are still being prepared.
        RandomAccessFile(File(dir, "Stor/large.bin"), "rw").use { it.setLength(1L shl 32) }
        Screen.click(activity, "Velg mappe")
        Host.pick(activity, StubDocumentsProvider.tree("Stor"))
        Host.waitFor("preparing") { Screen.shows(activity, "Klargjør filer") }
        Screen.click(activity, "Avbryt")
        // Waits for preparing to end before checking that staging and grants are empty.
        Host.waitFor("cancelled") { !Host.repository.state.value.preparing }
        assertTrue(files.isEmpty() && staged().isEmpty())
        assertTrue(Host.app.contentResolver.persistedUriPermissions.isEmpty())
    }
}

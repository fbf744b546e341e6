/*
 * Launches the main screen, either directly or with files shared in the way another app shares
 * them, and checks that six labels show. With the share system property set, each comma-separated
 * path is copied into a new temporary directory, served by the stub documents provider, and sent
 * in one ACTION_SEND_MULTIPLE. The window is drawn into a bitmap and saved as a PNG.
 */
package app.ralritix.drop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Before fun setUp() = Host.fresh()
    @After fun tearDown() = Host.forget()

    /**
     * Job 1, and the README's start: the launcher opens the main screen, or with -Dshare=a,b the
     * files are shared into the app the way another app shares them; a screenshot is saved.
     */
    @Test
    fun launcherOpensMainScreen() {
        // Blank pieces are dropped, so an unset or empty property gives an empty list and a plain
        // launch.
        val shared = System.getProperty("share").orEmpty().split(',').filter(String::isNotBlank).map(::File)
        val activity = if (shared.isEmpty()) Host.launch() else {
            val dir = Files.createTempDirectory("shared").toFile()
            StubDocumentsProvider.install(dir)
            // Each file is copied under its own name into the temporary directory, and the
            // provider serves it from there.
            val uris = shared.map { it.copyTo(File(dir, it.name)); StubDocumentsProvider.document(it.name) }
            Host.launch(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)))
                .also { Host.waitFor("shared files") { Host.repository.state.value.files.size == uris.size } }
        }
        val texts = Screen.texts(activity)
        listOf("Deling", "Filer", "Velg filer", "Enheter", "Innstillinger", "Historikk").forEach {
            // Exact equality, so a longer text that only contains a label doesn't count.
            assertTrue("missing $it in $texts", texts.any { text -> text == it })
        }
        val view = activity.window.decorView
        // Height is capped at 2400 pixels while the width comes from the window.
        val bitmap = Bitmap.createBitmap(view.width, minOf(view.height, 2400), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Written to target relative to the working directory, replacing any earlier screenshot.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

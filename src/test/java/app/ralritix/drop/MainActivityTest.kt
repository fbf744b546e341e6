package app.ralritix.drop

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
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

    /** Job 1, and the README's start: the launcher opens the main screen; a screenshot is saved. */
    @Test
    fun launcherOpensMainScreen() {
        val activity = Host.launch()
        val texts = Screen.texts(activity)
        listOf("Deling", "Filer", "Velg filer", "Enheter", "Innstillinger", "Historikk").forEach {
            assertTrue("missing $it in $texts", texts.any { text -> text == it })
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, minOf(view.height, 2400), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

package app.ralritix.drop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /** Job 1, and the README's start: the launcher opens the main screen; a screenshot is saved. */
    @Test
    fun launcherOpensMainScreen() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("app.ralritix.drop", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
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

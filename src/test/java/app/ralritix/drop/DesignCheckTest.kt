/*
 * Starts the activity with the design-check extras, waits until the check finishes, and reads the
 * JSON report from the app's files directory to check its ok flag, the nonce passed in and the
 * revision. It then runs the check a second time from settings and waits for a new report file.
 */
package app.ralritix.drop

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DesignCheckTest {
    /**
     * Each test starts from a new repository and ends by stopping it.
     */
    @Before fun setUp() = Host.fresh()
    @After fun tearDown() = Host.forget()

    /** Job 16: the launch extras open the design check, which renders every brand drawable and writes its report. */
    @Test
    fun designCheckReportsOk() {
        val activity = Host.launch(
            Intent(Intent.ACTION_MAIN).putExtra("ralritix_show_identity", true).putExtra("ralritix_audit_nonce", "n-42"),
        )
        // Waits for the heading and for the progress text to be gone, so the report is read only
        // after the check ends.
        Host.waitFor("audit") { Screen.shows(activity, "Designkontrollen") && !Screen.shows(activity, "Kontrollerer designet") }
        val report = JSONObject(File(Host.app.filesDir, UIBuildIdentity.auditFile).readText())
        // The pretty-printed report is the failure message, so a failing run shows which part of
        // the check failed.
        assertEquals(report.toString(2), true, report.getBoolean("ok"))
        // The nonce comes back unchanged from the launch extra, so the report was written by this
        // run.
        assertEquals("n-42", report.getString("nonce"))
        assertEquals(UIBuildIdentity.revision, report.getString("manifestRevision"))
        assertTrue(Screen.shows(activity, "Designkontrollen er ok."))

        Screen.click(activity, "OK")
        // The old report is deleted so the existence wait below only passes once the check run
        // from settings has written a new one.
        File(Host.app.filesDir, UIBuildIdentity.auditFile).delete()
        Screen.click(activity, "Android-designkontroll")
        Host.waitFor("audit from settings") { File(Host.app.filesDir, UIBuildIdentity.auditFile).exists() }
        Host.waitFor("ok") { Screen.shows(activity, "Designkontrollen er ok.") }
    }
}

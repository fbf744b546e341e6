/*
 * Robolectric tests of the visibility choices and what each starts. They cover switching from
 * Everyone to contacts-only and then off, starting contacts-only sharing at launch when a contact
 * is saved, and restarting sharing with "scan again". Started services are inspected through the
 * shadow application, and the visibility choice travels as a string extra on the service intent.
 */
package app.ralritix.drop

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleShadows.Manager::class, BleShadows.Advertiser::class, BleShadows.Server::class])
class VisibilityTest {
    @Before fun setUp() { BleShadows.reset(); Host.fresh() }
    @After fun tearDown() = Host.forget()

    /** Job 3: Contacts only has no window and no code; Off stops sharing. */
    @Test
    fun visibilityListTakesEffect() {
        val activity = Host.launch()
        // Choosing the Everyone window starts the service, which Host.startedService then runs.
        Screen.click(activity, "Alle i 10 minutter")
        Host.startedService()
        Host.waitFor("everyone") { Host.repository.state.value.enabled }
        Screen.click(activity, "Bare kontakter")
        // peek leaves the intent queued, so Host.startedService can still take it afterwards.
        val intent = shadowOf(Host.app).peekNextStartedService()
        assertEquals("CONTACTS", intent.getStringExtra("app.ralritix.drop.VISIBILITY"))
        Host.startedService()
        Host.waitFor("contacts only") { Host.repository.state.value.let { it.enabled && it.visibility == NearbyVisibility.CONTACTS } }
        Host.repository.state.value.let {
            // Contacts-only has no manual code and no countdown.
            assertNull(it.manualCode)
            assertEquals(0, it.visibleSeconds)
        }
        Screen.click(activity, "Av")
        // Choosing Off takes effect at once: sharing is disabled, visibility is OFF and
        // DropService is stopped.
        assertFalse(Host.repository.state.value.enabled)
        assertEquals(NearbyVisibility.OFF, Host.repository.state.value.visibility)
        assertEquals(DropService::class.java.name, shadowOf(Host.app).nextStoppedService.component?.className)
    }

    /** Job 3: with a saved contact and no manual stop, the app starts sharing with contacts at launch. */
    @Test
    fun savedContactStartsContactsOnly() {
        // The contact is saved before launch, so the app finds it when it starts.
        NearbyContactStore(Host.app).save(NearbyContact("Kontorets Mac", "macOS", ByteArray(32) { 7 }))
        val activity = Host.launch()
        // Auto-start happens after launch, so the test waits for the service intent to be queued.
        Host.waitFor("contact auto-start") { shadowOf(Host.app).peekNextStartedService() != null }
        assertEquals("CONTACTS", shadowOf(Host.app).peekNextStartedService().getStringExtra("app.ralritix.drop.VISIBILITY"))
        Host.startedService()
        Host.waitFor("contacts only") { Host.repository.state.value.enabled }
        assertTrue(Screen.shows(activity, "Kontorets Mac"))
    }

    /** Job 17: scan again restarts sharing with the chosen visibility. */
    @Test
    fun scanAgainRestartsSharing() {
        val activity = Host.launch()
        Screen.click(activity, "Søk på nytt")
        // With no earlier choice, scan again starts with EVERYONE.
        assertEquals("EVERYONE", shadowOf(Host.app).peekNextStartedService().getStringExtra("app.ralritix.drop.VISIBILITY"))
        Host.waitFor("restart") { Host.repository.state.value.enabled }
        assertEquals(NearbyVisibility.EVERYONE, Host.repository.state.value.visibility)
    }
}

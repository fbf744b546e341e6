/*
 * Drives pairing and contacts through the screen with BleShadows installed, so StandInMac can talk
 * to the GATT server that the app opened. Share.start taps a sharing option, runs the service the
 * app started, waits for a new server and the enabled state, then reports the service added.
 * Share.pair runs the connect and link steps on a pool thread, because they wait for the answer
 * given on the test thread through the pairing dialog. BleShadows state is global, so it is reset
 * before each test.
 */
package app.ralritix.drop

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleShadows.Manager::class, BleShadows.Advertiser::class, BleShadows.Server::class])
class PairingTest {
    /**
     * Reset comes first so that no server or receiver from an earlier test is seen.
     */
    @Before fun setUp() { BleShadows.reset(); Host.fresh() }
    @After fun tearDown() = Host.forget()

    private val state get() = Host.repository.state.value

    /** Job 9: the Mac pairs with the same code on both sides, is listed and saved; as a contact it returns without a dialog. */
    @Test
    fun macPairsAndReturnsAsContact() {
        val activity = Host.launch()
        val (mac, link) = Share.pair(activity, Share.everyone(activity))
        // The contact list must hold exactly the paired device's name.
        Host.waitFor("saved contact") { state.contacts.map { it.name } == listOf(mac.name) }
        assertTrue(Screen.shows(activity, mac.name))

        mac.disconnect()
        Host.waitFor("link closed") { state.peers.isEmpty() }
        // The contacts-only option; start notes the server count first, so it waits for the new
        // server this opens.
        val server = Share.start(activity, "Bare kontakter")
        val returning = StandInMac(server)
        // The decision callback fails the test if called, so a saved contact must link without any
        // prompt.
        val trusted = CompletableFuture.supplyAsync {
            returning.connect()
            // Links with the contact saved at pairing.
            returning.link(listOf(link.newContact!!)) { _, _ -> error("a known contact is not asked") }
        }.get(30, TimeUnit.SECONDS)
        assertTrue(trusted.trusted)
        Host.waitFor("contact linked") { state.peers.any { it.nearby } }
        assertEquals(null, state.pairPrompt)

        // A second device at another address; the test expects it to be cancelled at connect.
        val second = StandInMac(server, "22:33:44:55:66:77")
        second.connect()
        assertTrue(second.cancelled)
    }

    /** Job 9: declining closes the link and lists nothing. */
    @Test
    fun declineEndsTheLink() {
        val activity = Host.launch()
        val mac = StandInMac(Share.everyone(activity))
        // runCatching turns the failure into a result, and the device's side accepts, so any
        // refusal comes from the phone.
        val attempt = CompletableFuture.supplyAsync { mac.connect(); runCatching { mac.link { _, _ -> NearbyDecision(true) } } }
        Host.waitFor("pair dialog") { Screen.shows(activity, "Koble til enhet") }
        Screen.click(activity, "Avslå")
        // The link fails once the phone declines.
        assertTrue(attempt.get(30, TimeUnit.SECONDS).isFailure)
        Host.waitFor("dialog gone") { state.pairPrompt == null }
        assertTrue(state.peers.isEmpty() && state.contacts.isEmpty())
    }

    /** Job 13: forgetting a contact removes it and closes its link; forget all empties the list, also after a restart. */
    @Test
    fun contactsCanBeForgotten() {
        val activity = Host.launch()
        val (mac, _) = Share.pair(activity, Share.everyone(activity))
        Host.waitFor("saved contact") { state.contacts.size == 1 }
        // The first press opens a confirmation dialog whose button has the same text.
        Screen.click(activity, "Glem")
        assertTrue(Screen.shows(activity, "Glemme kontakten?"))
        // Newest window first, so this presses the dialog's button, not the list's.
        Screen.click(activity, "Glem")
        Host.waitFor("forgotten") { state.contacts.isEmpty() && state.peers.isEmpty() }
        // Forgetting also closes the device's link from the phone side.
        assertTrue(mac.cancelled)

        // Two contacts written straight to the store, without pairing.
        NearbyContactStore(Host.app).save(NearbyContact("Mac A", "macOS", ByteArray(32)))
        NearbyContactStore(Host.app).save(NearbyContact("Mac B", "macOS", ByteArray(32) { 1 }))
        Host.forget()
        val restarted = Host.launch()
        Host.waitFor("contacts after restart") { Screen.shows(restarted, "Mac A") && Screen.shows(restarted, "Mac B") }
        // Forget all also asks for confirmation before the store is emptied.
        Screen.click(restarted, "Glem: alle")
        Screen.click(restarted, "Glem")
        Host.waitFor("all forgotten") { state.contacts.isEmpty() }
        // The store is empty too, not only the state.
        assertTrue(NearbyContactStore(Host.app).all().isEmpty())
        assertFalse(Screen.shows(restarted, "Mac A"))
    }
}

/** Turns sharing on from the screen, runs the service and lets Android report the GATT service added. */
object Share {
    fun start(activity: MainActivity, label: String): BluetoothGattServer {
        val before = BleShadows.servers.size
        Screen.click(activity, label)
        Host.startedService()
        // Both must hold: a new server exists and the repository reports sharing enabled.
        Host.waitFor("GATT server") { BleShadows.servers.size > before && Host.repository.state.value.enabled }
        val server = BleShadows.server
        // The callback is read from the shadow, so it is the one the app passed to openGattServer,
        // and it gets the app's own service.
        shadowOf(server).gattServerCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(NearbyGattServer.SERVICE))
        return server
    }

    fun everyone(activity: MainActivity) = start(activity, "Alle i 10 minutter")

    /** A Mac connects and both users confirm the same code, choosing to remember each other. */
    fun pair(activity: MainActivity, server: BluetoothGattServer): Pair<StandInMac, NearbyLink> {
        // The link step waits for the phone user's decision, which this thread gives by clicking,
        // so it runs on a pool thread.
        val mac = StandInMac(server)
        val macCode = CompletableFuture<String>()
        val linked = CompletableFuture.supplyAsync {
            mac.connect()
            // Records the code the device saw and accepts, asking to be remembered.
            mac.link { _, code -> macCode.complete(code); NearbyDecision(accepted = true, remember = true) }
        }
        Host.waitFor("pair dialog") { Host.repository.state.value.pairPrompt != null && Screen.shows(activity, "Koble til enhet") }
        // The code is taken from state and must also show on screen.
        val code = Host.repository.state.value.pairPrompt!!.code
        assertTrue(Screen.shows(activity, code))
        // Remember is chosen before the codes are confirmed, so the pairing saves a contact.
        Screen.click(activity, "Lagre som Ralritix-kontakt")
        Screen.click(activity, "Kodene stemmer")
        val link = linked.get(30, TimeUnit.SECONDS)
        // Both sides derived the same code.
        assertEquals(code, macCode.get())
        Host.waitFor("linked Mac") { Host.repository.state.value.peers.any { it.nearby && it.name == mac.name } }
        return mac to link
    }
}

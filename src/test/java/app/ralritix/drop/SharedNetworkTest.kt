/*
 * Robolectric tests of sharing over the shared network. They cover the app's NSD registration and
 * discovery, the pairing-code check against a loopback StandInPeer, file batches in both
 * directions, and the kept transport choice. Each test starts from Host.fresh with stub providers
 * rooted in a temporary directory, drives the UI through Screen, and reads results from the
 * repository's state flow. Discovery is simulated by calling the shadowed NsdManager's discovery
 * and resolve listeners by hand, so the test supplies both the found record and its resolved port.
 */
package app.ralritix.drop

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedNetworkTest {
    /**
     * A new temporary directory for each test instance; the documents stub serves files written
     * here, and tearDown deletes it.
     */
    private val dir: File = Files.createTempDirectory("documents").toFile()
    /**
     * Every peer opened in a test is kept here so tearDown closes its loopback listener, even when
     * an assertion fails partway through.
     */
    private val peers = mutableListOf<StandInPeer>()

    @Before fun setUp() {
        Host.fresh()
        StubDocumentsProvider.install(dir)
        StubDownloadsProvider.install()
    }

    @After fun tearDown() {
        peers.forEach(StandInPeer::close)
        Host.forget()
        dir.deleteRecursively()
    }

    /**
     * A getter rather than a stored value, so each read sees the repository's current snapshot
     * instead of one captured earlier.
     */
    private val state get() = Host.repository.state.value
    /**
     * Looked up on each use, so it always follows whatever Host.app is at that moment.
     */
    private val nsd get() = shadowOf(Host.app.getSystemService(NsdManager::class.java))

    /**
     * Builds an NSD record the way a peer would advertise it. The TXT name is the part after the
     * first hyphen, so "mac-Bent" gives "Bent". The id defaults to the full service name, and the
     * port defaults to zero.
     */
    private fun service(name: String, id: String = name, port: Int = 0) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = "_mindradrop._tcp."
        this.port = port
        host = InetAddress.getLoopbackAddress()
        setAttribute("id", id)
        setAttribute("name", name.substringAfter("-"))
        setAttribute("platform", "macOS")
    }

    /** Turns shared network and then sharing on from the screen. */
    private fun shareOnNetwork(): MainActivity {
        // Switch 1 (shared network) is toggled before switch 0 (sharing). Host.startedService then
        // takes the service the toggle started.
        val activity = Host.launch()
        Screen.toggle(activity, 1)
        Screen.toggle(activity, 0)
        Host.startedService()
        // A nonzero port means the TCP listener is bound; tests later use state.port as the
        // address a peer connects to.
        Host.waitFor("listener") { state.enabled && state.port > 0 }
        return activity
    }

    /** A peer the app discovers and resolves, running on this machine. */
    private fun discover(name: String, peer: StandInPeer? = null) {
        val found = service(name)
        // single() also asserts that exactly one discovery listener is registered for the type.
        // The found record carries no real port, as before resolution.
        nsd.getDiscoveryListeners("_mindradrop._tcp.")!!.single().onServiceFound(found)
        Screen.idle()
        // last() picks the newest resolve request for this record. The resolved copy carries the
        // peer's loopback port, or 4711 when no peer is given.
        nsd.getResolveListeners(found)!!.last().onServiceResolved(service(name, port = peer?.port ?: 4711))
        Screen.idle()
    }

    /** Job 4: a TCP listener and a registered service; found services become peers by name, the own one skipped, lost ones gone. */
    @Test
    fun discoversPeersOnTheSharedNetwork() {
        val activity = shareOnNetwork()
        assertTrue(Screen.shows(activity, "Port: ${state.port}"))
        val ownId = Host.app.getSharedPreferences("drop", Context.MODE_PRIVATE).getString("device_id", null)!!
        // Finds the app's own registration by the expected name, "Ralritix-" plus the first eight
        // characters of device_id, and then checks its port and TXT attributes.
        val own = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service("Ralritix-${ownId.take(8)}")))!!
        assertEquals(state.port, own.port)
        assertEquals(ownId, String(own.attributes["id"]!!))
        assertEquals("Android", String(own.attributes["platform"]!!))

        // The app's own service is reported as found, but it must not become a peer: only the two
        // macs are listed afterwards.
        nsd.getDiscoveryListeners("_mindradrop._tcp.")!!.single().onServiceFound(service("Ralritix-${ownId.take(8)}"))
        discover("mac-Bent")
        discover("mac-anne")
        // Bent was found before anne, and in plain code-point order "B" sorts before "a". The
        // expected list therefore matches a case-insensitive ordering by name.
        assertEquals(listOf("anne", "Bent"), state.peers.map { it.name })
        assertTrue(Screen.shows(activity, "anne") && Screen.shows(activity, "Bent"))
        // The lost record is matched by name only; it carries no port.
        nsd.getDiscoveryListeners("_mindradrop._tcp.")!!.single().onServiceLost(service("mac-Bent"))
        Screen.idle()
        assertEquals(listOf("anne"), state.peers.map { it.name })
    }

    /** Jobs 10 and 11 on the shared network: the code shows on both sides, files go both ways, and only the Everyone window allows it. */
    @Test
    fun sendsAndReceivesWithConfirmedCode() {
        val activity = shareOnNetwork()
        File(dir, "plan.txt").writeText("fredag")
        Screen.click(activity, "Velg filer")
        Host.pick(activity, StubDocumentsProvider.document("plan.txt"))
        Host.waitFor("selection") { state.files.size == 1 }
        val peer = StandInPeer("Bent").also(peers::add)
        discover("mac-Bent", peer)
        // receive() is started before the click, so the accept thread is already running. Its
        // future completes only after the whole batch, including the complete and receipt
        // messages.
        val received = peer.receive()
        Screen.click(activity, "Bent")
        Host.waitFor("code") { state.pairPrompt != null }
        // The peer completes confirmedCode inside its handshake callback, so both sides must show
        // the same code.
        assertEquals(peer.confirmedCode.get(10, TimeUnit.SECONDS), state.pairPrompt!!.code)
        Screen.click(activity, "Kodene stemmer")
        assertEquals("fredag", String(received.get(30, TimeUnit.SECONDS).single().second))
        Host.waitFor("sent history") { state.history.size == 1 && state.transfer == null }

        val sender = StandInPeer("Anne").also(peers::add)
        // The reverse direction: a second peer connects to the app's own listener. The answer is
        // the app's last control message.
        val answer = sender.send(state.port, listOf("svar.txt" to "lørdag".toByteArray()))
        Host.waitFor("code") { state.pairPrompt != null }
        assertEquals(sender.confirmedCode.get(10, TimeUnit.SECONDS), state.pairPrompt!!.code)
        Screen.click(activity, "Kodene stemmer")
        Host.waitFor("offer") { Screen.shows(activity, "svar.txt") }
        Screen.click(activity, "Godta")
        // A receipt only follows an accept and the complete message, so the file was both accepted
        // and taken in.
        assertEquals("receipt", answer.get(30, TimeUnit.SECONDS).getString("t"))
        // The received batch is expected first in history, ahead of the earlier send.
        Host.waitFor("received history") { state.history.size == 2 && state.history.first().receiving }

        // Switching to contacts-only restarts the service. Network transfers are then refused with
        // a notice that they need the Everyone window.
        Screen.click(activity, "Bare kontakter")
        Host.startedService()
        Host.waitFor("refusal") { Screen.shows(activity, "bare tilgjengelig med Alle i 10 minutter") }
    }

    /** Job 5: the transport choice shows, is kept by a new repository, and Bluetooth is refused on the shared network. */
    @Test
    fun transportChoiceIsKept() {
        val activity = Host.launch()
        Screen.click(activity, "Wi-Fi")
        assertEquals(DropTransport.WIFI, state.transport)
        // Forgetting the host between launches means the WIFI choice must come from stored state,
        // not memory.
        Host.forget()
        val again = Host.launch()
        assertEquals(DropTransport.WIFI, state.transport)
        Screen.toggle(again, 1)
        // With switch 1 (shared network) on, the Bluetooth choice is refused and WIFI stays. After
        // switch 1 is toggled off again, the same click succeeds.
        Screen.click(again, "Bluetooth")
        assertEquals(DropTransport.WIFI, state.transport)
        Screen.toggle(again, 1)
        Screen.click(again, "Bluetooth")
        assertEquals(DropTransport.BLUETOOTH, state.transport)
    }
}

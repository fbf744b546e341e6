/*
 * Robolectric tests of Bluetooth LE sharing, with the manager, advertiser and GATT server shadowed
 * by BleShadows, which each test resets together with Host.fresh. They check three things: that
 * the sharing switch starts and stops the foreground service, GATT service and advertisement; that
 * the ten-minute Everyone window closes as the main looper's clock advances; and that a denied
 * permission or Bluetooth being off is explained to the user.
 */
package app.ralritix.drop

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.os.Looper
import android.os.ParcelUuid
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleShadows.Manager::class, BleShadows.Advertiser::class, BleShadows.Server::class])
class SharingTest {
    @Before fun setUp() { BleShadows.reset(); Host.fresh() }
    @After fun tearDown() = Host.forget()

    /**
     * Reads switch 0's toggle semantics, so the assertions check what the UI shows rather than
     * repository state.
     */
    private fun sharingSwitch(activity: MainActivity) =
        Screen.switches(activity)[0].config.getOrNull(SemanticsProperties.ToggleableState)

    /** Job 2: the switch starts the foreground service, the GATT service and its advertisement, and stops them. */
    @Test
    fun switchStartsAndStopsSharing() {
        val activity = Host.launch()
        Screen.toggle(activity, 0)
        // The started DropService must have posted a foreground notification.
        val service = Host.startedService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        Host.waitFor("GATT server") { BleShadows.servers.isNotEmpty() }
        val gatt = BleShadows.server.getService(NearbyGattServer.SERVICE)
        assertNotNull(gatt.getCharacteristic(NearbyGattServer.RX))
        assertNotNull(gatt.getCharacteristic(NearbyGattServer.TX).getDescriptor(NearbyGattServer.CCCD))
        // The test delivers onServiceAdded by hand, in the place of the stack's callback. The
        // advertisement's scan response is read only after this.
        shadowOf(BleShadows.server).gattServerCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, gatt)
        // The scan response carries four bytes of service data under the service UUID.
        // ManualDeviceCode.display turns them into the code shown on screen.
        val code = checkNotNull(BleShadows.scanResponse).serviceData[ParcelUuid(NearbyGattServer.SERVICE)]
        assertEquals(4, code!!.size)
        val state = Host.repository.state.value
        assertEquals(ManualDeviceCode.display(code), state.manualCode)
        assertTrue(Screen.shows(activity, state.manualCode!!))
        // "10:00" is the full window left right after sharing starts.
        assertTrue(Screen.shows(activity, "10:00"))
        assertEquals(ToggleableState.On, sharingSwitch(activity))

        Screen.toggle(activity, 0)
        assertEquals(ToggleableState.Off, sharingSwitch(activity))
        // Toggling off must stop DropService itself and close the GATT server.
        assertEquals(DropService::class.java.name, shadowOf(Host.app).nextStoppedService.component?.className)
        assertTrue(shadowOf(BleShadows.server).isClosed)
    }

    /** Job 2: the ten-minute window closes by itself. */
    @Test
    fun everyoneWindowExpires() {
        val activity = Host.launch()
        Screen.toggle(activity, 0)
        Host.startedService()
        Host.waitFor("sharing") { Host.repository.state.value.enabled }
        // After 61 seconds the countdown is below ten minutes, so it shows "9:". Nine more minutes
        // brings the total to 10:01, past the window, so visibility falls back to OFF and every
        // server is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(Screen.shows(activity, "9:"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9))
        assertEquals(NearbyVisibility.OFF, Host.repository.state.value.visibility)
        assertEquals(ToggleableState.Off, sharingSwitch(activity))
        assertTrue(BleShadows.servers.all { shadowOf(it).isClosed })
    }

    /** Job 2 and 15: without permission the app asks and explains; with Bluetooth off it asks to turn it on, and the notice goes. */
    @Test
    fun missingPermissionOrBluetoothIsExplained() {
        // Starts without permissions granted, so the toggle must request them.
        Host.fresh(granted = false)
        val activity = Host.launch()
        Screen.toggle(activity, 0)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
        // Denies only BLUETOOTH_CONNECT (-1 is PERMISSION_DENIED, 0 is PERMISSION_GRANTED). The
        // others are also granted in the shadow app, so the callback and later permission checks
        // agree.
        val answers = request.requestedPermissions.map { if (it == Manifest.permission.BLUETOOTH_CONNECT) -1 else 0 }
        shadowOf(Host.app).grantPermissions(*request.requestedPermissions.filter { it != Manifest.permission.BLUETOOTH_CONNECT }.toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers.toIntArray())
        assertTrue(Screen.shows(activity, "Tillat enheter i nærheten"))
        Screen.click(activity, "Lukk")
        // Closing the notice clears the repository error.
        assertTrue(Host.repository.state.value.error == null)

        // The second round starts fresh with permissions granted but Bluetooth off.
        Host.fresh(bluetoothOn = false)
        val second = Host.launch()
        Screen.toggle(second, 0)
        val enable = shadowOf(second).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        // Cancelling the enable request must leave an explanation on screen and start no service.
        shadowOf(second).receiveResult(enable.intent, android.app.Activity.RESULT_CANCELED, null)
        assertTrue(Screen.shows(second, "Slå på Bluetooth"))
        assertTrue(shadowOf(Host.app).nextStartedService == null)
    }
}

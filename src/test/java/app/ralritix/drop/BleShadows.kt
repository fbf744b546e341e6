/*
 * Records what the app hands to Android's Bluetooth stack in Robolectric tests, so a test can play
 * the remote side. Manager adds each GATT server it opens to servers, Advertiser keeps the
 * advertised data and scan response and reports success at once, and Server passes each
 * notification to the receiver that centrals holds for that device. These fields are global and
 * outlive a test, so reset has to run before the activity starts.
 */
package app.ralritix.drop

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowBluetoothManager

/** Robolectric's Bluetooth shadows, extended to record what Android's Bluetooth service would see. */
object BleShadows {
    /**
     * Volatile because the app's background work writes these while the test thread polls them;
     * servers is replaced by a new list, never changed in place.
     */
    @Volatile var servers = listOf<BluetoothGattServer>()
    @Volatile var scanResponse: AdvertiseData? = null
    @Volatile var advertised: AdvertiseData? = null
    /** Each connected central's receiver of the indications the app sends it. */
    val centrals = java.util.concurrent.ConcurrentHashMap<BluetoothDevice, (ByteArray) -> Unit>()

    /**
     * Clears what an earlier test left, including the registered receivers, so a missing receiver
     * gives GATT_FAILURE instead of reaching an old one.
     */
    fun reset() {
        servers = emptyList(); scanResponse = null; advertised = null; centrals.clear()
    }

    /**
     * The newest server; last() throws if no server has been opened yet.
     */
    val server: BluetoothGattServer get() = servers.last()

    @Implements(BluetoothManager::class)
    class Manager : ShadowBluetoothManager() {
        // The superclass still builds the shadowed server; the only change is that it is recorded.
        @Implementation
        override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer =
            super.openGattServer(context, callback, transport).also { servers = servers + it }
    }

    @Implements(BluetoothLeAdvertiser::class)
    class Advertiser : ShadowBluetoothLeAdvertiser() {
        /**
         * Success is reported inside the call, so the app's callback runs before startAdvertising
         * returns.
         */
        @Implementation
        fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, response: AdvertiseData?, callback: AdvertiseCallback) {
            advertised = data
            scanResponse = response
            callback.onStartSuccess(settings)
        }

        /**
         * Clearing both fields lets a test see that advertising has stopped.
         */
        @Implementation
        fun stopAdvertising(callback: AdvertiseCallback) {
            advertised = null
            scanResponse = null
        }
    }

    @Implements(BluetoothGattServer::class)
    class Server : ShadowBluetoothGattServer() {
        /**
         * The confirm flag is not used; a device with no registered receiver gets GATT_FAILURE, as
         * an unknown central would.
         */
        @Implementation
        fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray): Int {
            val receiver = centrals[device] ?: return BluetoothGatt.GATT_FAILURE
            // Copied so that later writes by the app into its buffer cannot change what the
            // receiver got.
            receiver(value.copyOf())
            return BluetoothGatt.GATT_SUCCESS
        }
    }
}

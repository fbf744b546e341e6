/*
 * Runs an Android BLE GATT peripheral that advertises one service, serves one central at a time,
 * and exposes that central as a NearbyBleConnection once it enables indications. start publishes
 * server state under the lock, and advertising begins only from onServiceAdded. Bytes the central
 * writes to RX are offered to a BoundedBleInputStream. The output stream splits data into
 * MTU-sized indications on TX and waits for each confirmation. A generation counter makes
 * callbacks from earlier start/stop cycles no-ops, and a per-connection serial turns stale stream
 * handles into no-ops or IOExceptions.
 */
package app.ralritix.drop

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * start reports setup failures by throwing, and failures found later in Bluetooth callbacks go to
 * onError. onReady fires at most once per connection, when indications are enabled, and
 * onDisconnected fires only when the active central drops, not after stop.
 */
internal class NearbyGattServer(
    context: Context,
    private val onReady: (NearbyBleConnection) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onError: (String) -> Unit,
) {
    private val context = context.applicationContext
    private val bluetooth = this.context.getSystemService(BluetoothManager::class.java)
    /**
     * Bumped by every start and stop. Each callback and send captures the value from its own start
     * and stops once it differs, so events from a closed server never touch a newer one.
     */
    private val generation = AtomicLong()
    /**
     * Guards the connection state: server, advertising, device, tx, incoming, subscribed and the
     * serial updates.
     */
    private val lock = Any()
    /**
     * Monitor for the indication handshake. waitingForAck and notificationStatus are only touched
     * while holding it, and the sender waits on it.
     */
    private val acknowledgement = Object()
    /**
     * Held for a whole send so that chunks of two concurrent writes never interleave and only one
     * sender awaits a confirmation at a time.
     */
    private val writeLock = Any()

    @Volatile private var server: BluetoothGattServer? = null
    private var advertising: AdvertiseCallback? = null
    @Volatile private var device: BluetoothDevice? = null
    private var tx: BluetoothGattCharacteristic? = null
    private var incoming: BoundedBleInputStream? = null
    @Volatile private var subscribed = false
    @Volatile private var discoveryCode: ByteArray? = null
    /**
     * The BLE default ATT MTU. It is reset to 23 for each new central and raised by onMtuChanged.
     */
    @Volatile private var mtu = 23
    private var outgoingGuard = BleFrameGuard()
    /**
     * Set while a sender expects a confirmation. onNotificationSent stores a status only then, so
     * a confirmation arriving after a timeout is dropped.
     */
    private var waitingForAck = false
    /**
     * Null means no confirmation yet. failAcknowledgement forces GATT_FAILURE to release a waiting
     * sender.
     */
    private var notificationStatus: Int? = null
    /**
     * Whether a new central may connect; it is false after hide or stop.
     */
    @Volatile private var accepting = false
    /**
     * Incremented on every connect, disconnect and stop. Stream handles capture it, so they stop
     * working once their connection ends, even if the same device reconnects.
     */
    @Volatile private var connectionSerial = 0L

    fun start(manualCode: ByteArray? = null) {
        // manualCode, when given, must be exactly four bytes and is advertised as service data in
        // the scan response.
        require(manualCode == null || manualCode.size == 4)
        // Tearing down first makes start repeatable and bumps the generation, so callbacks of any
        // earlier server are ignored.
        stop()
        discoveryCode = manualCode?.copyOf()
        // The permission and adapter checks throw IllegalStateException with a user-facing message
        // before anything is opened.
        checkPermissions()
        val adapter = bluetooth.adapter ?: error("Denne enheten har ikke Bluetooth.")
        check(adapter.isEnabled) { "Slå på Bluetooth for å bli synlig for Mac-en." }
        check(adapter.bluetoothLeAdvertiser != null) {
            "Denne enheten støtter ikke Bluetooth-annonsering. Direkte oppdagelse er ikke tilgjengelig."
        }
        // The token is taken after the checks, so the GATT and advertise callbacks created below
        // act only for this start.
        val generationNumber = generation.incrementAndGet()
        val callback = callback(generationNumber)
        val startedServer = bluetooth.openGattServer(context, callback)
            ?: error("Kunne ikke starte Bluetooth-tjenesten.")
        val rxCharacteristic = BluetoothGattCharacteristic(
            RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // TX has no read or write permission, so data reaches the central only as indications,
        // which it enables through the CCCD descriptor.
        val txCharacteristic = BluetoothGattCharacteristic(
            TX,
            BluetoothGattCharacteristic.PROPERTY_INDICATE,
            0,
        ).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                )
            )
        }
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(rxCharacteristic)
            addCharacteristic(txCharacteristic)
        }
        val advertiseCallback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                if (generation.get() != generationNumber) return
                stop()
                onError("Bluetooth-oppdagelse kunne ikke starte (feilkode $errorCode).")
            }
        }
        // State is published before addService because onServiceAdded reads advertising under the
        // lock and does nothing while it is null.
        synchronized(lock) {
            server = startedServer
            tx = txCharacteristic
            advertising = advertiseCallback
            accepting = true
        }
        // addService returning true only queues the request; the real result arrives in
        // onServiceAdded.
        if (!startedServer.addService(service)) {
            stop()
            error("Kunne ikke registrere Bluetooth-tjenesten.")
        }
    }

    fun stop() {
        // The code is cleared and the generation bumped before taking the lock, so racing
        // callbacks already see the new token. The serial bump inside retires any handed-out
        // connection.
        discoveryCode = null
        generation.incrementAndGet()
        val (oldServer, oldAdvertising, oldDeviceHandle) = synchronized(lock) {
            val value = Triple(server, advertising, device)
            server = null
            advertising = null
            device = null
            subscribed = false
            accepting = false
            connectionSerial++
            incoming?.close()
            incoming = null
            tx = null
            value
        }
        // Wakes a sender blocked on a confirmation so it throws instead of waiting out the
        // 15-second deadline.
        failAcknowledgement()
        // Teardown runs outside the lock, each step in its own runCatching so one failure does not
        // skip the rest. Because device is already null and the generation has moved on, the later
        // disconnect callback is ignored and onDisconnected is not called.
        runCatching {
            oldAdvertising?.let { bluetooth.adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) }
        }
        runCatching { if (oldDeviceHandle != null && oldServer != null) oldServer.cancelConnection(oldDeviceHandle) }
        runCatching { oldServer?.close() }
    }

    /**
     * Stops advertising and refuses new centrals but keeps the server and any current connection.
     * The advertising field stays set, so a later stop calls stopAdvertising again inside
     * runCatching.
     */
    fun hide() {
        val oldAdvertising = synchronized(lock) {
            accepting = false
            advertising
        }
        runCatching {
            oldAdvertising?.let { bluetooth.adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) }
        }
    }

    private fun callback(token: Long) = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            if (generation.get() != token) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                stop()
                onError("Android avviste Bluetooth-tjenesten (feilkode $status).")
                return
            }
            // Advertising starts only once the service exists. A null advertising callback means
            // stop already ran.
            val advertiser = bluetooth.adapter?.bluetoothLeAdvertiser
            val callback = synchronized(lock) { advertising }
            if (callback == null) return
            if (advertiser == null) {
                stop()
                onError("Bluetooth ble slått av.")
                return
            }
            try {
                // Connectable low-latency advertising with timeout 0 runs until stopAdvertising is
                // called.
                val settings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(true)
                    .setTimeout(0)
                    .build()
                val packet = AdvertiseData.Builder()
                    .addServiceUuid(ParcelUuid(SERVICE))
                    .setIncludeDeviceName(false)
                    .build()
                // The scan response holds the four-byte discovery code as service data under the
                // service UUID, or stays empty when start got no code.
                val scanResponse = AdvertiseData.Builder().apply {
                    discoveryCode?.let { addServiceData(ParcelUuid(SERVICE), it) }
                }.build()
                advertiser.startAdvertising(settings, packet, scanResponse, callback)
            } catch (failure: Exception) {
                stop()
                onError("Bluetooth kunne ikke gjøres synlig: ${failure.message}")
            }
        }

        override fun onConnectionStateChange(remote: BluetoothDevice, status: Int, newState: Int) {
            if (generation.get() != token) return
            when (newState) {
                // Only a successful connect counts. A second central, or any central after hide,
                // is cancelled at once.
                BluetoothProfile.STATE_CONNECTED -> if (status == BluetoothGatt.GATT_SUCCESS) {
                    synchronized(lock) {
                        if (accepting && device == null) {
                            // A fresh input stream, guard, subscription flag and MTU for each
                            // connection keep nothing from the previous central.
                            connectionSerial++
                            device = remote
                            incoming = BoundedBleInputStream()
                            outgoingGuard = BleFrameGuard()
                            subscribed = false
                            mtu = 23
                        } else {
                            server?.cancelConnection(remote)
                        }
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Only the active device's disconnect clears state and reports onDisconnected.
                    // accepting is left as it was, so unless hide ran, the next central can
                    // connect.
                    val active = synchronized(lock) {
                        if (device != remote) return@synchronized false
                        device = null
                        connectionSerial++
                        incoming?.close()
                        incoming = null
                        subscribed = false
                        true
                    }
                    if (active) {
                        failAcknowledgement()
                        onDisconnected()
                    }
                }
            }
        }

        override fun onMtuChanged(remote: BluetoothDevice, value: Int) {
            if (generation.get() != token) return
            // A reported 600 is stored as 517 and 10 as 23; reports from other devices are
            // ignored.
            synchronized(lock) { if (device == remote) mtu = value.coerceIn(23, 517) }
        }

        override fun onCharacteristicWriteRequest(
            remote: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            if (generation.get() != token) return
            val status = synchronized(lock) {
                // The status is chosen in order. A stranger, or a connection without an input
                // stream, gets GATT_INSUFFICIENT_AUTHENTICATION. Anything but a plain write to RX
                // gets GATT_REQUEST_NOT_SUPPORTED, and a nonzero offset gets GATT_INVALID_OFFSET.
                // An exception from offer gives GATT_FAILURE.
                when {
                    remote != device || incoming == null -> BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                    characteristic.uuid != RX || preparedWrite ->
                        BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
                    offset != 0 -> BluetoothGatt.GATT_INVALID_OFFSET
                    else -> try {
                        incoming?.offer(value) ?: throw IOException("Ingen Bluetooth-forbindelse.")
                        BluetoothGatt.GATT_SUCCESS
                    } catch (_: Exception) {
                        BluetoothGatt.GATT_FAILURE
                    }
                }.also {
                    // The response is sent inside the lock, before any teardown.
                    if (responseNeeded) {
                        server?.sendResponse(remote, requestId, it, offset, null)
                    }
                }
            }
            // Any failure drops the active central. For a stranger, closeDevice returns early
            // because device differs, so the stranger only receives the error status.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeDevice(token, connectionSerial, remote)
            }
        }

        override fun onCharacteristicReadRequest(
            remote: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (generation.get() != token) return
            // All characteristic reads are refused: RX is write-only and TX delivers data only by
            // indication.
            server?.sendResponse(remote, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, offset, null)
        }

        override fun onDescriptorReadRequest(
            remote: BluetoothDevice,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor,
        ) {
            if (generation.get() != token) return
            // Reports the subscription as a two-byte CCCD value, and reports it as enabled only to
            // the active central.
            val value = if (subscribed && remote == device) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            }
            // An offset equal to the value length returns an empty array. A larger offset, or any
            // other descriptor, gets GATT_INVALID_OFFSET.
            if (descriptor.uuid == CCCD && offset in 0..value.size) {
                server?.sendResponse(remote, requestId, BluetoothGatt.GATT_SUCCESS, offset, value.copyOfRange(offset, value.size))
            } else {
                server?.sendResponse(remote, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
            }
        }

        override fun onDescriptorWriteRequest(
            remote: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            if (generation.get() != token) return
            // closeDevice runs after the lock is released because it takes the lock itself.
            var shouldClose = false
            val ready = synchronized(lock) {
                // Only an unprepared, offset-0 write to the CCCD from the active central is valid,
                // and only if it holds exactly the enable-indication or disable value.
                val valid = remote == device &&
                    descriptor.uuid == CCCD &&
                    !preparedWrite &&
                    offset == 0 &&
                    (
                        value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) ||
                            value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                        )
                if (responseNeeded) {
                    server?.sendResponse(
                        remote,
                        requestId,
                        if (valid) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,
                        offset,
                        null,
                    )
                }
                if (!valid) {
                    shouldClose = true
                    return@synchronized null
                }
                // Turning indications off ends the session.
                if (value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    shouldClose = true
                    return@synchronized null
                }
                // A repeated enable creates no second connection, so onReady fires once per
                // connection.
                if (subscribed) return@synchronized null
                subscribed = true
                // If the input stream is already gone, subscribed stays true and no connection is
                // handed out.
                val input = incoming ?: return@synchronized null
                // Handles are bound to this serial, so after a disconnect or stop their writes
                // throw and their close does nothing.
                val handleConnectionSerial = connectionSerial
                val output = object : OutputStream() {
                    override fun write(value: Int) = write(byteArrayOf(value.toByte()))
                    override fun write(buffer: ByteArray, offset: Int, length: Int) =
                        send(token, handleConnectionSerial, remote, buffer, offset, length)
                    // Closing the output stream or the connection cancels the whole BLE link, not
                    // one direction only.
                    override fun close() = closeDevice(token, handleConnectionSerial, remote)
                }
                NearbyBleConnection(input, output) { closeDevice(token, handleConnectionSerial, remote) }
            }
            if (shouldClose) closeDevice(token, connectionSerial, remote)
            ready?.let(onReady)
        }

        override fun onNotificationSent(remote: BluetoothDevice, status: Int) {
            // Confirmations from other devices or older servers are ignored.
            if (generation.get() != token || remote != device) return
            synchronized(acknowledgement) {
                if (waitingForAck) {
                    notificationStatus = status
                    acknowledgement.notifyAll()
                }
            }
        }
    }

    private fun send(
        token: Long,
        expectedSerial: Long,
        remote: BluetoothDevice,
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ) {
        synchronized(writeLock) {
            // The arguments are checked as OutputStream.write requires. A zero length returns
            // before any connection check.
            require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
            if (length == 0) return
            if (generation.get() != token ||
                connectionSerial != expectedSerial ||
                remote != device
            ) throw IOException("Bluetooth-forbindelsen er lukket.")
            // Any exception from the guard propagates before a single chunk is sent.
            outgoingGuard.accept(buffer, offset, length)
            var sent = 0
            // Each chunk is sent as an indication and must be confirmed before the next one.
            while (sent < length) {
                // The payload is the MTU minus the 3-byte ATT header, kept within 20 to 512. MTU
                // 23 gives 20, MTU 185 gives 182 and MTU 517 gives 512. For example, 50 bytes at
                // MTU 23 go out as chunks of 20, 20 and 10.
                val chunkLength = min((mtu - 3).coerceIn(20, 512), length - sent)
                val chunk = buffer.copyOfRange(offset + sent, offset + sent + chunkLength)
                // waitingForAck is set before the indication is requested, so a confirmation that
                // arrives before wait starts is still recorded and is seen without waiting.
                synchronized(acknowledgement) {
                    waitingForAck = true
                    notificationStatus = null
                }
                // Connection and subscription are rechecked for every chunk, since a disconnect
                // can happen between chunks.
                val requested = synchronized(lock) {
                    val characteristic = tx
                    val activeServer = server
                    if (generation.get() != token ||
                        connectionSerial != expectedSerial ||
                        remote != device ||
                        !subscribed ||
                        characteristic == null ||
                        activeServer == null
                    ) return@synchronized false
                    // Before API 33 the chunk is set on the characteristic and the older call's
                    // boolean result is used. From API 33 the chunk is passed directly, and
                    // success means the returned code is GATT_SUCCESS.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        characteristic.value = chunk
                        activeServer.notifyCharacteristicChanged(remote, characteristic, true)
                    } else {
                        activeServer.notifyCharacteristicChanged(remote, characteristic, true, chunk) ==
                            BluetoothGatt.GATT_SUCCESS
                    }
                }
                if (!requested) break
                synchronized(acknowledgement) {
                    // The total wait is capped at 15 seconds and recomputed in milliseconds on
                    // each wakeup, so spurious wakeups do not extend it. A generation change also
                    // ends the wait.
                    val deadline = System.nanoTime() + 15_000_000_000L
                    while (notificationStatus == null && generation.get() == token) {
                        val remaining = (deadline - System.nanoTime()) / 1_000_000L
                        if (remaining <= 0) break
                        acknowledgement.wait(remaining)
                    }
                    waitingForAck = false
                    // A timeout leaves the status null and failAcknowledgement sets GATT_FAILURE,
                    // so both end in an IOException.
                    if (notificationStatus != BluetoothGatt.GATT_SUCCESS) {
                        throw IOException("Mangler Bluetooth-kvittering.")
                    }
                }
                sent += chunkLength
            }
            // Reached only when a chunk could not even be requested.
            if (sent < length) {
                failAcknowledgement()
                throw IOException("Bluetooth kunne ikke sende neste pakke.")
            }
        }
    }

    /**
     * Ends a current wait with failure; it is called from stop, disconnect handling and
     * closeDevice.
     */
    private fun failAcknowledgement() {
        synchronized(acknowledgement) {
            notificationStatus = BluetoothGatt.GATT_FAILURE
            waitingForAck = false
            acknowledgement.notifyAll()
        }
    }

    /**
     * Does nothing unless the generation, device and serial all still match, so a stale handle
     * cannot close a newer connection. device stays set until the disconnect callback clears it
     * and reports onDisconnected.
     */
    private fun closeDevice(token: Long, expectedSerial: Long, remote: BluetoothDevice) {
        if (generation.get() != token) return
        val oldServer = synchronized(lock) {
            if (device != remote || connectionSerial != expectedSerial) return
            incoming?.close()
            subscribed = false
            server
        }
        failAcknowledgement()
        runCatching { oldServer?.cancelConnection(remote) }
    }

    private fun checkPermissions() {
        // Runtime checks apply only from Android 12, where the connect and advertise permissions
        // exist; earlier versions pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
                .forEach {
                    check(
                        ContextCompat.checkSelfPermission(context, it) ==
                            PackageManager.PERMISSION_GRANTED
                    ) { "Tillat Bluetooth-enheter i nærheten for å bruke direkte deling." }
                }
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("761CA741-3A79-4BBF-B977-568535ED2120")
        val RX: UUID = UUID.fromString("761CA742-3A79-4BBF-B977-568535ED2120")
        val TX: UUID = UUID.fromString("761CA743-3A79-4BBF-B977-568535ED2120")
        /**
         * The standard Client Characteristic Configuration Descriptor UUID, through which the
         * central enables indications on TX.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}

package app.ralritix.drop

import android.Manifest
import android.app.Application
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Android around the app: a fresh repository, permissions, Bluetooth, the launcher and the started service. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val repository: DropRepository get() = DropRepository.get(app)

    val sharingPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /** Each test gets its own repository, as a new process would. */
    fun fresh(granted: Boolean = true, bluetoothOn: Boolean = true) {
        forget()
        if (granted) shadowOf(app).grantPermissions(*sharingPermissions) else shadowOf(app).denyPermissions(*sharingPermissions)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(bluetoothOn)
    }

    /**
     * Ends a test's repository and drains the main looper first: Compose's main-thread dispatcher
     * outlives a test and stays stuck if Robolectric drops a dispatch it had queued.
     */
    fun forget() {
        Screen.idle()
        DropRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
            ?.let { (it as DropRepository).stop() }
        DropRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Screen.idle()
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, MainActivity::class.java.name))
            .setup().get().also { Screen.idle() }

    /** Runs the service that the app asked Android to start, with the intent it gave. */
    fun startedService(): DropService {
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "no service was started" }
        return Robolectric.buildService(DropService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Lets the main looper and the repository's background work run until [done] holds. */
    fun waitFor(what: String, timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            Screen.idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${repository.state.value}" }
            Thread.sleep(10)
        }
    }

    /** Answers the picker the app opened with the chosen documents. */
    fun pick(activity: Activity, vararg uris: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().setData(uris.first()).apply {
            clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
    }
}

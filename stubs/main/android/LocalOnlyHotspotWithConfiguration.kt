// Stand-in for WifiManager.startLocalOnlyHotspotWithConfiguration, the public call of Android 17
// (API 37) that the compile SDK here (35) does not have. It hands on to the platform's own
// configured local-only start (a system API since Android 11). LocalHotspot calls it only on
// API 37 and newer, where the platform member itself is what a real build calls.
package app.ralritix.drop

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import java.util.concurrent.Executor

internal fun WifiManager.startLocalOnlyHotspotWithConfiguration(
    configuration: SoftApConfiguration,
    executor: Executor,
    callback: WifiManager.LocalOnlyHotspotCallback,
) = startLocalOnlyHotspot(configuration, executor, callback)

/*
 * Runs nearby sharing as a foreground service started with an Intent that can carry a visibility
 * name. Each start command reads that mode, makes sure the notification channel exists, shows an
 * ongoing notification that opens MainActivity, and then starts the shared repository in that
 * mode.
 */
package app.ralritix.drop

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/** Keeps nearby sharing alive in the foreground while the phone is visible. */
class DropService : Service() {
    /**
     * Returns null, so clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra becomes "", and valueOf throws for that or any unknown name, so the mode
        // falls back to EVERYONE.
        val mode = runCatching {
            NearbyVisibility.valueOf(intent?.getStringExtra("app.ralritix.drop.VISIBILITY").orEmpty())
        }.getOrDefault(NearbyVisibility.EVERYONE)
        // Runs on every start; creating a channel whose id already exists does not create a second
        // one.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.sharing), NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.md_status_send)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.sharing_notification))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Entering the foreground comes before the repository starts, and the connected-device
        // type is declared here.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        DropRepository.get(this).start(mode)
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL = "sharing"
        const val NOTIFICATION_ID = 1
    }
}

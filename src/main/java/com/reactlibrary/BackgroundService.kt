/*
 * Runs sensor recording inside an Android foreground service with an ongoing notification. A React
 * caller uses startService with a title and description, which sets isActive and starts the
 * service. onStartCommand then creates the channel, shows the notification, promotes the service
 * to the foreground and starts Sensors. stopService clears the flag, stops Sensors and stops the
 * service, and onDestroy stops Sensors once more.
 */
package com.reactlibrary

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactContext
import java.util.Objects

class BackgroundService : Service() {
    private val CHANNEL_ID = "Recording"

    /**
     * Looks the class up by reflection from the package name and returns null when it is absent,
     * so the caller can fall back to the launch intent.
     */
    private fun getMainActivityClass(context: Context): Class<*>? {
        var activityClass: Class<*>? = null
        try {
            activityClass = Class.forName(context.packageName + ".MainActivity")
        } catch (e: ClassNotFoundException) {
            Log.e("NotificationHelper", "Failed to get main activity class")
        }
        return activityClass
    }

    companion object {
        /**
         * Changed only by startService and stopService, not by onDestroy, so it reflects those
         * calls rather than whether the service is actually running.
         */
        var isActive: Boolean = false

        fun startService(context: ReactContext, title: String, description: String) {
            isActive = true
            val startIntent = Intent(context, BackgroundService::class.java)
            startIntent.putExtra("title", title)
            startIntent.putExtra("description", description)

            // Start the service using context
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun stopService(context: Context) {
            isActive = false;
            // Sensors are stopped here before the stop request, and onDestroy stops them again, so
            // the call may run twice.
            Sensors.stopListening()
            val stopIntent = Intent(context, BackgroundService::class.java)
            context.stopService(stopIntent)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        createNotificationChannel()
        // From Android 12 (S) a PendingIntent must declare its mutability, and this one is never
        // modified.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        // Defaults apply when the start intent carries no extras.
        val title = intent.getStringExtra("title") ?: "Recording"
        val description = intent.getStringExtra("description") ?: "Sensors are being recorded"
        // Without MainActivity under the package name, the app's launch activity is opened.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0,
                getMainActivityClass(this)?.let { Intent(this, it) } ?: packageManager.getLaunchIntentForPackage(packageName), pendingFlags
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
        val notification: Notification = builder.build()
        // A service started by startForegroundService must call startForeground promptly, and the
        // notification id must not be zero.
        startForeground(1, notification)
        Sensors.startListening()
        // If the process is killed, the system does not recreate the service, so recording does
        // not resume on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Sensors.stopListening()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and older versions ignore the channel id
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                    CHANNEL_ID,
                    "Recording",
                    NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            Objects.requireNonNull(manager).createNotificationChannel(serviceChannel)
        }
    }
}

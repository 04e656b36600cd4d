/*
 * Posts high-importance local notifications and checks or requests the notification permission.
 * showNotification registers the channel and builds a notification that opens the given
 * PendingIntent and dismisses itself when tapped. It posts the notification only when
 * POST_NOTIFICATIONS is granted, and otherwise drops it without any error.
 * requestNotificationPermission starts the caller's launcher, and the caller handles the result.
 */
package plugins.localpushnotifications

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.migration.DrawableIds

class LocalNotificationHelper {
    /**
     * Both createChannel and the builder in showNotification use this id, so every notification
     * goes into the channel registered here.
     */
    private val channelId = "0"
    private val channelName = "Notifications"

    /**
     * Does nothing below Android O, where channels do not exist and NotificationCompat ignores the
     * channel id.
     */
    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH,
                )
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    fun showNotification(
        title: String,
        body: String,
        intent: PendingIntent,
        context: Context,
        activity: Activity,
    ) {
        // The millisecond clock truncated to Int keeps only its low 32 bits, so ids can be
        // negative. Two notifications posted in the same millisecond share an id, and the second
        // replaces the first.
        val notificationId = System.currentTimeMillis().toInt()

        // The channel has to exist before notify on Android O and later, so it is registered again
        // before each notification.
        createChannel(context)

        val builder =
            NotificationCompat
                .Builder(context, channelId)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(intent)
                .setAutoCancel(true)

        if (
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(activity).notify(notificationId, builder.build())
        }
    }

    fun requestNotificationPermission(
        requestPermissionLauncher: ActivityResultLauncher<String>,
        context: Context,
    ) {
        // Below TIRAMISU nothing is launched, so the launcher's callback never runs on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun isNotificationPermissionMissing(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED
}

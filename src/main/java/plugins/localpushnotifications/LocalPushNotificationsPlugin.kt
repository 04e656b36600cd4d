/*
 * Lets the web page show a notification: it reads a required title and an optional body, wraps the
 * app's launch intent in an immutable PendingIntent, and passes them to LocalNotificationHelper.
 */
package plugins.localpushnotifications

import android.app.PendingIntent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Lets the web page show a notification through LocalNotificationHelper. */
@CapacitorPlugin(name = "LocalPushNotifications")
class LocalPushNotificationsPlugin : Plugin() {
    @PluginMethod
    fun showNotification(call: PluginCall) {
        try {
            // A missing title throws, so the catch below rejects the call with this message; a
            // missing body becomes empty text.
            val title = call.getString("title") ?: throw IllegalArgumentException("title is required")
            val body = call.getString("body") ?: ""
            // Tapping the notification opens the app.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val intent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
            LocalNotificationHelper().showNotification(title, body, intent, context, activity)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }
}

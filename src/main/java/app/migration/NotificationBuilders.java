/*
 * Returns a Notification.Builder bound to the given channel ID; this constructor requires API
 * level 26 or higher.
 */
package app.migration;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}

// Stand-in for an outlined platform call of an outside library that can't be had here: it builds
// the NotificationChannel for plugins.localpushnotifications.LocalNotificationHelper.
package com.capacitorjs.plugins.localnotifications;

import android.app.NotificationChannel;

public final class l_2 {
    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

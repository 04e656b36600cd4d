/*
 * Drives the plugin the way the page does. Each test starts the app, sends showNotification
 * through an AndroidHost.Page, reads the first answer, and then inspects what the shadowed
 * NotificationManager received. Whether a notification is posted depends on the POST_NOTIFICATIONS
 * grant, while the call's success depends only on a title being present.
 */
package plugins.localpushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fenvofen.ProfitLite.AndroidHost;
import com.fenvofen.ProfitLite.MainActivity;
import com.fenvofen.ProfitLite.R;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** showNotification called through the bridge as the web page calls it. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationsPluginTest {
    private final NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Starts a fresh activity on each call and waits, running the main looper, until the call's
     * first answer arrives; the answer's success flag tells a resolve from a reject.
     */
    private JSObject show(JSObject options) {
        AndroidHost.Page page = new AndroidHost.Page(AndroidHost.start().getBridge());
        return page.answer(page.call("LocalPushNotifications", "showNotification", options), 0);
    }

    private static JSObject titleAndBody() {
        JSObject options = new JSObject();
        options.put("title", "Order filled");
        options.put("body", "100 shares bought");
        return options;
    }

    @Test
    public void postsTheNotificationWhenPermitted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        assertTrue(show(titleAndBody()).getBool("success"));

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The notification goes to channel "0", which must exist with high importance.
        assertEquals("0", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("0").getImportance());
        assertEquals("Order filled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100 shares bought", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon_notification_migration, notification.getSmallIcon().getResId());
        // Tapping the notification opens the package's launch activity, MainActivity, because the
        // plugin builds its PendingIntent from getLaunchIntentForPackage.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void postsNothingWithoutThePermissionAndStillResolves() {
        // Without the grant nothing is posted, yet the call still resolves rather than being
        // rejected.
        assertTrue(show(titleAndBody()).getBool("success"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void callWithoutTitleIsRejected() {
        JSObject options = new JSObject();
        options.put("body", "no title");
        // With no title the plugin throws before building anything, so the call is rejected.
        assertFalse(show(options).getBool("success"));
    }
}

/*
 * Starts MainActivity through AndroidHost and checks what its onCreate sets up: both plugins
 * registered on the bridge, the preference migration run, and the notification permission asked
 * for only when it is not yet granted.
 */
package com.fenvofen.ProfitLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, as Android launches it. The README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersPluginsMigratesAndAsksForNotifications() {
        Context context = RuntimeEnvironment.getApplication();
        // A seeded old language of "en" must come out as "en-us" after the start, which shows the
        // migration ran.
        context.getSharedPreferences("locale_preferences", Context.MODE_PRIVATE).edit()
                .putString("language_choosed", "en").commit();

        MainActivity activity = AndroidHost.start();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("MediaPickerPlugin"));
        assertNotNull(bridge.getPlugin("LocalPushNotifications"));
        assertEquals("en-us", context.getSharedPreferences("FenvofenMobile", Context.MODE_PRIVATE)
                .getString("migrate:global.language", null));
        // Nothing has granted POST_NOTIFICATIONS here, so the start must have asked for exactly
        // that one permission.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Opened again: the bridge compares the package's version with the one saved at the first start.
        assertNotNull(AndroidHost.start().getBridge());
    }

    @Test
    public void startWithTheNotificationPermissionDoesNotAskForIt() {
        // The permission is granted before the start, so the start must record no permission
        // request at all.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        assertNull(shadowOf(AndroidHost.start()).getLastRequestedPermission());
    }
}

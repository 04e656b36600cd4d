package com.fenvofen.ProfitLite;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

import logging.ErrorLogger;
import plugins.localpushnotifications.LocalNotificationHelper;
import plugins.localpushnotifications.LocalPushNotificationsPlugin;
import plugins.mediapicker.MediaPickerPlugin;

/**
 * The app's start: the Capacitor shell that hosts the web front end. The old app's settings are
 * migrated before the bridge loads the front end, so it finds the migrated values.
 */
public class MainActivity extends BridgeActivity {
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MediaPickerPlugin.class);
        registerPlugin(LocalPushNotificationsPlugin.class);
        app.migration.AppMigrate.migratePreferences(this, new ErrorLogger());
        app.migration.AppMigrate.migrateGraphicManagerViews(this);
        app.migration.AppMigrate.migrateStudies(this);
        super.onCreate(savedInstanceState);

        LocalNotificationHelper notificationHelper = new LocalNotificationHelper();
        if (notificationHelper.isNotificationPermissionMissing(this)) {
            notificationHelper.requestNotificationPermission(notificationPermissionLauncher, this);
        }
    }
}

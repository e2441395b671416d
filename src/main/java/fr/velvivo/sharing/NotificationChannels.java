/*
 * Registers the app's three notification channels on Android 8.0 and later and removes the default
 * channel that the Capacitor plugin creates. ensureAll builds each channel with its importance,
 * description and lock-screen behaviour, then calls dropCapacitorDefaultChannel. Below API 26
 * channels do not exist, so nothing happens there.
 */
package fr.velvivo.sharing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

final class NotificationChannels {
    static final String RELAY = "velvivo-relay";
    static final String TRANSFERS = "velvivo-transfers";
    static final String GENERAL = "velvivo-general";

    private static final String CAPACITOR_DEFAULT = "default";

    private NotificationChannels() {}

    static void ensureAll(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without a NotificationManager no channel can be created or deleted, so the method
        // returns quietly.
        if (manager == null) return;

        // Re-creating an existing channel only updates its name and description, so a changed
        // importance here does not reach devices where the channel already exists.
        NotificationChannel general = new NotificationChannel(
            GENERAL,
            context.getString(R.string.general_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        );
        general.setDescription(context.getString(R.string.general_channel_description));
        // Private visibility hides the notification's content on a secure lock screen.
        general.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(general);

        NotificationChannel transfers = new NotificationChannel(
            TRANSFERS,
            context.getString(R.string.transfers_channel_name),
            NotificationManager.IMPORTANCE_LOW
        );
        transfers.setDescription(context.getString(R.string.transfers_channel_description));
        // No launcher badge for transfer progress, matching its low importance.
        transfers.setShowBadge(false);
        transfers.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(transfers);

        // Minimum importance keeps relay notifications silent and out of the status bar. No
        // lock-screen visibility is set for this channel.
        NotificationChannel relay = new NotificationChannel(
            RELAY,
            context.getString(R.string.relay_channel_name),
            NotificationManager.IMPORTANCE_MIN
        );
        relay.setDescription(context.getString(R.string.relay_channel_description));
        relay.setShowBadge(false);
        manager.createNotificationChannel(relay);

        // Remove the Capacitor plugin's default channel in favour of the channels above.
        dropCapacitorDefaultChannel(manager);
    }

    private static void dropCapacitorDefaultChannel(NotificationManager manager) {
        // This method calls channel APIs that exist only from API 26, so it repeats the version
        // check on its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Only delete the channel when it still exists.
        if (manager.getNotificationChannel(CAPACITOR_DEFAULT) == null) return;
        manager.deleteNotificationChannel(CAPACITOR_DEFAULT);
    }
}

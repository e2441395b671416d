/*
 * Static wrappers for notification channel, configuration and WebView settings calls, fixing the
 * channel IDs and importance used.
 */
package fr.velvivo.sharing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.webkit.WebSettings;

public abstract class SystemHelper {
    public static NotificationChannel getDefaultChannel(NotificationManager manager) {
        return manager.getNotificationChannel("default");
    }

    public static NotificationChannel createChannel(String name) {
        // Minimum importance keeps this channel's notifications out of the status bar.
        return new NotificationChannel(
            "velvivo-relay",
            name,
            NotificationManager.IMPORTANCE_MIN
        );
    }

    public static void deleteDefaultChannel(NotificationManager manager) {
        // Removes the channel with ID "default", the one getDefaultChannel looks up, not the one
        // createChannel builds.
        manager.deleteNotificationChannel("default");
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}

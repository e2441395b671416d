// Stand-in for androidx's NotificationManagerCompat (stubs/, see README).
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public boolean areNotificationsEnabled() {
        // The platform call needs API 24; androidx also answers on older versions.
        return manager.areNotificationsEnabled();
    }
}

/*
 * Handles start commands by action: STOP ends the service, while any other action first copies
 * present title, text and progress extras into the fields. UPDATE only re-posts the notification;
 * every other action, including a null restart intent, enters the foreground and takes a wake
 * lock. buildNotification reads the fields, so they are updated before it runs, and onDestroy
 * undoes the lock and notification.
 */
package fr.velvivo.sharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

// Foreground service for transfers: ongoing progress notification plus a
// partial wake-lock.
public class BackgroundTransferService extends Service {
    public static final String ACTION_START = "fr.velvivo.sharing.transfer.START";
    public static final String ACTION_UPDATE = "fr.velvivo.sharing.transfer.UPDATE";
    public static final String ACTION_STOP = "fr.velvivo.sharing.transfer.STOP";

    public PowerManager.WakeLock wakeLock;
    public String title = "Skyvault";
    public String text = "";
    public int progress = -1;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is reachable only through start commands.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls to the foreground branch and reuses the fields already stored.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            if (intent.hasExtra("title")) title = intent.getStringExtra("title");
            if (intent.hasExtra("text")) text = intent.getStringExtra("text");
            // A missing progress extra keeps the previous value; the initial -1 shows an
            // indeterminate bar.
            progress = intent.getIntExtra("progress", progress);
        }
        // Make sure the channel exists before anything (including an UPDATE if
        // the service was restarted without START).
        NotificationChannels.ensureAll(this);
        if (ACTION_UPDATE.equals(action)) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Reusing id 20562 replaces the foreground notification instead of adding a second
            // one.
            if (manager != null) manager.notify(
                20562, buildNotification()
            );
        } else {
            // On API 34+ go to the foreground with the dataSync service type,
            // otherwise through the plain startForeground.
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(20562, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(20562, notification);
            }
            // The held check avoids stacking a new lock on repeated starts; being
            // non-reference-counted, a single release in onDestroy frees it.
            if (wakeLock == null || !wakeLock.isHeld()) {
                PowerManager powerManager = getSystemService(PowerManager.class);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "Skyvault:transfer"
                    );
                    wakeLock.setReferenceCounted(false);
                    // 6 h timeout so the lock is never held indefinitely.
                    wakeLock.acquire(21_600_000L);
                }
            }
        }
        // Not sticky: after the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service, which runs the onDestroy cleanup.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Cleared so a later start creates a fresh lock.
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public final Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "velvivo-transfers");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_stat_velvivo);
        builder.setColor(0xFFF59E0B);
        builder.setContentIntent(openPendingIntent);
        // Notification.FLAG_ONGOING_EVENT
        builder.setOngoing(true);
        builder.setSilent(true);
        builder.setCategory("progress");
        builder.setPriority(Notification.PRIORITY_LOW);
        // Secret visibility keeps the notification off the lock screen.
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        // progress >= 0: determinate bar capped at 100; negative: indeterminate.
        if (progress >= 0) {
            // For example, progress 42 shows 42/100, and 150 is capped to a full 100/100.
            builder.setProgress(100, Math.min(progress, 100), false);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

}

package fr.velvivo.sharing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Foreground service that keeps the relay WebSocket to the API open with the stored relay token,
 * and posts each message it pushes ({title, body, path}) as a notification whose tap opens the
 * app at that path. A dropped socket is reconnected after a backoff that doubles up to a cap; a
 * new default network resets the backoff and reconnects at once.
 */
public class NotificationRelayService extends Service {
    private static final String TAG = "VelviVoRelay";
    private static final String ACTION_STOP = "fr.velvivo.sharing.relay.STOP";
    private static final int FOREGROUND_ID = 0x5257;
    static final long INITIAL_BACKOFF_MS = 2000L;
    private static final long MAX_BACKOFF_MS = 300_000L;

    // Socket state is changed on the main thread, where the handler runs.
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean active;
    public volatile WebSocket socket;
    public volatile long backoffMillis = INITIAL_BACKOFF_MS;
    public volatile boolean reconnectPending;
    private final OkHttpClient client = new OkHttpClient();
    private NetworkWatcher networkWatcher;
    private int messageCount;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            shutdown();
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationChannels.ensureAll(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.RELAY);
        builder.setSmallIcon(R.drawable.ic_stat_velvivo);
        builder.setContentTitle(getString(R.string.relay_channel_name));
        builder.setOngoing(true);
        builder.setSilent(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FOREGROUND_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(FOREGROUND_ID, builder.build());
        }
        if (!active) {
            active = true;
            networkWatcher = new NetworkWatcher(1, this);
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkWatcher);
            connect();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    /** Opens the socket unless one is open; without a usable credential the relay stops. */
    public void connect() {
        if (!active || socket != null) return;
        RelayCredentialStore.Credential credential = RelayCredentialStore.load(this);
        if (credential == null) {
            Log.w(TAG, "no relay credential; stopping the relay");
            shutdown();
            stopSelf();
            return;
        }
        Request request = new Request.Builder()
            .url(NativeUrlPolicy.webSocketUrl())
            .header("Authorization", "Bearer " + credential.relayToken)
            .build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                showMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                handler.post(() -> dropped(webSocket));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                handler.post(() -> dropped(webSocket));
            }
        });
    }

    private void dropped(WebSocket webSocket) {
        // A socket already replaced or closed by a stop is not this service's any more.
        if (socket != webSocket) return;
        socket = null;
        if (!active || reconnectPending) return;
        reconnectPending = true;
        Log.i(TAG, "relay dropped, reconnecting in " + backoffMillis + "ms");
        handler.postDelayed(new DeferredAction(6, this), backoffMillis);
        backoffMillis = Math.min(backoffMillis * 2L, MAX_BACKOFF_MS);
    }

    private void shutdown() {
        active = false;
        handler.removeCallbacksAndMessages(null);
        WebSocket current = socket;
        socket = null;
        if (current != null) current.close(1000, "relay stopped");
        if (networkWatcher != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkWatcher);
            networkWatcher = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private void showMessage(String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "unreadable relay message");
            return;
        }
        int id;
        synchronized (this) {
            id = ++messageCount;
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String link = NativeUrlPolicy.internalDeepLink(message.optString("path", null));
        if (link != null) {
            open.setAction(Intent.ACTION_VIEW);
            open.setData(Uri.parse(link));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.GENERAL);
        builder.setSmallIcon(R.drawable.ic_stat_velvivo);
        builder.setContentTitle(message.optString("title", ""));
        builder.setContentText(message.optString("body", ""));
        builder.setContentIntent(PendingIntent.getActivity(this, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setAutoCancel(true);
        getSystemService(NotificationManager.class).notify(FOREGROUND_ID + id, builder.build());
    }
}

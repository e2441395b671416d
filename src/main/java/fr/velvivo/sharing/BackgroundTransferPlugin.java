package fr.velvivo.sharing;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundTransfer")
public class BackgroundTransferPlugin extends Plugin {
    private static final String TAG = "SkyvaultTransfer";
    private static final String TICK_JS =
        "window.__velvivoTransferTick && window.__velvivoTransferTick()";
    private static final long TICK_INTERVAL_MS = 250;
    // Remembered so it can be re-applied when the app resumes.
    private static boolean keepScreenOnWanted = false;

    private volatile Handler tickHandler;
    private volatile Runnable tickRunnable;

    // Toggle FLAG_KEEP_SCREEN_ON on the Activity window (applied on the UI
    // thread). Returns false when there is no Activity.
    private boolean setKeepScreenOn(boolean wanted) {
        // This is recorded before the Activity check, so a later resume can apply it even when no
        // Activity is present now.
        keepScreenOnWanted = wanted;
        AppCompatActivity activity = getActivity();
        if (activity == null) return false;
        // Window flags are changed on the UI thread, so true only means the change was queued, not
        // that it is already applied.
        activity.runOnUiThread(() -> {
            if (wanted) {
                activity.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            } else {
                activity.getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            }
        });
        return true;
    }

    // 250 ms WebView tick on the main looper; started with a transfer,
    // stopped when it finishes.
    private void startTicking() {
        // This prevents a second start() from stacking another tick loop.
        if (tickHandler != null) return;
        Log.i(TAG, "tick started (" + TICK_INTERVAL_MS + "ms)");
        tickHandler = new Handler(Looper.getMainLooper());
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                WebView wv = getBridge().getWebView();
                wv.evaluateJavascript(TICK_JS, null);
                // stopTicking() nulls the runnable and a later start makes a new one, so a run that
                // starts after a stop does not reschedule itself.
                Handler handler = tickHandler;
                if (handler != null && tickRunnable == this) {
                    handler.postDelayed(this, TICK_INTERVAL_MS);
                }
            }
        };
        tickHandler.post(tickRunnable);
    }

    private void stopTicking() {
        if (tickHandler != null && tickRunnable != null) {
            tickHandler.removeCallbacks(tickRunnable);
        }
        tickHandler = null;
        tickRunnable = null;
    }

    @Override
    public void handleOnDestroy() {
        // Stop before teardown; otherwise the runnable keeps reposting itself on the main looper.
        stopTicking();
        super.handleOnDestroy();
    }

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        // Come back to the foreground: re-assert keep-screen-on in case it was
        // dropped while away.
        if (keepScreenOnWanted) setKeepScreenOn(true);
    }

    // Keeps the screen on and reports whether it could be applied.
    @PluginMethod
    public void holdScreen(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("held", setKeepScreenOn(true));
        call.resolve(ret);
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void releaseScreen(PluginCall call) {
        // Clear keep-screen-on so the screen can lock again.
        setKeepScreenOn(false);
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Start the foreground service (status notification + wake-lock) and
        // keep the screen lit through the Activity's FLAG_KEEP_SCREEN_ON.
        Intent intent = new Intent(getContext(), BackgroundTransferService.class);
        intent.setAction(BackgroundTransferService.ACTION_START);
        intent.putExtra("title", call.getString("title", "Skyvault"));
        intent.putExtra("text", call.getString("text", ""));
        // This is -1 when omitted, which the service shows as an indeterminate bar.
        intent.putExtra("progress", call.getInt("progress", -1));

        // The result says whether keep-screen-on actually engaged.
        boolean held = setKeepScreenOn(true);
        // Ticking and keep-screen-on are set before the service start and stay on if it throws;
        // stop() clears both.
        startTicking();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            JSObject ret = new JSObject();
            ret.put("keepScreenOn", held);
            call.resolve(ret);
        } catch (Exception ex) {
            call.reject("Foreground service refused: " + ex.getMessage(), null, ex);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stopping the service alone would leave the Activity's
        // FLAG_KEEP_SCREEN_ON set, so explicitly clear the flag + stop the tick.
        setKeepScreenOn(false);
        stopTicking();
        Intent intent = new Intent(getContext(), BackgroundTransferService.class);
        intent.setAction(BackgroundTransferService.ACTION_STOP);
        // STOP is sent first so the service calls stopSelf(), then stopService() ends it in any
        // case. Failures of either are ignored, so the call always resolves.
        try {
            getContext().startService(intent);
        } catch (Exception ignored) {
        }
        try {
            getContext().stopService(
                new Intent(getContext(), BackgroundTransferService.class)
            );
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    @PluginMethod
    public void update(PluginCall call) {
        // Re-assert the keep-screen-on (guards against any stray clear).
        setKeepScreenOn(true);
        Intent intent = new Intent(getContext(), BackgroundTransferService.class);
        intent.setAction(BackgroundTransferService.ACTION_UPDATE);
        // Text is forwarded only when the caller sent it, so the service otherwise keeps its
        // current text. Progress is always sent, as -1 when absent.
        if (call.getData().has("text")) {
            intent.putExtra("text", call.getString("text", null));
        }
        intent.putExtra("progress", call.getInt("progress", -1));
        try {
            getContext().startService(intent);
        } catch (Exception ignored) {
        }
        call.resolve();
    }
}

/*
 * Gives JavaScript calls to inspect and adjust device settings that transfers depend on:
 * notification channels, whether notifications are enabled, and battery-optimisation exemption.
 * Each method resolves with the status() snapshot except openNotificationSettings, which resolves
 * empty. requestBatteryExemption either resolves at once when already exempt, or launches the
 * system request and resolves in onBatteryExemptionResult, or, if that launch fails, opens the
 * general list and resolves right away.
 */
package fr.velvivo.sharing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DeviceSetup")
public class DeviceSetupPlugin extends Plugin {
    @PluginMethod
    public void ensureNotificationChannels(PluginCall call) {
        // Create or update the notification channels, then report the status.
        NotificationChannels.ensureAll(getContext());
        call.resolve(status());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // Falls back to the app details screen when the notification settings
        // can't be opened.
        boolean opened = openSettings(
            new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
        );
        // openSettings returns false on ActivityNotFoundException or SecurityException; the
        // fallback's own result is ignored, so the call resolves either way.
        if (!opened) {
            openSettings(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null)
            ));
        }
        call.resolve();
    }

    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        if (isBatteryExempt()) {
            call.resolve(status());
            return;
        }
        // The package URI names this app as the one asking for the exemption.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.fromParts("package", getContext().getPackageName(), null));
        try {
            // Resolution is deferred to onBatteryExemptionResult, which re-reads the exemption
            // instead of using the result code.
            startActivityForResult(call, intent, "onBatteryExemptionResult");
        } catch (ActivityNotFoundException | SecurityException exception) {
            openSettings(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            call.resolve(status());
        }
    }

    @ActivityCallback
    private void onBatteryExemptionResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve.
        if (call == null) return;
        call.resolve(status());
    }

    private JSObject status() {
        JSObject data = new JSObject();
        data.put("sdkInt", Build.VERSION.SDK_INT);
        data.put(
            "notificationsEnabled",
            NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
        );
        // Always reported as true.
        data.put("batterySupported", true);
        data.put("batteryExempt", isBatteryExempt());
        return data;
    }

    private boolean isBatteryExempt() {
        PowerManager powerManager = getContext().getSystemService(PowerManager.class);
        // Without a PowerManager, the app is reported as not exempt.
        if (powerManager == null) return false;
        return powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    private boolean openSettings(Intent intent) {
        // NEW_TASK is required because the activity is started from the plugin's context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            return false;
        }
    }
}

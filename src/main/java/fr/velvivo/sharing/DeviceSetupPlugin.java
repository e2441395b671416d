package fr.velvivo.sharing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.d0_2;
import com.getcapacitor.e0_2;
import com.getcapacitor.i0_2;
import com.getcapacitor.w_2;

import l1.a_2;

import v.s_2;

@l1.b_2(name = "DeviceSetup")
public class DeviceSetupPlugin extends d0_2 {
    @i0_2
    public void ensureNotificationChannels(e0_2 call) {
        // Create or update the notification channels, then report the status.
        UploadJobStore.createNotificationChannels(getContext());
        call.i(status());
    }

    @i0_2
    public void getStatus(e0_2 call) {
        call.i(status());
    }

    @i0_2
    public void openNotificationSettings(e0_2 call) {
        // Falls back to the app details screen when the notification settings
        // can't be opened.
        boolean opened = openSettings(
            new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
        );
        if (!opened) {
            openSettings(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null)
            ));
        }
        // This resolves whether or not either settings screen opened.
        call.h();
    }

    @i0_2
    public void requestBatteryExemption(e0_2 call) {
        // When the app is already exempt, this resolves at once without showing the system prompt.
        if (isBatteryExempt()) {
            call.i(status());
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.fromParts("package", getContext().getPackageName(), null));
        try {
            // The call is resolved later in onBatteryExemptionResult, after the system dialog
            // returns.
            startActivityForResult(call, intent, "onBatteryExemptionResult");
        } catch (ActivityNotFoundException | SecurityException exception) {
            // If the request dialog can't be shown, this opens the general battery optimization
            // list instead and resolves with the current status.
            openSettings(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            call.i(status());
        }
    }

    @a_2
    private void onBatteryExemptionResult(e0_2 call, d.a_2 result) {
        // A null call leaves nothing to resolve.
        if (call == null) return;
        call.i(status());
    }

    private w_2 status() {
        w_2 data = new w_2();
        data.f("sdkInt", Build.VERSION.SDK_INT);
        data.j(
            "notificationsEnabled",
            new s_2(getContext()).b.areNotificationsEnabled()
        );
        data.j("batterySupported", true);
        data.j("batteryExempt", isBatteryExempt());
        return data;
    }

    private boolean isBatteryExempt() {
        PowerManager powerManager = getContext().getSystemService(PowerManager.class);
        if (powerManager == null) return false;
        return powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    private boolean openSettings(Intent intent) {
        // getContext() may not be an Activity, and starting an activity from a non-Activity
        // context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            // Returning false lets the caller try another settings screen.
            return false;
        }
    }
}

/*
 * Checks the shell plugins that work with the Android system. The background-transfer plugin
 * starts a foreground service, posts a progress notification, holds a wake lock and the
 * keep-screen-on flag, and drives a script tick in the WebView. The device-setup plugin creates
 * notification channels, opens system settings and asks for a battery exemption. Assertions read
 * the Host harness output log, the window flags and Robolectric shadows.
 */
package fr.velvivo.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Output line the harness logs each time the WebView is asked to run the page's transfer tick
     * hook; counting it measures how often the service ticks.
     */
    private static final String TICK = "webview eval window.__velvivoTransferTick && window.__velvivoTransferTick()";

    /**
     * True while the activity window carries FLAG_KEEP_SCREEN_ON.
     */
    private static boolean keepsScreenOn(Host host) {
        return (host.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static long ticks(Host host) {
        return host.output.stream().filter(TICK::equals).count();
    }

    @Test
    public void backgroundTransferRunsTheServiceTickAndKeepScreenOnUntilStopped() throws Exception {
        try (Host host = new Host()) {
            JSONObject started = host.call("BackgroundTransfer", "start",
                new JSONObject().put("title", "Envoi").put("text", "3 fichiers").put("progress", 40));
            assertTrue(started.getJSONObject("data").getBoolean("keepScreenOn"));
            assertNotNull(host.service(BackgroundTransferService.class));
            assertTrue(host.output.contains("notification 20562 [velvivo-transfers] Envoi | 3 fichiers [progress 40/100] -> null"));
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertTrue(keepsScreenOn(host));
            // While the transfer runs, four ticks are logged over one simulated second of waiting.
            long before = ticks(host);
            host.waitFor("", 1000);
            assertEquals(4, ticks(host) - before);

            // An update with only progress keeps the title and text. An update with only text
            // keeps the title, and the progress then shows as a "..." marker.
            host.call("BackgroundTransfer", "update", new JSONObject().put("progress", 70));
            assertTrue(host.output.contains("notification 20562 [velvivo-transfers] Envoi | 3 fichiers [progress 70/100] -> null"));
            host.call("BackgroundTransfer", "update", new JSONObject().put("text", "2 fichiers"));
            assertTrue(host.output.contains("notification 20562 [velvivo-transfers] Envoi | 2 fichiers [progress ...] -> null"));

            // After the flag is cleared by hand, a pause and resume sets it again, so resuming
            // re-applies the screen hold while a transfer runs.
            host.activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            host.step(new JSONObject("{\"host\":\"activity\",\"to\":\"pause\"}"));
            host.step(new JSONObject("{\"host\":\"activity\",\"to\":\"resume\"}"));
            assertTrue(keepsScreenOn(host));

            // Stopping ends the service, releases the wake lock and drops the screen flag. It also
            // stops the ticks: none appear over the next 600 ms.
            host.call("BackgroundTransfer", "stop", null);
            assertNull(host.service(BackgroundTransferService.class));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertFalse(keepsScreenOn(host));
            before = ticks(host);
            host.waitFor("", 600);
            assertEquals(before, ticks(host));

            // The screen hold can also be taken and released on its own, without a transfer.
            assertTrue(host.call("BackgroundTransfer", "holdScreen", null).getJSONObject("data").getBoolean("held"));
            assertTrue(keepsScreenOn(host));
            host.call("BackgroundTransfer", "releaseScreen", null);
            assertFalse(keepsScreenOn(host));
        }
    }

    @Test
    public void deviceSetupMakesTheChannelsAndOpensTheSystemScreens() throws Exception {
        try (Host host = new Host()) {
            NotificationManager manager = host.app().getSystemService(NotificationManager.class);
            // A pre-existing channel named default is deleted by ensureNotificationChannels, which
            // creates the general channel, the transfers channel at low importance and the relay
            // channel at minimum importance.
            manager.createNotificationChannel(new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
            JSONObject status = host.call("DeviceSetup", "ensureNotificationChannels", null).getJSONObject("data");
            assertTrue(status.getBoolean("notificationsEnabled"));
            assertNotNull(manager.getNotificationChannel(NotificationChannels.GENERAL));
            assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(NotificationChannels.TRANSFERS).getImportance());
            assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel(NotificationChannels.RELAY).getImportance());
            assertNull(manager.getNotificationChannel("default"));

            host.call("DeviceSetup", "openNotificationSettings", null);
            assertTrue(host.output.contains("activity started android.settings.APP_NOTIFICATION_SETTINGS"));

            // The battery exemption answers later. The call returns null, then the harness answers
            // the system prompt with exempt true, and both the awaited answer and getStatus report
            // the exemption.
            assertNull(host.call("DeviceSetup", "requestBatteryExemption", null));
            host.step(new JSONObject("{\"host\":\"answer\",\"exempt\":true}"));
            assertTrue(host.awaitAnswer().getJSONObject("data").getBoolean("batteryExempt"));
            assertTrue(host.call("DeviceSetup", "getStatus", null).getJSONObject("data").getBoolean("batteryExempt"));
        }
    }
}

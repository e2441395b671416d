/*
 * Drives the main activity through a Host that sends plugin calls and host steps and collects
 * their JSON answers. The tests check the plugin registration order, that a call awaiting an
 * activity result survives recreation and is answered once, and that a stray result leaves the
 * activity working.
 */
package fr.velvivo.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheTenPluginsAndAnswersTheWebApp() throws Exception {
        try (Host host = new Host()) {
            // Building a list from the key set makes the check cover the registration order as
            // well as the ten names.
            assertEquals(List.of("BackgroundTransfer", "WebDav", "SafeLineChallenge", "NotificationRelay",
                    "NativeFilePicker", "NativeUpload", "NativeDownload", "DeviceSetup", "Passkey", "NavigationGuard"),
                new ArrayList<>(host.activity().bridge.plugins.keySet()));
            JSONObject answer = host.call("NativeUpload", "isSupported", null);
            assertTrue(answer.getBoolean("success"));
            assertTrue(answer.getJSONObject("data").getBoolean("supported"));
        }
    }

    @Test
    public void aCallWaitingForAResultSurvivesRecreationAndGetsItOnce() throws Exception {
        try (Host host = new Host()) {
            host.call("DeviceSetup", "requestBatteryExemption", null);
            host.step(new JSONObject("{\"host\":\"activity\",\"to\":\"recreate\"}"));
            assertEquals("requestBatteryExemption", host.activity().bridge.pluginCallForLastActivity.getMethodName());
            host.step(new JSONObject("{\"host\":\"answer\",\"exempt\":true}"));
            // After recreation the answer is filed under "-1", not under the id of the original
            // call.
            JSONObject restored = host.responses.get("-1");
            assertEquals("DeviceSetup", restored.getString("pluginId"));
            assertTrue(restored.getJSONObject("data").getBoolean("batteryExempt"));
            // Clearing the saved call is what keeps a second result from answering it again.
            assertNull(host.activity().bridge.pluginCallForLastActivity);
        }
    }

    @Test
    public void aResultNoPluginOwnsGoesToCordovaAndTheActivityCarriesOn() throws Exception {
        try (Host host = new Host()) {
            // No plugin started request code 7; the next call shows the activity still answers
            // afterwards.
            shadowOf(host.activity()).callOnActivityResult(7, Activity.RESULT_OK, null);
            assertTrue(host.call("NativeUpload", "isSupported", null).getBoolean("success"));
        }
    }
}

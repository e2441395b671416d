package fr.velvivo.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            assertEquals(List.of("BackgroundTransfer", "WebDav", "SafeLineChallenge", "NotificationRelay",
                    "NativeFilePicker", "NativeUpload", "NativeDownload", "DeviceSetup", "Passkey", "NavigationGuard"),
                new ArrayList<>(host.activity().bridge.plugins.keySet()));
            JSONObject answer = host.call("NativeUpload", "isSupported", null);
            assertTrue(answer.getBoolean("success"));
            assertTrue(answer.getJSONObject("data").getBoolean("supported"));
        }
    }
}

/*
 * Tests the notification relay against the Host's server. With a matching token there is one
 * connection: pushed messages become notifications, it reconnects after a drop and it closes on
 * stop. Bad tokens and other origins are refused. Failed connections double the retry delay until
 * a new network retries at once.
 */
package fr.velvivo.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * 64 lowercase hexadecimal characters, the format start accepts; the rejection test derives
     * its bad tokens from it.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static JSONObject start(Host host, String origin, String token) throws Exception {
        return host.call("NotificationRelay", "start", new JSONObject().put("apiOrigin", origin).put("relayToken", token));
    }

    @Test
    public void relayPostsPushedMessagesReconnectsAndStops() throws Exception {
        try (Host host = new Host()) {
            host.server.setRelayToken(TOKEN);
            assertTrue(start(host, "https://share.example", TOKEN).getJSONObject("data").getBoolean("started"));
            host.waitFor("relay", 10_000);
            host.step(new JSONObject().put("host", "relay").put("message", new JSONObject()
                .put("title", "Nouveau partage").put("body", "3 fichiers").put("path", "/shares/abc")));
            assertTrue(host.output.contains(
                "notification 21080 [velvivo-general] Nouveau partage | 3 fichiers -> fr.velvivo.sharing://shares/abc"));

            host.server.dropRelayConnections();
            host.waitFor("relay", 10_000);
            // Exactly one connection means the reconnect replaced the dropped connection instead
            // of adding a second one.
            assertEquals(1, host.server.relayConnections());

            host.call("NotificationRelay", "stop", null);
            assertNull(host.service(NotificationRelayService.class));
            host.waitUntil(() -> host.server.relayConnections() == 0);
            assertEquals(0, host.server.relayConnections());
        }
    }

    @Test
    public void malformedTokenOrForeignOriginIsRejected() throws Exception {
        try (Host host = new Host()) {
            for (String token : new String[] {TOKEN.toUpperCase(), TOKEN.substring(1)}) {
                assertEquals("relayToken has an invalid format",
                    start(host, "https://share.example", token).getJSONObject("error").getString("message"));
            }
            // Adding port 8443 makes the origin unacceptable, and the plugin reports it as
            // missing.
            assertEquals("apiOrigin is required",
                start(host, "https://share.example:8443", TOKEN).getJSONObject("error").getString("message"));
        }
    }

    /** Lets time pass until the next failed connection changes the backoff. */
    private static long backoffAfter(Host host, NotificationRelayService relay, long backoff) throws Exception {
        // At most 300 rounds of 50 ms; an unchanged value is returned as is and fails the caller's
        // assertion.
        for (int i = 0; i < 300 && relay.backoffMillis == backoff; i++) host.waitFor("", 50);
        return relay.backoffMillis;
    }

    @Test
    public void failedConnectionsBackOffDoublingAndANewNetworkRetriesAtOnce() throws Exception {
        try (Host host = new Host()) {
            // The server expects a different token, so every attempt fails and drives the backoff.
            host.server.setRelayToken("f".repeat(64));
            start(host, "https://share.example", TOKEN);
            NotificationRelayService relay = host.service(NotificationRelayService.class);
            assertNotNull(relay);
            assertEquals(4000L, backoffAfter(host, relay, 2000L));
            assertEquals(8000L, backoffAfter(host, relay, 4000L));
            relay.backoffMillis = 200_000L;
            // Doubling 200,000 would give 400,000, so the expected 300,000 is the ceiling.
            assertEquals(300_000L, backoffAfter(host, relay, 200_000L));

            host.server.setRelayToken(TOKEN);
            // The token now matches; the new network must connect without waiting out the 300,000
            // ms delay, and the delay must reset to 2,000.
            host.newDefaultNetwork();
            host.waitFor("relay", 10_000);
            assertEquals(1, host.server.relayConnections());
            assertEquals(2000L, relay.backoffMillis);
        }
    }
}

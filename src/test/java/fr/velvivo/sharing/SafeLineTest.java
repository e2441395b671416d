/*
 * Exercises the challenge plugin and the URL policy through the Host test harness. The tests cover
 * solving the challenge on the configured origin, exposing the session cookie and the user agent,
 * guarding WebView navigation, and the static request, cookie and origin filters. The first three
 * tests send plugin calls through Host.call or Host.step with JSON options, then read back a data
 * object, an error object or the harness output log. The rest call the static helpers directly.
 * Each harness-backed test opens its own Host in try-with-resources, so it is closed when the test
 * ends.
 */
package fr.velvivo.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeLineTest {

    /**
     * Calls the plugin's solve method with a fixed 5000 ms timeout. A null return means the call
     * has not answered yet, as the first solve below shows; otherwise the answer holds data or
     * error.
     */
    private static JSONObject solve(Host host, String origin) throws Exception {
        return host.call("SafeLineChallenge", "solve", new JSONObject().put("origin", origin).put("timeoutMs", 5000));
    }

    @Test
    public void solveGetsTheSessionCookieOneAtATimeOrTimesOut() throws Exception {
        try (Host host = new Host()) {
            // Clears cookies so the solve starts with no stored session cookie.
            CookieManager.getInstance().removeAllCookies(null);
            // The first probe of the configs endpoint gets a single 200 answer with an empty
            // object, served once.
            host.server.answerOnce("GET /api/configs", 200, "{}");
            // The first solve stays pending and returns nothing yet.
            assertNull(solve(host, "https://share.example"));
            // A second solve started while the first is still running is refused with
            // already-in-flight.
            JSONObject second = solve(host, "https://share.example").getJSONObject("data");
            assertEquals("already-in-flight", second.getString("reason"));
            // The pending first call answers later under call id 1, with reason timeout.
            assertEquals("timeout", host.awaitAnswer("1").getJSONObject("data").getString("reason"));

            // With the one-off answer used up, a fresh solve completes and reports that the probe
            // got an HTTP success.
            JSONObject solved = solve(host, "https://share.example").getJSONObject("data");
            assertTrue(solved.getBoolean("solved"));
            assertEquals("probe-http-ok", solved.getString("reason"));
            // The content view holds a single child after solving, so the solve leaves no extra
            // view attached to the activity.
            ViewGroup content = host.activity().findViewById(android.R.id.content);
            assertEquals(1, content.getChildCount());
            // Any origin other than the configured one is refused with this message instead of
            // being solved.
            assertEquals("Refusing to load an untrusted API origin",
                solve(host, "https://evil.example").getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void requestContextGivesTheSessionCookieAndUserAgentToTheTrustedOriginOnly() throws Exception {
        try (Host host = new Host()) {
            // Solving first puts the session cookie in place for the context request.
            solve(host, "https://share.example");
            // A trailing slash on the origin is still accepted as the trusted origin.
            JSONObject context = host.call("SafeLineChallenge", "getRequestContext",
                new JSONObject().put("origin", "https://share.example/")).getJSONObject("data");
            // The cookie header carries only the session cookie, with a value made of word
            // characters and dashes.
            assertTrue(context.getString("cookieHeader").matches("sl-session=[\\w-]+"));
            // The reported user agent is the one from the activity's own WebView settings.
            assertEquals(host.activity().bridge.webView.getSettings().getUserAgentString(), context.getString("userAgent"));
            // Asking for the context of an untrusted origin gives its own refusal message.
            assertEquals("Refusing to expose request context for an untrusted origin", host.call("SafeLineChallenge",
                "getRequestContext", new JSONObject().put("origin", "https://evil.example")).getJSONObject("error")
                .getString("message"));
        }
    }

    @Test
    public void navigationGuardBlocksLocalAndScriptSchemesAndLetsHttpsLoad() throws Exception {
        try (Host host = new Host()) {
            // An upper-case file scheme and a bare relative path are both blocked, so the check
            // does not depend on letter case.
            for (String url : new String[] {"FILE:///etc/passwd", "/shares/abc"}) {
                host.step(new JSONObject().put("host", "navigate").put("url", url));
                assertTrue(host.output.contains("navigate " + url + " -> blocked"));
            }
            // An https URL on the share origin is loaded in the WebView.
            host.step(new JSONObject().put("host", "navigate").put("url", "https://share.example/s/abc"));
            assertTrue(host.output.contains("webview load https://share.example/s/abc"));
        }
    }

    @Test
    public void probeLoadsOnlyTheApiOriginAndTheChallengeHost() {
        // The third argument of Host.request changes which requests pass. With it set, only a GET
        // to the API origin is allowed. With it unset, a POST to the challenge host on its default
        // port is allowed, while a non-default port, a PUT to the API origin and any other host
        // are refused.
        assertTrue(SafeLineChallengePlugin.isAllowedRequest(Host.request("GET", "https://share.example/api/configs", true)));
        assertFalse(SafeLineChallengePlugin.isAllowedRequest(Host.request("POST", "https://share.example/api/configs", true)));
        assertFalse(SafeLineChallengePlugin.isAllowedRequest(Host.request("GET", "https://waf.chaitin.com/c.js", true)));
        assertTrue(SafeLineChallengePlugin.isAllowedRequest(Host.request("POST", "https://waf.chaitin.com/c.js", false)));
        assertFalse(SafeLineChallengePlugin.isAllowedRequest(Host.request("GET", "https://waf.chaitin.com:8443/c.js", false)));
        assertFalse(SafeLineChallengePlugin.isAllowedRequest(Host.request("PUT", "https://share.example/x", false)));
        assertFalse(SafeLineChallengePlugin.isAllowedRequest(Host.request("GET", "https://evil.example/x", false)));
        // Blocked requests are answered with a 403 response.
        assertEquals(403, SafeLineChallengePlugin.blockedResponse().getStatusCode());
    }

    @Test
    public void onlyTheNamedCookieWithASafeValueIsExported() {
        // Picks the named cookie out of a header holding several cookies and returns it alone as
        // name=value.
        assertEquals("sl-session=abc", SafeLineChallengePlugin.extractCookieHeader("a=1; sl-session=abc; b=2", "sl-session"));
        // A value with a space, a value of 4097 characters (over 4096), an empty value and a null
        // header all give null. A cookie whose name only ends with the wanted name, like
        // xsl-session, is not matched.
        assertNull(SafeLineChallengePlugin.extractCookieHeader("sl-session=a b", "sl-session"));
        assertNull(SafeLineChallengePlugin.extractCookieHeader("sl-session=" + "x".repeat(4097), "sl-session"));
        assertNull(SafeLineChallengePlugin.extractCookieHeader("xsl-session=abc; sl-session=", "sl-session"));
        assertNull(SafeLineChallengePlugin.extractCookieHeader(null, "sl-session"));
    }

    @Test
    public void urlPolicyAcceptsOnlyTheConfiguredOriginAndWellFormedValues() {
        assertEquals("https://share.example", NativeUrlPolicy.normalizeHttpsOrigin(" HTTPS://Share.Example:443/ "));
        // Plain http, any path, a query, user info, a non-default port, another host and null are
        // all refused.
        for (String origin : new String[] {"http://share.example", "https://share.example/app", "https://share.example?x",
                "https://u@share.example", "https://share.example:8443", "https://other.example", null}) {
            assertNull(origin, NativeUrlPolicy.normalizeHttpsOrigin(origin));
        }
        // The WebSocket URL is the configured origin with the wss scheme and the /api/realtime
        // path.
        assertEquals("wss://share.example/api/realtime", NativeUrlPolicy.webSocketUrl());
        // Internal paths map onto the app's own scheme; a protocol-relative // path, which would
        // name another host, gives null.
        assertEquals("fr.velvivo.sharing://shares/abc", NativeUrlPolicy.internalDeepLink("/shares/abc"));
        assertNull(NativeUrlPolicy.internalDeepLink("//evil.example/x"));
        // Presigned URLs must use https and are returned unchanged.
        assertNull(NativeUrlPolicy.validatePresignedHttpsUrl("http://bucket.example/part"));
        assertEquals("https://bucket.example/p?sig=1", NativeUrlPolicy.validatePresignedHttpsUrl("https://bucket.example/p?sig=1"));
        // A challenge URL on the right host but with a non-default port is not trusted.
        assertFalse(NativeUrlPolicy.isTrustedChallengeUrl("https://share.example:8443/api/configs"));
    }
}

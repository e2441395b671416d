package fr.velvivo.sharing;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Collections;
import java.util.function.BiConsumer;

/**
 * Solves the SafeLine WAF challenge inside a hidden Android System WebView.
 *
 * <p>The WebView is probe-only: {@link #isAllowedRequest} limits what it may
 * load, file/content access is disabled and no JavaScript bridge is exposed.
 * After the challenge, trusted origins can read the `sl-session` cookie header
 * and the WebView user agent through {@link #getRequestContext}.</p>
 */
@CapacitorPlugin(name = "SafeLineChallenge")
public class SafeLineChallengePlugin
    extends
        Plugin
{

    private static final long DEFAULT_TIMEOUT_MS = 45_000;

    /** Upper bound for a timeout requested by the caller. */
    private static final long MAX_TIMEOUT_MS = 90_000;

    private static final long POLL_INTERVAL_MS = 500;

    /** Name of the SafeLine session cookie. */
    private static final String SAFELINE_SESSION_COOKIE = "sl-session";

    private static final int MAX_USER_AGENT_LENGTH = 2048;

    private static final int MAX_COOKIE_VALUE_LENGTH = 4096;


    /**
     * Set while a challenge WebView is running, so only one can run at a time.
     */
    private static boolean inFlight = false;


    /**
     * Allows main-frame GET navigations that {@link NativeUrlPolicy} accepts, and
     * subresource loads that it accepts or that go to the SafeLine challenge
     * host over HTTPS on port 443.
     */
    static boolean isAllowedRequest(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
            return false;
        }
        String method = request.getMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method) && !"POST".equals(method)
            && !"OPTIONS".equals(method)) {
            return false;
        }
        String resource = request.getUrl().toString();
        if (request.isForMainFrame()) {
            return "GET".equals(method) && NativeUrlPolicy.isTrustedChallengeUrl(resource);
        }
        if (NativeUrlPolicy.isTrustedChallengeUrl(resource)) {
            return true;
        }
        try {
            if (resource == null || resource.length() > 16_384) {
                return false;
            }
            URI uri = new URI(resource);
            return "https".equalsIgnoreCase(uri.getScheme())
                && "waf.chaitin.com".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 ? 443 : uri.getPort()) == 443;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isSafeCookieValue(String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < '!' || ch > '~' || ch == ';') {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafeHeaderValue(String value, int maxLength) {
        if (value == null || value.isEmpty() || value.length() > maxLength) {
            return false;
        }
        // Reject CR, LF and NUL so the value cannot break out of a single header line.
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\r' || ch == '\n' || ch == '\u0000') {
                return false;
            }
        }
        return true;
    }

    /**
     * Export only the SafeLine cookie and this installation's WebView user-agent.
     * The caller has already verified that the Capacitor origin is one of ours.
     */
    private void fillRequestContext(PluginCall call) {
        JSObject requestContext = new JSObject();

        String cookieHeader = extractCookieHeader(
            CookieManager.getInstance().getCookie(NativeUrlPolicy.trustedApiOrigin()),
            SAFELINE_SESSION_COOKIE
        );
        if (cookieHeader != null) {
            requestContext.put("cookieHeader", cookieHeader);
        }

        String userAgent = getBridge().getWebView().getSettings().getUserAgentString();
        if (isSafeHeaderValue(userAgent, MAX_USER_AGENT_LENGTH)) {
            requestContext.put("userAgent", userAgent);
        }

        call.resolve(requestContext);
    }

    /** Extract one cookie from a cookie header without trusting peer content. */
    public static String extractCookieHeader(String cookieHeader, String cookieName) {
        if (cookieHeader == null || cookieName == null || cookieName.isEmpty()) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            int equals = part.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String name = part.substring(0, equals).trim();
            String value = part.substring(equals + 1).trim();
            if (!cookieName.equals(name) || value.isEmpty() || value.length() > MAX_COOKIE_VALUE_LENGTH
                || !isSafeCookieValue(value)) {
                continue;
            }
            return cookieName + "=" + value;
        }
        return null;
    }

    static void completeChallenge(boolean[] finished, Handler handler, CookieManager cookieManager,
            WebView webView, PluginCall call, Boolean solved, String reason) {
        if (finished[0]) {
            return;
        }
        finished[0] = true;
        handler.removeCallbacksAndMessages(null);
        cookieManager.flush();
        try {
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDomStorageEnabled(false);
            webView.stopLoading();
            webView.setWebViewClient(new WebViewClient());
            if (webView.getParent() instanceof ViewGroup viewGroup) {
                viewGroup.removeView(webView);
            }
            webView.destroy();
        } catch (Exception ignored) {
            // Cleanup failures of the probe WebView are ignored.
        }
        inFlight = false;

        JSObject result = new JSObject();
        result.put("solved", solved);
        result.put("reason", reason);
        call.resolve(result);
    }

    private static void reloadWebView(boolean[] reloadScheduled, boolean[] finished, WebView webView, String url) {
        reloadScheduled[0] = false;
        if (!finished[0]) {
            webView.loadUrl(url);
        }
    }

    public static void sendTimeout(BiConsumer<Boolean, String> probeConsumer) {
        probeConsumer.accept(false, "timeout");
    }

    static WebResourceResponse blockedResponse() {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked by native origin policy",
            Collections.emptyMap(),
            new ByteArrayInputStream(new byte[0])
        );
    }

    private void runChallenge(final Activity activity, final String apiUrl, final long timeoutMs,
            final PluginCall call) {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        WebView webView = new WebView(activity);
        cookies.setAcceptThirdPartyCookies(webView, false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        String userAgent = getBridge().getWebView().getSettings().getUserAgentString();
        if (isSafeHeaderValue(userAgent, MAX_USER_AGENT_LENGTH)) {
            settings.setUserAgentString(userAgent);
        }
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SystemHelper.enableSafeBrowsing(settings);
        }
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);

        final String[] lastCookie = { cookies.getCookie(apiUrl) };
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean[] finished = { false };
        final boolean[] reloadScheduled = { false };
        final boolean[] loadFailed = { false };
        final int[] httpStatus = { 0 };

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);

        final ViewGroup content = activity.findViewById(android.R.id.content);
        final Runnable[] poll = new Runnable[1];
        final long deadline = System.currentTimeMillis() + timeoutMs;

        final ProbeConsumer probeConsumer = new ProbeConsumer(finished, handler, cookies, webView, call);
        webView.setWebViewClient(new ProbeWebViewClient(loadFailed, httpStatus, cookies, apiUrl, probeConsumer));

        poll[0] = () -> {
            if (finished[0]) {
                return;
            }

            // Once the cookie changes, reload the page shortly after so the new session is used.
            String cookie = cookies.getCookie(apiUrl);
            if (cookie != null && !cookie.isEmpty() && !cookie.equals(lastCookie[0]) && !reloadScheduled[0]) {
                lastCookie[0] = cookie;
                reloadScheduled[0] = true;
                handler.postDelayed(() -> reloadWebView(reloadScheduled, finished, webView, apiUrl), 1500);
            }

            if (System.currentTimeMillis() >= deadline) {
                probeConsumer.accept(false, "timeout");
                return;
            }
            handler.postDelayed(poll[0], POLL_INTERVAL_MS);
        };

        if (content != null) {
            content.addView(webView, params);
        }
        webView.loadUrl(apiUrl);
        handler.postDelayed(poll[0], POLL_INTERVAL_MS);
        handler.postDelayed(new DeferredAction(8, probeConsumer), timeoutMs);
    }

    @PluginMethod
    public void getRequestContext(PluginCall call) {
        if (NativeUrlPolicy.normalizeHttpsOrigin(call.getString("origin", "")) == null) {
            call.reject("Refusing to expose request context for an untrusted origin");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity available for request context");
            return;
        }
        activity.runOnUiThread(
            () -> fillRequestContext(call)
        );
    }



    @PluginMethod
    public void solve(PluginCall call)
    {
        if ( NativeUrlPolicy.normalizeHttpsOrigin(call.getString("origin", "")) == null ) {
            call.reject("Refusing to load an untrusted API origin");
            return;
        }

        Uri apiOrigin = Uri.parse(NativeUrlPolicy.trustedApiOrigin());

        long timeoutMs = DEFAULT_TIMEOUT_MS;
        Object requested = call.getData().opt("timeoutMs");
        if (requested instanceof Number) {
            timeoutMs = ((Number) requested).longValue();
        }
        timeoutMs = Math.max(5_000, Math.min(timeoutMs, MAX_TIMEOUT_MS));

        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("No activity to host the challenge");
            return;
        }
        final long finalTimeoutMs = timeoutMs;
        activity.runOnUiThread(() -> {
            if (inFlight) {
                // Only one challenge WebView may run at a time.
                JSObject inflightResult = new JSObject();
                inflightResult.put("solved", false);
                inflightResult.put("reason", "already-in-flight");
                call.resolve(inflightResult);
                return;
            }
            inFlight = true;
            Uri configs = apiOrigin.buildUpon()
                .encodedPath("/api/configs")
                .appendQueryParameter("_pc_waf_probe", "1")
                .build();
            runChallenge(activity, configs.toString(), finalTimeoutMs, call);
        });
    }
}

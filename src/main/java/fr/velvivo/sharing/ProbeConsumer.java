/*
 * Bridges a two-argument callback into SafeLineChallengePlugin.completeChallenge, holding the flag
 * array, handler, cookie manager, web view and plugin call that it needs.
 */
package fr.velvivo.sharing;

import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

import java.util.function.BiConsumer;

/**
 * Adapts a two-argument callback to completeChallenge, forwarding the state captured at
 * construction.
 */
public final class ProbeConsumer implements BiConsumer {
    public final boolean[] flags;
    public final Handler handler;
    public final CookieManager cookies;
    public final WebView webView;
    public final PluginCall call;

    public ProbeConsumer(
        boolean[] flags,
        Handler handler,
        CookieManager cookies,
        WebView webView,
        PluginCall call
    ) {
        this.flags = flags;
        this.handler = handler;
        this.cookies = cookies;
        this.webView = webView;
        this.call = call;
    }

    @Override
    public void accept(Object succeeded, Object reason) {
        // The raw arguments are cast, so anything other than a Boolean and a String fails with
        // ClassCastException before completeChallenge runs.
        SafeLineChallengePlugin.completeChallenge(flags, handler, cookies, webView, call, (Boolean) succeeded,
                                                (String) reason);
    }
}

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
    public final PluginCall plugin;

    public ProbeConsumer(
        boolean[] flags,
        Handler handler,
        CookieManager cookies,
        WebView webView,
        PluginCall plugin
    ) {
        this.flags = flags;
        this.handler = handler;
        this.cookies = cookies;
        this.webView = webView;
        this.plugin = plugin;
    }

    @Override
    public void accept(Object succeeded, Object reason) {
        // The raw BiConsumer is unchecked: the first argument must be a Boolean and the second a
        // String or null, or a ClassCastException is thrown.
        SafeLineChallengePlugin.completeChallenge(flags, handler, cookies, webView, plugin, (Boolean) succeeded,
                                                (String) reason);
    }
}

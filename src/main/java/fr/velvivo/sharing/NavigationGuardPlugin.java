/*
 * Blocks WebView loads whose URL has no scheme or an intent, file, about, javascript or content
 * scheme by returning true; null leaves the load to Capacitor's default handling.
 */
package fr.velvivo.sharing;

import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "NavigationGuard")
public class NavigationGuardPlugin extends Plugin {

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        if (url == null) return null;
        String scheme = url.getScheme();
        if (scheme == null || scheme.isEmpty()) return true;
        // Locale.ROOT keeps "FILE" matching "file" under every device locale.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "intent":
            case "file":
            case "about":
            case "javascript":
            case "content":
                return true;
            default:
                return null;
        }
    }
}

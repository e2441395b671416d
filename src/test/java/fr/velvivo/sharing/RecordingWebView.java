package fr.velvivo.sharing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow, which keeps only the last load and evaluation, extended to keep
 * every one in order so the start can print them all (robolectric.properties installs it).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** A load ("load") or evaluation ("eval") a WebView was asked for. */
    public record Event(WebView webView, String kind, String text) {}

    private static final List<Event> EVENTS = new ArrayList<>();

    @RealObject private WebView realWebView;

    static synchronized List<Event> drain() {
        List<Event> events = new ArrayList<>(EVENTS);
        EVENTS.clear();
        return events;
    }

    private static synchronized void record(Event event) {
        EVENTS.add(event);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        record(new Event(realWebView, "load", url));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        record(new Event(realWebView, "eval", script));
    }
}

// Stand-in for Capacitor's Bridge (stubs/, see README): registers the plugin classes by their
// @CapacitorPlugin name, runs each call on the plugin thread, answers the WebView on the main
// thread and lets the plugins veto WebView loads.
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;

public class Bridge {
    private static final int FIRST_REQUEST_CODE = 0x4300;

    public final AppCompatActivity activity;
    public final WebView webView;
    public final MockCordovaInterfaceImpl cordovaInterface;
    public CordovaWebView cordovaWebView;
    public final CordovaPreferences preferences;
    public final App app = new App();
    public final MessageHandler msgHandler;
    public final HandlerThread handlerThread = new HandlerThread("CapacitorPlugins");
    public final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    public PluginCall pluginCallForLastActivity;
    public List<Object> webViewListeners = new ArrayList<>();
    private final Handler taskHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Bridge(AppCompatActivity activity, WebView webView, List<Class<? extends Plugin>> initialPlugins,
            List<Plugin> pluginInstances, MockCordovaInterfaceImpl cordovaInterface,
            org.apache.cordova.PluginManager cordovaPluginManager, CordovaPreferences preferences) {
        this.activity = activity;
        this.webView = webView;
        this.cordovaInterface = cordovaInterface;
        this.preferences = preferences;
        handlerThread.start();
        taskHandler = new Handler(handlerThread.getLooper());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return launchIntent(request.getUrl());
            }
        });
        msgHandler = new MessageHandler(this);
        try {
            for (Class<? extends Plugin> pluginClass : initialPlugins) {
                register(pluginClass.getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create a plugin", e);
        }
        for (Plugin plugin : pluginInstances) register(plugin);
    }

    private void register(Plugin plugin) {
        CapacitorPlugin annotation = plugin.getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation == null) {
            Logger.error("Plugin " + plugin.getClass().getName() + " has no @CapacitorPlugin name");
            return;
        }
        PluginHandle handle = new PluginHandle(plugin, annotation.name(), FIRST_REQUEST_CODE + plugins.size());
        plugin.attach(this, handle);
        plugins.put(annotation.name(), handle);
        plugin.load();
    }

    public Context getContext() {
        return activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The plugin whose activities are started with this request code, or null. */
    public PluginHandle getPluginWithRequestCode(int requestCode) {
        for (PluginHandle handle : plugins.values()) {
            if (handle.requestCode == requestCode) return handle;
        }
        return null;
    }

    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android");
            return;
        }
        taskHandler.post(() -> handle.invoke(methodName, call));
    }

    public void eval(String js) {
        mainHandler.post(() -> webView.evaluateJavascript(js, null));
    }

    /** Asks each plugin in turn; the first that answers decides, and none blocking lets it load. */
    public boolean launchIntent(Uri url) {
        for (PluginHandle handle : plugins.values()) {
            Boolean shouldOverride = handle.getInstance().shouldOverrideLoad(url);
            if (shouldOverride != null) return shouldOverride;
        }
        // Capacitor's bridge opens a URL outside the app's own host in another app and returns
        // true; this stub lets the WebView load every URL that no plugin vetoed.
        return false;
    }

    public static class Builder {
        public Bundle instanceState;
        public final ArrayList<Class<? extends Plugin>> plugins = new ArrayList<>();
        public final List<Plugin> pluginInstances = new ArrayList<>();
        public final AppCompatActivity activity;
        public final List<Object> webViewListeners = new ArrayList<>();

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }
    }
}

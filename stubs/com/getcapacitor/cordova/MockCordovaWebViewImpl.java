// Stand-in for Capacitor's MockCordovaWebViewImpl (stubs/, see README). With no Cordova plugins
// there is nothing to tell of the lifecycle.
package com.getcapacitor.cordova;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;

public class MockCordovaWebViewImpl implements CordovaWebView {
    private PluginManager pluginManager;

    public MockCordovaWebViewImpl(Context context) {}

    public void init(MockCordovaInterfaceImpl cordova, List<Object> pluginEntries, CordovaPreferences preferences,
            WebView webView) {
        // The entries and preferences are ignored, so no Cordova plugin is loaded; Capacitor's
        // version builds its plugin manager from them.
        pluginManager = new PluginManager();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void handleStart() {}

    @Override
    public void handleResume(boolean keepRunning) {}

    @Override
    public void handlePause(boolean keepRunning) {}

    @Override
    public void handleStop() {}

    @Override
    public void handleDestroy() {}

    @Override
    public void onNewIntent(Intent intent) {}
}

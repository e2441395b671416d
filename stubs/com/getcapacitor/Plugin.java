// Stand-in for Capacitor's Plugin (stubs/, see README): the base of every bridge plugin, with the
// activity-result routing and the lifecycle hooks MainActivity forwards.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.ActivityCallback;

import java.lang.reflect.Method;

public class Plugin {
    private static final String CALLBACK_KEY = "activityCallback";

    protected Bridge bridge;
    private PluginHandle handle;
    private PluginCall savedCall;
    private String activityCallback;

    void attach(Bridge bridge, PluginHandle handle) {
        this.bridge = bridge;
        this.handle = handle;
    }

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    /** Starts the activity; its result goes to the @ActivityCallback method named here. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        getActivity().startActivityForResult(intent, handle.requestCode);
        saveCall(call);
        activityCallback = callbackName;
        bridge.pluginCallForLastActivity = call;
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        String callbackName = activityCallback;
        PluginCall call = savedCall;
        activityCallback = null;
        savedCall = null;
        if (callbackName == null) return;
        try {
            Method method = getClass().getDeclaredMethod(callbackName, PluginCall.class, ActivityResult.class);
            if (!method.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(callbackName);
            method.setAccessible(true);
            method.invoke(this, call, new ActivityResult(resultCode, data));
        } catch (ReflectiveOperationException e) {
            Logger.error("Unable to deliver the activity result to " + callbackName, e);
        }
    }

    /** The pending activity callback, or null when no activity result is awaited. */
    public Bundle saveInstanceState() {
        if (activityCallback == null) return null;
        Bundle state = new Bundle();
        state.putString(CALLBACK_KEY, activityCallback);
        return state;
    }

    public void restoreState(Bundle state) {
        activityCallback = state.getString(CALLBACK_KEY);
    }

    /** True blocks the WebView load, false lets it go on, null leaves it to the other plugins. */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }

    public void handleOnStart() {}

    public void handleOnRestart() {}

    public void handleOnResume() {}

    public void handlePause() {}

    public void handleOnStop() {}

    public void handleOnDestroy() {}

    public void handleOnNewIntent(Intent intent) {}

    public void handleOnConfigurationChanged(Configuration newConfig) {}

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}

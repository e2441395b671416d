// Stand-in for Capacitor's MockCordovaInterfaceImpl (stubs/, see README). The app has no Cordova
// plugins, so nothing waits for a result or a permission here.
package com.getcapacitor.cordova;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.PluginManager;
import org.json.JSONException;

public class MockCordovaInterfaceImpl {
    public MockCordovaInterfaceImpl(AppCompatActivity activity) {}

    public void restoreInstanceState(Bundle savedInstanceState) {}

    public void onCordovaInit(PluginManager pluginManager) {}

    /** The Cordova plugin waiting for an activity result; there is none. */
    public Object getActivityResultCallback() {
        return null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        return false;
    }
}

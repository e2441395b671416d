// Stand-in for Cordova's CordovaWebView (stubs/, see README): the lifecycle MainActivity forwards.
package org.apache.cordova;

import android.content.Intent;

public interface CordovaWebView {
    void handleStart();

    void handleResume(boolean keepRunning);

    void handlePause(boolean keepRunning);

    void handleStop();

    void handleDestroy();

    void onNewIntent(Intent intent);
}

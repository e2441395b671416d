// Stand-in for Capacitor's App (stubs/, see README): whether the app is in the foreground, and
// who is told when that changes.
package com.getcapacitor;

public class App {

    public interface AppStatusChangeListener {
        void onAppStatusChanged(boolean isActive);
    }

    public boolean isActive;
    public AppStatusChangeListener statusChangeListener;
}

// Stand-in for Cordova's CordovaPreferences (stubs/, see README): the <preference> values of
// res/xml/config.xml, which this app does not ship, so every preference has its default.
package org.apache.cordova;

public class CordovaPreferences {

    public boolean getBoolean(String name, boolean defaultValue) {
        return defaultValue;
    }
}

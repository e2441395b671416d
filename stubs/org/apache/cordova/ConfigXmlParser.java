// Stand-in for Cordova's ConfigXmlParser (stubs/, see README). The app ships no res/xml/config.xml:
// no preferences and no Cordova plugin entries.
package org.apache.cordova;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConfigXmlParser {
    private final CordovaPreferences preferences = new CordovaPreferences();
    private final List<Object> pluginEntries = new ArrayList<>();

    public void parse(Context context) {}

    public CordovaPreferences getPreferences() {
        return preferences;
    }

    public List<Object> getPluginEntries() {
        return pluginEntries;
    }
}

// Stand-in for Capacitor's PluginManager (stubs/, see README): the plugin classes listed in the
// asset capacitor.plugins.json, as [{"classpath": "..."}].
package com.getcapacitor;

import android.content.res.AssetManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PluginManager {
    private final AssetManager assets;

    public PluginManager(AssetManager assets) {
        this.assets = assets;
    }

    public List<Class<? extends Plugin>> loadPluginClasses() throws PluginLoadException {
        List<Class<? extends Plugin>> classes = new ArrayList<>();
        try (InputStream in = assets.open("capacitor.plugins.json")) {
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                String classpath = entries.getJSONObject(i).getString("classpath");
                classes.add(Class.forName(classpath).asSubclass(Plugin.class));
            }
        } catch (Exception e) {
            // One message covers a missing asset, bad JSON or an unknown class; Capacitor gives
            // each its own.
            throw new PluginLoadException("Could not load the plugin list", e);
        }
        return classes;
    }
}

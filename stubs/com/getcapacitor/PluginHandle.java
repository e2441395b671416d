// Stand-in for Capacitor's PluginHandle (stubs/, see README): a registered plugin, its name and
// the request code its activities are started with.
package com.getcapacitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginHandle {
    private final Plugin instance;
    private final String id;
    final int requestCode;

    PluginHandle(Plugin instance, String id, int requestCode) {
        this.instance = instance;
        this.id = id;
        this.requestCode = requestCode;
    }

    public Plugin getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    void invoke(String methodName, PluginCall call) {
        for (Method method : instance.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(PluginMethod.class)) continue;
            try {
                method.invoke(instance, call);
            } catch (InvocationTargetException e) {
                // An exception from the plugin method goes back to the web app as a rejection
                // here; Capacitor's bridge logs it and rethrows.
                call.reject(String.valueOf(e.getCause()));
            } catch (IllegalAccessException e) {
                call.reject(e.toString());
            }
            return;
        }
        call.reject("No method " + methodName + " on plugin " + id);
    }
}

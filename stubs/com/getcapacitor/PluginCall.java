// Stand-in for Capacitor's PluginCall (stubs/, see README): one call from the web app, answered
// once through the bridge's message handler.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final MessageHandler msgHandler;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(MessageHandler msgHandler, String pluginId, String callbackId, String methodName, JSObject data) {
        this.msgHandler = msgHandler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        // Sends an empty result object, whereas Capacitor's resolve() with no argument sends null
        // data.
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        // Hands the JSObject straight to the handler; Capacitor wraps it in a PluginResult first.
        msgHandler.sendResponseMessage(this, result, null);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, Exception error) {
        reject(message, null, error);
    }

    public void reject(String message, String code, Exception error) {
        if (error != null) Logger.error(message, error);
        JSObject errorResult = new JSObject();
        errorResult.put("message", message);
        if (code != null) errorResult.put("code", code);
        msgHandler.sendResponseMessage(this, null, errorResult);
    }
}

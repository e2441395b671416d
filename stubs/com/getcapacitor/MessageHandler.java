// Stand-in for Capacitor's MessageHandler (stubs/, see README). The web app posts
// {"callbackId","pluginId","methodName","options"} to window.androidBridge.postMessage; each
// answer goes back as window.Capacitor.fromNative({callbackId, pluginId, methodName, success,
// data | error}).
package com.getcapacitor;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    private final Bridge bridge;

    public MessageHandler(Bridge bridge) {
        this.bridge = bridge;
        bridge.webView.addJavascriptInterface(this, "androidBridge");
    }

    @JavascriptInterface
    public void postMessage(String jsonStr) {
        try {
            JSObject message = new JSObject(jsonStr);
            JSONObject options = message.optJSONObject("options");
            // Capacitor also routes Cordova calls and JavaScript errors by a type field; this stub
            // reads only plugin calls, and a message without pluginId, callbackId or methodName is
            // only logged.
            PluginCall call = new PluginCall(this, message.getString("pluginId"), message.getString("callbackId"),
                    message.getString("methodName"), new JSObject(options == null ? "{}" : options.toString()));
            bridge.callPluginMethod(call.getPluginId(), call.getMethodName(), call);
        } catch (JSONException e) {
            Logger.error("Unable to read the bridge message", e);
        }
    }

    public void sendResponseMessage(PluginCall call, JSObject result, JSObject error) {
        JSObject message = new JSObject();
        message.put("callbackId", call.getCallbackId());
        message.put("pluginId", call.getPluginId());
        message.put("methodName", call.getMethodName());
        message.put("success", error == null);
        message.put(error == null ? "data" : "error", error == null ? result : error);
        bridge.eval("window.Capacitor.fromNative(" + message + ")");
    }
}

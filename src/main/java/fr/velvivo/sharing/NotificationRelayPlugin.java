/*
 * Starts and stops NotificationRelayService. start checks the API origin and relay token with
 * NativeUrlPolicy, seals the token with UploadJobStore.credentialSealer and commits origin and
 * sealed token to the velvivo.relay preferences before sending the START intent. Each failure
 * after the input checks clears the relay credentials through
 * UploadJobStore.clearRelayCredentials. stop only sends a STOP intent.
 */
package fr.velvivo.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NotificationRelay")
public class NotificationRelayPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        String apiOrigin = call.getString("apiOrigin", null);
        String token = call.getString("relayToken", null);
        String origin = NativeUrlPolicy.normalizeHttpsOrigin(apiOrigin);
        token = NativeUrlPolicy.normalizeRelayToken(token);
        // A missing origin and one refused by NativeUrlPolicy both take this path.
        if (origin == null || origin.isEmpty()) {
            call.reject("apiOrigin is required");
            return;
        }
        // A null token here means normalizeRelayToken refused the format.
        if (token == null) {
            call.reject("relayToken has an invalid format");
            return;
        }

        Context context = getContext();
        // The already normalized values are run through the policy again, and storing proceeds
        // only if both still pass.
        String safeOrigin = NativeUrlPolicy.normalizeHttpsOrigin(origin);
        String safeToken = NativeUrlPolicy.normalizeRelayToken(token);
        boolean persisted;
        if (safeOrigin != null && safeToken != null) {
            // A null sealed value means the token could not be sealed, and then nothing is stored.
            String sealedToken = UploadJobStore.credentialSealer.seal(safeToken);
            if (sealedToken != null) {
                // commit writes synchronously and returns whether it succeeded, which decides the
                // persisted flag.
                persisted = context.getSharedPreferences("velvivo.relay", Context.MODE_PRIVATE)
                    .edit()
                    .putString("credentialOrigin", safeOrigin)
                    .putString("credentialToken", sealedToken)
                    .commit();
                if (!persisted) {
                    Log.w("VelviVoRelay", "could not persist sealed relay credential");
                    UploadJobStore.clearRelayCredentials(context);
                }
            } else {
                Log.w("VelviVoRelay", "could not seal relay credential; refusing to start relay");
                UploadJobStore.clearRelayCredentials(context);
                persisted = false;
            }
        } else {
            Log.w("VelviVoRelay", "refusing unsafe relay credential");
            UploadJobStore.clearRelayCredentials(context);
            persisted = false;
        }
        // The service is started only after the sealed credential is stored.
        if (!persisted) {
            call.reject("relay credential could not be stored securely");
            return;
        }
        Intent intent = new Intent(getContext(), NotificationRelayService.class);
        intent.setAction("fr.velvivo.sharing.relay.START");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(intent);
            else getContext().startService(intent);
        } catch (RuntimeException exception) {
            UploadJobStore.clearRelayCredentials(getContext());
            call.resolve(result(false));
            return;
        }
        call.resolve(result(true));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), NotificationRelayService.class);
        intent.setAction("fr.velvivo.sharing.relay.STOP");
        try {
            // A failed stop is ignored and the call still resolves.
            getContext().startService(intent);
        } catch (RuntimeException ignored) {}
        call.resolve(result(true));
    }

    /**
     * Both start and stop reply with this single started field.
     */
    private JSObject result(boolean started) {
        JSObject result = new JSObject();
        result.put("started", started);
        return result;
    }
}

/*
 * Exposes the native upload queue to the web layer. enqueue checks the API origin and both tokens,
 * then hands the job as JSON to NativeUploadService in a START intent, starting it as a foreground
 * service on Android O and later. getStatus reads the jobs kept by UploadJobStore, restarts the
 * service when work is pending but the service flag says it is not running, and reports per-job
 * progress. cancelAll, acknowledgeTerminal, updateCredentials and getCredentials act on
 * UploadJobStore's jobs and credentials and on NativeUploadService's static fields, which are the
 * only state the plugin shares with the service.
 */
package fr.velvivo.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge surface for the native upload queue kept by UploadJobStore and run by
 * NativeUploadService.
 */
@CapacitorPlugin(name = "NativeUpload")
public class NativeUploadPlugin extends Plugin {

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject result = new JSObject();
        // Reported as supported without any check.
        result.put("supported", true);
        call.resolve(result);
    }

    @PluginMethod
    public void enqueue(PluginCall call) {
        // A missing job rejects the call before any other argument is read.
        JSObject job = call.getObject("job", null);
        if (job == null) {
            call.reject("job is required");
            return;
        }
        String apiOrigin = call.getString("apiOrigin", null);
        String accessToken = call.getString("accessToken", null);
        String refreshToken = call.getString("refreshToken", null);
        // The origin is normalized before the check, so a value that NativeUrlPolicy refuses fails
        // the same way as a missing one.
        String normalizedOrigin = NativeUrlPolicy.normalizeHttpsOrigin(apiOrigin);
        // All three values must be present; any one missing rejects with the same message.
        if (normalizedOrigin == null || accessToken == null || refreshToken == null) {
            call.reject("apiOrigin, accessToken and refreshToken are required");
            return;
        }
        Intent intent = new Intent(getContext(), NativeUploadService.class);
        intent.setAction("fr.velvivo.sharing.upload.START");
        intent.putExtra("apiOrigin", normalizedOrigin);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("refreshToken", refreshToken);
        // The job travels as a JSON string extra; encryptionKey is added only when the caller
        // gives one.
        intent.putExtra("job", job.toString());
        String encryptionKey = call.getString("encryptionKey", null);
        if (encryptionKey != null) {
            intent.putExtra("encryptionKey", encryptionKey);
        }
        try {
            // From Android O on, the service is started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
        } catch (Exception exception) {
            // A refused start rejects the call with the platform message and the job is not handed
            // over.
            call.reject("Upload service refused: " + exception.getMessage(), exception);
            return;
        }
        JSObject result = new JSObject();
        result.put("queued", true);
        // queued means only that the service accepted the start intent.
        call.resolve(result);
    }

    /**
     * Reports every stored job with its progress, and the share result and key of jobs
     * whose share completed successfully. Restarts the service when work is pending but
     * the service is not running.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        java.util.ArrayList<UploadJob> jobs = UploadJobStore.loadRunnableJobs(getContext());
        boolean active = UploadJobStore.hasPendingWork(jobs);
        // The restart intent carries no job or credential extras.
        if (active && !NativeUploadService.serviceActive.get()) {
            Intent intent = new Intent(getContext(), NativeUploadService.class);
            intent.setAction("fr.velvivo.sharing.upload.START");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(intent);
                } else {
                    getContext().startService(intent);
                }
            } catch (Exception ignored) {}
        }
        JSONArray jobsJson = new JSArray();
        for (UploadJob job : jobs) {
            JSONObject entry = new JSONObject();
            try {
                entry.put("jobId", job.jobId);
                entry.put("shareId", job.shareId);
                entry.put("uri", job.uri.toString());
                entry.put("name", job.name);
                if (job.relativePath != null) entry.put("relativePath", job.relativePath);
                // One transferred value feeds both percent and uploadedBytes, so the two figures
                // agree within one entry.
                long transferred = NativeUploadService.uploadedBytes(job);
                entry.put("percent", job.percentComplete(transferred));
                entry.put("nextChunk", job.nextChunk);
                entry.put("totalChunks", job.chunking.chunkCount);
                entry.put("uploadedBytes", job.estimateUploadedBytes(transferred));
                entry.put("totalBytes", job.chunking.fileSize);
                entry.put("done", job.done);
                entry.put("failed", job.failed);
                entry.put("completeShare", job.completeShare);
                entry.put("shareFinalized", job.shareFinalized);
                entry.put("shareSucceeded", job.shareSucceeded);
                // Share result and key are reported only when completeShare, shareFinalized and
                // shareSucceeded are all true.
                if (job.completeShare && job.shareFinalized && job.shareSucceeded) {
                    if (job.completedShare != null) entry.put("completedShare", job.completedShare);
                    // The key is encoded as URL-safe Base64 without padding or line breaks.
                    String e2eKey = job.key == null
                        ? null
                        : Base64.encodeToString(
                              job.key,
                              Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
                          );
                    if (e2eKey != null) entry.put("e2eKey", e2eKey);
                }
            } catch (Exception ignored) {
                // An entry that fails to build is left out instead of failing the whole status
                // call.
                continue;
            }
            jobsJson.put(entry);
        }
        JSObject result = new JSObject();
        result.put("jobs", jobsJson);
        result.put("active", active);
        call.resolve(result);
    }

    @PluginMethod
    public void cancelAll(PluginCall call) {
        // Flag a running service to stop before the stored queue is cleared.
        NativeUploadService running = NativeUploadService.instance;
        if (running != null) {
            // The flag is set before the queue is cleared.
            running.stopRequested = true;
        }
        UploadJobStore.clearJobs(getContext());
        // Also drop the stored API credentials.
        UploadJobStore.clearApiCredentials(getContext());
        // A STOP intent is sent and stopService is called; failures of either are ignored and the
        // call always resolves.
        Intent intent = new Intent(getContext(), NativeUploadService.class);
        intent.setAction("fr.velvivo.sharing.upload.STOP");
        try {
            getContext().startService(intent);
        } catch (Exception ignored) {}
        try {
            getContext().stopService(new Intent(getContext(), NativeUploadService.class));
        } catch (Exception ignored) {}
        call.resolve();
    }

    /**
     * Clears the stored queue only if it is not empty and has no pending work. Check
     * and clear happen while holding the UploadJobStore class lock.
     */
    @PluginMethod
    public void acknowledgeTerminal(PluginCall call) {
        JSObject result = new JSObject();
        boolean acknowledged = false;
        Context context = getContext();
        // Code that also locks UploadJobStore.class cannot change the queue between the check and
        // the clear.
        synchronized (UploadJobStore.class) {
            java.util.ArrayList<UploadJob> jobs = UploadJobStore.loadAllJobs(context);
            // An empty queue returns acknowledged false, so a second call after a clear reports
            // false.
            if (!jobs.isEmpty() && !UploadJobStore.hasPendingWork(jobs)) {
                UploadJobStore.clearJobs(context);
                acknowledged = true;
            }
        }
        result.put("acknowledged", acknowledged);
        call.resolve(result);
    }

    /** Updates the stored API credentials. */
    @PluginMethod
    public void updateCredentials(PluginCall call) {
        String accessToken = call.getString("accessToken", null);
        String refreshToken = call.getString("refreshToken", null);
        String normalizedOrigin = NativeUrlPolicy.normalizeHttpsOrigin(call.getString("apiOrigin", null));
        JSObject result = new JSObject();
        // Invalid or missing input resolves with stored false rather than rejecting.
        if (normalizedOrigin == null || accessToken == null || refreshToken == null) {
            result.put("stored", false);
            call.resolve(result);
            return;
        }
        // Credentials are not created from scratch; they are only stored when jobs are
        // pending or credentials are already stored.
        if (
            !UploadJobStore.hasPendingJobs(getContext()) &&
            UploadJobStore.loadCredentials(getContext()) == null
        ) {
            result.put("stored", false);
            call.resolve(result);
            return;
        }
        // The normalized origin is stored, not the raw value the caller passed.
        UploadJobStore.saveCredentials(
            getContext(),
            normalizedOrigin,
            accessToken,
            refreshToken
        );
        result.put("stored", true);
        call.resolve(result);
    }

    @PluginMethod
    public void getCredentials(PluginCall call) {
        kotlin.Triple<String, String, String> credentials = UploadJobStore.loadCredentials(getContext());
        JSObject result = new JSObject();
        // Only the two tokens are returned; the first value of the triple is not sent back, and
        // without stored credentials the result is an empty object.
        if (credentials != null) {
            result.put("accessToken", credentials.getSecond());
            result.put("refreshToken", credentials.getThird());
        }
        call.resolve(result);
    }
}

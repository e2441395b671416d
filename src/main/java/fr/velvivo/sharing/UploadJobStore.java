/*
 * Keeps the upload queue, per-job encryption keys and API credentials in the private preferences
 * file "velvivo.uploads", with relay credentials in "velvivo.relay". The queue is one JSON array
 * under "jobs"; each job key is Base64-encoded, sealed with jobKeySealer and stored under
 * "jobKey.<jobId>", and the access and refresh tokens are sealed the same way. enqueue adds jobs,
 * saveProgress patches a job's nextChunk, finishShare and markShareFailed settle every job of a
 * share, and loadJobs rebuilds UploadJob objects, reopening keys and marking a job failed when a
 * key it still needs cannot be opened. Most queue methods are static synchronized, so they run one
 * at a time within a process. The class also sets up notification channels and checks https URIs
 * and origins.
 */
package fr.velvivo.sharing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Triple;

public abstract class UploadJobStore {
    public static final KeystoreSealer credentialSealer = new KeystoreSealer("velvivo.relay.credential");
    /**
     * Seals both the per-job keys and the API access and refresh tokens; callers here treat a null
     * from seal or open as failure.
     */
    public static final KeystoreSealer jobKeySealer = new KeystoreSealer("velvivo.upload.jobkey");

    public static synchronized void enqueue(NativeUploadService service, UploadJob job) {
        ArrayList<UploadJob> jobs = loadRunnableJobs(service);
        // A finished queue is dropped unless the new job belongs to one of its shares.
        if (!jobs.isEmpty() && !hasPendingWork(jobs)) {
            boolean currentShare = false;
            for (UploadJob current : jobs) if (current.shareId.equals(job.shareId)) currentShare = true;
            if (!currentShare) {
                clearJobs(service);
                jobs.clear();
            }
        }
        for (UploadJob current : jobs) {
            // A duplicate jobId returns before anything is written, so the queued copy keeps its
            // nextChunk and its stored key.
            if (current.jobId.equals(job.jobId)) {
                Log.i("VelviVoUpload", "Upload already queued, keeping its progress");
                return;
            }
        }
        jobs.add(job);
        String encodedKey = job.key == null ? null : Base64.encodeToString(job.key, Base64.NO_WRAP);
        if (encodedKey != null) {
            String sealedKey = jobKeySealer.seal(encodedKey);
            // On a sealing failure the job was only added to the in-memory list, so neither the
            // job nor its key is saved.
            if (sealedKey == null) {
                Log.e("VelviVoUpload", "Upload key could not be sealed");
                return;
            }
            // The key is written before saveJobs so that a later loadJobs can find
            // "jobKey.<jobId>" for the saved job; apply updates the in-memory preferences at once
            // and writes to disk later.
            service.getSharedPreferences("velvivo.uploads", Context.MODE_PRIVATE)
                .edit().putString("jobKey." + job.jobId, sealedKey).apply();
        }
        saveJobs(service, jobs);
    }

    public static synchronized void clearJobs(Context context) {
        SharedPreferences.Editor editor = uploadPrefs(context).edit();
        SharedPreferences prefs = context.getSharedPreferences("velvivo.uploads", Context.MODE_PRIVATE);
        // Removes every sealed job key, not just the keys of jobs in the list, so no key survives
        // the queue.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("jobKey.")) editor.remove(key);
        }
        editor.remove("jobs").apply();
    }

    public static void clearRelayCredentials(Context context) {
        // Uses its own preferences file and apply, so the removal reaches disk asynchronously.
        context.getSharedPreferences("velvivo.relay", Context.MODE_PRIVATE)
            .edit()
            .remove("credentialOrigin")
            .remove("credentialToken")
            .apply();
    }

    public static synchronized void clearApiCredentials(Context context) {
        // commit writes synchronously, so later reads in loadCredentials or saveCredentials see
        // the removal.
        uploadPrefs(context).edit().remove("apiOrigin").remove("accessToken").remove("refreshToken").commit();
    }

    public static void createNotificationChannels(Context context) {
        // Channels exist only from Android O; on older versions nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel general = new NotificationChannel(NotificationChannels.GENERAL,
            context.getString(R.string.general_channel_name), NotificationManager.IMPORTANCE_HIGH);
        general.setDescription(context.getString(R.string.general_channel_description));
        // Private lock-screen visibility hides notification content on a locked screen.
        general.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(general);
        NotificationChannel channel = new NotificationChannel(NotificationChannels.TRANSFERS,
            context.getString(R.string.transfers_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(
            context.getString(R.string.transfers_channel_description)
        );
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
        NotificationChannel relay = SystemHelper.createChannel(context.getString(R.string.relay_channel_name));
        relay.setDescription(context.getString(R.string.relay_channel_description));
        relay.setShowBadge(false);
        manager.createNotificationChannel(relay);
        // Removes the default channel that SystemHelper reports, leaving only the app's own
        // channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SystemHelper.getDefaultChannel(manager) != null) {
            SystemHelper.deleteDefaultChannel(manager);
        }
    }

    public static boolean hasPendingJobs(Context context) {
        String json = uploadPrefs(context).getString("jobs", null);
        if (json == null) return false;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                // Reads the raw JSON, so no keys are unsealed. Example: {"done":true} with no
                // share fields counts as pending, because completeShare defaults to true and
                // shareFinalized to false.
                boolean fileWork = !item.optBoolean("done", false) &&
                    !item.optBoolean("failed", false);
                boolean shareWork = item.optBoolean("completeShare", true) &&
                    !item.optBoolean("shareFinalized", false);
                if (fileWork || shareWork) return true;
            }
            return false;
        } catch (Exception error) {
            // An unreadable queue is reported as pending rather than empty.
            return true;
        }
    }

    public static boolean hasPendingWork(ArrayList<UploadJob> jobs) {
        // Same rule as hasPendingJobs, applied to loaded jobs: a file still uploading, or a share
        // that must be completed but is not finalized.
        for (UploadJob job : jobs) if ((!job.done && !job.failed) ||
            (job.completeShare && !job.shareFinalized)) return true;
        return false;
    }

    public static synchronized ArrayList<UploadJob> loadAllJobs(Context context) {
        return loadJobs(context, true);
    }

    public static synchronized ArrayList<UploadJob> loadJobs(
            Context context,
            boolean includeFinished
    ) {
        ArrayList<UploadJob> result = new ArrayList<>();
        // includeFinished does not filter the list; every job with a jobId is returned, and the
        // flag only decides which encrypted jobs get their keys opened.
        String raw = uploadPrefs(context).getString("jobs", null);
        if (raw == null) return result;
        try {
            JSONArray array = new JSONArray(raw);
            boolean repairRequired = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String jobId = json.optString("jobId", null);
                // Entries without a jobId are skipped, so a repair save below drops them from the
                // stored queue.
                if (jobId == null) continue;
                boolean publishedResult = json.optBoolean("done", false) &&
                    json.optBoolean("completeShare", true) &&
                    json.optBoolean("shareFinalized", false) &&
                    json.optBoolean("shareSucceeded", false);
                String preparedKey = null;
                // Encrypted jobs need their stored key; a missing key fails the job unless it is no longer needed.
                if (json.optInt("encryptionChunkSize", 0) > 0 &&
                        !json.optBoolean("failed", false) &&
                        (!json.optBoolean("done", false) ||
                            json.optBoolean("completeShare", true)) &&
                        (includeFinished || publishedResult)) {
                    SharedPreferences prefs = context.getSharedPreferences(
                        "velvivo.uploads",
                        Context.MODE_PRIVATE
                    );
                    preparedKey = jobKeySealer.open(prefs.getString("jobKey." + jobId, null));
                    if (preparedKey == null) {
                        boolean done = json.optBoolean("done", false);
                        boolean shareAwaitingPublication =
                            json.optBoolean("completeShare", true) &&
                            !json.optBoolean("shareFinalized", false) &&
                            json.optBoolean("sendKeyOnComplete", false);
                        // Example: done is true, completeShare defaults to true, shareFinalized is
                        // false and sendKeyOnComplete is true, so the share still awaits the key
                        // and the job is marked failed; without sendKeyOnComplete it stays done
                        // with only a warning.
                        if (done && !shareAwaitingPublication) {
                            Log.w("VelviVoUpload", "Retained upload key unavailable");
                        } else {
                            json.put("failed", true);
                            repairRequired = true;
                            Log.w("VelviVoUpload", "Required upload key unavailable");
                        }
                    }
                }
                result.add(UploadJob.fromJson(preparedKey, json));
            }
            // Writes the failed flags back so the next load does not need to repeat the repair.
            if (repairRequired) saveJobs(context, result);
            return result;
        } catch (Exception error) {
            Log.w("VelviVoUpload", "Upload queue could not be read");
            // A queue that cannot be parsed, including an entry that is not a JSON object, is
            // wiped along with every stored key, and the caller gets an empty list.
            clearJobs(context);
            return new ArrayList<>();
        }
    }

    public static synchronized Triple<String, String, String> loadCredentials(Context context) {
        SharedPreferences prefs = uploadPrefs(context);
        String origin = prefs.getString("apiOrigin", null);
        String accessToken = jobKeySealer.open(prefs.getString("accessToken", null));
        String refreshToken = jobKeySealer.open(prefs.getString("refreshToken", null));
        origin = NativeUrlPolicy.normalizeHttpsOrigin(origin);
        // All three values must be usable; if any one is missing, cannot be opened or has a
        // rejected origin, all stored API credentials are removed so no partial set remains.
        if (origin == null || accessToken == null || refreshToken == null) {
            clearApiCredentials(context);
            return null;
        }
        // The order is origin, access token, refresh token.
        return new Triple<>(origin, accessToken, refreshToken);
    }

    public static synchronized ArrayList<UploadJob> loadRunnableJobs(Context context) {
        return loadJobs(context, false);
    }

    public static synchronized void markShareFailed(Context context, String shareId) {
        ArrayList<UploadJob> jobs = loadAllJobs(context);
        SharedPreferences.Editor editor = context.getSharedPreferences(
            "velvivo.uploads",
            Context.MODE_PRIVATE
        ).edit();
        for (UploadJob item : jobs) {
            if (item.shareId.equals(shareId)) {
                item.failed = true;
                // The key is removed and failed is set on every job of the share, so none of them
                // can be resumed.
                editor.remove("jobKey." + item.jobId);
            }
        }
        // Key removals are committed before the updated job list is saved.
        editor.commit();
        saveJobs(context, jobs);
    }

    public static synchronized void finishShare(
            Context context,
            String shareId,
            boolean success,
            JSONObject publishedLink
    ) {
        ArrayList<UploadJob> jobs = loadAllJobs(context);
        SharedPreferences.Editor editor = context.getSharedPreferences(
            "velvivo.uploads",
            Context.MODE_PRIVATE
        ).edit();
        for (UploadJob item : jobs) {
            if (!item.shareId.equals(shareId)) continue;
            // Only jobs that complete the share record its outcome; the published link is kept
            // only on success.
            if (item.completeShare) {
                item.shareFinalized = true;
                item.shareSucceeded = success;
                item.completedShare = success ? publishedLink : null;
            }
            // Example: success is true, so a completeShare job keeps its key and a plain file job
            // in the same share loses it; on failure every key of the share is removed.
            if (!success || !item.completeShare) {
                editor.remove("jobKey." + item.jobId);
            }
        }
        editor.commit();
        saveJobs(context, jobs);
    }

    public static void saveJobs(Context context, ArrayList<UploadJob> jobs) {
        JSONArray array = new JSONArray();
        for (UploadJob job : jobs) {
            try {
                // A job that fails to serialize is left out, so it disappears from the stored
                // queue once the array is written.
                array.put(job.toStateJson());
            } catch (Exception error) {
                Log.w("VelviVoUpload", "Upload job could not be saved");
            }
        }
        // Not synchronized itself, so callers outside the synchronized methods must not interleave
        // it with other queue writes.
        uploadPrefs(context).edit().putString("jobs", array.toString()).commit();
    }

    public static synchronized void saveProgress(
            NativeUploadService service,
            String jobId,
            int nextChunk
    ) {
        // Edits the stored JSON directly, so other fields are untouched and no job is rebuilt or
        // key unsealed.
        String raw = service.getSharedPreferences("velvivo.uploads", Context.MODE_PRIVATE)
            .getString("jobs", null);
        if (raw == null) return;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Only the first entry with this jobId is updated; an unknown jobId writes
                // nothing.
                if (item != null && jobId.equals(item.optString("jobId", null))) {
                    item.put("nextChunk", nextChunk);
                    service.getSharedPreferences("velvivo.uploads", Context.MODE_PRIVATE)
                        .edit().putString("jobs", array.toString()).commit();
                    return;
                }
            }
        } catch (Exception error) {
            Log.w("VelviVoUpload", "Upload progress could not be saved");
        }
    }

    public static synchronized void saveCredentials(
        Context context,
        String origin,
        String accessToken,
        String refreshToken
    ) {
        String canonicalOrigin = NativeUrlPolicy.normalizeHttpsOrigin(origin);
        // A rejected origin also removes any previously stored credentials.
        if (canonicalOrigin == null) {
            Log.e("VelviVoUpload", "refusing unsafe API origin");
            clearApiCredentials(context);
            return;
        }
        String sealedAccess = jobKeySealer.seal(accessToken);
        String sealedRefresh = jobKeySealer.seal(refreshToken);
        // If either token cannot be sealed, nothing is written and the previously stored
        // credentials stay as they were.
        if (sealedAccess == null || sealedRefresh == null) {
            Log.e("VelviVoUpload", "cannot seal upload credentials; background upload unavailable");
            return;
        }
        uploadPrefs(context).edit()
            .putString("apiOrigin", canonicalOrigin)
            .putString("accessToken", sealedAccess)
            .putString("refreshToken", sealedRefresh)
            .commit();
    }

    /**
     * Makes the notification channels before the service's first notification, and gives a
     * service started without a job the stored queue, so its notification shows it.
     */
    public static synchronized void onServiceStarted(NativeUploadService service) {
        createNotificationChannels(service);
        if (service.queue.isEmpty()) service.queue = loadAllJobs(service);
    }

    /** Upload settings. Nothing in the app writes them yet, so every read gives its default. */
    public static SharedPreferences loadSettings(Context context) {
        return uploadPrefs(context);
    }

    /** Whether the queue may wait for a network instead of pausing; on unless turned off. */
    public static boolean allowsNetworkWait(SharedPreferences settings) {
        return settings.getBoolean("allowNetworkWait", true);
    }

    public static SharedPreferences uploadPrefs(Context context) {
        // Same file that other methods here open by name, so all their reads and writes share one
        // store.
        return context.getSharedPreferences("velvivo.uploads", Context.MODE_PRIVATE);
    }

    public static URI parseSecureUri(String value) throws URISyntaxException {
        // The length limit is checked before trimming; null and over-long values fail with the
        // invalid-endpoint reason.
        if (value == null || value.length() > 2048) throw new URISyntaxException(String.valueOf(value), "webdav.error.invalidEndpoint");
        // normalize resolves "." and ".." path segments before the checks below.
        URI uri = new URI(value.trim()).normalize();
        // The scheme must be https, in any letter case.
        if (!"https".equalsIgnoreCase(uri.getScheme())) throw new URISyntaxException(value, "webdav.error.https");
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null) throw new URISyntaxException(value, "webdav.error.invalidEndpoint");
        return uri;
    }

    public static boolean isSameOrigin(URI first, URI second) {
        if (first == null) return false;
        String firstScheme = first.getScheme();
        String secondScheme = second.getScheme();
        if (firstScheme == null || secondScheme == null || !firstScheme.equalsIgnoreCase(secondScheme)) return false;
        String firstHost = first.getHost();
        String secondHost = second.getHost();
        if (firstHost == null || secondHost == null || !firstHost.equalsIgnoreCase(secondHost)) return false;
        int firstPort = first.getPort() >= 0 ? first.getPort() : ("https".equalsIgnoreCase(first.getScheme()) ? 443 : 80);
        int secondPort = second.getPort() >= 0 ? second.getPort() : ("https".equalsIgnoreCase(second.getScheme()) ? 443 : 80);
        return firstPort == secondPort;
    }

}

/*
 * Uploads queued share files from the device to an API, either as one POST or as a multipart
 * upload whose parts are PUT to signed URLs, and keeps a foreground notification up to date while
 * it runs. onStartCommand stores the session and the new job, posts the foreground notification,
 * takes wake and Wi-Fi locks and hands a DeferredAction to the single queue thread. runQueue
 * submits up to six UploadTasks to the file pool, while runUploadLoop sends each file's parts on
 * the 24-thread part pool, gated by the shared laneLimiter. Committed progress goes to
 * UploadJobStore, in-flight bytes to the static partSizes map, and both feed the throttled
 * notification and batch logs. API calls go through sendAuthorized, which fixes the host and
 * refreshes the session once, and the volatile stopRequested flag ends every loop, retry and wait.
 */
package fr.velvivo.sharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import android.content.pm.ServiceInfo;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Triple;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Foreground service that uploads the queued files.
 *
 * <ul>
 *   <li>Up to six files upload at the same time.</li>
 *   <li>One file can have several parts in flight.</li>
 *   <li>The number of lanes follows the server's direct-upload advice.</li>
 *   <li>Signed part URLs are reused until a part has none, then part-urls is called again.</li>
 *   <li>Progress is stored in the queue after each committed part.</li>
 * </ul>
 */
public class NativeUploadService extends Service {

    private static final String TAG = "VelviVoUpload";
    private static final String TRANSFERS_CHANNEL_ID = "velvivo-transfers";
    /**
     * Two separate ids: progress updates replace only the ongoing notification, and stopForeground
     * in onDestroy removes that one, so the result notification stays visible.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 0x5055;
    private static final int RESULT_NOTIFICATION_ID = 0x5056;
    private static final int ACCENT_COLOR = 0xFFF59E0B;
    private static final String ACTION_START = "fr.velvivo.sharing.upload.START";
    private static final String ACTION_STOP = "fr.velvivo.sharing.upload.STOP";
    private static final String EXTRA_JOB = "job";
    private static final String EXTRA_KEY = "encryptionKey";
    private static final String EXTRA_API_ORIGIN = "apiOrigin";
    private static final String EXTRA_ACCESS_TOKEN = "accessToken";
    private static final String EXTRA_REFRESH_TOKEN = "refreshToken";
    /**
     * Shared retry timing for completeShare, deleteShare, completeMultipart and putPartWithRetry:
     * the delay doubles from 2 s and is capped at 120 s, giving sleeps of 2, 4, 8, 16, 32, 64 and
     * then 120 s. Each failed attempt sleeps, the last one included, so 12 failed attempts wait
     * 126 + 6 × 120 = 846 s in all.
     */
    private static final long BACKOFF_INITIAL_MS = 2000L;
    private static final long BACKOFF_MAX_MS = 120_000L;
    private static final int TOTAL_RETRY_COUNT = 12;
    /**
     * 30 minutes; after this long without a validated network, waitForNetwork gives up and returns
     * false.
     */
    private static final long NETWORK_WAIT_TIMEOUT_MS = 1_800_000L;
    // Bytes added to each encrypted block.
    private static final int SEAL_OVERHEAD = 28;

    /**
     * JSON is used for API request bodies, OCTET for multipart part PUTs, and PART_TYPE for the
     * body of the single-request upload.
     */
    public static final MediaType JSON;
    public static final MediaType OCTET;
    public static final MediaType PART_TYPE;

    // Bytes sent so far of parts still in flight, per job id and part index.
    public static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, Long>> partSizes;

    /**
     * Set in onCreate and cleared in onDestroy; being static, it can be read without a service
     * instance.
     */
    public static final AtomicBoolean serviceActive;

    static {
        JSON = MediaType.get("application/json");
        OCTET = MediaType.get("application/octet-stream");
        PART_TYPE = MediaType.get("application/vnd.velvivo.chunk");
        partSizes = new ConcurrentHashMap<>();
        serviceActive = new AtomicBoolean(false);
    }

    /**
     * Set in onCreate; onDestroy clears it only while it still points at the instance being
     * destroyed.
     */
    public static volatile NativeUploadService instance;

    /**
     * Number of uploadLabeledPart calls running at once, across every file; it is only used in
     * logs.
     */
    public final AtomicInteger activeLanes = new AtomicInteger();
    /**
     * Plain bytes of parts committed by runUploadLoop since the service was created, summed over
     * all files; logBatchProgress takes differences of it to get the recent rate.
     */
    public final AtomicLong bytesUploaded = new AtomicLong();
    /**
     * lastBatchLogTime and lastBatchBytes are the start time and byte count of the current
     * logBatchProgress window.
     */
    public final AtomicLong lastBatchLogTime = new AtomicLong();
    public final AtomicLong lastBatchBytes = new AtomicLong();
    /**
     * compareAndSet in onStartCommand lets only one start submit a DeferredAction while this is
     * true.
     */
    public final AtomicBoolean startQueued = new AtomicBoolean(false);
    /**
     * Base time for the average rate printed by logBatchProgress.
     */
    public volatile long startTime;

    // API client and the client used for part uploads.
    public OkHttpClient client;
    public OkHttpClient uploadClient;
    /**
     * Both locks are released in onDestroy; waitForNetwork also drops the wake lock while it waits
     * and takes it again afterwards.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    /**
     * One thread, so at most one queue runner can run at a time.
     */
    public final ExecutorService queueExecutor = Executors.newSingleThreadExecutor();
    /**
     * 24 threads, matching the 24-lane cap of computeLanes and the 24-connection pool of
     * uploadClient.
     */
    public final ExecutorService partExecutor = Executors.newFixedThreadPool(24);
    /**
     * MAX_CONCURRENT_FILES is declared further down, but as a compile-time constant it is inlined,
     * so this initializer gets 6.
     */
    public final ExecutorService fileExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_FILES);
    /**
     * One permit per part in flight, shared by all files. It starts at 0, onCreate sets 8, and
     * streamed uploads resize it to the lane count the server advises.
     */
    public final ResizableSemaphore laneLimiter = new ResizableSemaphore(0, true);
    /**
     * Set by the stop action, by onDestroy and by an interrupted sleepBackoff; upload loops,
     * retries and the network wait all check it.
     */
    public volatile boolean stopRequested = false;
    /**
     * True only while waitForNetwork is blocked; the progress notification then shows the offline
     * text.
     */
    public volatile boolean waitingForNetwork = false;
    /**
     * Replaced as a whole by onStartCommand and runQueue rather than changed in place, so readers
     * such as the notification get a consistent list through the volatile reference.
     */
    public volatile List<UploadJob> queue = Collections.emptyList();
    /**
     * The job whose name and percentage the progress notification shows.
     */
    public volatile UploadJob currentUpload;

    /**
     * With NOTIFY_INTERVAL, a non-forced updateNotification within 700 ms of the last one is
     * skipped.
     */
    public long lastNotifyTime = 0;
    private static final long NOTIFY_INTERVAL = 700;

    private static final int MAX_CONCURRENT_FILES = 6;

    /**
     * Started only, never bound, so no binder is returned.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // Gives eight lanes before any server advice arrives, the same starting value that
        // runUploadLoop uses for lanes.
        laneLimiter.setPermits(8);
        serviceActive.set(true);

        OkHttpClient.Builder apiBuilder = new OkHttpClient.Builder();
        apiBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        apiBuilder.writeTimeout(2L, TimeUnit.MINUTES);
        apiBuilder.readTimeout(2L, TimeUnit.MINUTES);
        apiBuilder.retryOnConnectionFailure(true);
        // With redirects off, a 3xx answer comes back to the caller as an unsuccessful response
        // instead of being followed.
        apiBuilder.followRedirects(false);
        apiBuilder.followSslRedirects(false);
        client = apiBuilder.build();

        // Part uploads start from the API client's settings: HTTP/1.1, a pool
        // sized for 24 lanes and a 10 minute timeout.
        OkHttpClient.Builder uploadBuilder = client.newBuilder();
        uploadBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        uploadBuilder.connectionPool(new ConnectionPool(24, 5L, TimeUnit.MINUTES));
        uploadBuilder.writeTimeout(10L, TimeUnit.MINUTES);
        // Settings not overridden here, such as the 30 s connect timeout, the 2 minute read
        // timeout and disabled redirects, carry over from the API client.
        uploadClient = uploadBuilder.build();
    }

    @Override
    public final void onDestroy() {
        // The flag is set before the executors are shut down, so loops and retries see it even
        // where the interrupt from shutdownNow does not reach them.
        stopRequested = true;
        if (instance == this) instance = null;
        serviceActive.set(false);
        queueExecutor.shutdownNow();
        partExecutor.shutdownNow();
        fileExecutor.shutdownNow();
        // partSizes is static and would otherwise keep in-flight byte counts after the service is
        // gone.
        partSizes.clear();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (wifiLock != null) wifiLock.release();
        wifiLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart after START_STICKY, is treated as a plain start that runs
        // the stored queue.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopRequested = true;
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent != null && intent.hasExtra(EXTRA_JOB)) {
            try {
                // Store the session handed over with the job.
                String apiOrigin = intent.getStringExtra(EXTRA_API_ORIGIN);
                String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                String refreshToken = intent.getStringExtra(EXTRA_REFRESH_TOKEN);
                // The session is stored only when all three values came with the job; otherwise
                // the stored session stays as it was.
                if (apiOrigin != null && accessToken != null && refreshToken != null) {
                    UploadJobStore.saveCredentials(this, apiOrigin, accessToken, refreshToken);
                }
                // A missing or malformed job extra throws here; the catch below drops that job,
                // but the service still starts and runs the stored queue.
                JSONObject job = new JSONObject(intent.getStringExtra(EXTRA_JOB));
                String key = intent.getStringExtra(EXTRA_KEY);
                UploadJob newJob = UploadJob.fromJson(key, job);
                UploadJobStore.enqueue(this, newJob);

                // The queue is reloaded from the store, and the stored copy of the running job is
                // replaced by the in-memory object, so the notification reads its live nextChunk
                // instead of the last saved one.
                ArrayList<UploadJob> vaultQueue = UploadJobStore.loadAllJobs(this);
                UploadJob active = currentUpload;
                if (active != null) {
                    for (int i = 0; i < vaultQueue.size(); i++) {
                        if (vaultQueue.get(i).jobId.equals(active.jobId)) {
                            vaultQueue.set(i, active);
                            break;
                        }
                    }
                }
                queue = new ArrayList<>(vaultQueue);

                Log.i(TAG, "Queued file (" + newJob.chunking.chunkCount + " parts)");
            } catch (Exception e) {
                Log.e(TAG, "Invalid upload job");
            }
        }

        UploadJobStore.onServiceStarted(this);
        // From Android 14 a foreground service type must be given; the data-sync type is used
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(PROGRESS_NOTIFICATION_ID, buildProgressNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(PROGRESS_NOTIFICATION_ID, buildProgressNotification());
        }
        acquireWakeLock();
        // Keep Wi-Fi awake for the whole run.
        if (wifiLock == null || !wifiLock.isHeld()) {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                try {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VelviVo:nativeUploadWifi");
                    // Not reference counted, so the single release in onDestroy frees it however
                    // many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                } catch (Exception e) {
                    Log.w(TAG, "Wi-Fi lock could not be acquired");
                    wifiLock = null;
                }
            }
        }

        // Only one queue runner at a time.
        if (startQueued.compareAndSet(false, true)) {
            queueExecutor.submit(new DeferredAction(5, this));
        }
        // Asks the system to restart the service after it is killed; that restart arrives with a
        // null intent, handled above.
        return START_STICKY;
    }

    /** Runs the queued files, up to six at a time; returns false when it stopped. */
    public final boolean runQueue() throws InterruptedException {
        ExecutorCompletionService<UploadResult> completed =
                new ExecutorCompletionService<>(fileExecutor);
        // Ids of jobs currently in the file pool, so reloading the pending list does not submit
        // the same job twice.
        Set<String> submittedJobIds = new HashSet<>();
        int submittedFiles = 0;
        boolean stopping = false;

        while (true) {
            // Once stopping is set it stays set: no new files are submitted, and the loop only
            // waits for files in flight to finish.
            if (stopRequested) stopping = true;

            if (!stopping) {
                // Reloaded on each pass, so jobs enqueued meanwhile by onStartCommand are picked
                // up without restarting the runner.
                ArrayList<UploadJob> pending = UploadJobStore.loadAllJobs(this);
                queue = pending;

                while (submittedFiles < MAX_CONCURRENT_FILES) {
                    UploadJob next = null;
                    // Takes the first stored job that is not done, not failed and not in flight.
                    // For example, with eight waiting jobs the first pass submits jobs one to six,
                    // and the seventh goes in on the pass after one of them finishes.
                    for (UploadJob job : pending) {
                        if (!job.done && !job.failed
                                && !submittedJobIds.contains(job.jobId)) {
                            next = job;
                            break;
                        }
                    }
                    if (next == null) break;

                    // currentUpload moves to a new job only when it is empty or its job is no
                    // longer in flight, so the notification stays on one file until that file
                    // ends.
                    if (currentUpload == null
                            || !submittedJobIds.contains(currentUpload.jobId)) {
                        currentUpload = next;
                    }
                    submittedJobIds.add(next.jobId);
                    completed.submit(new UploadTask(this, next));
                    submittedFiles++;
                    Log.i(TAG, "Started file (" + submittedFiles + " files in flight)");
                }
                updateNotification(true);
            }

            // With nothing in flight, it returns true when the queue ran dry and false when it
            // stopped.
            if (submittedFiles == 0) return !stopping;

            UploadResult result;
            try {
                // The 2 s timeout returns control to the top of the loop, so stop requests and
                // newly queued jobs are seen while files are still uploading.
                Future<UploadResult> finished = completed.poll(2000L, TimeUnit.MILLISECONDS);
                if (finished == null) continue;
                result = finished.get();
            } catch (ExecutionException e) {
                Log.e(TAG, "Upload worker stopped unexpectedly");
                submittedFiles--;
                stopping = true;
                continue;
            }

            submittedFiles--;
            submittedJobIds.remove(result.job.jobId);
            if (currentUpload != null && currentUpload.jobId.equals(result.job.jobId)) {
                currentUpload = null;
            }
            // The finished job's in-flight byte counts are dropped so they no longer add to the
            // notification totals.
            partSizes.remove(result.job.jobId);

            // Outcome 0 is success. The store is read, changed and saved while holding the
            // UploadJobStore class monitor, so this write does not interleave with other code that
            // locks the same monitor.
            if (result.outcome == 0) {
                result.job.done = true;
                String jobId = result.job.jobId;
                synchronized (UploadJobStore.class) {
                    ArrayList<UploadJob> stored = UploadJobStore.loadAllJobs(this);
                    for (UploadJob vj : stored) {
                        if (vj.jobId.equals(jobId)) {
                            vj.done = true;
                            vj.nextChunk = vj.chunking.chunkCount;
                            // The job's stored key entry is removed after success unless the job
                            // is set to send its key when the share completes.
                            if (!vj.sendKeyOnComplete) {
                                getSharedPreferences("velvivo.uploads", MODE_PRIVATE)
                                        .edit()
                                        .remove("jobKey." + jobId)
                                        .commit();
                            }
                            UploadJobStore.saveJobs(this, stored);
                            break;
                        }
                    }
                }
            } else if (result.outcome == 2) {
                Log.e(TAG, "Share upload cannot continue");
                UploadJobStore.markShareFailed(this, result.job.shareId);
            } else {
                stopping = true;
            }
            updateNotification(true);
        }
    }

    /**
     * The advised lane count comes from directUpload.maxConcurrency, else uploadGlobalConcurrency,
     * else uploadConcurrency; with none positive, current is kept. With directUpload present, it
     * is turned into a share of origins × connectionsPerOrigin, then scaled to 12 lanes per
     * origin. For example, maxConcurrency 3 with one origin of 6 connections gives usage 0.5 and 6
     * lanes, and maxConcurrency 24 over two origins gives usage 1 and 24 lanes. The result is
     * clamped to 2..24, so uploadConcurrency 40 with no directUpload gives 24.
     */
    public static int computeLanes(int current, JSONObject body) {
        JSONObject direct = body.optJSONObject("directUpload");
        int advised = direct == null ? 0 : direct.optInt("maxConcurrency", 0);
        if (advised <= 0) advised = body.optInt("uploadGlobalConcurrency", 0);
        if (advised <= 0) advised = body.optInt("uploadConcurrency", 0);
        if (advised > 0) current = advised;
        if (direct != null) {
            int origins = Math.max(1, direct.optInt("originCount", 1));
            int perOrigin = Math.max(1, direct.optInt("connectionsPerOrigin", 6));
            double usage = Math.min(1.0, (double) current / (perOrigin * origins));
            current = (int) Math.ceil(usage * origins * 12.0);
        }
        return Math.max(2, Math.min(24, current));
    }

    /**
     * Returns the first candidate URL that passes NativeUrlPolicy's check, otherwise the top-level
     * url if it passes, otherwise null; a missing url is checked as an empty string.
     */
    public static String pickUploadUrl(JSONObject sign) {
        JSONArray candidates = sign.optJSONArray("candidates");
        if (candidates != null) {
            for (int i = 0; i < candidates.length(); i++) {
                JSONObject candidate = candidates.optJSONObject(i);
                if (candidate != null) {
                    String url = NativeUrlPolicy.validatePresignedHttpsUrl(candidate.optString("url", ""));
                    if (url != null) {
                        return url;
                    }
                }
            }
        }
        return NativeUrlPolicy.validatePresignedHttpsUrl(sign.optString("url", ""));
    }

    /**
     * Puts rather than adds, so each part keeps only its latest byte count.
     */
    public static void recordPartSize(String jobId, int part, long bytes) {
        partSizes.computeIfAbsent(jobId, id -> new ConcurrentHashMap<>()).put(part, bytes);
    }

    /** Points the request at the API origin and adds the session headers. */
    public static void applyApiHeaders(Request.Builder builder,
            Triple<String, String, String> credential, String path) {
        String accessToken = credential.getSecond();
        if (path == null || path.length() > 16384 || path.indexOf('#') >= 0
                || path.indexOf('\r') >= 0 || path.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid API path");
        }
        int queryStart = path.indexOf('?');
        String route = queryStart < 0 ? path : path.substring(0, queryStart);
        if (!route.matches("/api/[A-Za-z0-9_/-]+") || route.contains("//")) {
            throw new IllegalArgumentException("Invalid API route");
        }
        // The host always comes from NativeUrlPolicy.trustedApiOrigin(). The origin stored with the session
        // is used only to look up WebView cookies.
        HttpUrl origin = HttpUrl.get(NativeUrlPolicy.trustedApiOrigin());
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        urlBuilder.host(origin.host());
        urlBuilder.port(origin.port());
        // Each slash-separated piece becomes one path segment. "/api/shares/a1" adds api, shares
        // and a1, then start becomes 15, past the length 14, and the loop ends. A trailing slash,
        // as in "/api/x/", makes one more pass that adds an empty segment, which keeps the
        // trailing slash in the built URL.
        String segments = route.substring(1);
        int start = 0;
        do {
            int end = segments.indexOf('/', start);
            if (end < 0) end = segments.length();
            urlBuilder.addPathSegment(segments.substring(start, end));
            start = end + 1;
        } while (start <= segments.length());
        if (queryStart >= 0) {
            // The query is passed on as already encoded, without being encoded again.
            urlBuilder.encodedQuery(path.substring(queryStart + 1));
        }
        builder.url(urlBuilder.build());
        // An empty access token removes any Authorization header, since sendAuthorized applies
        // headers to the same builder twice, and the second call must not keep the first token.
        if (!accessToken.isEmpty()) {
            builder.header("Authorization", "Bearer ".concat(accessToken));
        } else {
            builder.removeHeader("Authorization");
        }
        try {
            // Cookies are read from the WebView cookie store for the stored origin. If that read
            // fails, the request goes out without a Cookie header.
            String cookie = CookieManager.getInstance().getCookie(credential.getFirst());
            if (cookie != null && !cookie.trim().isEmpty()) {
                builder.header("Cookie", cookie);
            }
        } catch (Exception e) {
            Log.w(TAG, "WebView session could not be read");
        }
    }

    /**
     * True only when the body parses as a JSON object whose id equals expectedId and whose
     * uploadPending is the boolean false. A missing key or the string "false" does not count, and
     * bad JSON gives false.
     */
    public static boolean isShareComplete(String body, String expectedId) {
        if (body == null) {
            return false;
        }
        try {
            JSONObject share = new JSONObject(body);
            if (expectedId.equals(share.opt("id")) && Boolean.FALSE.equals(share.opt("uploadPending"))) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 5xx and the listed codes are treated as worth retrying. 403 is among them, so
     * checkHttpStatus does not throw for it.
     */
    public static boolean isRetryableStatus(int code) {
        return code >= 500 || code == 403 || code == 408 || code == 425 || code == 429 || code == 468;
    }

    /**
     * The elapsed time is raised to at least 1 ms, so the rate never divides by zero. For example,
     * 8,000,000 bytes in 2000 ms gives "8.0MB in 2000ms (4.0 MB/s)".
     */
    public static String formatRate(long bytes, long elapsedMs) {
        long millis = Math.max(1L, elapsedMs);
        double megabytes = bytes / 1E06;
        return String.format(Locale.US, "%.1fMB in %dms (%.1f MB/s)",
                megabytes, millis, megabytes / (millis / 1000.0));
    }

    /**
     * Only file: URIs are probed, by opening and closing a read descriptor; any other scheme is
     * reported as available without a check.
     */
    public final boolean isSourceAvailable(UploadJob job) {
        Uri uri = job.uri;
        if (!"file".equals(uri.getScheme())) {
            return true;
        }
        try {
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) return false;
            descriptor.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Upload source is unavailable");
            return false;
        }
    }

    /**
     * Sends the whole file in one POST whose body ChunkUploadTask produces for part 0. Returns 0
     * on success, and 1 when there is no usable session or the status is retryable. Other statuses
     * throw JobRefusedException through checkHttpStatus.
     */
    public final int uploadSingleChunk(UploadJob job, E2ERecordCipher encryptor) throws JobRefusedException, IOException {
        String relativePath = job.relativePath;
        String encryptedMetadata = job.encryptedMetadata;
        ChunkPlan chunking = job.chunking;
        StringBuilder path = new StringBuilder();
        path.append("/api/shares/")
                .append(Uri.encode(job.shareId))
                .append("/files?chunkIndex=0&totalChunks=1&chunkSize=")
                .append(chunking.chunkSize)
                .append("&id=").append(Uri.encode(job.fileId));
        int encryptionChunkSize = chunking.blockSize;
        if (encryptionChunkSize > 0) {
            path.append("&encryptionChunkSize=").append(encryptionChunkSize);
        }

        Request.Builder builder = new Request.Builder();
        // Uri.encode keeps the name to ASCII characters, which OkHttp requires in header values.
        builder.header("X-File-Name", Uri.encode(job.displayName()));
        builder.method("POST", new ChunkUploadTask(this, job, encryptor, 0, PART_TYPE));
        // The relative path is only sent when there is no encrypted metadata.
        if (encryptedMetadata == null && relativePath != null) {
            builder.header("X-File-Relative-Path", Uri.encode(relativePath));
        }
        // The encrypted metadata is sent as given, without further encoding.
        if (encryptedMetadata != null) builder.header("X-File-Metadata", encryptedMetadata);

        long started = System.currentTimeMillis();
        try (Response response = sendAuthorized(path.toString(), builder)) {
            // Null means there is no stored session or the session could not be refreshed; the
            // caller may try again later.
            if (response == null) return 1;
            if (!response.isSuccessful()) {
                checkHttpStatus("single-chunk upload", response.code());
                Log.w(TAG, "Single-part upload failed");
                return 1;
            }
        }
        // Progress is saved as one part done, so a restarted queue does not send the file again.
        job.nextChunk = 1;
        UploadJobStore.saveProgress(this, job.jobId, 1);
        updateNotification(true);
        Log.i(TAG, "Uploaded file in one part, "
                .concat(formatRate(chunking.plainLength(0), System.currentTimeMillis() - started)));
        return 0;
    }

    // Uploads the parts from job.nextChunk on. With literal set, parts are
    // produced while they are sent and several are kept in flight; otherwise
    // each part is read from the source before its single lane sends it.
    public final int runUploadLoop(UploadJob job, E2ERecordCipher encryptor,
                                   boolean literal) throws JobRefusedException,
            IOException, InterruptedException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            ShortBufferException,
            GeneralSecurityException,
            JSONException {
        int totalParts = job.chunking.chunkCount;
        ArrayDeque<TaskHandle> inflight = new ArrayDeque<>();
        HashMap<Integer, JSONObject> signByIdx = new HashMap<>();
        int fill = literal ? 16 : 1;   // parts kept in flight
        int lanes = 8;                 // until the server's advice arrives
        // job.nextChunk is the first part not yet committed, and nextToSubmit the next part to
        // send; the parts between them are in flight.
        int nextToSubmit = job.nextChunk;
        JSONObject lastSignedBody = null;

        long runStart = System.currentTimeMillis();
        long lastSpeedLog = runStart;
        long runBytes = 0L;

        // Streamed uploads read the source inside ChunkUploadTask. Otherwise one stream is opened
        // at the first uncommitted part and read straight through, which works because parts are
        // read in index order.
        InputStream in = literal ? null : openSourceAt(job.uri, job.chunking.plainOffset(job.nextChunk));
        try {
            // Returns 0 when every part is committed or stopping was requested, 2 when part-urls
            // gives no answer, 3 when a part has no signed entry or usable URL, and otherwise the
            // non-zero result of the oldest part in flight, or 2 when its task threw.
            while (!stopRequested && job.nextChunk < totalParts) {
                while (!stopRequested && nextToSubmit < totalParts && inflight.size() < fill) {
                    boolean slot;
                    // With nothing in flight, it blocks for a permit so the loop can always move
                    // forward. Otherwise tryAcquire is used, so when the limiter is busy this
                    // thread goes on to wait for the oldest part instead of blocking here.
                    if (inflight.isEmpty()) {
                        laneLimiter.acquire();
                        slot = true;
                    } else {
                        slot = laneLimiter.tryAcquire();
                    }
                    if (!slot) break;
                    try {
                        // New URLs are fetched only when the current batch has no entry for this
                        // part. The map is then replaced by the new batch, so entries for parts
                        // already sent are dropped.
                        if (!signByIdx.containsKey(nextToSubmit)) {
                            JSONObject resp = fetchPartUrls(job, nextToSubmit, lanes);
                            if (resp == null) {
                                laneLimiter.release();
                                return 2;
                            }
                            lastSignedBody = resp;
                            signByIdx = new HashMap<>();
                            JSONArray parts = resp.optJSONArray("parts");
                            if (parts != null) {
                                for (int k = 0; k < parts.length(); k++) {
                                    JSONObject p = parts.optJSONObject(k);
                                    if (p == null) continue;
                                    // The index comes from chunkIndex, or else from partNumber,
                                    // which counts from 1; so partNumber 1 maps to index 0, and
                                    // entries with neither are skipped.
                                    int idx = p.has("chunkIndex") ? p.optInt("chunkIndex", -1)
                                            : (p.has("partNumber")
                                                    ? p.optInt("partNumber", 0) - 1 : -1);
                                    if (idx >= 0) signByIdx.put(idx, p);
                                }
                            }
                            // The lanes are recomputed from each signed batch. The shared limiter
                            // is resized only for streamed uploads, where fill becomes twice the
                            // lanes, for example 24 parts in flight with 12 lanes; otherwise one
                            // part stays in flight.
                            lanes = computeLanes(lanes, resp);
                            if (literal) laneLimiter.setPermits(lanes);
                            fill = literal ? lanes * 2 : 1;
                            // Every early return from here to the submit releases the permit it
                            // took, since no PartTask will run for it.
                            if (!signByIdx.containsKey(nextToSubmit)) {
                                Log.e(TAG, "part-urls skipped part " + nextToSubmit);
                                laneLimiter.release();
                                return 3;
                            }
                        }
                        JSONObject sign = signByIdx.get(nextToSubmit);
                        String url = pickUploadUrl(sign);
                        // A part with no usable URL of its own falls back to the top-level URL of
                        // the last signed response.
                        if (url == null) url = pickUploadUrl(lastSignedBody);
                        if (url == null) {
                            Log.e(TAG, "part " + nextToSubmit + " has no usable URL");
                            laneLimiter.release();
                            return 3;
                        }
                        // The plain length is used for progress and byte counts, not the encrypted
                        // size that goes on the wire.
                        final long partLength = job.chunking.plainLength(nextToSubmit);
                        RequestBody body;
                        if (literal) {
                            body = new ChunkUploadTask(this, job, encryptor, nextToSubmit, OCTET);
                        } else {
                            // Without streaming, the whole part is read and encrypted in memory
                            // before its task is submitted.
                            byte[] bytes = readPart(job, encryptor, in, nextToSubmit);
                            body = RequestBody.create(bytes, OCTET);
                        }
                        int part = nextToSubmit;
                        inflight.add(new TaskHandle(part, partLength,
                                partExecutor.submit(new PartTask(this, job, part, url, body))));
                        nextToSubmit++;
                    } catch (Throwable prep) {
                        laneLimiter.release();
                        throw prep;
                    }
                }

                // Parts are committed strictly in submission order: a part that finishes early
                // waits until every earlier part has committed, so the stored nextChunk always
                // marks a gap-free prefix. The queue is empty only when nothing could be submitted
                // because of a stop, and the method then returns 0 with progress unchanged.
                TaskHandle head = inflight.poll();
                if (head == null) return 0;
                int result = 2;
                try {
                    result = (Integer) head.future.get();
                } catch (Exception e) {
                    Log.w(TAG, "Upload part failed");
                }
                // On failure the other handles are dropped without waiting, and progress stays at
                // the failed part, so it and every later part are sent again on the next run.
                if (result != 0) {
                    inflight.clear();
                    partSizes.remove(job.jobId);
                    return result;
                }
                // For example, with nextChunk 5, a successful part 5 makes it 6, and 6 is saved
                // before the next part is taken.
                job.nextChunk = head.part + 1;
                // The part's in-flight bytes are removed because nextChunk now counts them, and
                // uploadedBytes would otherwise count them twice.
                ConcurrentHashMap<Integer, Long> store = partSizes.get(job.jobId);
                if (store != null) store.remove(head.part);
                UploadJobStore.saveProgress(this, job.jobId, job.nextChunk);
                runBytes += head.length;
                bytesUploaded.addAndGet(head.length);
                updateNotification(false);
                logBatchProgress();
                long now = System.currentTimeMillis();
                // Logs at most every 10 s, plus once on the last part.
                if (now - lastSpeedLog >= 10_000L || job.nextChunk == totalParts) {
                    Log.i(TAG, "Upload " + job.percentComplete(uploadedBytes(job))
                            + "% part " + job.nextChunk + "/" + totalParts
                            + " lanes=" + activeLanes.get() + "/" + lanes + " "
                            + formatRate(runBytes, now - runStart));
                    lastSpeedLog = now;
                }
            }
        } finally {
            inflight.clear();
            // The source stream is closed on every exit, error paths included.
            if (in != null) in.close();
        }
        return 0;
    }

    // Throws for statuses that a retry cannot fix.
    public static void checkHttpStatus(String what, int code) throws JobRefusedException {
        if (!isRetryableStatus(code)) {
            throw new JobRefusedException(what + " -> HTTP " + code);
        }
    }

    /** The share as stored once its upload is complete, or null. */
    public static JSONObject buildShareJson(String body, String expectedId) {
        if (!isShareComplete(body, expectedId)) return null;
        try {
            Object expiration = new JSONObject(body).opt("expiration");
            if (!(expiration instanceof String) || ((String) expiration).isEmpty()
                    || ((String) expiration).length() > 64) return null;
            JSONObject share = new JSONObject();
            share.put("id", expectedId);
            share.put("uploadPending", false);
            share.put("expiration", expiration);
            return share;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Non-forced calls, such as those after each committed part, are limited to one every 700 ms;
     * forced calls always post.
     */
    public final void updateNotification(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastNotifyTime < NOTIFY_INTERVAL) return;
        lastNotifyTime = now;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(PROGRESS_NOTIFICATION_ID, buildProgressNotification());
    }

    public final Notification buildProgressNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TRANSFERS_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_velvivo);
        builder.setColor(ACCENT_COLOR);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        builder.setSilent(true);
        builder.setOnlyAlertOnce(true);
        builder.setCategory("progress");
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setVisibility(Notification.VISIBILITY_SECRET);

        // Totals are summed over the whole queue, done jobs included, using each job's estimate of
        // uploaded bytes plus its in-flight bytes.
        List<UploadJob> jobs = queue;
        UploadJob active = currentUpload;
        long totalBytes = 0, uploadedEquivalent = 0;
        int doneCount = 0;
        for (UploadJob job : jobs) {
            totalBytes += job.chunking.fileSize;
            uploadedEquivalent += job.estimateUploadedBytes(uploadedBytes(job));
            if (job.done) doneCount++;
        }

        if (totalBytes > 0 && active != null) {
            // Once the estimates reach the total while online, an indeterminate "finalizing" state
            // is shown instead of a percentage.
            if (uploadedEquivalent >= totalBytes && !waitingForNetwork) {
                builder.setContentTitle(getString(R.string.upload_notification_finalizing));
                builder.setProgress(0, 0, true);
                return builder.build();
            }
            // The percentage is capped at 100; for example, 300 MB of 1200 MB gives 25.
            int totalPercent = (int) Math.min(100L, (uploadedEquivalent * 100L) / totalBytes);
            builder.setContentTitle(getString(R.string.upload_notification_title_progress, totalPercent));

            if (waitingForNetwork) {
                builder.setContentText(getString(R.string.upload_notification_offline));
                builder.setSubText(formatSize(uploadedEquivalent) + " / " + formatSize(totalBytes));
                builder.setProgress(100, totalPercent, false);
            } else {
                // The file number is done jobs plus one, capped at the queue size; with three jobs
                // and one done, it shows file 2 of 3.
                int fileIdx = Math.min(doneCount + 1, jobs.size());
                int fileUploaded = active.percentComplete(uploadedBytes(active));
                builder.setContentText(getString(R.string.upload_notification_file,
                        fileIdx, jobs.size(), active.name, fileUploaded));
                builder.setSubText(formatSize(uploadedEquivalent) + " / " + formatSize(totalBytes));
                builder.setProgress(100, totalPercent, false);
            }
        } else {
            builder.setContentTitle(getString(R.string.upload_notification_title));
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    /**
     * Uses decimal units with the device locale: 1,500,000,000 bytes gives "1.5 Go", while
     * anything under 10^9 is shown in whole megabytes, so 999,999,999 gives "1000 Mo".
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1_000_000_000L) {
            return String.format(Locale.getDefault(), "%.1f Go", (double) bytes / 1_000_000_000.0);
        }
        return String.format(Locale.getDefault(), "%.0f Mo", (double) bytes / 1_000_000.0);
    }

    /**
     * Logs at most once every 10 s across all threads: only the caller whose compareAndSet wins
     * moves the window forward and writes the line. The current rate comes from committed bytes in
     * the window, and the average from estimated uploaded bytes since startTime.
     */
    public final void logBatchProgress() {
        long now = System.currentTimeMillis();
        long previous = lastBatchLogTime.get();
        long intervalMs = now - previous;
        if (intervalMs < 10_000L) return;
        if (!lastBatchLogTime.compareAndSet(previous, now)) return;

        long total = 0, uploaded = 0;
        int filesLeft = 0;
        for (UploadJob job : queue) {
            total += job.chunking.fileSize;
            uploaded += job.estimateUploadedBytes(uploadedBytes(job));
            if (!job.done && !job.failed) filesLeft++;
        }
        if (total <= 0) return;

        long sent = bytesUploaded.get();
        long bytesInInterval = sent - lastBatchBytes.getAndSet(sent);
        double recentSeconds = Math.max(1L, intervalMs) / 1000.0;
        double instantMbPerSecond = (bytesInInterval / 1_000_000.0) / recentSeconds;
        double elapsedSeconds = Math.max(1L, now - startTime) / 1000.0;
        double averageMbPerSecond = (uploaded / 1_000_000.0) / elapsedSeconds;

        Log.i(TAG, "BATCH " + (100 * uploaded / total) + "% "
                + String.format(Locale.US, "%.1f/%.1fGB",
                uploaded / 1e9, total / 1e9)
                + " left=" + filesLeft
                + " lanes=" + activeLanes.get()
                + String.format(Locale.US, " now=%.1fMB/s avg=%.1fMB/s",
                instantMbPerSecond, averageMbPerSecond));
    }

    public final void acquireWakeLock() {
        // A lock already held is kept as it is, so repeated calls do not stack timeouts.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VelviVo:nativeUpload");
        wakeLock.setReferenceCounted(false);
        // Held for at most six hours.
        wakeLock.acquire(6 * 60 * 60 * 1000L);
    }

    /**
     * Sends an API request with the stored session. On 401 or 403 the session
     * is refreshed once and the request is sent again; returns null when that
     * is not possible.
     */
    public final Response sendAuthorized(String path, Request.Builder builder) throws IOException {
        Triple<String, String, String> credential = UploadJobStore.loadCredentials(this);
        if (credential == null) {
            Log.e(TAG, "no stored credentials; cannot talk to the API");
            return null;
        }
        applyApiHeaders(builder, credential, path);
        Response response = client.newCall(builder.build()).execute();
        int code = response.code();
        // Any response other than 401 or 403 goes back to the caller open, and the caller must
        // close it.
        if (code != 401 && code != 403) return response;
        // The rejected response is closed before the refresh so its connection is not held.
        response.close();

        boolean changed = false;
        try {
            JSONObject body = new JSONObject();
            String oldToken = credential.getThird();
            String apiOrigin = credential.getFirst();
            body.put("refreshToken", oldToken);
            Request.Builder rb = new Request.Builder();
            // The refresh goes straight to the stored origin without applyApiHeaders, so it
            // carries neither a bearer token nor cookies.
            rb.url(apiOrigin.concat("/api/auth/token"));
            rb.method("POST", RequestBody.create(body.toString(), JSON));
            try (Response r = client.newCall(rb.build()).execute()) {
                int c = r.code();
                if (r.isSuccessful()) {
                    JSONObject data = new JSONObject(r.body().string());
                    UploadJobStore.saveCredentials(this, apiOrigin,
                            data.getString("accessToken"),
                            data.optString("refreshToken", oldToken));
                    changed = true;
                } else {
                    Log.e(TAG, "refresh rejected: " + c);
                    if (c == 401) {
                        // The app may already have stored a newer token; use it if so.
                        Triple<String, String, String> fresher = UploadJobStore.loadCredentials(this);
                        // The refresh token is compared with the one just sent; a different token
                        // means the store was updated meanwhile and is used for the retry.
                        if (fresher != null && !fresher.getThird().equals(oldToken)) {
                            changed = true;
                            Log.i(TAG, "adopted the credential the app rotated to");
                        } else {
                            Log.w(TAG, "no fresher credential to adopt; waiting for the app");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Session refresh failed");
            changed = false;
        }
        // The request is sent again only once; its response goes back as it is, even when it is
        // another 401 or 403.
        if (changed) {
            Triple<String, String, String> fresh = UploadJobStore.loadCredentials(this);
            if (fresh != null) {
                Log.i(TAG, "API answered " + code + "; retrying with a fresh token");
                applyApiHeaders(builder, fresh, path);
                return client.newCall(builder.build()).execute();
            }
        }
        return null;
    }

    /**
     * Blocks until a validated internet connection is available, for at most
     * 30 minutes. Returns false when waiting is not allowed, on expiry or when
     * stopping was requested.
     */
    public final boolean waitForNetwork() {
        // Returns false at once when stopping or when the stored settings do not allow waiting for
        // the network.
        if (stopRequested || !UploadJobStore.allowsNetworkWait(UploadJobStore.loadSettings(this))) {
            return false;
        }
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return false;

        // Already connected: no need to wait.
        Network active = cm.getActiveNetwork();
        if (active != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return true;
            }
        }

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
        CountDownLatch latch = new CountDownLatch(1);
        // The watcher gets the latch that the wait below blocks on.
        NetworkWatcher watcher = new NetworkWatcher(0, latch);
        // The flag is set before the forced update, so the notification shows the offline text
        // during the wait.
        waitingForNetwork = true;
        updateNotification(true);
        // The wake lock is released while waiting; it is taken again afterwards.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        try {
            cm.registerNetworkCallback(request, watcher);
            Log.i(TAG, "no network, holding the queue for up to "
                    + NETWORK_WAIT_TIMEOUT_MS + "ms");
            // await returns false when the 30 minutes pass, and a stop during the wait also makes
            // the result false.
            boolean signaled = latch.await(NETWORK_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return signaled && !stopRequested;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Connectivity could not be monitored");
            return false;
        } finally {
            // Every exit path unregisters the callback, clears the flag, takes the wake lock again
            // and refreshes the notification.
            try {
                cm.unregisterNetworkCallback(watcher);
            } catch (Exception ignored) {
                // Already unregistered or never successfully registered.
            }
            waitingForNetwork = false;
            acquireWakeLock();
            updateNotification(true);
        }
    }

    /** Completes the share; 0 on success, 1 otherwise. */
    public final int completeShare(UploadJob job) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        String encodedKey = null;
        // The key goes in the body only when the job is set to send it and has one. It is URL-safe
        // base64 without padding or line breaks, so a 32-byte key gives 43 characters.
        if (job.sendKeyOnComplete && job.key != null) {
            encodedKey = Base64.encodeToString(job.key,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        if (encodedKey != null) {
            body.put("e2eKey", encodedKey);
        }
        long delay = BACKOFF_INITIAL_MS;
        for (int attempt = 1; attempt <= TOTAL_RETRY_COUNT && !stopRequested; attempt++) {
            String path = "/api/shares/" + Uri.encode(job.shareId) + "/complete";
            Request.Builder builder = new Request.Builder();
            builder.method("POST", RequestBody.create(body.toString(), JSON));
            try (Response response = sendAuthorized(path, builder)) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        String text = null;
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            text = responseBody.string();
                        }
                        // A successful answer that does not show completion is checked against the
                        // server's share state once, and if that also fails the method returns 1
                        // without retrying.
                        if (isShareComplete(text, job.shareId)) {
                            job.completedShare = buildShareJson(text, job.shareId);
                            Log.i(TAG, "Share completed");
                            return 0;
                        }
                        if (Boolean.TRUE.equals(fetchShareState(job))) {
                            Log.i(TAG, "Share completed");
                            return 0;
                        }
                        return 1;
                    }
                    // A refused completion may mean an earlier attempt already completed the
                    // share, so the server state is checked before giving up.
                    if (!isRetryableStatus(response.code())) {
                        if (Boolean.TRUE.equals(fetchShareState(job))) {
                            Log.i(TAG, "Share was already completed");
                            return 0;
                        }
                        Log.e(TAG, "complete refused: " + response.code());
                        return 1;
                    }
                    Log.w(TAG, "complete attempt " + attempt + ": " + response.code());
                }
            }
            sleepBackoff(delay);
            delay = Math.min(delay * 2L, BACKOFF_MAX_MS);
        }
        return 1;
    }

    /** Deletes a share; 0 when gone, 2 when refused, 1 after the last attempt. */
    public final int deleteShare(String shareId) throws IOException {
        long delay = BACKOFF_INITIAL_MS;
        for (int attempt = 1; attempt <= TOTAL_RETRY_COUNT && !stopRequested; attempt++) {
            String path = "/api/shares/" + Uri.encode(shareId);
            Request.Builder builder = new Request.Builder();
            builder.delete();
            try (Response response = sendAuthorized(path, builder)) {
                if (response != null) {
                    if (!response.isSuccessful()) {
                        int code = response.code();
                        if (code != 404) {
                            if (!isRetryableStatus(code)) {
                                Log.e(TAG, "share cleanup refused: " + response.code());
                                return 2;
                            }
                            Log.w(TAG, "share cleanup attempt " + attempt + ": " + response.code());
                        } else {
                            Log.i(TAG, "Failed share removed");
                            return 0;
                        }
                    } else {
                        Log.i(TAG, "Failed share removed");
                        return 0;
                    }
                }
            }
            sleepBackoff(delay);
            delay = Math.min(delay * 2L, BACKOFF_MAX_MS);
        }
        return 1;
    }

    /**
     * Returns true on success and false after the last attempt or on stop; a non-retryable status
     * throws JobRefusedException. The body is the job's request JSON, rebuilt on each attempt.
     */
    public final boolean completeMultipart(UploadJob job) throws JobRefusedException, IOException, JSONException {
        long delay = BACKOFF_INITIAL_MS;
        for (int attempt = 1; attempt <= TOTAL_RETRY_COUNT && !stopRequested; attempt++) {
            String path = "/api/shares/" + Uri.encode(job.shareId) + "/files/multipart/complete";
            Request.Builder builder = new Request.Builder();
            builder.method("POST", RequestBody.create(job.toRequestJson().toString(), JSON));
            try (Response response = sendAuthorized(path, builder)) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        return true;
                    }
                    checkHttpStatus("multipart complete", response.code());
                    Log.w(TAG, "multipart complete attempt " + attempt + ": " + response.code());
                }
            }
            sleepBackoff(delay);
            delay = Math.min(delay * 2L, BACKOFF_MAX_MS);
        }
        return false;
    }

    /**
     * Makes one attempt only: it returns false when there is no session or the status is
     * retryable, and throws for any other failure status.
     */
    public final boolean initMultipart(UploadJob job) throws JobRefusedException, IOException, JSONException {
        String path = "/api/shares/" + Uri.encode(job.shareId) + "/files/multipart/init";
        Request.Builder builder = new Request.Builder();
        builder.method("POST", RequestBody.create(job.toRequestJson().toString(), JSON));
        try (Response response = sendAuthorized(path, builder)) {
            if (response == null) {
                return false;
            }
            int code = response.code();
            if (response.isSuccessful()) {
                return true;
            }
            checkHttpStatus("multipart init", code);
            Log.w(TAG, "multipart init failed: " + code);
            return false;
        }
    }

    /** Whether the source has a known size and can be positioned. */
    public final boolean isSeekable(Uri uri) {
        try {
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            // getStatSize gives -1 when the size is unknown. The descriptor is then positioned at
            // 0 through a stream whose close also closes the descriptor, and any exception while
            // opening or positioning gives false.
            if (descriptor != null && descriptor.getStatSize() >= 0L) {
                try (ParcelFileDescriptor.AutoCloseInputStream stream =
                             new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
                    stream.getChannel().position(0L);
                }
                return true;
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /** Asks the API whether the share is complete; null when that is unknown. */
    public final Boolean fetchShareState(UploadJob job) {
        try {
            String shareId = job.shareId;
            // The time parameter makes each URL distinct and, with the no-cache header, keeps an
            // earlier cached answer from being reused.
            String path = "/api/shares/" + Uri.encode(shareId) + "/from-owner?_state=" + System.currentTimeMillis();
            Request.Builder builder = new Request.Builder();
            builder.header("Cache-Control", "no-cache");
            // Returns TRUE and stores the completed share on the job when the share is complete,
            // FALSE for an unsuccessful, empty or incomplete answer, and null when there is no
            // session or the call throws.
            try (Response response = sendAuthorized(path, builder)) {
                if (response == null) {
                    return null;
                }
                if (!response.isSuccessful()) {
                    return Boolean.FALSE;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return Boolean.FALSE;
                }
                String text = body.string();
                if (!isShareComplete(text, shareId)) {
                    return Boolean.FALSE;
                }
                job.completedShare = buildShareJson(text, shareId);
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            Log.w(TAG, "Share completion could not be verified");
            return null;
        }
    }

    public final void showResultNotification(int completed, int failed) {
        if (completed == 0 && failed == 0) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1, not the 0 used for the progress notification, keeps the two
        // PendingIntents apart even though they open the same activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The failure count takes precedence: with 3 done and 1 failed, only the one-failed
        // message is shown.
        String message = failed > 0
                ? getResources().getQuantityString(R.plurals.upload_notification_failed,
                failed, failed)
                : getResources().getQuantityString(R.plurals.upload_notification_done,
                completed, completed);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TRANSFERS_CHANNEL_ID);
        builder.setContentTitle(message);
        builder.setSmallIcon(R.drawable.ic_stat_velvivo);
        builder.setColor(ACCENT_COLOR);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setCategory("status");
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        nm.notify(RESULT_NOTIFICATION_ID, builder.build());
    }

    /** Bytes already sent of the job's parts that are not committed yet. */
    public static long uploadedBytes(UploadJob job) {
        ConcurrentHashMap<Integer, Long> store = partSizes.get(job.jobId);
        long sentBytes = 0L;
        if (store == null) return 0L;

        for (Map.Entry<Integer, Long> entry : store.entrySet()) {
            int part = entry.getKey();
            if (part >= job.nextChunk) {
                sentBytes += entry.getValue();
            }
        }
        return sentBytes;
    }

    public final int uploadLabeledPart(int part, String name, String url,
                                       RequestBody body) {
        // activeCount is the number of parts being sent at that moment, this one included; it is
        // only logged.
        int activeCount = activeLanes.incrementAndGet();
        try {
            // Names over 28 characters are cut to 27 plus an ellipsis, so labels are at most 28
            // characters.
            String label = name.length() > 28
                    ? name.substring(0, 27) + "\u2026" : name;
            return putPartWithRetry(activeCount, label + " part " + part, url, body);
        } finally {
            // The count is decremented even when the upload throws.
            activeLanes.decrementAndGet();
        }
    }

    /**
     * skip may move less than asked, so it is repeated until the offset is reached. A skip of zero
     * or less counts as the source ending early: the stream is closed and an IOException thrown.
     */
    public final InputStream openSourceAt(Uri uri, long offsetBytes) throws IOException {
        InputStream stream = getContentResolver().openInputStream(uri);
        if (stream == null) throw new IOException("cannot open " + uri);
        long remaining = offsetBytes;
        while (remaining > 0) {
            long skipped = stream.skip(remaining);
            if (skipped <= 0) {
                stream.close();
                throw new IOException("short skip on " + uri);
            }
            remaining -= skipped;
        }
        return stream;
    }

    // Reads one part from the source; when encrypted, the payload is the
    // concatenation of its sealed blocks.
    public static byte[] readPart(UploadJob job,
                                  E2ERecordCipher encryptor,
                                  InputStream in,
                                  int partIndex) throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            GeneralSecurityException,
            ShortBufferException {
        int plainLen = (int) job.chunking.plainLength(partIndex);
        byte[] plain = new byte[plainLen];
        int read = 0;
        // A single read may return fewer bytes, so reading repeats until the part is full; an
        // early end of the source throws.
        while (read < plainLen) {
            int n = in.read(plain, read, plainLen - read);
            if (n < 0) throw new IOException("source ended early");
            read += n;
        }
        if (encryptor == null) return plain;
        int block = encryptor.recordSize();
        if (plainLen < 0) {
            throw new IllegalArgumentException("plaintext range out of bounds");
        }
        // Plain block i is read from i × block, and its sealed form, 28 bytes longer, is written
        // to i × (block + 28). For example, with 65,536-byte blocks and a 100,000-byte part there
        // are two blocks: 65,564 bytes at 0 and 34,492 at 65,564, or 100,056 in all. Record
        // numbers passed to encryptRecord start at 0 in every part.
        byte[] out = new byte[(int) E2ERecordCipher.encryptedLength(plainLen, block)];
        int blocks = plainLen == 0 ? 0 : (plainLen + block - 1) / block;
        for (int i = 0; i < blocks; i++) {
            int plainOff = i * block;
            int plainBlockLen = Math.min(block, plainLen - plainOff);
            byte[] sealed = new byte[plainBlockLen + SEAL_OVERHEAD];
            encryptor.encryptRecord(plain, plainOff, plainBlockLen, i, sealed);
            System.arraycopy(sealed, 0, out, i * SEAL_OVERHEAD + plainOff, sealed.length);
        }
        return out;
    }

    /**
     * PUTs one part: 0 when stored, 1 when the signature was rejected, 3 when
     * refused, 2 when stopped or out of attempts.
     */
    public final int putPartWithRetry(int activeCount, String name, String url,
                                      RequestBody body) {
        long delay = BACKOFF_INITIAL_MS;
        for (int attempt = 1; attempt <= TOTAL_RETRY_COUNT && !stopRequested; attempt++) {
            long startedAt = System.currentTimeMillis();
            try {
                Request.Builder partBuilder = new Request.Builder();
                partBuilder.url(url);
                partBuilder.method("PUT", body);
                // Parts go through uploadClient straight to the signed URL, without API headers,
                // session or cookies.
                try (Response response = uploadClient.newCall(partBuilder.build()).execute()) {
                    if (response.isSuccessful()) {
                        long duration = System.currentTimeMillis() - startedAt;
                        // Streamed parts also report how long producing them took.
                        String split = body instanceof ChunkUploadTask
                                ? " produced=" + ((ChunkUploadTask) body).durationMillis
                                + "ms" : "";
                        Log.i(TAG, name + " lanes=" + activeCount + " "
                                + formatRate(body.contentLength(), duration) + split);
                        return 0;
                    }
                    // A 403 is not retried here, so the caller can ask for new URLs.
                    if (response.code() == 403) {
                        Log.w(TAG, name + " signature rejected, re-signing");
                        return 1;
                    }
                    // Only 429 and 5xx are retried; any other failure status, 408 included,
                    // returns 3 at once.
                    if (response.code() == 429 || response.code() >= 500) {
                        // Transient: fall through to the retry delay below.
                    } else {
                        Log.e(TAG, name + " rejected: " + response.code());
                        return 3;
                    }
                }
            } catch (Exception e) {
                // An error caused by a stop or an interrupt returns 2 at once instead of waiting
                // out the backoff.
                if (stopRequested || Thread.currentThread().isInterrupted()) return 2;
                Log.w(TAG, "API request failed, retry pending");
            }
            sleepBackoff(delay);
            delay = Math.min(delay * 2, BACKOFF_MAX_MS);
        }
        return 2;
    }

    public final JSONObject fetchPartUrls(UploadJob job, int firstPart, int lanes)
            throws JobRefusedException, IOException, JSONException {
        JSONObject request = job.toRequestJson();
        JSONArray parts = new JSONArray();
        // Asks for two parts per lane, with at least 8 and at most 32, counted from firstPart. For
        // example, 8 lanes ask for 16 parts, 2 lanes for 8 and 24 lanes for 32. The range is cut
        // at chunkCount.
        int end = Math.max(8, Math.min(32, lanes * 2)) + firstPart;
        ChunkPlan chunking = job.chunking;
        int last = Math.min(end, chunking.chunkCount);
        for (int index = firstPart; index < last; index++) {
            JSONObject part = new JSONObject();
            part.put("chunkIndex", index);
            part.put("contentLength", chunking.plainLength(index));
            parts.put(part);
        }
        request.put("parts", parts);
        String path = "/api/shares/" + Uri.encode(job.shareId) + "/files/multipart/part-urls";
        Request.Builder builder = new Request.Builder();
        builder.method("POST", RequestBody.create(request.toString(), JSON));
        // Returns null when there is no session or the status is retryable; other failure
        // statuses, apart from 409, throw JobRefusedException.
        try (Response response = sendAuthorized(path, builder)) {
            if (response == null) {
                return null;
            }
            int code = response.code();
            if (response.isSuccessful()) {
                return new JSONObject(response.body().string());
            }
            if (code == 409) {
                // The server lost the upload: start the file over.
                Log.w(TAG, "Upload part failed");
                // Progress drops back to part 0 both in memory and in the store, so the next run
                // sends every part again.
                job.nextChunk = 0;
                UploadJobStore.saveProgress(this, job.jobId, 0);
                return null;
            }
            checkHttpStatus("part-urls", code);
            Log.w(TAG, "part-urls failed: " + code);
            return null;
        }
    }

    /** Sleeps one backoff interval, honoring shutdown and interruption. */
    public final void sleepBackoff(long delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            stopRequested = true;
        }
    }
}

package fr.velvivo.sharing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.WindowManager;

import com.getcapacitor.MessageHandler;

import device.AndroidKeyStoreProvider;
import device.FolderDocumentsProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import server.ShareServer;

/**
 * Plays Android and the web app around MainActivity (README, "The start"): launches it under
 * Robolectric with the share server stand-in running, posts bridge messages as the web app does,
 * runs the services the app starts, answers the activities it starts for a result, plays the
 * WebView engine for the WAF probe, and prints every plugin answer, notification, WebView load and
 * evaluation. Tests drive the same class.
 */
final class Host implements AutoCloseable {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([\\w:.]+)}");
    private static final String RESPONSE_PREFIX = "window.Capacitor.fromNative(";

    final File workDir;
    final ShareServer server;
    final String accessToken;
    final String refreshToken;
    final List<String> output = new ArrayList<>();
    final Map<String, JSONObject> responses = new HashMap<>();
    private final Map<String, String> lastValues = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, StatusBarNotification> shownNotifications = new HashMap<>();
    private final ArrayDeque<ShadowActivity.IntentForResult> awaitingResults = new ArrayDeque<>();
    private ActivityController<MainActivity> controller;
    private int nextCallbackId = 1;
    private String lastCallbackId;
    private int nextStartId = 1;
    private String lifecycleState = "resumed";

    Host() throws Exception {
        if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
        AndroidKeyStoreProvider.install();
        // Robolectric's ParcelFileDescriptor closes its file but not its CloseGuard, which would then
        // report every descriptor the app closes as leaked.
        dalvik.system.CloseGuard.setEnabled(false);
        workDir = Files.createTempDirectory("velvivo-start").toFile();
        server = new ShareServer(new File(workDir, "server"));
        server.start();
        String[] session = server.issueSession();
        accessToken = session[0];
        refreshToken = session[1];
        FolderDocumentsProvider.root = new File(workDir, "documents");
        FolderDocumentsProvider.root.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        emit("started MainActivity with " + activity().bridge.plugins.keySet());
        settle();
    }

    MainActivity activity() {
        return controller.get();
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public void close() throws Exception {
        if (!lifecycleState.equals("destroyed")) lifecycle("destroy");
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) service.destroy();
        services.clear();
        server.stop();
        shadowOf(getMainLooper()).idle();
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(workDir.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    void emit(String line) {
        System.out.println(line);
        output.add(line);
    }

    /** Runs the lines of a start script: bridge messages, host steps, blank lines and # comments. */
    void runScript(List<String> lines) throws Exception {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            step(new JSONObject(expand(line)));
        }
    }

    void step(JSONObject step) throws Exception {
        if (!step.has("host")) {
            post(step);
            return;
        }
        emit("== " + step);
        switch (step.getString("host")) {
            case "wait" -> waitFor(step.optString("until", ""), step.optLong("ms", 120_000L));
            case "file" -> makeFile(step);
            case "answer" -> answer(step);
            case "activity" -> lifecycle(step.getString("to"));
            case "navigate" -> navigate(step.getString("url"));
            case "server" -> configureServer(step);
            case "relay" -> relay(step);
            case "show" -> show(step);
            case "kill" -> stopService("fr.velvivo.sharing." + step.getString("service"), "killed");
            case "network" -> newDefaultNetwork();
            default -> throw new IllegalArgumentException("unknown host step " + step);
        }
        settle();
    }

    /** The running service of that class, or null. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type);
        return service == null ? null : type.cast(service.get());
    }

    /** Tells the network callbacks the app registered that a new default network is up. */
    void newDefaultNetwork() {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
        emit("network available");
    }

    /** Posts a bridge message as the web app does and returns its answer, if it came. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        return post(message);
    }

    /** The answer to the last bridge message, waiting for it when it comes later. */
    JSONObject awaitAnswer() throws Exception {
        return awaitAnswer(lastCallbackId);
    }

    /** The answer to that call, waiting for it when it comes later. */
    JSONObject awaitAnswer(String callbackId) throws Exception {
        waitUntil(() -> responses.containsKey(callbackId));
        return responses.get(callbackId);
    }

    /** Moves the main looper 50 ms at a time, for up to 30 s, until the condition holds. */
    void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) waitFor("", 50);
    }

    private JSONObject post(JSONObject message) throws Exception {
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(nextCallbackId++));
        lastCallbackId = message.getString("callbackId");
        emit("-> " + message.getString("pluginId") + "." + message.getString("methodName") + " "
            + message.optJSONObject("options"));
        MessageHandler bridge = (MessageHandler) shadowOf(activity().bridge.webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        settle();
        return responses.get(message.getString("callbackId"));
    }

    private String expand(String line) {
        Matcher matcher = PLACEHOLDER.matcher(line);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = switch (name) {
                case "files" -> app().getFilesDir().getAbsolutePath();
                case "cache" -> app().getCacheDir().getAbsolutePath();
                case "accessToken" -> accessToken;
                case "refreshToken" -> refreshToken;
                default -> name.startsWith("last:") ? lastValues.get(name.substring(5)) : null;
            };
            if (value == null) throw new IllegalArgumentException("no value for ${" + name + "}");
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Runs what is due until nothing new happens for a few rounds. */
    void settle() throws Exception {
        int quiet = 0;
        for (int round = 0; round < 500 && quiet < 3; round++) {
            awaitPluginThread();
            shadowOf(getMainLooper()).idle();
            boolean changed = observe();
            if (!changed) Thread.sleep(20);
            quiet = changed ? 0 : quiet + 1;
        }
    }

    private void awaitPluginThread() throws InterruptedException {
        MainActivity activity = activity();
        if (activity.bridge == null || !activity.bridge.handlerThread.isAlive()) return;
        CountDownLatch done = new CountDownLatch(1);
        if (new Handler(activity.bridge.handlerThread.getLooper()).post(done::countDown)) {
            done.await(60, TimeUnit.SECONDS);
        }
    }

    /**
     * Moves the main looper by ms, 50 ms at a time with as much real time for the app's other
     * threads, or less when the named condition holds.
     */
    void waitFor(String until, long ms) throws Exception {
        for (long moved = 0; moved < ms; ) {
            if (until.equals("uploads") && !services.containsKey(NativeUploadService.class)) break;
            if (until.equals("relay") && server.relayConnections() > 0) break;
            long step = Math.min(50, ms - moved);
            Thread.sleep(step);
            awaitPluginThread();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(step));
            moved += step;
            observe();
        }
        if (!until.isEmpty()) emit("waited for " + until);
    }

    /** Prints what happened since the last look and runs the services the app started. */
    private boolean observe() throws Exception {
        boolean changed = false;
        for (RecordingWebView.Event event : RecordingWebView.drain()) {
            changed = true;
            boolean bridgeView = activity().bridge != null && event.webView() == activity().bridge.webView;
            if (event.kind().equals("eval") && event.text().startsWith(RESPONSE_PREFIX)) {
                answered(new JSONObject(event.text().substring(RESPONSE_PREFIX.length(), event.text().length() - 1)));
            } else if (bridgeView) {
                emit("webview " + event.kind() + " " + event.text());
            } else {
                emit("probe webview " + event.kind() + " " + event.text());
                if (event.kind().equals("load")) playEngine(event.webView(), event.text());
            }
        }
        changed |= runServices();
        changed |= showNotifications();
        Application app = app();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            emit("activity started " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode >= 0) awaitingResults.add(forResult);
        }
        for (String line : server.drainLog()) emit("server " + line);
        return changed;
    }

    private void answered(JSONObject message) throws Exception {
        responses.put(message.getString("callbackId"), message);
        JSONObject data = message.optJSONObject("data");
        if (data != null) {
            for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                lastValues.put(key, String.valueOf(data.get(key)));
            }
        }
        emit("<- " + message.getString("pluginId") + "." + message.getString("methodName") + " #"
            + message.getString("callbackId") + (message.getBoolean("success") ? " ok " + data
            : " error " + message.optJSONObject("error")));
    }

    private boolean runServices() throws Exception {
        boolean changed = false;
        Application app = app();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.get(type);
            emit("service " + type.getSimpleName() + " <- " + intent.getAction());
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, nextStartId++);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            changed = true;
            stopService(intent.getComponent().getClassName(), "stopService");
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                changed = true;
                stopService(service.get().getClass().getName(), "stopSelf");
            }
        }
        return changed;
    }

    private void stopService(String className, String how) {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
            if (entry.getKey().getName().equals(className)) {
                services.remove(entry.getKey()).destroy();
                emit("service " + entry.getKey().getSimpleName() + " destroyed (" + how + ")");
                return;
            }
        }
    }

    private boolean showNotifications() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        Map<String, StatusBarNotification> now = new HashMap<>();
        boolean changed = false;
        for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            String key = shown.getTag() + "#" + shown.getId();
            now.put(key, shown);
            StatusBarNotification before = shownNotifications.get(key);
            if (before == null || before.getNotification() != shown.getNotification()) {
                changed = true;
                android.app.Notification n = shown.getNotification();
                android.os.Bundle extras = n.extras;
                String progress = extras.getBoolean("android.progressIndeterminate") ? " [progress ...]"
                    : extras.getInt("android.progressMax") > 0 ? " [progress " + extras.getInt("android.progress")
                    + "/" + extras.getInt("android.progressMax") + "]" : "";
                String missing = manager.getNotificationChannel(n.getChannelId()) == null ? " MISSING" : "";
                emit("notification " + shown.getId() + " [" + n.getChannelId() + missing + "] " + extras.getCharSequence("android.title")
                    + (extras.getCharSequence("android.text") == null ? "" : " | " + extras.getCharSequence("android.text"))
                    + progress + (n.contentIntent == null ? "" : " -> " + shadowOf(n.contentIntent).getSavedIntent().getData()));
            }
        }
        for (String key : shownNotifications.keySet()) {
            if (!now.containsKey(key)) {
                changed = true;
                emit("notification " + key.substring(key.indexOf('#') + 1) + " removed");
            }
        }
        shownNotifications.clear();
        shownNotifications.putAll(now);
        return changed;
    }

    private void makeFile(JSONObject step) throws Exception {
        File folder = switch (step.optString("in", "files")) {
            case "documents" -> FolderDocumentsProvider.root;
            case "dav" -> server.davFolder();
            case "cache" -> app().getCacheDir();
            default -> app().getFilesDir();
        };
        File file = new File(folder, step.getString("name"));
        file.getParentFile().mkdirs();
        if (step.has("text")) {
            Files.writeString(file.toPath(), step.getString("text"));
        } else {
            byte[] bytes = new byte[step.getInt("size")];
            new Random(step.getInt("size")).nextBytes(bytes);
            Files.write(file.toPath(), bytes);
        }
        emit("file " + file.getName() + " " + file.length() + " bytes sha256=" + sha256(file));
    }

    /** Answers the oldest activity started for a result, as the picker or system screen would. */
    private void answer(JSONObject step) throws Exception {
        ShadowActivity.IntentForResult pending = awaitingResults.poll();
        if (pending == null) throw new IllegalStateException("no activity is waiting for a result");
        Intent request = pending.intent;
        Intent data = null;
        int resultCode = Activity.RESULT_CANCELED;
        if (!step.optBoolean("cancel", false)) {
            resultCode = Activity.RESULT_OK;
            data = new Intent();
            switch (String.valueOf(request.getAction())) {
                case Intent.ACTION_OPEN_DOCUMENT -> {
                    JSONArray paths = step.getJSONArray("documents");
                    Uri first = documentUri(paths.getString(0));
                    if (paths.length() == 1) {
                        data.setData(first);
                    } else {
                        ClipData clip = ClipData.newRawUri("documents", first);
                        for (int i = 1; i < paths.length(); i++) clip.addItem(new ClipData.Item(documentUri(paths.getString(i))));
                        data.setClipData(clip);
                    }
                }
                case Intent.ACTION_OPEN_DOCUMENT_TREE -> data.setData(DocumentsContract.buildTreeDocumentUri(
                    FolderDocumentsProvider.AUTHORITY, documentId(step.getString("folder"))));
                case Intent.ACTION_CREATE_DOCUMENT -> data.setData(DocumentsContract.createDocument(
                    app().getContentResolver(), documentUri(step.optString("folder", "")), request.getType(),
                    request.getStringExtra(Intent.EXTRA_TITLE)));
                case Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> {
                    shadowOf(app().getSystemService(PowerManager.class))
                        .setIgnoringBatteryOptimizations(app().getPackageName(), step.optBoolean("exempt", true));
                    data = null;
                }
                default -> throw new IllegalStateException("cannot answer " + request);
            }
        }
        emit("answer " + request.getAction() + " -> " + (data == null ? "result " + resultCode
            : data.getData() != null ? data.getData() : data.getClipData()));
        shadowOf(activity()).callOnActivityResult(pending.requestCode, resultCode, data);
    }

    static String documentId(String path) {
        return path.isEmpty() ? FolderDocumentsProvider.ROOT_ID : FolderDocumentsProvider.ROOT_ID + "/" + path;
    }

    static Uri documentUri(String path) {
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, documentId(path));
    }

    private void lifecycle(String to) {
        switch (to) {
            case "pause" -> controller.pause();
            case "resume" -> controller.resume();
            case "stop", "destroy" -> {
                if (lifecycleState.equals("resumed")) controller.pause();
                if (!lifecycleState.equals("stopped")) controller.stop();
                if (to.equals("destroy")) controller.destroy();
            }
            case "restart" -> controller.restart().resume();
            case "recreate" -> controller.recreate();
            default -> throw new IllegalArgumentException(to);
        }
        lifecycleState = switch (to) {
            case "pause" -> "paused";
            case "stop" -> "stopped";
            case "destroy" -> "destroyed";
            case "recreate" -> lifecycleState;
            default -> "resumed";
        };
        boolean keepScreenOn = (activity().getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        emit("activity " + to + (keepScreenOn ? " (keep-screen-on)" : ""));
    }

    /** Asks the bridge WebView's client about a navigation, as the engine does before loading. */
    private void navigate(String url) {
        WebView webView = activity().bridge.webView;
        boolean blocked = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("GET", url, true));
        emit("navigate " + url + " -> " + (blocked ? "blocked" : "loads"));
        if (!blocked) webView.loadUrl(url);
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The engine's part for a page load in a WebView other than the bridge's. */
    private void playEngine(WebView webView, String url) throws IOException {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        WebResourceRequest request = request("GET", url, true);
        WebResourceResponse intercepted = client.shouldInterceptRequest(webView, request);
        int status;
        if (intercepted != null) {
            status = intercepted.getStatusCode();
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            status = connection.getResponseCode();
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) for (String set : cookies) CookieManager.getInstance().setCookie(url, set);
            connection.disconnect();
        }
        if (status >= 400) {
            client.onReceivedHttpError(webView, request, new WebResourceResponse("text/plain", "UTF-8", status,
                "error", new HashMap<>(), null));
        }
        emit("engine " + url + " -> " + status);
        client.onPageFinished(webView, url);
    }

    private void configureServer(JSONObject step) throws Exception {
        if (step.has("share")) server.createShare(step.getString("share"));
        if (step.optBoolean("revoke", false)) server.revokeAccessTokens();
        if (step.has("fail")) {
            JSONObject fail = step.getJSONObject("fail");
            for (int i = 0; i < fail.optInt("times", 1); i++) {
                server.answerOnce(fail.getString("route"), fail.getInt("status"), fail.optString("body", "{}"));
            }
        }
        if (step.has("relayToken")) server.setRelayToken(step.getString("relayToken"));
        if (step.has("davUser")) server.setDavCredentials(step.getString("davUser"), step.getString("davPassword"));
    }

    private void relay(JSONObject step) throws Exception {
        if (step.has("message")) server.pushRelayMessage(step.getJSONObject("message").toString());
        if (step.optBoolean("drop", false)) server.dropRelayConnections();
        // A message is awaited until its notification shows; a drop shows nothing.
        int from = output.size();
        if (step.has("message")) {
            waitUntil(() -> output.subList(from, output.size()).stream()
                .anyMatch(line -> line.startsWith("notification ")));
        }
    }

    private void show(JSONObject step) throws Exception {
        if (step.has("share")) {
            ShareServer.Share share = server.share(step.getString("share"));
            emit("share " + step.getString("share") + (share == null ? " deleted" : " uploadPending="
                + share.uploadPending + " expiration=" + share.expiration + " e2eKey=" + share.e2eKey));
            JSONArray files = step.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                String id = files.getString(i);
                File stored = server.storedFile(step.getString("share"), id);
                String decrypted = "";
                if (stored != null && step.has("recordSize")) {
                    byte[] key = Base64.getDecoder().decode(step.getString("key"));
                    byte[] plain = new E2ERecordCipher(key, step.getInt("recordSize")).decrypt(Files.readAllBytes(stored.toPath()));
                    decrypted = " decrypted " + plain.length + " bytes sha256=" + sha256(plain);
                }
                emit("stored " + id + (stored == null ? " missing" : " " + stored.length() + " bytes sha256="
                    + sha256(stored) + decrypted));
            }
        }
        if (step.has("document")) {
            File file = new File(FolderDocumentsProvider.root, step.getString("document"));
            emit("document " + step.getString("document") + (file.exists() ? " " + file.length() + " bytes sha256="
                + sha256(file) : " missing"));
        }
        if (step.has("folder")) {
            File folder = new File(step.getString("folder"));
            String[] names = folder.list();
            emit("folder " + folder.getName() + " " + (names == null ? "[]" : new JSONArray(List.of(names)).toString()));
        }
    }

    static String sha256(File file) throws Exception {
        return sha256(Files.readAllBytes(file.toPath()));
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 16);
    }
}

// Stand-in for the share server and a WebDAV server (stubs/, see README). One TLS server on
// 127.0.0.1:443, reached as https://share.example and https://dav.example through the hosts file
// stubs/hosts. It does the routes' real work on files under a folder: sessions and token refresh,
// single-part and multipart uploads, share completion and deletion, the WAF probe cookie, the relay
// WebSocket, and PROPFIND/GET behind Basic auth for dav.example/dav/.
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShareServer extends Dispatcher {
    private static final String PART_HOST = "https://share.example";

    private final MockWebServer server = new MockWebServer();
    private final File root;
    private final File davRoot;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Share> shares = new HashMap<>();
    private final Map<String, ArrayDeque<MockResponse>> failures = new HashMap<>();
    private final List<WebSocket> relaySockets = new CopyOnWriteArrayList<>();
    private final List<String> log = new ArrayList<>();
    private String relayToken;
    private String davCredentials;

    /** A share and the files uploaded to it, kept under root/shares/{id}. */
    public static final class Share {
        public final String id;
        public boolean uploadPending = true;
        public String expiration;
        public String e2eKey;
        final Map<String, Upload> uploads = new HashMap<>();

        Share(String id) {
            this.id = id;
        }
    }

    private static final class Upload {
        final int totalChunks;
        final Map<Integer, String> signatures = new HashMap<>();
        final Set<Integer> storedParts = new HashSet<>();

        Upload(int totalChunks) {
            this.totalChunks = totalChunks;
        }
    }

    public ShareServer(File root) {
        this.root = root;
        this.davRoot = new File(root, "dav");
        davRoot.mkdirs();
        server.setDispatcher(this);
    }

    /** Listens on 127.0.0.1:443 with the certificate in the keystore named by -Dstub.keystore. */
    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        // HTTP/1.1 only, so every request names its host in a Host header.
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    public void stop() throws IOException {
        for (WebSocket socket : relaySockets) socket.close(1001, "server stopped");
        server.shutdown();
    }

    public File davFolder() {
        return davRoot;
    }

    /** A new session: {accessToken, refreshToken}. */
    public synchronized String[] issueSession() {
        String refresh = token();
        refreshTokens.add(refresh);
        return new String[] {issueAccessToken(), refresh};
    }

    /** Every access token issued so far stops working; refresh tokens stay valid. */
    public synchronized void revokeAccessTokens() {
        accessTokens.clear();
    }

    public synchronized Share createShare(String id) {
        return shares.computeIfAbsent(id, Share::new);
    }

    public synchronized Share share(String id) {
        return shares.get(id);
    }

    /** The stored bytes of a file of a share, or null. */
    public File storedFile(String shareId, String fileId) {
        File file = new File(new File(root, "shares/" + shareId), fileId);
        return file.isFile() ? file : null;
    }

    /** The next request whose "METHOD /path" starts with the prefix gets this status, once. */
    public synchronized void failOnce(String routePrefix, int status) {
        answerOnce(routePrefix, status, "{\"error\":\"injected\"}");
    }

    /** The next request whose "METHOD /path" starts with the prefix gets this answer, once. */
    public synchronized void answerOnce(String routePrefix, int status, String body) {
        failures.computeIfAbsent(routePrefix, key -> new ArrayDeque<>()).add(new MockResponse().setResponseCode(status)
            .setBody(body));
    }

    public synchronized void setRelayToken(String token) {
        relayToken = token;
    }

    public synchronized void setDavCredentials(String user, String password) {
        davCredentials = "Basic " + Base64.getEncoder()
            .encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
    }

    public int relayConnections() {
        return relaySockets.size();
    }

    public void pushRelayMessage(String json) {
        for (WebSocket socket : relaySockets) socket.send(json);
    }

    /** Closes every relay socket from the server side. */
    public void dropRelayConnections() {
        for (WebSocket socket : relaySockets) socket.close(1001, "server going away");
        relaySockets.clear();
    }

    /** The "METHOD /path status" lines answered since the last call. */
    public synchronized List<String> drainLog() {
        List<String> lines = new ArrayList<>(log);
        log.clear();
        return lines;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String route = request.getMethod() + " " + request.getRequestUrl().encodedPath();
        MockResponse response;
        try {
            MockResponse failure = takeFailure(route);
            if (failure != null) {
                response = failure;
            } else if (String.valueOf(request.getHeader("Host")).startsWith("dav.example")) {
                response = dav(request);
            } else {
                response = api(request);
            }
        } catch (Exception e) {
            response = json(500, new JSONObject());
        }
        synchronized (this) {
            log.add(route + " " + response.getStatus().split(" ")[1]);
        }
        return response;
    }

    private synchronized MockResponse takeFailure(String route) {
        for (Map.Entry<String, ArrayDeque<MockResponse>> entry : failures.entrySet()) {
            if (route.startsWith(entry.getKey()) && !entry.getValue().isEmpty()) return entry.getValue().poll();
        }
        return null;
    }

    private MockResponse api(RecordedRequest request) throws Exception {
        List<String> path = request.getRequestUrl().pathSegments();
        String method = request.getMethod();
        if (path.equals(List.of("api", "auth", "token")) && method.equals("POST")) {
            return refresh(new JSONObject(request.getBody().readUtf8()));
        }
        if (path.equals(List.of("api", "configs"))) {
            return json(200, new JSONObject().put("waf", true))
                .addHeader("Set-Cookie", "sl-session=" + token() + "; Path=/; Secure; HttpOnly");
        }
        if (path.equals(List.of("api", "realtime"))) {
            if (!("Bearer " + relayToken).equals(request.getHeader("Authorization"))) {
                return json(401, new JSONObject());
            }
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    relaySockets.add(webSocket);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    relaySockets.remove(webSocket);
                    webSocket.close(1000, null);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    relaySockets.remove(webSocket);
                }
            });
        }
        if (path.size() == 5 && path.get(0).equals("upload") && method.equals("PUT")) {
            return storePart(path.get(1), path.get(2), Integer.parseInt(path.get(3)),
                request.getRequestUrl().queryParameter("sig"), request);
        }
        if (path.size() < 3 || !path.get(0).equals("api") || !path.get(1).equals("shares")) {
            return json(404, new JSONObject());
        }
        if (!authorized(request)) return json(401, new JSONObject().put("error", "unauthorized"));
        Share share = share(path.get(2));
        if (share == null) return json(404, new JSONObject());
        String action = String.join("/", path.subList(3, path.size()));
        switch (method + " " + action) {
            case "POST files":
                return storeSinglePart(share, request);
            case "POST files/multipart/init":
                return initMultipart(share, new JSONObject(request.getBody().readUtf8()));
            case "POST files/multipart/part-urls":
                return partUrls(share, new JSONObject(request.getBody().readUtf8()));
            case "POST files/multipart/complete":
                return completeMultipart(share, new JSONObject(request.getBody().readUtf8()));
            case "POST complete":
                return completeShare(share, request.getBody().readUtf8());
            case "GET from-owner":
                return json(200, state(share));
            case "DELETE ":
                return deleteShare(share);
            default:
                return json(404, new JSONObject());
        }
    }

    private synchronized MockResponse refresh(JSONObject body) throws JSONException {
        if (!refreshTokens.contains(body.optString("refreshToken"))) return json(401, new JSONObject());
        return json(200, new JSONObject()
            .put("accessToken", issueAccessToken())
            .put("refreshToken", body.getString("refreshToken")));
    }

    private synchronized boolean authorized(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") && accessTokens.contains(header.substring(7));
    }

    private MockResponse storeSinglePart(Share share, RecordedRequest request) throws IOException, JSONException {
        String fileId = request.getRequestUrl().queryParameter("id");
        if (fileId == null || !"1".equals(request.getRequestUrl().queryParameter("totalChunks"))) {
            return json(400, new JSONObject());
        }
        File file = fileOf(share, fileId);
        Files.write(file.toPath(), request.getBody().readByteArray());
        return json(200, new JSONObject().put("id", fileId).put("size", file.length()));
    }

    private synchronized MockResponse initMultipart(Share share, JSONObject file) throws JSONException {
        share.uploads.put(file.getString("id"), new Upload(file.getInt("totalChunks")));
        return json(200, new JSONObject().put("id", file.getString("id")));
    }

    private synchronized MockResponse partUrls(Share share, JSONObject request) throws Exception {
        String fileId = request.getString("id");
        Upload upload = share.uploads.get(fileId);
        if (upload == null) return json(409, new JSONObject().put("error", "no upload"));
        JSONArray asked = request.getJSONArray("parts");
        JSONArray parts = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            int index = asked.getJSONObject(i).getInt("chunkIndex");
            String signature = token();
            upload.signatures.put(index, signature);
            parts.put(new JSONObject().put("chunkIndex", index).put("url", PART_HOST + "/upload/"
                + enc(share.id) + "/" + enc(fileId) + "/" + index + "/part?sig=" + signature));
        }
        return json(200, new JSONObject().put("parts", parts).put("uploadConcurrency", 4));
    }

    private MockResponse storePart(String shareId, String fileId, int index, String signature, RecordedRequest request)
            throws IOException, JSONException {
        Upload upload;
        synchronized (this) {
            Share share = shares.get(shareId);
            upload = share == null ? null : share.uploads.get(fileId);
            if (upload == null || signature == null || !signature.equals(upload.signatures.get(index))) {
                return json(403, new JSONObject().put("error", "bad signature"));
            }
        }
        File part = new File(new File(root, "parts/" + shareId + "/" + fileId), String.valueOf(index));
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), request.getBody().readByteArray());
        synchronized (this) {
            upload.storedParts.add(index);
        }
        return new MockResponse().setResponseCode(200);
    }

    private MockResponse completeMultipart(Share share, JSONObject file) throws IOException, JSONException {
        String fileId = file.getString("id");
        Upload upload;
        synchronized (this) {
            upload = share.uploads.get(fileId);
            if (upload == null) return json(409, new JSONObject());
            if (upload.storedParts.size() != upload.totalChunks) return json(400, new JSONObject().put("error", "missing parts"));
        }
        File parts = new File(root, "parts/" + share.id + "/" + fileId);
        try (OutputStream out = Files.newOutputStream(fileOf(share, fileId).toPath())) {
            for (int index = 0; index < upload.totalChunks; index++) {
                Files.copy(new File(parts, String.valueOf(index)).toPath(), out);
            }
        }
        synchronized (this) {
            share.uploads.remove(fileId);
        }
        return json(200, new JSONObject().put("id", fileId));
    }

    private synchronized MockResponse completeShare(Share share, String body) throws JSONException {
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        share.uploadPending = false;
        share.expiration = Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        share.e2eKey = request.optString("e2eKey", null);
        return json(200, state(share));
    }

    private synchronized MockResponse deleteShare(Share share) throws JSONException {
        shares.remove(share.id);
        File folder = new File(root, "shares/" + share.id);
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) file.delete();
        folder.delete();
        return json(200, new JSONObject().put("id", share.id).put("deleted", true));
    }

    private static JSONObject state(Share share) throws JSONException {
        JSONObject state = new JSONObject().put("id", share.id).put("uploadPending", share.uploadPending);
        if (share.expiration != null) state.put("expiration", share.expiration);
        return state;
    }

    private MockResponse dav(RecordedRequest request) throws IOException {
        String header = request.getHeader("Authorization");
        synchronized (this) {
            if (davCredentials == null || !davCredentials.equals(header)) {
                return new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"dav\"");
            }
        }
        List<String> segments = request.getRequestUrl().pathSegments();
        if (segments.isEmpty() || !segments.get(0).equals("dav")) return new MockResponse().setResponseCode(404);
        File target = davRoot;
        for (String segment : segments.subList(1, segments.size())) {
            if (segment.isEmpty()) continue;
            if (segment.equals("..")) return new MockResponse().setResponseCode(403);
            target = new File(target, segment);
        }
        if (!target.exists()) return new MockResponse().setResponseCode(404);
        if (request.getMethod().equals("GET") && target.isFile()) {
            return new MockResponse().setResponseCode(200).addHeader("Content-Type", contentType(target))
                .setBody(new okio.Buffer().write(Files.readAllBytes(target.toPath())));
        }
        if (!request.getMethod().equals("PROPFIND")) return new MockResponse().setResponseCode(405);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
        appendEntry(xml, target);
        if (target.isDirectory() && !"0".equals(request.getHeader("Depth"))) {
            Map<String, File> children = new TreeMap<>();
            File[] files = target.listFiles();
            if (files != null) for (File child : files) children.put(child.getName(), child);
            for (File child : children.values()) appendEntry(xml, child);
        }
        xml.append("</d:multistatus>");
        return new MockResponse().setResponseCode(207)
            .addHeader("Content-Type", "application/xml; charset=utf-8").setBody(xml.toString());
    }

    private void appendEntry(StringBuilder xml, File file) {
        String href = "/dav" + file.getAbsolutePath().substring(davRoot.getAbsolutePath().length()).replace(" ", "%20")
            + (file.isDirectory() ? "/" : "");
        xml.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop>")
            .append("<d:displayname>").append(file.getName()).append("</d:displayname>");
        if (file.isDirectory()) {
            xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        } else {
            xml.append("<d:resourcetype/><d:getcontentlength>").append(file.length()).append("</d:getcontentlength>")
                .append("<d:getcontenttype>").append(contentType(file)).append("</d:getcontenttype>");
        }
        xml.append("<d:getlastmodified>")
            .append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), java.time.ZoneOffset.UTC)))
            .append("</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    private static String contentType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    private File fileOf(Share share, String fileId) {
        File folder = new File(root, "shares/" + share.id);
        folder.mkdirs();
        return new File(folder, fileId);
    }

    private synchronized String issueAccessToken() {
        String access = token();
        accessTokens.add(access);
        return access;
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
            .addHeader("Content-Type", "application/json").setBody(body.toString());
    }
}

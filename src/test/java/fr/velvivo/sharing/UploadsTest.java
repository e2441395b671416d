/*
 * Drives native uploads end to end through the Host harness and its fake server, then tests the
 * parts they rest on: chunk planning, lane counts, retry rules, API request building and sealed
 * key storage. Each end-to-end test creates a share on the server, writes a local file through a
 * harness step and enqueues a job through the NativeUpload plugin. It then waits on the uploads
 * queue and compares the stored bytes with the local ones. Server hooks such as failOnce and
 * answerOnce inject one-off errors so that retries, token refreshes and failure paths run.
 */
package fr.velvivo.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    /**
     * Base64 content key shared by the encrypted-upload tests and the key-store test.
     */
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";

    /**
     * Asks the harness to create the named file of the given size in the app's files, then
     * enqueues its upload.
     */
    private static JSONObject enqueue(Host host, String jobId, String shareId, String file, int size, int chunkSize,
            String extra) throws Exception {
        host.step(new JSONObject("{\"host\":\"file\",\"name\":\"" + file + "\",\"size\":" + size + "}"));
        return enqueueJob(host, jobId, shareId, file, size, chunkSize, extra);
    }

    /** Enqueues an upload of that file of the app's files, made or not. */
    private static JSONObject enqueueJob(Host host, String jobId, String shareId, String file, int size, int chunkSize,
            String extra) throws Exception {
        // The extra text is spliced raw into the job JSON, so it must be empty or start with a
        // comma and hold valid JSON members. The file id is always f- plus the job id, which the
        // stored helper uses to find the server copy.
        JSONObject job = new JSONObject("{\"jobId\":\"" + jobId + "\",\"shareId\":\"" + shareId + "\",\"fileId\":\"f-"
            + jobId + "\",\"name\":\"" + file + "\",\"fileSize\":" + size + ",\"chunkSize\":" + chunkSize + extra + "}")
            .put("uri", Uri.fromFile(new File(host.app().getFilesDir(), file)).toString());
        JSONObject options = new JSONObject().put("apiOrigin", "https://share.example").put("job", job)
            .put("accessToken", host.accessToken).put("refreshToken", host.refreshToken);
        // The key is sent only for encrypted jobs, recognised by an encryptionChunkSize member in
        // the extra text.
        if (extra.contains("encryptionChunkSize")) options.put("encryptionKey", KEY);
        return host.call("NativeUpload", "enqueue", options);
    }

    private static JSONArray jobs(Host host) throws Exception {
        return host.call("NativeUpload", "getStatus", null).getJSONObject("data").getJSONArray("jobs");
    }

    /**
     * Reads what the fake server stored for the file f-<jobId> of that share.
     */
    private static byte[] stored(Host host, String shareId, String jobId) throws Exception {
        return Files.readAllBytes(host.server.storedFile(shareId, "f-" + jobId).toPath());
    }

    private static byte[] local(Host host, String file) throws Exception {
        return Files.readAllBytes(new File(host.app().getFilesDir(), file).toPath());
    }

    @Test
    public void singlePartFileLandsAndCompletesTheShare() throws Exception {
        try (Host host = new Host()) {
            host.server.createShare("s1");
            // A 1000-byte file under a 100,000-byte chunk size goes up in a single part.
            assertTrue(enqueue(host, "j1", "s1", "a.txt", 1000, 100_000, "").getJSONObject("data").getBoolean("queued"));
            host.waitFor("uploads", 30_000);
            assertArrayEquals(local(host, "a.txt"), stored(host, "s1", "j1"));
            assertFalse(host.server.share("s1").uploadPending);
            // After the queue drains, a summary notification is posted and both the Wi-Fi lock and
            // the wake lock are released.
            assertTrue(host.output.contains("notification 20566 [velvivo-transfers] 1 fichier envoyé -> null"));
            assertFalse(host.output.contains(" MISSING]"));
            assertEquals(0, shadowOf(host.app().getSystemService(WifiManager.class)).getActiveLockCount());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            // The finished job keeps the completed share the server returned.
            JSONObject job = jobs(host).getJSONObject(0);
            assertTrue(job.getBoolean("done"));
            assertEquals("s1", job.getJSONObject("completedShare").getString("id"));
        }
    }

    @Test
    public void multipartAndEncryptedFilesOfOneShareCompleteItOnceWithTheKey() throws Exception {
        try (Host host = new Host()) {
            host.server.createShare("s2");
            // Both jobs carry batchFileCount 2, so the share is completed only once and a single
            // complete call is logged.
            enqueue(host, "j2", "s2", "big.bin", 300_000, 100_000, ",\"batchFileCount\":2");
            enqueue(host, "j3", "s2", "secret.bin", 130_000, 50_000,
                ",\"batchFileCount\":2,\"encryptionChunkSize\":25000,\"sendKeyOnComplete\":true");
            host.waitFor("uploads", 60_000);
            assertArrayEquals(local(host, "big.bin"), stored(host, "s2", "j2"));
            byte[] sealed = stored(host, "s2", "j3");
            // 130,000 plain bytes in 25,000-byte records make 6 records, five full and one of
            // 5,000 bytes. Each record is sealed with 28 extra bytes, so 130,168 bytes are stored.
            assertEquals(130_000 + 6 * 28, sealed.length);
            byte[] key = android.util.Base64.decode(KEY, android.util.Base64.NO_WRAP);
            // Decrypting with the same key and record size gives back the local file.
            assertArrayEquals(local(host, "secret.bin"), new E2ERecordCipher(key, 25_000).decrypt(sealed));
            assertEquals(1, host.output.stream().filter(line -> line.equals("server POST /api/shares/s2/complete 200")).count());
            // A PUT for part 2 shows that the 300,000-byte file went up in three 100,000-byte
            // parts numbered from 0.
            assertTrue(host.output.stream().anyMatch(line -> line.startsWith("server PUT /upload/s2/f-j2/2/")));
            JSONArray jobs = jobs(host);
            // Only the job flagged sendKeyOnComplete exposes its key, as the Base64 text without
            // the trailing padding.
            assertFalse(jobs.getJSONObject(0).has("e2eKey"));
            assertEquals("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8", jobs.getJSONObject(1).getString("e2eKey"));
        }
    }

    @Test
    public void revokedTokenIsRefreshedAndServerErrorsAreRetried() throws Exception {
        try (Host host = new Host()) {
            host.server.createShare("s3");
            // Revoked tokens force a refresh through the token endpoint. A 503 on part 1 and a 429
            // on the multipart complete are each retried and still lead to a complete file.
            host.server.revokeAccessTokens();
            host.server.failOnce("PUT /upload/s3/f-j3/1/", 503);
            host.server.failOnce("POST /api/shares/s3/files/multipart/complete", 429);
            enqueue(host, "j3", "s3", "b.bin", 300_000, 100_000, "");
            host.waitFor("uploads", 60_000);
            assertArrayEquals(local(host, "b.bin"), stored(host, "s3", "j3"));
            assertTrue(host.output.contains("server POST /api/auth/token 200"));
            // After the refresh, the stored access token differs from the one the test enqueued
            // with.
            assertNotEquals(host.accessToken, host.call("NativeUpload", "getCredentials", null)
                .getJSONObject("data").getString("accessToken"));
        }
    }

    @Test
    public void refusedOrMissingFilesFailTheirJobAndDeleteTheNewShare() throws Exception {
        try (Host host = new Host()) {
            host.server.createShare("s4");
            // A 400 on file registration fails the job, deletes the new share and posts a failure
            // notification.
            host.server.failOnce("POST /api/shares/s4/files", 400);
            enqueue(host, "j4", "s4", "c.bin", 1000, 100_000, "");
            host.waitFor("uploads", 30_000);
            assertNull(host.server.share("s4"));
            assertTrue(host.output.contains("notification 20566 [velvivo-transfers] Échec de l'envoi de 1 fichier -> null"));
            assertTrue(jobs(host).getJSONObject(0).getBoolean("failed"));

            host.server.createShare("s5");
            // enqueueJob skips the file step, so the source file does not exist; the job fails and
            // its share is deleted.
            enqueueJob(host, "j5", "s5", "gone.bin", 10, 1000, "");
            host.waitFor("uploads", 30_000);
            assertNull(host.server.share("s5"));
            assertTrue(jobs(host).getJSONObject(0).getBoolean("failed"));

            host.server.createShare("s8");
            // A part-urls answer with no parts also fails the job, and nothing is stored.
            host.server.answerOnce("POST /api/shares/s8/files/multipart/part-urls", 200, "{\"parts\":[]}");
            enqueue(host, "j8", "s8", "f.bin", 300_000, 100_000, "");
            host.waitFor("uploads", 30_000);
            assertTrue(jobs(host).getJSONObject(0).getBoolean("failed"));
            assertNull(host.server.storedFile("s8", "f-j8"));
        }
    }

    @Test
    public void statusWhileRunningRestartAcknowledgeCancelAndCredentials() throws Exception {
        try (Host host = new Host()) {
            host.server.createShare("s6");
            // The 503 on part 1 holds the job mid-way, so the service can be killed after its
            // first chunk.
            host.server.failOnce("PUT /upload/s6/f-j6/1/", 503);
            enqueue(host, "j6", "s6", "d.bin", 300_000, 100_000, "");
            host.waitUntil(() -> jobs(host).getJSONObject(0).getInt("nextChunk") >= 1);
            host.step(new JSONObject("{\"host\":\"kill\",\"service\":\"NativeUploadService\"}"));
            // After the kill, the queue still reports active and keeps its progress: 1 of 3 chunks
            // done gives 33 percent.
            JSONObject status = host.call("NativeUpload", "getStatus", null).getJSONObject("data");
            assertTrue(status.getBoolean("active"));
            assertEquals(1, status.getJSONArray("jobs").getJSONObject(0).getInt("nextChunk"));
            assertEquals(33, status.getJSONArray("jobs").getJSONObject(0).getInt("percent"));
            // A queue that has not reached a terminal state is not acknowledged.
            assertFalse(host.call("NativeUpload", "acknowledgeTerminal", null).getJSONObject("data").getBoolean("acknowledged"));
            // The upload still completes after the kill.
            host.waitFor("uploads", 60_000);
            assertArrayEquals(local(host, "d.bin"), stored(host, "s6", "j6"));

            JSONObject credentials = new JSONObject().put("apiOrigin", "https://share.example")
                .put("accessToken", "a2").put("refreshToken", "r2");
            // Updated credentials are stored and read back while jobs exist.
            assertTrue(host.call("NativeUpload", "updateCredentials", credentials).getJSONObject("data").getBoolean("stored"));
            assertEquals("r2", host.call("NativeUpload", "getCredentials", null).getJSONObject("data").getString("refreshToken"));
            // Once the queue has finished, acknowledging it succeeds.
            assertTrue(host.call("NativeUpload", "acknowledgeTerminal", null).getJSONObject("data").getBoolean("acknowledged"));

            host.server.createShare("s7");
            // The 503 on file registration keeps the job unfinished, so cancelAll meets a live
            // queue. It empties the jobs, wipes the credentials and sends the STOP action to the
            // service, and later credential updates are refused.
            host.server.failOnce("POST /api/shares/s7/files", 503);
            enqueue(host, "j7", "s7", "e.bin", 1000, 100_000, "");
            assertTrue(host.call("NativeUpload", "cancelAll", null).getBoolean("success"));
            assertEquals(0, jobs(host).length());
            assertEquals(0, host.call("NativeUpload", "getCredentials", null).getJSONObject("data").length());
            assertTrue(host.output.contains("service NativeUploadService <- fr.velvivo.sharing.upload.STOP"));
            assertFalse(host.call("NativeUpload", "updateCredentials", credentials).getJSONObject("data").getBoolean("stored"));
        }
    }

    @Test
    public void harmlessMistakesAreRejected() throws Exception {
        try (Host host = new Host()) {
            JSONObject noJob = new JSONObject().put("apiOrigin", "https://share.example").put("accessToken", "a")
                .put("refreshToken", "r");
            assertEquals("job is required", host.call("NativeUpload", "enqueue", noJob).getJSONObject("error").getString("message"));
            // With a job present but an apiOrigin that only starts like the trusted one, the
            // answer is the same message as for missing credentials.
            noJob.put("job", new JSONObject()).put("apiOrigin", "https://share.example.evil");
            assertEquals("apiOrigin, accessToken and refreshToken are required",
                host.call("NativeUpload", "enqueue", noJob).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void chunkPlanCapsTheFirstChunkAndCountsRecordOverhead() {
        // 100,000,000 bytes with a 64,000,000-byte chunk size make 3 chunks. The first chunk is
        // capped at 32,000,000, the second takes 64,000,000 up to offset 96,000,000, and the third
        // holds the last 4,000,000. With 65,536-byte records that last chunk spans 62 records
        // (4,000,000 / 65,536 is just over 61), each adding 28 bytes.
        ChunkPlan plan = new ChunkPlan(100_000_000L, 64_000_000L, 65_536);
        assertEquals(3, plan.chunkCount);
        assertEquals(32_000_000L, plan.plainLength(0));
        assertEquals(96_000_000L, plan.plainOffset(2));
        assertEquals(4_000_000L, plan.plainLength(2));
        assertEquals(4_000_000L + 62 * 28, plan.encodedLength(2));
        // A chunk index past the last one throws.
        assertThrows(IndexOutOfBoundsException.class, () -> plan.plainLength(3));
        // An empty file still gets one chunk, with an encoded length of 0; a zero chunk size is
        // refused.
        ChunkPlan empty = new ChunkPlan(0, 1000, 0);
        assertEquals(1, empty.chunkCount);
        assertEquals(0, empty.encodedLength(0));
        assertThrows(IllegalArgumentException.class, () -> new ChunkPlan(10, 0, 0));
    }

    @Test
    public void lanesFollowTheServerAdviceWithinTwoToTwentyFour() throws Exception {
        // Setting a fair semaphore to its current count leaves all 8 permits available.
        ResizableSemaphore limiter = new ResizableSemaphore(8, true);
        limiter.setPermits(8);
        assertEquals(8, limiter.availablePermits());
        // With no advice the default of 8 is kept. A request of 40 is clamped to 24, a global
        // limit of 1 is raised to 2, and direct-upload advice of 3 with 6 connections per origin
        // gives 6.
        assertEquals(8, NativeUploadService.computeLanes(8, new JSONObject()));
        assertEquals(24, NativeUploadService.computeLanes(8, new JSONObject().put("uploadConcurrency", 40)));
        assertEquals(2, NativeUploadService.computeLanes(8, new JSONObject().put("uploadGlobalConcurrency", 1)));
        assertEquals(6, NativeUploadService.computeLanes(8, new JSONObject().put("directUpload",
            new JSONObject().put("maxConcurrency", 3).put("connectionsPerOrigin", 6))));
    }

    @Test
    public void onlyTransientStatusesAreRetried() {
        // Codes 500, 403, 408, 425, 429 and 468 are retried; 400 is not.
        for (int code : new int[] {500, 403, 408, 425, 429, 468}) assertTrue(NativeUploadService.isRetryableStatus(code));
        assertFalse(NativeUploadService.isRetryableStatus(400));
    }

    @Test
    public void apiRequestsGoToTheTrustedOriginOnCheckedPaths() {
        // Triple of API origin, access token and refresh token.
        Triple credential = new Triple<>("https://share.example", "token", "refresh");
        Request.Builder builder = new Request.Builder();
        // The path, query included, is appended to the origin as given, and the access token
        // becomes a Bearer header.
        NativeUploadService.applyApiHeaders(builder, credential, "/api/shares/s1/files?chunkIndex=0&id=a%20b");
        Request request = builder.build();
        assertEquals("https://share.example/api/shares/s1/files?chunkIndex=0&id=a%20b", request.url().toString());
        assertEquals("Bearer token", request.header("Authorization"));
        // An empty access token sends no Authorization header.
        NativeUploadService.applyApiHeaders(builder, new Triple<>("https://share.example", "", "r"), "/api/x");
        assertNull(builder.build().header("Authorization"));
        // Encoded slashes, double slashes, paths outside /api, fragments, control characters and a
        // null path are all refused.
        for (String path : new String[] {"/api/a%2Fb", "/api//x", "/other", "/api/x#y", "/api/x\n", null}) {
            assertThrows(IllegalArgumentException.class, () -> NativeUploadService.applyApiHeaders(builder, credential, path));
        }
    }

    @Test
    public void jobKeysAreStoredSealedAndLeaveWithTheirShare() throws Exception {
        // Installs a test key-store provider so job keys can be sealed under Robolectric.
        device.AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        NativeUploadService service = Robolectric.buildService(NativeUploadService.class).get();
        byte[] key = android.util.Base64.decode(KEY, android.util.Base64.NO_WRAP);
        JSONObject json = new JSONObject().put("jobId", "k1").put("shareId", "s").put("fileId", "f").put("uri", "file:///x")
            .put("name", "x").put("fileSize", 10).put("chunkSize", 10).put("encryptionChunkSize", 5).put("sendKeyOnComplete", true).put("done", true);
        // Enqueuing stores the key sealed under jobKey.<jobId>, not as its Base64 text.
        UploadJobStore.enqueue(service, UploadJob.fromJson(KEY, json));
        String sealed = UploadJobStore.uploadPrefs(context).getString("jobKey.k1", null);
        assertNotNull(sealed);
        assertFalse(sealed.contains(KEY));
        // loadAllJobs gives back the unsealed key, while loadRunnableJobs gives this done job no
        // key.
        assertArrayEquals(key, UploadJobStore.loadAllJobs(context).get(0).key);
        assertNull(UploadJobStore.loadRunnableJobs(context).get(0).key);

        // finishShare with true makes the key available to runnable loads; with false the sealed
        // key is deleted.
        UploadJobStore.finishShare(context, "s", true, null);
        assertArrayEquals(key, UploadJobStore.loadRunnableJobs(context).get(0).key);
        UploadJobStore.finishShare(context, "s", false, null);
        assertNull(UploadJobStore.uploadPrefs(context).getString("jobKey.k1", null));

        UploadJobStore.clearJobs(context);
        // A pending encrypted job whose sealed key is missing loads as failed.
        UploadJobStore.enqueue(service, UploadJob.fromJson(KEY, json.put("jobId", "k2").put("done", false)));
        UploadJobStore.uploadPrefs(context).edit().remove("jobKey.k2").commit();
        List<UploadJob> jobs = new ArrayList<>(UploadJobStore.loadAllJobs(context));
        assertTrue(jobs.get(0).failed);
    }
}

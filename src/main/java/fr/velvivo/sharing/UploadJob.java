/*
 * Holds one file's upload settings and progress and converts them to and from JSON so the job can
 * be rebuilt later. fromJson rebuilds the ChunkPlan and decodes the key from a separately passed
 * Base64 string, and toStateJson writes everything back except the key. toRequestJson builds the
 * per-file request entry. nextChunk and done drive the byte and percent estimates, and
 * createEncryptor decides whether chunks are encrypted.
 */
package fr.velvivo.sharing;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file upload and its persisted state.
 */
public final class UploadJob {
    public final String jobId;
    public final String shareId;
    public final String fileId;
    public final Uri uri;
    public final String name;
    public final String relativePath;
    public final String encryptedMetadata;
    public final ChunkPlan chunking;
    /**
     * Raw key bytes. toStateJson does not write them, so fromJson must be given the key
     * separately.
     */
    public final byte[] key;
    public final boolean completeShare;
    public final boolean sendKeyOnComplete;
    public final int batchFileCount;
    public final boolean existingShare;
    /**
     * Index of the first unfinished chunk; estimateUploadedBytes counts every byte before its
     * offset as uploaded.
     */
    public int nextChunk;
    public boolean done;
    public boolean failed;
    public boolean shareFinalized;
    public boolean shareSucceeded;
    /**
     * Restored by fromJson only for a finalized, successful share.
     */
    public JSONObject completedShare;

    public UploadJob(
        String jobId,
        String shareId,
        String fileId,
        Uri uri,
        String name,
        String relativePath,
        String encryptedMetadata,
        ChunkPlan chunking,
        byte[] key,
        int nextChunk,
        boolean completeShare,
        boolean sendKeyOnComplete,
        int batchFileCount,
        boolean existingShare
    ) {
        this.jobId = jobId;
        this.shareId = shareId;
        this.fileId = fileId;
        this.uri = uri;
        this.name = name;
        this.relativePath = relativePath;
        this.encryptedMetadata = encryptedMetadata;
        this.chunking = chunking;
        this.key = key;
        this.nextChunk = nextChunk;
        this.completeShare = completeShare;
        this.sendKeyOnComplete = sendKeyOnComplete;
        // A count below one is raised to one.
        this.batchFileCount = Math.max(1, batchFileCount);
        this.existingShare = existingShare;
    }

    public static UploadJob fromJson(String keyBase64, JSONObject json) throws JSONException {
        var chunking = new ChunkPlan(
            json.getLong("fileSize"),
            json.getLong("chunkSize"),
            json.optInt("encryptionChunkSize", 0)
        );
        // A null key string leaves the job without a key, so no encryptor is created.
        var key = keyBase64 == null ? null : Base64.decode(keyBase64, Base64.NO_WRAP);
        var job = new UploadJob(
            json.getString("jobId"),
            json.getString("shareId"),
            json.getString("fileId"),
            Uri.parse(json.getString("uri")),
            json.getString("name"),
            json.has("relativePath") ? json.getString("relativePath") : null,
            json.has("encryptedMetadata") ? json.getString("encryptedMetadata") : null,
            chunking,
            key,
            json.optInt("nextChunk", 0),
            json.optBoolean("completeShare", true),
            json.optBoolean("sendKeyOnComplete", false),
            json.optInt("batchFileCount", 1),
            json.optBoolean("existingShare", false)
        );
        job.done = json.optBoolean("done", false);
        job.failed = json.optBoolean("failed", false);
        job.shareFinalized = json.optBoolean("shareFinalized", false);
        job.shareSucceeded = json.optBoolean("shareSucceeded", false);
        var completedShare = json.optJSONObject("completedShare");
        // A stored completedShare is dropped unless the share is both finalized and successful.
        if (job.shareFinalized && job.shareSucceeded && completedShare != null) {
            job.completedShare = NativeUploadService.buildShareJson(completedShare.toString(), job.shareId);
        }
        return job;
    }

    public JSONObject toStateJson() throws JSONException {
        var json = new JSONObject();
        json.put("jobId", jobId);
        json.put("shareId", shareId);
        json.put("fileId", fileId);
        json.put("uri", uri.toString());
        json.put("name", name);
        if (relativePath != null) json.put("relativePath", relativePath);
        if (encryptedMetadata != null) json.put("encryptedMetadata", encryptedMetadata);
        json.put("fileSize", chunking.fileSize);
        json.put("chunkSize", chunking.chunkSize);
        // Written even when 0 so fromJson reads the same block size back.
        json.put("encryptionChunkSize", chunking.blockSize);
        json.put("nextChunk", nextChunk);
        json.put("done", done);
        json.put("failed", failed);
        json.put("completeShare", completeShare);
        json.put("sendKeyOnComplete", sendKeyOnComplete);
        json.put("batchFileCount", batchFileCount);
        json.put("existingShare", existingShare);
        json.put("shareFinalized", shareFinalized);
        json.put("shareSucceeded", shareSucceeded);
        if (completedShare != null) json.put("completedShare", completedShare);
        return json;
    }

    // The manifest entry for this file. With encrypted metadata the name is
    // masked and the relative path is left out.
    public JSONObject toRequestJson() throws JSONException {
        var json = new JSONObject();
        json.put("id", fileId);
        json.put("name", displayName());
        if (relativePath != null) {
            json.put("relativePath", encryptedMetadata != null ? null : relativePath);
        }
        if (encryptedMetadata != null) json.put("encryptedMetadata", encryptedMetadata);
        json.put("totalChunks", chunking.chunkCount);
        json.put("fileSize", chunking.fileSize);
        json.put("chunkSize", chunking.chunkSize);
        json.put("initialChunkSize", chunking.firstChunkSize);
        // encryptionChunkSize appears only for plans with a positive block size.
        if (chunking.blockSize > 0) json.put("encryptionChunkSize", chunking.blockSize);
        return json;
    }

    // Bytes of the chunks already finished plus the given extra amount,
    // capped at the file size.
    public long estimateUploadedBytes(long inFlightBytes) {
        // Example: with nextChunk 3 this counts plainOffset(3) bytes. A job that is done, or whose
        // nextChunk is at or past chunkCount, counts the whole file.
        long completedBytes = done
            ? chunking.fileSize
            : nextChunk >= chunking.chunkCount
                ? chunking.fileSize
                : nextChunk <= 0
                    ? 0L
                    : chunking.plainOffset(nextChunk);
        if (completedBytes >= chunking.fileSize) return chunking.fileSize;
        long extraBytes = Math.max(0L, inFlightBytes);
        // A negative in-flight amount counts as zero, and the sum is capped. Example: fileSize
        // 1000, 800 completed and 500 in flight give 1000.
        return Math.min(chunking.fileSize, completedBytes + extraBytes);
    }

    public int percentComplete(long inFlightBytes) {
        long totalBytes = chunking.fileSize;
        if (done) return 100;
        // 100 is reported only once the job is done; an empty file reports 99
        // until then instead of dividing by zero.
        if (totalBytes <= 0) return 99;
        // Example: 1000 bytes with 995 estimated gives 99, the cap, and 499 estimated gives 49 by
        // integer division.
        return (int) Math.min(99L, estimateUploadedBytes(inFlightBytes) * 100L / totalBytes);
    }

    public String displayName() {
        if (encryptedMetadata != null) {
            // Takes up to the first eight characters of fileId, so a shorter ID is used whole.
            return "encrypted-file-" + fileId.substring(0, Math.min(8, fileId.length()));
        }
        return name;
    }

    // An encryptor only when a key is present and encryption blocks are sized.
    public E2ERecordCipher createEncryptor() {
        return key != null && chunking.blockSize > 0 ? new E2ERecordCipher(key, chunking.blockSize) : null;
    }
}

/*
 * Splits a file of known size into upload chunks and reports each chunk's plaintext offset,
 * plaintext length and, when encryption is on, its on-wire length. A file larger than chunkSize
 * starts with a first chunk capped at BOOTSTRAP_CHUNK_SIZE and continues in chunkSize steps; a
 * smaller file is one chunk. contentLength defers to E2ERecordCipher.encryptedLength, so the sizes
 * match what that cipher's encrypt produces.
 */
package fr.velvivo.sharing;

final class MultipartLayout {
    static final long BOOTSTRAP_CHUNK_SIZE = 32_000_000L;

    private final long fileSize;
    private final long chunkSize;
    private final long initialChunkSize;
    private final int totalChunks;
    private final int encryptionChunkSize;

    MultipartLayout(long fileSize, long chunkSize, int encryptionChunkSize) {
        if (fileSize < 0L) {
            throw new IllegalArgumentException("fileSize must not be negative");
        }
        if (chunkSize <= 0L) {
            throw new IllegalArgumentException("chunkSize must be positive");
        }
        this.fileSize = fileSize;
        this.chunkSize = chunkSize;
        this.encryptionChunkSize = encryptionChunkSize;
        if (fileSize <= chunkSize) {
            this.initialChunkSize = chunkSize;
            this.totalChunks = 1;
        } else {
            this.initialChunkSize = Math.min(BOOTSTRAP_CHUNK_SIZE, chunkSize);
            long remaining = fileSize - initialChunkSize;
            // Example: fileSize 100,000,000 and chunkSize 50,000,000 give a 32,000,000 first chunk
            // and 68,000,000 remaining, which needs 2 more chunks, so 3 in total.
            this.totalChunks = (int) ((remaining + chunkSize - 1) / chunkSize) + 1;
        }
    }

    long fileSize() {
        return fileSize;
    }

    long chunkSize() {
        return chunkSize;
    }

    long initialChunkSize() {
        return initialChunkSize;
    }

    int totalChunks() {
        return totalChunks;
    }

    boolean isEncrypted() {
        // A zero or negative encryptionChunkSize means the chunks go up as plaintext.
        return encryptionChunkSize > 0;
    }

    int encryptionChunkSize() {
        return encryptionChunkSize;
    }

    long plainOffset(int chunkIndex) {
        requireValidIndex(chunkIndex);
        if (chunkIndex == 0) {
            return 0L;
        }
        // In the same example, chunks 1 and 2 start at 32,000,000 and 82,000,000.
        return initialChunkSize + (chunkIndex - 1L) * chunkSize;
    }

    long plainLength(int chunkIndex) {
        requireValidIndex(chunkIndex);
        long start = plainOffset(chunkIndex);
        long nominal = chunkIndex == 0 ? initialChunkSize : chunkSize;
        // The last chunk is cut to what is left (18,000,000 in the example). An empty file gives a
        // single chunk of length 0.
        return Math.max(0L, Math.min(nominal, fileSize - start));
    }

    long contentLength(int chunkIndex) {
        long plain = plainLength(chunkIndex);
        if (!isEncrypted()) {
            return plain;
        }
        return E2ERecordCipher.encryptedLength(plain, encryptionChunkSize);
    }

    private void requireValidIndex(int chunkIndex) {
        if (chunkIndex < 0 || chunkIndex >= totalChunks) {
            throw new IndexOutOfBoundsException(
                "chunkIndex " + chunkIndex + " outside 0.." + (totalChunks - 1)
            );
        }
    }
}

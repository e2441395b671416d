/*
 * Splits a file of fileSize bytes into chunks and maps a chunk index to its plain offset, plain
 * length and encoded length. Chunk 0 may be shorter (a bootstrap size) and later chunks use
 * chunkSize. Every accessor rejects an index outside 0..chunkCount-1.
 */
package fr.velvivo.sharing;

public final class ChunkPlan {
    public final long fileSize;
    public final long chunkSize;
    public final int blockSize;
    public final long firstChunkSize;
    public final int chunkCount;

    public ChunkPlan(long fileSize, long chunkSize, int blockSize) {
        if (fileSize < 0L) {
            throw new IllegalArgumentException("fileSize must not be negative");
        }
        if (chunkSize <= 0L) {
            throw new IllegalArgumentException("chunkSize must be positive");
        }
        this.fileSize = fileSize;
        this.chunkSize = chunkSize;
        this.blockSize = blockSize;
        // A file that fits in one chunk keeps chunkSize as its first size; otherwise the first
        // chunk is capped by BOOTSTRAP_CHUNK_SIZE.
        this.firstChunkSize = fileSize <= chunkSize
                ? chunkSize
                : Math.min(MultipartLayout.BOOTSTRAP_CHUNK_SIZE, chunkSize);
        // Ceiling division of the bytes after chunk 0: fileSize 10, chunkSize 4, firstChunkSize 4
        // gives 1 + (6 + 3) / 4 = 3 chunks of 4, 4 and 2 bytes.
        this.chunkCount = fileSize <= chunkSize
                ? 1
                : 1 + (int) ((fileSize - firstChunkSize + chunkSize - 1L) / chunkSize);
    }

    public final long plainLength(int index) {
        checkIndex(index);
        long offset = plainOffset(index);
        long desired = index == 0 ? firstChunkSize : chunkSize;
        // Clamps to the bytes left, so the last chunk is short and an empty file yields one chunk
        // of length 0.
        return Math.max(0L, Math.min(desired, fileSize - offset));
    }

    public final long plainOffset(int index) {
        checkIndex(index);
        return index == 0 ? 0L : firstChunkSize + ((long) (index - 1)) * chunkSize;
    }

    public final long encodedLength(int index) {
        long length = plainLength(index);
        if (blockSize <= 0) {
            return length;
        }
        // A non-positive blockSize means the plain length is returned unchanged.
        return E2ERecordCipher.encryptedLength(length, blockSize);
    }

    public final void checkIndex(int index) {
        if (index < 0 || index >= chunkCount) {
            throw new IndexOutOfBoundsException("chunkIndex " + index + " outside 0.." + (chunkCount - 1));
        }
    }
}

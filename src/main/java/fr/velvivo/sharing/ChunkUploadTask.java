/*
 * Streams one chunk of an upload job's source file as an OkHttp request body, either copying the
 * plain bytes or sealing them into cipher records. contentLength and writeTo both take their sizes
 * from the job's ChunkPlan for the same chunk index, so the bytes written must match the length
 * announced. writeTo positions the source at the chunk's plain offset and feeds the wire in
 * pieces. It adds each written amount to the service's shared bytesUploaded counter and reports
 * per-part progress through NativeUploadService.recordPartSize. The time spent opening, reading
 * and encrypting is left in durationMillis whether writeTo ends normally or not.
 */
package fr.velvivo.sharing;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class ChunkUploadTask extends RequestBody {
    public final NativeUploadService service;
    public final UploadJob job;
    /**
     * Null means the chunk goes out as plain bytes; writeTo chooses its copy loop on this.
     */
    public final E2ERecordCipher encryptor;
    public final int chunkIndex;
    public final MediaType mediaType;
    /**
     * Set in writeTo's finally block; volatile so a thread other than the writer sees the latest
     * value. Whole milliseconds, truncated from nanoseconds.
     */
    public volatile long durationMillis;

    public ChunkUploadTask(
        NativeUploadService service,
        UploadJob job,
        E2ERecordCipher encryptor,
        int chunkIndex,
        MediaType mediaType
    ) {
        this.service = service;
        this.job = job;
        this.encryptor = encryptor;
        this.chunkIndex = chunkIndex;
        this.mediaType = mediaType;
    }

    @Override
    public final long contentLength() {
        // The announced length is the plan's encoded size, not the plain size read in writeTo; a
        // fixed-length body must emit exactly this many bytes.
        return job.chunking.encodedLength(chunkIndex);
    }

    @Override
    public final void writeTo(BufferedSink wire) {
        try {
            final long expected = job.chunking.plainLength(chunkIndex);
            long elapsedNanos = 0L;
            final long startNanos = System.nanoTime();
            // Resets this part's progress to zero before any byte is read, so a retried chunk
            // counts from the start.
            NativeUploadService.recordPartSize(job.jobId, chunkIndex, 0);
            try {
                long offset = job.chunking.plainOffset(chunkIndex);
                ParcelFileDescriptor pfd = null;
                try {
                    // A descriptor is tried first because its channel can be moved straight to the
                    // offset.
                    pfd = service.getContentResolver().openFileDescriptor(job.uri, "r");
                } catch (Exception ignored) {
                    // Without a descriptor the source is opened as a plain stream below.
                }
                InputStream source;
                // A negative stat size means the descriptor has no known length, so it cannot be
                // positioned; it is closed and the service opens a stream at the offset instead.
                if (pfd == null || pfd.getStatSize() < 0) {
                    if (pfd != null) pfd.close();
                    source = service.openSourceAt(job.uri, offset);
                } else {
                    var seekable = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                    source = seekable;
                    try {
                        // If positioning fails, the stream and its descriptor are closed here,
                        // because try-with-resources has not yet taken ownership of them.
                        seekable.getChannel().position(offset);
                    } catch (IOException e) {
                        seekable.close();
                        throw e;
                    }
                }
                try (source) {
                    // Time spent opening and positioning the source counts toward the duration.
                    elapsedNanos = System.nanoTime() - startNanos;
                    if (encryptor == null) {
                        // 256 KiB copy buffer
                        var buf = new byte[262144];
                        for (long remaining = expected; remaining > 0; ) {
                            final long readStartNanos = System.nanoTime();
                            // Never asks for more than the chunk still needs. Example: 600000
                            // expected bytes are read as at most 262144, 262144, then 75712.
                            final var count = source.read(
                                buf,
                                0,
                                (int) Math.min(buf.length, remaining)
                            );
                            elapsedNanos += System.nanoTime() - readStartNanos;
                            // End of stream before the plan's plain length is reached is an error,
                            // not a short body.
                            if (count < 0)
                                throw new IOException("short read on " + job.uri);
                            wire.write(buf, 0, count);
                            service.bytesUploaded.addAndGet(count);
                            remaining -= count;
                            NativeUploadService.recordPartSize(job.jobId, chunkIndex, expected - remaining);
                        }
                    } else {
                        // Each record seals at most recordSize plain bytes; the last record of the
                        // chunk may be shorter.
                        final int plainBlock = encryptor.recordSize();
                        var buf = new byte[plainBlock];
                        var record = new byte[plainBlock + E2ERecordCipher.RECORD_OVERHEAD];
                        int block = 0;
                        // block numbers records from zero within this chunk and is passed to
                        // encryptRecord. Example: recordSize 65536 and 150000 expected bytes give
                        // records 0, 1 and 2 of 65536, 65536 and 18928 plain bytes.
                        for (long remaining = expected; remaining > 0; block++) {
                            final var plainLen = (int) Math.min(plainBlock, remaining);
                            final long readStartNanos = System.nanoTime();
                            // read may return fewer bytes than asked, so this loop fills the whole
                            // block before a record is sealed.
                            for (int off = 0; off < plainLen; ) {
                                final var n = source.read(buf, off, plainLen - off);
                                if (n < 0)
                                    throw new IOException("source ended early");
                                off += n;
                            }
                            try {
                                final var recLen = encryptor.encryptRecord(
                                    buf,
                                    0,
                                    plainLen,
                                    block,
                                    record
                                );
                                elapsedNanos += System.nanoTime() - readStartNanos;
                                wire.write(record, 0, recLen);
                                // The counter advances by the record length, so with encryption it
                                // counts encoded bytes, not plain ones.
                                service.bytesUploaded.addAndGet(recLen);
                            } catch (GeneralSecurityException e) {
                                // Wrapped as IOException so the outer handler passes it on like
                                // any other I/O failure.
                                throw new IOException("record encryption failed", e);
                            }
                            remaining -= plainLen;
                            // Part progress is reported in plain bytes.
                            NativeUploadService.recordPartSize(job.jobId, chunkIndex, expected - remaining);
                        }
                    }
                }
            } finally {
                durationMillis = elapsedNanos / 1_000_000L;
            }
        } catch (IOException e) {
            // writeTo here declares no checked exception, so the IOException is thrown unchecked
            // with its original type.
            throw rethrow(e);
        }
    }

    @Override
    public final MediaType contentType() {
        return mediaType;
    }

    // Passes a checked exception through a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception object is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}

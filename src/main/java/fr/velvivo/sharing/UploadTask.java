/*
 * Runs one upload job over at most eight attempts with doubling backoff and returns an
 * UploadResult. The outcome is 0 when the upload completes, 1 when it should be retried later and
 * 2 when it failed for good. Each attempt checks the source, builds an encryptor, then either
 * sends one chunk or drives a multipart upload. The multipart path starts the upload, runs
 * repeated runUploadLoop rounds that advance job.nextChunk, then completes it. Because nextChunk
 * lives on the job, a later attempt resumes from the first unsent chunk.
 */
package fr.velvivo.sharing;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class UploadTask implements Callable<UploadResult> {
    public final NativeUploadService service;
    public final UploadJob job;

    public UploadTask(NativeUploadService service, UploadJob job) {
        this.service = service;
        this.job = job;
    }

    @Override
    public UploadResult call() {
        long delay = 5000;
        // Delay doubles after each attempt, capped at 300000 ms: 5000, 10000, 20000 and so on up
        // to 160000, then 300000 for attempts 7 and 8.
        for (int attempt = 1; attempt <= 8; delay = Math.min(delay * 2, 300000)) {
            if (service.stopRequested) {
                break;
            }
            int outcome = 1;
            try {
                if (!service.isSourceAvailable(job)) {
                    outcome = 2;
                } else {
                    E2ERecordCipher encryptor = job.createEncryptor();
                    if (job.chunking.chunkCount < 2) {
                        outcome = service.uploadSingleChunk(job, encryptor);
                    } else {
                        boolean complete = true;
                        // The multipart upload is only started when no chunk has been sent; a
                        // resumed attempt reuses it, and a failed start is retryable.
                        if (job.nextChunk == 0 && !service.initMultipart(job)) {
                            outcome = 1;
                        } else {
                            boolean seekable = service.isSeekable(job.uri);
                            if (!seekable) {
                                Log.w("VelviVoUpload", "Upload source is not seekable, using one lane");
                            }
                            int stalledRounds = 0;
                            while (job.nextChunk < job.chunking.chunkCount) {
                                if (service.stopRequested) {
                                    break;
                                }
                                int before = job.nextChunk;
                                // A result of 3 is a final failure and 2 a retryable stop;
                                // anything else is judged by whether nextChunk moved.
                                int parts = service.runUploadLoop(job, encryptor, seekable);
                                if (parts == 3) {
                                    outcome = 2;
                                    complete = false;
                                    break;
                                }
                                if (parts == 2) {
                                    outcome = 1;
                                    complete = false;
                                    break;
                                }
                                if (job.nextChunk > before) {
                                    stalledRounds = 0;
                                } else {
                                    stalledRounds++;
                                    // Three rounds in a row without progress end the attempt with
                                    // outcome 1, so it waits and retries.
                                    if (stalledRounds >= 3) {
                                        Log.w("VelviVoUpload", "Upload made no progress in 3 signing rounds at part " + job.nextChunk);
                                        complete = false;
                                        break;
                                    }
                                }
                            }
                            if (!complete || service.stopRequested) {
                                // outcome stays as the loop left it: 1, or 2 after a final failure.
                            } else if (service.completeMultipart(job)) {
                                Log.i("VelviVoUpload", "File uploaded");
                                outcome = 0;
                            } else {
                                outcome = 1;
                            }
                        }
                    }
                }
            } catch (JobRefusedException e) {
                Log.e("VelviVoUpload", "Upload job refused");
                outcome = 2;
            } catch (IOException e) {
                Log.w("VelviVoUpload", "Upload paused after network loss");
                outcome = 1;
            } catch (Exception e) {
                Log.e("VelviVoUpload", "Upload job failed");
                outcome = 2;
            }
            // Only outcome 1 reaches the backoff and the next attempt.
            if (outcome == 0 || outcome == 2) {
                return new UploadResult(job, outcome);
            }
            if (service.stopRequested) {
                break;
            }
            Log.w("VelviVoUpload", "Upload interrupted at part " + job.nextChunk + "/" + job.chunking.chunkCount + " (attempt " + attempt + "/8), retrying in " + delay + "ms");
            service.sleepBackoff(delay);
            attempt++;
        }
        // Reached when a stop is requested or all eight attempts end in outcome 1.
        return new UploadResult(job, 1);
    }
}

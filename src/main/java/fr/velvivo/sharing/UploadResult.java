/*
 * Pairs a job with the outcome UploadTask produced: 0 uploaded, 1 retryable, 2 final failure.
 */
package fr.velvivo.sharing;

public final class UploadResult {
    public final UploadJob job;
    public final int outcome;

    public UploadResult(UploadJob job, int outcome) {
        this.job = job;
        this.outcome = outcome;
    }
}

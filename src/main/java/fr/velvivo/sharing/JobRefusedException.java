/*
 * Checked exception with a message; UploadTask catches it and ends the job as failed, without
 * retrying.
 */
package fr.velvivo.sharing;

public final class JobRefusedException extends Exception {
    public JobRefusedException(String message) {
        super(message);
    }
}

/*
 * Callable that uploads one numbered part of a job to a URL through the service and returns the
 * service's result.
 */
package fr.velvivo.sharing;

import okhttp3.RequestBody;

import java.util.concurrent.Callable;

public final class PartTask implements Callable<Object> {
    public final NativeUploadService service;
    public final UploadJob job;
    public final int part;
    public final String url;
    public final RequestBody body;

    public PartTask(NativeUploadService service, UploadJob job, int part, String url, RequestBody body) {
        this.service = service;
        this.job = job;
        this.part = part;
        this.url = url;
        this.body = body;
    }

    @Override
    public Object call() {
        try {
            return service.uploadLabeledPart(part, job.name, url, body);
        } finally {
            // The permit is returned even when the upload throws, so the submitter must acquire
            // one lane permit first.
            service.laneLimiter.release();
        }
    }
}

package fr.velvivo.sharing;

import okhttp3.RequestBody;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * Uploads one part on a lane.
 */
public final class PartTask implements Callable<Object> {
    public final NativeUploadService service;
    public final UploadJob job;
    public final int lane;
    public final String uploadId;
    public final RequestBody signingRequest;

    public PartTask(NativeUploadService service, UploadJob job, int lane, String uploadId, RequestBody signingRequest) {
        this.service = service;
        this.job = job;
        this.lane = lane;
        this.uploadId = uploadId;
        this.signingRequest = signingRequest;
    }

    @Override
    public Object call() {
        UploadJob job = this.job;
        int lane = this.lane;
        String uploadId = this.uploadId;
        RequestBody signingRequest = this.signingRequest;
        NativeUploadService service = this.service;
        Semaphore semaphore = service.laneLimiter;
        // The permit is released even if the upload throws. The caller must acquire from
        // laneLimiter before submitting, or permits grow.
        try {
            return service.uploadLabeledPart(lane, job.name, uploadId, signingRequest);
        } finally {
            semaphore.release();
        }
    }
}

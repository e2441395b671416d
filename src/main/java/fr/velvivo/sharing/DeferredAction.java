/*
 * Holds the bodies of several service tasks. Action 5 drives the native upload queue until it
 * empties, pauses or is stopped, finalizing at most one complete share per pass. Actions 6 and 7
 * reconnect the notification relay, and action 8 sends a probe timeout. The upload loop shares
 * state with NativeUploadService through its counters, queue, currentUpload and stop flag. It
 * always ends by clearing startQueued and stopping the service.
 */
package fr.velvivo.sharing;

import android.util.Log;

import java.util.ArrayList;

/**
 * Runs one of several deferred actions on whatever thread or handler it is posted to; action
 * selects it and target is the object it acts on, cast to the type that action expects.
 */
public final class DeferredAction implements Runnable {
    public final int action;
    public final Object target;

    public DeferredAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Action values other than 5 to 8 do nothing.
        switch (this.action) {
            case 5: {
                NativeUploadService nativeUploadService = (NativeUploadService) this.target;
                // The timing and byte counters are reset before any upload, so they measure this
                // run only.
                nativeUploadService.startTime = System.currentTimeMillis();
                nativeUploadService.bytesUploaded.set(0L);
                nativeUploadService.lastBatchBytes.set(0L);
                // This counter is never reset during the run, so at most five network waits can
                // resume the queue before the loop pauses for good.
                int networkRetries = 0;
                try {
                    while (!nativeUploadService.stopRequested) {
                        // A false result from runQueue means the queue could not proceed. The loop
                        // restarts only if waitForNetwork returns true and retries remain.
                        if (!nativeUploadService.runQueue()) {
                            if (networkRetries < 5 && nativeUploadService.waitForNetwork()) {
                                networkRetries++;
                                Log.i("ExampleAppUpload", "network back, resuming the queue");
                                continue;
                            }
                            Log.w("ExampleAppUpload", "pausing the queue");
                            break;
                        }
                        // Jobs are reloaded on every pass, so changes written by markShareFailed
                        // or finishShare in the previous pass are seen.
                        ArrayList<UploadJob> jobs = UploadJobStore.loadAllJobs(nativeUploadService);
                        nativeUploadService.queue = jobs;
                        // first share waiting for finalization whose files are all queued
                        UploadJob uploadJob = null;
                        for (int i = 0; i < jobs.size(); i++) {
                            UploadJob candidate = jobs.get(i);
                            if (!candidate.completeShare || candidate.shareFinalized) {
                                continue;
                            }
                            int shareFileCount = 0;
                            for (int k = 0; k < jobs.size(); k++) {
                                if (jobs.get(k).shareId.equals(candidate.shareId)) {
                                    shareFileCount++;
                                }
                            }
                            // A share is ready only when at least batchFileCount of its jobs are
                            // stored. For example, batchFileCount 3 with two stored jobs for that
                            // shareId is skipped on this pass.
                            if (shareFileCount >= candidate.batchFileCount) {
                                uploadJob = candidate;
                                break;
                            }
                        }
                        // With no ready share there is nothing left to finalize, so the loop ends
                        // and the finally block stops the service.
                        if (uploadJob == null) {
                            break;
                        }
                        nativeUploadService.currentUpload = uploadJob;
                        nativeUploadService.updateNotification(true);
                        String shareId = uploadJob.shareId;
                        boolean hasFailures = false;
                        for (int i = 0; i < jobs.size(); i++) {
                            UploadJob job = jobs.get(i);
                            if (job.shareId.equals(shareId) && job.failed) {
                                hasFailures = true;
                                break;
                            }
                        }
                        int result;
                        try {
                            // A share that has failed files and was not an existingShare is
                            // deleted instead of completed.
                            if (hasFailures && !uploadJob.existingShare) {
                                result = nativeUploadService.deleteShare(uploadJob.shareId);
                            } else {
                                result = nativeUploadService.completeShare(uploadJob);
                            }
                        } catch (Exception unused) {
                            Log.e("ExampleAppUpload", "Share finalization failed");
                            result = 1;
                        }
                        if (result == 1) {
                            Log.w("ExampleAppUpload", "Share finalization paused");
                            break;
                        }
                        // Result 2 on a share with no failed files marks the share failed and goes
                        // straight to the next pass instead of finishing it now.
                        if (result == 2 && !hasFailures) {
                            UploadJobStore.markShareFailed(nativeUploadService, uploadJob.shareId);
                            continue;
                        }
                        // These counts feed the result notification: files done without failure,
                        // and failed files, both limited to this share.
                        int doneCount = 0;
                        for (int i = 0; i < jobs.size(); i++) {
                            UploadJob job = jobs.get(i);
                            if (job.shareId.equals(shareId) && job.done && !job.failed) {
                                doneCount++;
                            }
                        }
                        int failedCount = 0;
                        for (int i = 0; i < jobs.size(); i++) {
                            UploadJob job = jobs.get(i);
                            if (job.shareId.equals(shareId) && job.failed) {
                                failedCount++;
                            }
                        }
                        // Success needs both no failed files and result 0. Result 2 with failures,
                        // or any other result that reaches here, finishes the share as failed.
                        boolean succeeded = !hasFailures && result == 0;
                        UploadJobStore.finishShare(nativeUploadService, uploadJob.shareId, succeeded, uploadJob.completedShare);
                        if (!succeeded) {
                            doneCount = 0;
                        }
                        // A failed share always reports zero done and at least one failure. For
                        // example, result 3 with no failed files shows 0 done and 1 failed.
                        nativeUploadService.showResultNotification(doneCount, succeeded ? 0 : Math.max(1, failedCount));
                    }
                } catch (Throwable th) {
                    Log.e("ExampleAppUpload", "Upload loop stopped unexpectedly");
                } finally {
                    // This runs on every exit, including a thrown error, so startQueued is always
                    // cleared and the service stopped.
                    nativeUploadService.startQueued.set(false);
                    nativeUploadService.stopSelf();
                }
                return;
            }
            case 6: {
                NotificationRelayService notificationRelayService = (NotificationRelayService) this.target;
                // The pending flag is cleared before connecting, and no connection is made if the
                // service has become inactive in the meantime.
                notificationRelayService.reconnectPending = false;
                if (notificationRelayService.active) {
                    notificationRelayService.connect();
                }
                return;
            }
            case 7: {
                NetworkWatcher networkWatcher = (NetworkWatcher) this.target;
                // The watcher's target is the relay service. It reconnects only while active and
                // with no socket, so an existing connection is left as is.
                NotificationRelayService relayService = (NotificationRelayService) networkWatcher.target;
                if (relayService.active && relayService.socket == null) {
                    relayService.connect();
                }
                return;
            }
            case 8:
                SafeLineChallengePlugin.sendTimeout((ProbeConsumer) this.target);
                return;
        }
    }
}

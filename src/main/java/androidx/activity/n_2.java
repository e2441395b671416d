package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.PostedAction;

import callback.LoaderCallback;

import com.capacitorjs.plugins.keyboard.KeyboardPlugin;

import compat.CompatUtils;

import fr.velvivo.sharing.NativeUploadService;
import fr.velvivo.sharing.NetworkWatcher;
import fr.velvivo.sharing.NotificationRelayService;
import fr.velvivo.sharing.ProbeConsumer;
import fr.velvivo.sharing.SafeLineChallengePlugin;
import fr.velvivo.sharing.UploadJob;
import fr.velvivo.sharing.UploadJobStore;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import recreate.RecreateCallbacks;
import recreate.RecreateReflection;

import support.DispatchRunnable;
import support.FontInfo;

import typeface.TypefaceHelper;

import widget.DeferredTarget;

/**
 * Runs one of several deferred actions on whatever thread or handler it is posted to; a selects
 * the action and b is the object it acts on, cast to the type that action expects.
 */
public final class n_2 implements Runnable {
    public final int a;
    public final Object b;

    public n_2(int type, Object obj) {
        this.a = type;
        this.b = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0: {
                o_2 executor = (o_2) this.b;
                // Runs the runnable stored by o_2.execute and clears it afterwards, so a runnable
                // that throws stays stored.
                Runnable runnable = executor.b;
                if (runnable != null) {
                    runnable.run();
                    executor.b = null;
                }
                return;
            }
            case 1:
                PostedAction.perform((PostedAction) this.b);
                return;
            case 2: {
                androidx.emoji2.text.x loader = (androidx.emoji2.text.x) this.b;
                // A null callback means nobody is waiting for the result any more, so the font
                // fetch is skipped.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    FontInfo font = loader.c();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // A non-zero result is thrown so the catch below reports it through onFailed
                    // like any other failure.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    androidx.emoji2.text.a0_2 metadataRepo;
                    try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        androidx.emoji2.text.d_2 config = loader.c;
                        Context context = loader.a;
                        config.getClass();
                        FontInfo[] fonts = {font};
                        CompatUtils.beginTraceSection("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = TypefaceHelper.impl.createFromFontInfo(context, fonts, 0);
                        } finally {
                            // Closes the TypefaceCompat section; the outer finally closes the
                            // buildTypeface section, keeping begin and end calls paired even when
                            // creation throws.
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = CompatUtils.mapFile(loader.a, font.uri);
                        // Both the typeface and the mapped file are needed to build the metadata,
                        // so either one missing fails the load.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new androidx.emoji2.text.a0_2(typeface, CompatUtils.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // while the font was loading.
                    synchronized (loader.d) {
                        LoaderCallback loaderCallback = loader.h;
                        if (loaderCallback != null) {
                            loaderCallback.onLoaded(metadataRepo);
                        }
                    }
                    loader.b();
                } catch (Throwable th) {
                    synchronized (loader.d) {
                        LoaderCallback loaderCallback = loader.h;
                        if (loaderCallback != null) {
                            loaderCallback.onFailed(th);
                        }
                    }
                    loader.b();
                }
                return;
            }
            case 3: {
                Iterator iterator = ((androidx.fragment.app.u_2) this.b).m.iterator();
                if (iterator.hasNext()) {
                    iterator.next().getClass();
                    throw new ClassCastException();
                }
                return;
            }
            case 4: {
                androidx.lifecycle.y_2 dispatcher = (androidx.lifecycle.y_2) this.b;
                androidx.lifecycle.t_2 registry = dispatcher.f;
                // ON_PAUSE is sent only when dispatcher.b is zero, and ON_STOP only after ON_PAUSE
                // has been sent, which keeps the two events in order.
                if (dispatcher.b == 0) {
                    dispatcher.c = true;
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (dispatcher.a == 0 && dispatcher.c) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP);
                    dispatcher.d = true;
                }
                return;
            }
            case 5: {
                NativeUploadService nativeUploadService = (NativeUploadService) this.b;
                // Progress counters are reset for each run of the loop.
                nativeUploadService.startTime = System.currentTimeMillis();
                nativeUploadService.bytesUploaded.set(0L);
                nativeUploadService.lastBatchBytes.set(0L);
                // Counts network waits for the whole run and is not reset after a successful pass,
                // so at most five waits happen before the queue pauses.
                int networkRetries = 0;
                try {
                    while (!nativeUploadService.stopRequested) {
                        if (!nativeUploadService.runQueue()) {
                            if (networkRetries < 5 && nativeUploadService.waitForNetwork()) {
                                networkRetries++;
                                Log.i("ExampleAppUpload", "network back, resuming the queue");
                                continue;
                            }
                            Log.w("ExampleAppUpload", "pausing the queue");
                            break;
                        }
                        // The job list is reloaded after every pass so the counts below match the
                        // stored state.
                        ArrayList jobs = UploadJobStore.loadAllJobs(nativeUploadService);
                        nativeUploadService.queue = jobs;
                        // first share waiting for finalization whose files are all queued
                        UploadJob uploadJob = null;
                        for (int i = 0; i < jobs.size(); i++) {
                            UploadJob candidate = (UploadJob) jobs.get(i);
                            if (!candidate.completeShare || candidate.shareFinalized) {
                                continue;
                            }
                            // The count includes the candidate itself; a share with batchFileCount
                            // 3 is ready once three of its jobs are stored.
                            int shareFileCount = 0;
                            for (int k = 0; k < jobs.size(); k++) {
                                if (((UploadJob) jobs.get(k)).shareId.equals(candidate.shareId)) {
                                    shareFileCount++;
                                }
                            }
                            if (shareFileCount >= candidate.batchFileCount) {
                                uploadJob = candidate;
                                break;
                            }
                        }
                        // No share is ready to finalize, so the loop ends and the service stops.
                        if (uploadJob == null) {
                            break;
                        }
                        nativeUploadService.currentUpload = uploadJob;
                        nativeUploadService.updateNotification(true);
                        String shareId = uploadJob.shareId;
                        boolean hasFailures = false;
                        for (int i = 0; i < jobs.size(); i++) {
                            UploadJob job = (UploadJob) jobs.get(i);
                            if (job.shareId.equals(shareId) && job.failed) {
                                hasFailures = true;
                                break;
                            }
                        }
                        int result;
                        try {
                            boolean existingShare = uploadJob.existingShare;
                            // A new share with any failed file is deleted; an existing share is
                            // completed even when some files failed.
                            if (hasFailures && !existingShare) {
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
                        // Result 2 with no failures only marks the share done and shows no result
                        // notification.
                        if (result == 2 && !hasFailures) {
                            UploadJobStore.markJobDone(nativeUploadService, uploadJob.shareId);
                            continue;
                        }
                        String doneShareId = uploadJob.shareId;
                        int doneCount = 0;
                        for (int i = 0; i < jobs.size(); i++) {
                            UploadJob job = (UploadJob) jobs.get(i);
                            if (job.shareId.equals(doneShareId) && job.done && !job.failed) {
                                doneCount++;
                            }
                        }
                        String failedShareId = uploadJob.shareId;
                        int failedCount = 0;
                        for (int i = 0; i < jobs.size(); i++) {
                            UploadJob job = (UploadJob) jobs.get(i);
                            if (job.shareId.equals(failedShareId) && job.failed) {
                                failedCount++;
                            }
                        }
                        // Only result 0 with no failed jobs counts as success; result 2 with
                        // failures also ends up here as a failure.
                        boolean succeeded = !hasFailures && result == 0;
                        UploadJobStore.finishShare(nativeUploadService, uploadJob.shareId, succeeded, uploadJob.completedShare);
                        if (!succeeded) {
                            doneCount = 0;
                        }
                        // A failure always reports at least one failed file; for example result 3
                        // with no failed jobs shows 0 done and 1 failed.
                        nativeUploadService.showResultNotification(doneCount, succeeded ? 0 : Math.max(1, failedCount));
                    }
                } catch (Throwable th) {
                    Log.e("ExampleAppUpload", "Upload loop stopped unexpectedly");
                } finally {
                    // Runs even after an unexpected throwable, so the queue can be started again.
                    nativeUploadService.startQueued.set(false);
                    nativeUploadService.stopSelf();
                }
                return;
            }
            case 6: {
                NotificationRelayService notificationRelayService = (NotificationRelayService) this.b;
                // The flag is cleared before connecting so a later disconnect can schedule a new
                // reconnect.
                notificationRelayService.reconnectPending = false;
                if (notificationRelayService.active) {
                    notificationRelayService.connect();
                }
                return;
            }
            case 7: {
                NetworkWatcher networkWatcher = (NetworkWatcher) this.b;
                NotificationRelayService relayService = (NotificationRelayService) networkWatcher.target;
                // Connects only while active and without a socket, so a network change does not
                // open a second connection.
                if (relayService.active && relayService.socket == null) {
                    ((NotificationRelayService) networkWatcher.target).connect();
                }
                return;
            }
            case 8:
                SafeLineChallengePlugin.reportTimeout((ProbeConsumer) this.b);
                return;
            case 9: {
                View view = (View) this.b;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            }
            case 10:
                KeyboardPlugin.d((KeyboardPlugin) this.b);
                return;
            case 11: {
                Activity activity = (Activity) this.b;
                // A finishing activity is not recreated.
                if (activity.isFinishing()) {
                    return;
                }
                Handler handler = RecreateReflection.mainHandler;
                Method method = RecreateReflection.relaunchMethod;
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 28) {
                    activity.recreate();
                    return;
                }
                // On API 26 and 27 the relaunch needs the reflected method; other versions below
                // 28 need one of the stop methods.
                boolean legacyRelaunch = sdk == 26 || sdk == 27;
                if ((!legacyRelaunch || method != null)
                        && (RecreateReflection.stopMethod != null || RecreateReflection.legacyStopMethod != null)) {
                    try {
                        Object token = RecreateReflection.tokenField.get(activity);
                        // Without a token or main thread the code falls through to a plain
                        // recreate.
                        if (token != null) {
                            Object mainThread = RecreateReflection.mainThreadField.get(activity);
                            if (mainThread != null) {
                                Application application = activity.getApplication();
                                RecreateCallbacks callbacks = new RecreateCallbacks(activity);
                                // The callbacks are registered before the relaunch; both
                                // dispatches are posted to the main handler, so they run only
                                // after this runnable returns.
                                application.registerActivityLifecycleCallbacks(callbacks);
                                handler.post(new DispatchRunnable(callbacks, token, 2));
                                try {
                                    // API 26 and 27 relaunch through the activity thread directly
                                    if (legacyRelaunch) {
                                        method.invoke(mainThread, token, null, null, 0, false, null, null, false, false);
                                    } else {
                                        activity.recreate();
                                    }
                                } finally {
                                    // Posted in finally so the callbacks are dispatched even when
                                    // the relaunch throws; the outer catch then falls back to a
                                    // plain recreate.
                                    handler.post(new DispatchRunnable(application, callbacks, 3));
                                }
                                return;
                            }
                        }
                    } catch (Throwable unused) {
                    }
                }
                activity.recreate();
                return;
            }
            default:
                ((DeferredTarget) this.b).getClass();
                return;
        }
    }
}

/*
 * Defers one runnable until the activity's decor view next draws, acting as both an Executor and a
 * draw listener. execute stores the runnable and forces a frame: with c set it invalidates the
 * decor view, directly on the main thread or through postInvalidate from any other thread, and
 * otherwise posts n_2 on the next animation frame. onDraw runs the stored task. Once the reporter
 * signals completion, or ten seconds pass with nothing pending, it clears c and posts run, which
 * unregisters the listener.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import app.BaseActivity;

import java.util.concurrent.Executor;

import runtime.Checks;

public final class o_2 implements ViewTreeObserver.OnDrawListener, Runnable, Executor {

    public final BaseActivity d;
    public final long a;
    public Runnable b;
    public boolean c;

    public o_2(BaseActivity activity) {
        this.d = activity;
        // Deadline in uptime milliseconds, ten seconds after construction; onDraw stops listening
        // after it if no task is pending.
        this.a = SystemClock.uptimeMillis() + 10000;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        Checks.requireParameter("runnable", runnable);
        // A second call before the next draw replaces the earlier pending runnable, which then
        // never runs.
        this.b = runnable;
        View decorView = this.d.getWindow().getDecorView();
        Checks.requireValue("getDecorView(...)", decorView);
        if (this.c) {
            if (Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new n_2(0, this));
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.b;
        BaseActivity activity = this.d;
        if (runnable != null) {
            runnable.run();
            this.b = null;
            t_2 reporter = (t_2) activity.reporter.getValue();
            boolean done;
            synchronized (reporter.a) {
                done = reporter.b;
            }
            if (done) {
                this.c = false;
                // Removal is posted rather than done inline because a ViewTreeObserver does not
                // allow an OnDrawListener to be removed while onDraw is being dispatched.
                activity.getWindow().getDecorView().post(this);
            }
            return;
        }
        if (SystemClock.uptimeMillis() > this.a) {
            this.c = false;
            activity.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.d.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}

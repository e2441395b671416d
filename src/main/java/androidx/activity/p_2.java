/*
 * Runs one of several deferred actions chosen by the type tag a, with b as the owner, c as an
 * integer code and d as the payload, each cast to whatever that action expects. Types 0 and 1
 * deliver activity results through q_2. Type 2 fades views out, and any other type forwards the
 * code and data to an event source's listener.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.view.animation.LinearInterpolator;

import events.EventSource;

import listeners.EventListener;

import response.ResultValue;

import result.CallbackEntry;
import result.ResultCallback;

import transition.FadeEndListener;
import transition.FadeTarget;

public final class p_2 implements Runnable {
    public final int a;
    public final Object b;
    public final int c;
    public final Object d;

    public p_2(Object owner, int code, Object data, int type) {
        this.a = type;
        this.b = owner;
        this.c = code;
        this.d = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int type = this.a;
        Object owner = this.b;
        int code = this.c;
        Object data = this.d;
        switch (type) {
            case 0:
                q_2 resultRegistry = (q_2) owner;
                Object value = ((ResultValue) data).value;
                // Maps the request code to its registered key; an unknown code means the value is
                // dropped.
                String key = (String) resultRegistry.a.get(code);
                if (key != null) {
                    CallbackEntry entry = (CallbackEntry) resultRegistry.e.get(key);
                    ResultCallback resultCallback = entry != null ? entry.callback : null;
                    // With no callback registered, the value is kept in f under the key and the
                    // key is dropped from g.
                    if (resultCallback == null) {
                        resultRegistry.g.remove(key);
                        resultRegistry.f.put(key, value);
                        return;
                    } else {
                        // The callback fires only if the key was still in d; because the key is
                        // removed here, a repeated result for the same key is not delivered again.
                        if (resultRegistry.d.remove(key)) {
                            resultCallback.onResult(value);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 1:
                q_2 senderRegistry = (q_2) owner;
                IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) data;
                // A failed IntentSender launch is reported as result code 0, with an Intent whose
                // extra carries the exception.
                senderRegistry.a(code, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntentException));
                return;
            case 2:
                FadeTarget fadeTarget = (FadeTarget) owner;
                FadeEndListener endListener = (FadeEndListener) data;
                if (fadeTarget.secondaryView != null) {
                    fadeTarget.secondaryView.setAlpha(1.0f);
                    // code is the fade duration in milliseconds. The secondary view is optional
                    // and gets no listener, so endListener fires only when the primary view's fade
                    // ends.
                    fadeTarget.secondaryView.animate().alpha(0.0f).setInterpolator(new LinearInterpolator()).setDuration(code).start();
                }
                fadeTarget.primaryView.setAlpha(1.0f);
                fadeTarget.primaryView.animate().alpha(0.0f).setInterpolator(new LinearInterpolator()).setDuration(code).setListener(endListener).start();
                return;
            default:
                ((EventListener) ((EventSource) owner).listener).onEvent(code, data);
                return;
        }
    }
}

/*
 * Network callback that acts when a network becomes available, with the meaning of target chosen
 * by kind. Kind 0 treats target as a CountDownLatch and counts it down so a waiting thread
 * resumes. Any other kind treats target as a NotificationRelayService and queues a DeferredAction
 * on its handler.
 */
package fr.velvivo.sharing;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.CountDownLatch;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object target;

    public NetworkWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (kind) {
            case 0:
                ((CountDownLatch) target).countDown();
                break;
            default:
                {
                    NotificationRelayService service = (NotificationRelayService) target;
                    // Work is only queued while the service is active and has no socket open.
                    if (!service.active || service.socket != null) {
                        break;
                    }
                    // Resets the backoff so the next attempt uses the initial delay, not a grown
                    // one.
                    service.backoffMillis = NotificationRelayService.INITIAL_BACKOFF_MS;
                    service.handler.post(new DeferredAction(7, this));
                    break;
                }
        }
    }
}

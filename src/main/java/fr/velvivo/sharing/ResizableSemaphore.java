/*
 * Semaphore that remembers its configured permit total, so setPermits can change capacity by the
 * difference.
 */
package fr.velvivo.sharing;

import java.util.concurrent.Semaphore;

public final class ResizableSemaphore extends Semaphore {
    public int permits;

    public ResizableSemaphore(int permits, boolean fair) {
        super(permits, fair);
        this.permits = permits;
    }

    /**
     * Synchronized so each delta is taken against the current total; going from 4 to 2 reduces by
     * 2, from 2 to 5 releases 3.
     */
    public final synchronized void setPermits(int permits) {
        int delta = permits - this.permits;
        if (delta == 0) {
            return;
        }
        if (delta > 0) {
            release(delta);
        } else {
            // Reducing may leave available permits negative, so acquires block until holders
            // release enough.
            reducePermits(-delta);
        }
        this.permits = permits;
    }
}

package fr.velvivo.sharing;

import java.util.concurrent.Future;

/**
 * The slot, delay and future are fixed at construction, and future is untyped.
 */
public final class TaskHandle {
    public final int slot;
    public final long delay;
    public final Future future;

    public TaskHandle(int slot, long delay, Future future) {
        this.slot = slot;
        this.delay = delay;
        this.future = future;
    }
}

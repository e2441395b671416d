package fr.velvivo.sharing;

import java.util.concurrent.Future;

/**
 * The part, length and future are fixed at construction, and future is untyped.
 */
public final class TaskHandle {
    public final int part;
    public final long length;
    public final Future future;

    public TaskHandle(int part, long length, Future future) {
        this.part = part;
        this.length = length;
        this.future = future;
    }
}

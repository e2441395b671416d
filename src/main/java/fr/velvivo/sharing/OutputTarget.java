/*
 * Pairs a destination Uri with its open stream and a mutable count of bytes written, which callers
 * update.
 */
package fr.velvivo.sharing;

import android.net.Uri;

import java.io.OutputStream;

public final class OutputTarget {
    public final Uri uri;
    public final OutputStream stream;
    public long bytesWritten;

    public OutputTarget(Uri uri, OutputStream stream) {
        this.uri = uri;
        this.stream = stream;
    }
}

/*
 * Ignores its string argument and returns a new, empty ConcurrentHashMap of pending requests, so
 * each call yields a separate map that threads can share.
 */
package fr.velvivo.sharing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class MapFactory implements Function<String, Map<String, NativeUploadService.PendingRequest<?>>> {
    @Override
    public Map<String, NativeUploadService.PendingRequest<?>> apply(String name) {
        return new ConcurrentHashMap<>();
    }
}

/*
 * Lets the web layer pick single documents or a whole folder through the system document UI and
 * returns name, size and type for each file. pick and pickFolder launch the system picker, and the
 * Capacitor callbacks pickResult and pickFolderResult take a persistable read grant on what comes
 * back. Single URIs are turned into metadata by describe; folders are listed by walkTree on the
 * single-thread treeWalker so provider queries stay off the calling thread. Grants are released
 * when a file cannot be described, a folder yields no file or its listing throws. release lets the
 * caller drop grants later.
 */
package fr.velvivo.sharing;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Native document picker.
 *
 * Single files come from `ACTION_OPEN_DOCUMENT`; folders come from
 * `ACTION_OPEN_DOCUMENT_TREE` and are listed with DocumentsContract child queries.
 * The folder walk is bounded in depth and file count. Grants that end up unused are
 * released again.
 */
@CapacitorPlugin(name = "NativeFilePicker")
public class NativeFilePickerPlugin extends Plugin {

    /**
     * Cap on file entries in one folder result; the file that would be number 2001 sets truncated
     * and ends the walk.
     */
    static final int MAX_TREE_FILES = 2000;
    /**
     * The root is depth 0, so a directory at depth 32 is still listed, but its subdirectories
     * (depth 33) are skipped and mark the result truncated.
     */
    static final int MAX_TREE_DEPTH = 32;
    private static final String TAG = "VelviVoPicker";
    /**
     * walkTree reads these columns by position 0 to 3, so reordering this array changes which
     * value is read as id, name, type and size.
     */
    private static final String[] TREE_PROJECTION = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        OpenableColumns.DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        OpenableColumns.SIZE,
    };
    /**
     * Matched only against non-directory entries, because the directory check in walkTree comes
     * first; a folder with one of these names is still walked.
     */
    private static final java.util.Set<String> IGNORED_NAMES = new java.util.HashSet<>(
        java.util.Arrays.asList(".DS_Store", "Thumbs.db", ".nomedia")
    );

    /**
     * One thread, so folder walks run one at a time in the order they were picked.
     */
    private final java.util.concurrent.ExecutorService treeWalker =
        java.util.concurrent.Executors.newSingleThreadExecutor();

    @Override
    public void handleOnDestroy() {
        // A walk already queued still finishes; the thread then ends with this plugin.
        treeWalker.shutdown();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("folders", true);
        call.resolve(result);
    }

    @PluginMethod
    public void pick(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Defaults to any type when the caller gives no mimeType.
        intent.setType(call.getString("mimeType", "*/*"));
        // Multiple selection defaults to on; Boolean.TRUE.equals treats a null value as false
        // instead of failing on unboxing.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, Boolean.TRUE.equals(call.getBoolean("multiple", true)));
        // The persistable flag is what lets describe later keep the grant with
        // takePersistableUriPermission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, intent, "pickResult");
    }

    @PluginMethod
    public void pickFolder(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, intent, "pickFolderResult");
    }

    @PluginMethod
    public void release(PluginCall call) {
        JSArray uris = call.getArray("uris");
        if (uris == null) {
            call.resolve();
            return;
        }
        try {
            // A set, because several documents inside one tree all map to the same tree URI, whose
            // grant is then released once.
            java.util.HashSet<Uri> releases = new java.util.HashSet<>();
            // toList is read before any grant is released, so a malformed array releases nothing.
            for (Object raw : uris.toList()) {
                releases.add(persistableTarget(Uri.parse(String.valueOf(raw))));
            }
            for (Uri uri : releases) {
                releaseUri(uri);
            }
        } catch (JSONException exception) {
            Log.w(TAG, "Invalid file release request");
        }
        // Resolves on every path, including a malformed request, so the caller gets no failure
        // signal from release.
        call.resolve();
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve.
        if (call == null) return;
        Intent data = result.getData();
        JSONArray files = new JSArray();
        // A cancelled picker resolves an empty files list rather than rejecting.
        if (data == null) {
            JSObject resolved = new JSObject();
            resolved.put("files", files);
            call.resolve(resolved);
            return;
        }
        // Multiple selection arrives as ClipData and a single pick as getData; ClipData is read
        // first when present.
        if (data.getClipData() != null) {
            int count = data.getClipData().getItemCount();
            for (int index = 0; index < count; index++) {
                JSObject file = describe(data.getClipData().getItemAt(index).getUri());
                // describe returns null for a file whose grant or metadata failed, so the list can
                // be shorter than the selection.
                if (file != null) files.put(file);
            }
        } else if (data.getData() != null) {
            JSObject file = describe(data.getData());
            if (file != null) files.put(file);
        }
        JSObject resolved = new JSObject();
        resolved.put("files", files);
        call.resolve(resolved);
    }

    @ActivityCallback
    private void pickFolderResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        Uri treeUri = data == null ? null : data.getData();
        // Cancelling resolves with cancelled true instead of rejecting, unlike a grant or listing
        // failure.
        if (treeUri == null) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            cancelled.put("files", new JSArray());
            cancelled.put("truncated", false);
            call.resolve(cancelled);
            return;
        }
        // The grant is taken before the walk so the child queries can succeed; on failure nothing
        // is queued and the call is rejected with folder-not-persistable.
        try {
            getContext()
                .getContentResolver()
                .takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException exception) {
            Log.w(TAG, "Folder permission could not be retained");
            call.reject("folder-not-persistable");
            return;
        }
        // Listing the tree is blocking provider I/O, so it runs on the worker thread.
        treeWalker.execute(() -> deliverFolder(call, treeUri));
    }

    /**
     * Walks the selected folder and resolves the call. On any failure the grant is
     * released and the call is rejected.
     */
    private void deliverFolder(PluginCall call, Uri treeUri) {
        // walkTree catches failures per directory, so this catch only sees errors outside those
        // queries, such as reading the tree id or name.
        try {
            call.resolve(walkTree(treeUri));
        } catch (Exception exception) {
            Log.w(TAG, "Folder contents could not be read");
            // The grant taken in pickFolderResult is dropped so a failed pick leaves no grant
            // behind.
            releaseUri(treeUri);
            call.reject("folder-unreadable");
        }
    }

    /**
     * Maps a URI inside a tree grant to the tree URI of that grant; any other URI is
     * returned unchanged.
     */
    private static Uri persistableTarget(Uri uri) {
        if (DocumentsContract.isTreeUri(uri)) {
            String treeId = DocumentsContract.getTreeDocumentId(uri);
            if (treeId != null) return DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), treeId);
        }
        // URIs from pick are document URIs whose grant is per document, so they are released as
        // they are.
        return uri;
    }

    /**
     * Lists the files below a tree grant, breadth first. Directories deeper than
     * MAX_TREE_DEPTH are skipped and listing stops at MAX_TREE_FILES files; either case
     * marks the result as truncated. The grant is released when no file is found.
     */
    private JSObject walkTree(Uri treeUri) {
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        String rootName = displayName(DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId));
        // The fallback keeps rootName and every relativePath non-null when the provider gives no
        // name.
        if (rootName == null) rootName = "folder";

        JSONArray files = new JSArray();
        boolean truncated = false;
        // Each directory id is listed once, which also stops a provider that reports a directory
        // twice from looping.
        java.util.HashSet<String> visited = new java.util.HashSet<>();
        java.util.ArrayDeque<FolderEntry> pending = new java.util.ArrayDeque<>();
        // The root's relativePath is its display name, so a file a.txt in subfolder Sub of root
        // Photos gets Photos/Sub/a.txt.
        pending.add(new FolderEntry(0, rootId, rootName));

        while (!pending.isEmpty()) {
            FolderEntry directory = pending.poll();
            if (!visited.add(directory.documentId)) continue;
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, directory.documentId);
            // A directory whose query throws is logged and skipped; the walk goes on with the rest
            // of the queue.
            try (Cursor cursor = getContext().getContentResolver().query(childrenUri, TREE_PROJECTION, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    String documentId = cursor.getString(0);
                    String name = cursor.getString(1);
                    String mimeType = cursor.getString(2);
                    // Rows without an id or a name cannot be addressed or labelled, so they are
                    // dropped.
                    if (documentId == null || name == null) continue;
                    // Directories are queued and never count toward MAX_TREE_FILES.
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                        if (directory.depth + 1 > MAX_TREE_DEPTH) {
                            truncated = true;
                            continue;
                        }
                        pending.add(new FolderEntry(
                            directory.depth + 1,
                            documentId,
                            childPath(directory.relativePath, name)
                        ));
                        continue;
                    }
                    if (IGNORED_NAMES.contains(name)) continue;
                    // The limit is checked before the size check, so even a file that would be
                    // skipped for missing size ends the walk once 2000 files are listed.
                    if (files.length() >= MAX_TREE_FILES) {
                        truncated = true;
                        // Clearing the queue ends the outer loop after this break leaves the
                        // cursor loop.
                        pending.clear();
                        break;
                    }
                    // Files whose size the provider withholds are skipped.
                    if (cursor.isNull(3)) {
                        Log.w(TAG, "File size unavailable, skipping selection");
                        continue;
                    }
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                    JSObject file = new JSObject();
                    file.put("uri", documentUri.toString());
                    file.put("name", name);
                    file.put("size", cursor.getLong(3));
                    file.put("mimeType", mimeType);
                    // Same path rule as for folders, so the path names every directory from the
                    // root down to the file.
                    file.put("relativePath", childPath(directory.relativePath, name));
                    files.put(file);
                }
            } catch (Exception exception) {
                Log.w(TAG, "Folder contents could not be listed");
            }
        }
        // An empty result keeps no grant, although treeUri is still returned to the caller.
        if (files.length() == 0) releaseUri(treeUri);
        JSObject result = new JSObject();
        result.put("cancelled", false);
        result.put("treeUri", treeUri.toString());
        result.put("rootName", rootName);
        result.put("files", files);
        result.put("truncated", truncated);
        return result;
    }

    /**
     * A null or empty parent yields the child alone: ("", "a.txt") gives "a.txt", ("Docs",
     * "a.txt") gives "Docs/a.txt".
     */
    public static String childPath(String parent, String child) {
        return parent == null || parent.isEmpty() ? child : parent + "/" + child;
    }

    /**
     * Returns null when there is no row, the name is null or the query throws.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContext()
            .getContentResolver()
            .query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception exception) {
            Log.w(TAG, "File name could not be read");
        }
        return null;
    }

    private JSObject describe(Uri uri) {
        if (uri == null) return null;
        try {
            // The grant is taken before metadata is read; if it fails nothing is held, so the file
            // is dropped without a release.
            getContext()
                .getContentResolver()
                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException exception) {
            Log.w(TAG, "File permission could not be retained");
            return null;
        }
        String name = null;
        long size = -1;
        // A null projection returns all columns, so name and size are found by column name and may
        // be absent.
        try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (Exception exception) {
            Log.w(TAG, "File metadata could not be read");
        }
        // size starts at -1, so a missing or null size rejects the file while a reported size of 0
        // is kept.
        if (name == null || size < 0) {
            Log.w(TAG, "Selected file is unavailable");
            releaseUri(uri);
            return null;
        }
        JSObject file = new JSObject();
        file.put("uri", uri.toString());
        file.put("name", name);
        file.put("size", size);
        // getType may return null, in which case mimeType is null for the caller.
        file.put("mimeType", getContext().getContentResolver().getType(uri));
        return file;
    }

    private void releaseUri(Uri uri) {
        // Any exception is ignored, so callers can release a URI whether or not a grant is still
        // held.
        try {
            getContext()
                .getContentResolver()
                .releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
    }
}

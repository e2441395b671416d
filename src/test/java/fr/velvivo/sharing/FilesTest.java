package fr.velvivo.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import device.FolderDocumentsProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private static File document(String path, int size) throws Exception {
        File file = new File(FolderDocumentsProvider.root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void pickGivesEachChosenFileOrNoneWhenCancelled() throws Exception {
        try (Host host = new Host()) {
            document("notes.txt", 10);
            document("Photos/cover.png", 300);
            host.call("NativeFilePicker", "pick", new JSONObject().put("multiple", false));
            host.step(new JSONObject("{\"host\":\"answer\",\"documents\":[\"notes.txt\"]}"));
            JSONObject file = host.awaitAnswer().getJSONObject("data").getJSONArray("files").getJSONObject(0);
            assertEquals("notes.txt", file.getString("name"));
            assertEquals(10, file.getLong("size"));
            assertEquals("text/plain", file.getString("mimeType"));
            assertEquals(Host.documentUri("notes.txt").toString(), file.getString("uri"));

            host.call("NativeFilePicker", "pick", null);
            host.step(new JSONObject("{\"host\":\"answer\",\"documents\":[\"notes.txt\",\"Photos/cover.png\"]}"));
            JSONArray files = host.awaitAnswer().getJSONObject("data").getJSONArray("files");
            assertEquals(2, files.length());
            assertEquals("image/png", files.getJSONObject(1).getString("mimeType"));

            host.call("NativeFilePicker", "pick", null);
            host.step(new JSONObject("{\"host\":\"answer\",\"cancel\":true}"));
            assertEquals(0, host.awaitAnswer().getJSONObject("data").getJSONArray("files").length());
        }
    }

    @Test
    public void pickFolderListsNestedFilesWithTheirPathFromTheRoot() throws Exception {
        try (Host host = new Host()) {
            document("Photos/trip/a.jpg", 2000);
            document("Photos/trip/.DS_Store", 10);
            document("Photos/cover.png", 300);
            host.call("NativeFilePicker", "pickFolder", null);
            host.step(new JSONObject("{\"host\":\"answer\",\"folder\":\"Photos\"}"));
            JSONObject result = host.awaitAnswer().getJSONObject("data");
            assertEquals("Photos", result.getString("rootName"));
            assertFalse(result.getBoolean("truncated"));
            JSONArray files = result.getJSONArray("files");
            assertEquals(2, files.length());
            assertEquals("Photos/cover.png", files.getJSONObject(0).getString("relativePath"));
            assertEquals("Photos/trip/a.jpg", files.getJSONObject(1).getString("relativePath"));
            assertEquals(2000, files.getJSONObject(1).getLong("size"));

            host.call("NativeFilePicker", "pickFolder", null);
            host.step(new JSONObject("{\"host\":\"answer\",\"cancel\":true}"));
            assertTrue(host.awaitAnswer().getJSONObject("data").getBoolean("cancelled"));
        }
    }

    @Test
    public void releaseGivesUpThePickedGrants() throws Exception {
        try (Host host = new Host()) {
            document("notes.txt", 10);
            assertTrue(host.call("NativeFilePicker", "isSupported", null).getJSONObject("data").getBoolean("folders"));
            host.call("NativeFilePicker", "pick", null);
            host.step(new JSONObject("{\"host\":\"answer\",\"documents\":[\"notes.txt\"]}"));
            assertEquals(1, host.app().getContentResolver().getPersistedUriPermissions().size());
            host.call("NativeFilePicker", "release", new JSONObject().put("uris",
                new JSONArray().put(Host.documentUri("notes.txt").toString())));
            assertEquals(0, host.app().getContentResolver().getPersistedUriPermissions().size());
        }
    }

    @Test
    public void downloadWritesTheChunksIntoThePickedDocument() throws Exception {
        try (Host host = new Host()) {
            assertTrue(host.call("NativeDownload", "isAvailable", null).getJSONObject("data").getBoolean("available"));
            host.call("NativeDownload", "begin", new JSONObject().put("fileName", "../report.pdf").put("mimeType", "Application/PDF"));
            host.step(new JSONObject("{\"host\":\"answer\"}"));
            String session = host.awaitAnswer().getJSONObject("data").getString("sessionId");
            host.call("NativeDownload", "write", new JSONObject().put("sessionId", session).put("data", "aGVsbG8g"));
            host.call("NativeDownload", "write", new JSONObject().put("sessionId", session).put("data", "d29ybGQ="));
            JSONObject closed = host.call("NativeDownload", "close", new JSONObject().put("sessionId", session))
                .getJSONObject("data");
            assertEquals(11, closed.getLong("bytesWritten"));
            assertEquals("hello world", Files.readString(new File(FolderDocumentsProvider.root, "report.pdf").toPath()));
        }
    }

    @Test
    public void abortAndADestroyedActivityDeleteThePartialDocument() throws Exception {
        try (Host host = new Host()) {
            host.call("NativeDownload", "begin", new JSONObject().put("fileName", "partial.bin"));
            host.step(new JSONObject("{\"host\":\"answer\"}"));
            String session = host.awaitAnswer().getJSONObject("data").getString("sessionId");
            host.call("NativeDownload", "write", new JSONObject().put("sessionId", session).put("data", "AAAA"));
            host.call("NativeDownload", "abort", new JSONObject().put("sessionId", session));
            assertFalse(new File(FolderDocumentsProvider.root, "partial.bin").exists());

            host.call("NativeDownload", "begin", new JSONObject().put("fileName", "left.bin"));
            host.step(new JSONObject("{\"host\":\"answer\"}"));
            session = host.awaitAnswer().getJSONObject("data").getString("sessionId");
            host.call("NativeDownload", "write", new JSONObject().put("sessionId", session).put("data", "AAAA"));
            assertTrue(new File(FolderDocumentsProvider.root, "left.bin").exists());
            host.step(new JSONObject("{\"host\":\"activity\",\"to\":\"destroy\"}"));
            assertFalse(new File(FolderDocumentsProvider.root, "left.bin").exists());
        }
    }

    @Test
    public void downloadMistakesAreRejected() throws Exception {
        try (Host host = new Host()) {
            assertEquals("Native download session is not open", error(host.call("NativeDownload", "write",
                new JSONObject().put("sessionId", "nope").put("data", "AAAA"))));
            assertEquals("Missing native download data", error(host.call("NativeDownload", "write",
                new JSONObject().put("sessionId", "nope").put("data", ""))));
            host.call("NativeDownload", "begin", new JSONObject().put("fileName", "a.bin"));
            assertEquals("A download destination picker is already open",
                error(host.call("NativeDownload", "begin", new JSONObject().put("fileName", "b.bin"))));
        }
    }

    @Test
    public void fileNamesAndTypesAreSanitized() {
        assertEquals("report.pdf", NativeDownloadPlugin.sanitizeFileName("../../report.pdf"));
        assertEquals("dir_x.pdf", NativeDownloadPlugin.sanitizeFileName("dir\\x.pdf"));
        assertEquals("a_b", NativeDownloadPlugin.sanitizeFileName("a\u0007b"));
        assertEquals("download", NativeDownloadPlugin.sanitizeFileName(".."));
        assertEquals("download", NativeDownloadPlugin.sanitizeFileName(null));
        assertEquals(240, NativeDownloadPlugin.sanitizeFileName("x".repeat(300)).length());
        assertEquals("text/plain", NativeDownloadPlugin.sanitizeMimeType(" Text/Plain "));
        for (String type : new String[] {"text/plain; charset=utf-8", "text", null, "a/" + "b".repeat(130)}) {
            assertEquals("application/octet-stream", NativeDownloadPlugin.sanitizeMimeType(type));
        }
    }

    @Test
    public void theFolderWalkStopsAtItsDepthAndFileLimits() throws Exception {
        try (Host host = new Host()) {
            StringBuilder deep = new StringBuilder("Deep");
            for (int level = 0; level < 33; level++) deep.append("/d").append(level);
            document(deep + "/far.txt", 1);
            document("Deep/near.txt", 1);
            host.call("NativeFilePicker", "pickFolder", null);
            host.step(new JSONObject("{\"host\":\"answer\",\"folder\":\"Deep\"}"));
            JSONObject result = host.awaitAnswer().getJSONObject("data");
            assertTrue(result.getBoolean("truncated"));
            assertEquals(1, result.getJSONArray("files").length());

            for (int i = 0; i < NativeFilePickerPlugin.MAX_TREE_FILES + 1; i++) document("Many/f" + i, 1);
            host.call("NativeFilePicker", "pickFolder", null);
            host.step(new JSONObject("{\"host\":\"answer\",\"folder\":\"Many\"}"));
            result = host.awaitAnswer().getJSONObject("data");
            assertTrue(result.getBoolean("truncated"));
            assertEquals(NativeFilePickerPlugin.MAX_TREE_FILES, result.getJSONArray("files").length());
        }
    }
}

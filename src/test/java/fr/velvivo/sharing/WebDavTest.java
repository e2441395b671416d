/*
 * Tests the WebDAV plugin against the harness's fake WebDAV server. The tests cover listing a
 * folder, fetching files into the webdav-import cache, releasing and clearing that cache, the
 * error keys callers receive, and the static endpoint and origin checks. davHost prepares a server
 * folder holding a subfolder, a text file and a binary file behind basic credentials. options
 * builds the call parameters from a URL under the fixed endpoint.
 */
package fr.velvivo.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebDavTest {
    private static final String ENDPOINT = "https://dav.example/dav/";

    /**
     * Builds a docs folder holding a trip subfolder, a 16-byte report.txt and a photo.png of 5000
     * zero bytes.
     */
    private static Host davHost() throws Exception {
        Host host = new Host();
        host.server.setDavCredentials("alice", "s3cret");
        File docs = new File(host.server.davFolder(), "docs");
        new File(docs, "trip").mkdirs();
        Files.writeString(new File(docs, "report.txt").toPath(), "quarterly report");
        Files.write(new File(docs, "photo.png").toPath(), new byte[5000]);
        return host;
    }

    /**
     * url and href are set to the same address, and the credentials match those davHost sets on
     * the server.
     */
    private static JSONObject options(String url) throws Exception {
        return new JSONObject().put("url", url).put("href", url).put("endpoint", ENDPOINT)
            .put("username", "alice").put("password", "s3cret");
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Returns the sorted file names in the import cache, so comparisons do not depend on the order
     * the file system lists them in.
     */
    private static String[] cacheFiles(Host host) {
        String[] names = new File(host.app().getCacheDir(), "webdav-import").list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void listGivesTheFolderEntriesWithTheirKindSizeAndType() throws Exception {
        try (Host host = davHost()) {
            // The listing has three entries, without the listed folder itself, in the order
            // photo.png, report.txt, trip.
            JSONArray entries = host.call("WebDav", "list", options(ENDPOINT + "docs/")).getJSONObject("data")
                .getJSONArray("entries");
            assertEquals(3, entries.length());
            JSONObject photo = entries.getJSONObject(0);
            assertEquals("photo.png", photo.getString("name"));
            assertEquals(5000, photo.getLong("size"));
            assertEquals("image/png", photo.getString("contentType"));
            assertFalse(photo.getBoolean("isDirectory"));
            assertEquals("text/plain", entries.getJSONObject(1).getString("contentType"));
            // The folder entry gets an absolute href ending in a slash.
            assertEquals("https://dav.example/dav/docs/trip/", entries.getJSONObject(2).getString("href"));
            assertTrue(entries.getJSONObject(2).getBoolean("isDirectory"));
        }
    }

    @Test
    public void fetchedFilesAreReleasedAndClearCacheKeepsOnlyWhatIsInUse() throws Exception {
        try (Host host = davHost()) {
            // expectedSize 16 matches the 16 characters of the report text, so the fetch succeeds.
            // The answer gives the cached path, its file URI, the size and the content type.
            JSONObject report = host.call("WebDav", "fetchToFile", options(ENDPOINT + "docs/report.txt")
                .put("expectedSize", 16)).getJSONObject("data");
            assertEquals(16, report.getLong("size"));
            assertEquals("text/plain", report.getString("contentType"));
            assertEquals("quarterly report", Files.readString(new File(report.getString("path")).toPath()));
            assertEquals(Uri.fromFile(new File(report.getString("path"))).toString(), report.getString("uri"));
            JSONObject photo = host.call("WebDav", "fetchToFile", options(ENDPOINT + "docs/photo.png")).getJSONObject("data");
            // Releasing by URI deletes the cached copy.
            host.call("WebDav", "release", new JSONObject().put("uri", photo.getString("uri")));
            assertFalse(new File(photo.getString("path")).exists());

            File imports = new File(host.app().getCacheDir(), "webdav-import");
            // Creates two stale cache files; an enqueued upload job then points at the first one.
            Files.write(new File(imports, "old1.bin").toPath(), new byte[10]);
            Files.write(new File(imports, "old2.bin").toPath(), new byte[10]);
            host.server.createShare("s9");
            JSONObject job = new JSONObject().put("jobId", "j9").put("shareId", "s9").put("fileId", "f9").put("name", "old1.bin")
                .put("fileSize", 10).put("chunkSize", 1000).put("uri", Uri.fromFile(new File(imports, "old1.bin")).toString());
            host.call("NativeUpload", "enqueue", new JSONObject().put("apiOrigin", "https://share.example").put("job", job)
                .put("accessToken", host.accessToken).put("refreshToken", host.refreshToken));
            // clearCache keeps the report, which was never released, and the file the upload job
            // uses, but removes old2.bin.
            host.call("WebDav", "clearCache", null);
            assertEquals(Arrays.asList(new File(report.getString("path")).getName(), "old1.bin"), Arrays.asList(cacheFiles(host)));
        }
    }

    @Test
    public void anAnnouncedSizeSmallerThanTheBodyFailsTheFetch() throws Exception {
        try (Host host = davHost()) {
            // An expectedSize of 100 against the 5000-byte body fails with the storage key and
            // leaves no partial file in the cache.
            assertEquals("webdav.error.storage",
                error(host.call("WebDav", "fetchToFile", options(ENDPOINT + "docs/photo.png").put("expectedSize", 100))));
            assertEquals(0, cacheFiles(host).length);
        }
    }

    @Test
    public void harmlessMistakesAnswerWithTheirErrorKeys() throws Exception {
        try (Host host = davHost()) {
            // An http endpoint gives the https key, a wrong password gives unauthorized, and a URL
            // on a different origin from the endpoint gives invalidEndpoint.
            assertEquals("webdav.error.https", error(host.call("WebDav", "list",
                options("http://dav.example/dav/docs/").put("endpoint", "http://dav.example/dav/"))));
            assertEquals("webdav.error.unauthorized", error(host.call("WebDav", "list",
                options(ENDPOINT + "docs/").put("password", "wrong"))));
            assertEquals("webdav.error.invalidEndpoint", error(host.call("WebDav", "list",
                options("https://share.example/dav/docs/"))));
            // A 200 answer with HTML instead of a multistatus is rejected as not WebDAV.
            host.server.answerOnce("PROPFIND /dav/", 200, "<html>not dav</html>");
            assertEquals("webdav.error.notWebDav", error(host.call("WebDav", "list", options(ENDPOINT + "docs/"))));
            // In a multistatus, the folder's own entry and an href on another origin are dropped,
            // so only kept.txt remains.
            host.server.answerOnce("PROPFIND /dav/", 207, multistatus("<d:response><d:href>/dav/docs/</d:href></d:response>"
                + "<d:response><d:href>https://share.example/dav/docs/x.txt</d:href></d:response>"
                + "<d:response><d:href>/dav/docs/kept.txt</d:href></d:response>"));
            JSONArray entries = host.call("WebDav", "list", options(ENDPOINT + "docs/")).getJSONObject("data").getJSONArray("entries");
            assertEquals(1, entries.length());
            assertEquals("kept.txt", entries.getJSONObject(0).getString("name"));
        }
    }

    /**
     * Wraps response elements in a DAV multistatus root.
     */
    private static String multistatus(String responses) {
        return "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">" + responses + "</d:multistatus>";
    }

    @Test
    public void multistatusWithADoctypeOrTooManyEntriesIsRefused() throws Exception {
        try (Host host = davHost()) {
            // A multistatus that declares a DOCTYPE with an entity is refused.
            host.server.answerOnce("PROPFIND /dav/", 207, "<?xml version=\"1.0\"?><!DOCTYPE x [<!ENTITY e \"e\">]>"
                + "<d:multistatus xmlns:d=\"DAV:\"></d:multistatus>");
            assertEquals("webdav.error.notWebDav", error(host.call("WebDav", "list", options(ENDPOINT + "docs/"))));
            StringBuilder many = new StringBuilder();
            // The loop runs from 0 to 10,000 inclusive, giving 10,001 entries, which the list
            // refuses.
            for (int i = 0; i <= 10_000; i++) many.append("<d:response><d:href>/dav/docs/").append(i).append("</d:href></d:response>");
            host.server.answerOnce("PROPFIND /dav/", 207, multistatus(many.toString()));
            assertEquals("webdav.error.notWebDav", error(host.call("WebDav", "list", options(ENDPOINT + "docs/"))));
        }
    }

    @Test
    public void endpointsMustBeHttpsWithAHostAndOriginsCompareSchemeHostAndPort() throws Exception {
        // Parsing trims the input, resolves dot segments (x/../docs becomes docs) and keeps the
        // resulting path.
        assertEquals("/dav/docs/", UploadJobStore.parseSecureUri(" https://dav.example/dav/x/../docs/ ").getPath());
        // User info, a fragment, an empty host and a 2049-character input all fail with the
        // invalidEndpoint reason.
        for (String bad : new String[] {"https://user@dav.example/", "https://dav.example/#f", "https:///x", "x".repeat(2049)}) {
            assertEquals("webdav.error.invalidEndpoint",
                assertThrows(URISyntaxException.class, () -> UploadJobStore.parseSecureUri(bad)).getReason());
        }
        // Host comparison ignores case and treats port 443 like no port; a different port or
        // scheme counts as another origin.
        assertTrue(UploadJobStore.isSameOrigin(new URI("https://DAV.example/a"), new URI("https://dav.example:443/b")));
        assertFalse(UploadJobStore.isSameOrigin(new URI("https://dav.example/"), new URI("https://dav.example:8443/")));
        assertFalse(UploadJobStore.isSameOrigin(new URI("https://dav.example/"), new URI("http://dav.example/")));
    }
}

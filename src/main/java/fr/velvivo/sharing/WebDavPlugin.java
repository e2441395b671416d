/*
 * Exposes a Capacitor plugin named "WebDav" with four calls. list sends a Depth 1 PROPFIND and
 * turns the 207 multistatus reply into JSON entries. fetchToFile downloads one resource into the
 * app cache's webdav-import folder, and release and clearCache delete files from there. Both
 * network calls parse URLs through UploadJobStore.parseSecureUri, require the target to pass
 * isSameOrigin against the caller's endpoint, and build requests through authorized on one shared
 * OkHttpClient. The static CHECKED_OUT set holds the paths that fetchToFile has handed out, and
 * clearCache spares them along with files that runnable upload jobs still reference.
 */
package fr.velvivo.sharing;

import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Plugin natif WebDAV : listage PROPFIND et import de fichiers dans le cache privé de
 * l'application.
 */
@CapacitorPlugin(name = "WebDav")
public class WebDavPlugin extends Plugin {

  /**
   * Cap on the PROPFIND body enforced by readBounded: 5 × 1024 × 1024 = 5,242,880 bytes. A larger
   * body raises IOException, which list reports as unreachable.
   */
  private static final long MAX_PROPFIND_BYTES = 5L * 1024L * 1024L;
  /**
   * Counts only entries that toEntry keeps. When 10,000 are already held, the next kept entry
   * aborts the whole listing with notWebDav instead of truncating it.
   */
  private static final int MAX_ENTRIES = 10_000;
  /**
   * Both credential limits are checked in authorized, and exceeding either rejects the call with
   * invalidEndpoint.
   */
  private static final int MAX_USERNAME_LENGTH = 1024;
  private static final int MAX_PASSWORD_LENGTH = 4096;
  /**
   * Free space, 64 × 1024 × 1024 = 67,108,864 bytes, that fetchToFile leaves untouched when it
   * computes how much it may write.
   */
  private static final long STORAGE_RESERVE_BYTES = 64L * 1024L * 1024L;
  /**
   * Subfolder of the cache directory, and delete refuses any file whose canonical path lies
   * outside it.
   */
  private static final String CACHE_DIR = "webdav-import";
  private static final MediaType XML = MediaType.get(
    "application/xml; charset=utf-8"
  );
  /**
   * Absolute paths of downloaded files returned to JS and not yet removed by delete. Because the
   * field is static, the set is shared by every plugin instance in the process.
   */
  private static final Set<String> CHECKED_OUT = Collections.synchronizedSet(
    new HashSet<>()
  );
  /**
   * Asks only for the five properties that parseMultiStatus reads.
   */
  private static final String PROPFIND_BODY =
    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
    "<d:propfind xmlns:d=\"DAV:\"><d:prop>" +
    "<d:displayname /><d:resourcetype /><d:getcontentlength />" +
    "<d:getcontenttype /><d:getlastmodified /></d:prop></d:propfind>";

  /**
   * Created on first use by http() and then reused by list and fetchToFile.
   */
  private OkHttpClient client;

  /**
   * Synchronized so concurrent calls build only one client. Redirects are not followed, so a 3xx
   * reply reaches list as a non-207 (notWebDav) and fetchToFile as unsuccessful (unreachable).
   */
  private synchronized OkHttpClient http() {
    if (client == null) {
      client = new OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .build();
    }
    return client;
  }

  /**
   * Example: username "user" with password "pw" gives the header "Basic dXNlcjpwdw==".
   */
  private static Request.Builder authorized(String endpoint, PluginCall call)
    throws URISyntaxException {
    // Refuse les identifiants absents ou trop longs avant de créer l'en-tête Authorization.
    Request.Builder builder = new Request.Builder().url(endpoint);
    String username = call.getString("username", "");
    String password = call.getString("password", "");
    if (
      username == null || username.length() > MAX_USERNAME_LENGTH ||
      password == null || password.length() > MAX_PASSWORD_LENGTH
    ) {
      // Reuses URISyntaxException so that the callers' existing catch blocks reject with the
      // reason invalidEndpoint.
      throw new URISyntaxException(endpoint, "webdav.error.invalidEndpoint");
    }
    // With an empty username no Authorization header is sent, and any password is ignored.
    if (!username.isEmpty()) {
      String raw = username + ":" + password;
      // ISO-8859-1 donne un octet par caractère.
      String credentials = ByteString.of(
        raw.getBytes(StandardCharsets.ISO_8859_1)
      ).base64();
      builder.header("Authorization", "Basic " + credentials);
    }
    return builder;
  }

  /**
   * Removes at most one trailing slash, so "/a//" becomes "/a/", and null gives "".
   */
  private static String trimSlash(String value) {
    if (value == null) return "";
    return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
  }

  /** Analyse la réponse multistatus (207) d'un PROPFIND. */
  private JSArray parseMultiStatus(String xml, URI currentUri, URI endpointUri)
    throws IOException, XmlPullParserException {
    // Any DOCTYPE or ENTITY declaration, matched case-insensitively, rejects the whole body before
    // parsing, and list reports that as notWebDav.
    if (
      xml.toUpperCase(java.util.Locale.ROOT).contains("<!DOCTYPE") ||
      xml.toUpperCase(java.util.Locale.ROOT).contains("<!ENTITY")
    ) {
      throw new XmlPullParserException("DTD and entities are forbidden");
    }
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    // Namespace awareness makes getName return local names, so "d:href" and "D:href" both match
    // "href".
    factory.setNamespaceAware(true);
    XmlPullParser parser = factory.newPullParser();
    parser.setInput(new StringReader(xml));

    JSArray entries = new JSArray();
    // Entries are collected here and copied into the JSArray only after the whole document parses,
    // so an error midway returns nothing partial.
    List<JSObject> resolved = new ArrayList<>();
    int event = parser.getEventType();
    String href = null;
    String name = null;
    String size = null;
    String contentType = null;
    String lastModified = null;
    boolean collection = false;
    boolean inResponse = false;

    while (event != XmlPullParser.END_DOCUMENT) {
      String tag = parser.getName();
      if (event == XmlPullParser.START_TAG && tag != null) {
        switch (tag) {
          case "response" -> {
            // Resets every property at each response start so that values never carry over from
            // the previous response.
            href = name = size = contentType = lastModified = null;
            inResponse = true;
            collection = false;
          }
          // Keeps only the first href inside a response, and hrefs outside any response are
          // ignored.
          case "href" -> { if (inResponse && href == null) href = parser.nextText(); }
          case "displayname" -> name = safeText(parser);
          // Any element named collection seen within the response marks it as a directory.
          case "collection" -> collection = true;
          case "getcontentlength" -> size = safeText(parser);
          case "getcontenttype" -> contentType = safeText(parser);
          case "getlastmodified" -> lastModified = safeText(parser);
          default -> { }
        }
      } else if (event == XmlPullParser.END_TAG && "response".equals(tag)) {
        // A response without an href is skipped, and toEntry returns null for entries that must be
        // dropped.
        if (href != null) {
          JSObject entry = toEntry(
            currentUri,
            endpointUri,
            href,
            name,
            size,
            contentType,
            lastModified,
            collection
          );
          if (entry != null) {
            if (resolved.size() >= MAX_ENTRIES) {
              throw new XmlPullParserException("Too many WebDAV entries");
            }
            resolved.add(entry);
          }
        }
        inResponse = false;
      }
      event = parser.next();
    }
    for (JSObject entry : resolved) entries.put(entry);
    return entries;
  }

  /**
   * Returns null when the element is not text-only or reading fails, so one malformed property
   * loses only its own value.
   */
  private static String safeText(XmlPullParser parser) {
    try {
      return parser.nextText();
    } catch (XmlPullParserException | IOException exc) {
      return null;
    }
  }

  /**
   * Example: with a current path of "/dav/docs/", the href "a.txt" resolves to "/dav/docs/a.txt",
   * while an absolute href such as "/dav/x" replaces the path.
   */
  private JSObject toEntry(
    URI currentUri,
    URI endpointUri,
    String href,
    String name,
    String size,
    String contentType,
    String lastModified,
    boolean collection
  ) {
    final URI target;
    try {
      // Résout le href par rapport à la collection courante, puis le valide.
      target = UploadJobStore.parseSecureUri(
        currentUri.resolve(href.trim()).toString()
      );
    } catch (IllegalArgumentException | URISyntaxException ignored) {
      return null;
    }
    // Entries whose resolved target fails the origin check against the endpoint are dropped
    // silently.
    if (!UploadJobStore.isSameOrigin(endpointUri, target)) {
      return null;
    }
    // Both paths come decoded from getPath and lose one trailing slash, so "/dav/a%20b/" and
    // "/dav/a b" compare equal. This drops the entry for the listed collection itself, which
    // Depth 1 returns.
    String requestPath = trimSlash(currentUri.getPath());
    String targetPath = trimSlash(target.getPath());
    // On ignore la collection courante elle-même.
    if (requestPath.equals(targetPath)) return null;
    // Falls back to the decoded last path segment, so "/dav/docs/a b.txt" gives "a b.txt". An
    // empty split result happens only for a path made of slashes, and then the path itself is
    // used.
    if (name == null || name.isEmpty()) {
      String[] parts = targetPath.split("/");
      name = parts.length == 0 ? targetPath : parts[parts.length - 1];
    }
    // A missing or non-numeric size leaves the length at 0.
    long length = 0;
    if (size != null) {
      try {
        length = Long.parseLong(size.trim());
      } catch (NumberFormatException ignored) { }
    }
    // Guesses a type only for files, from the URL's extension. If the lookup yields null,
    // contentType is left out.
    if ((contentType == null || contentType.isEmpty()) && !collection) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(target.toString());
      if (extension != null) {
        contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
          extension.toLowerCase(java.util.Locale.ROOT)
        );
      }
    }
    // Base64 est safe pour l'id et UTF-8 évite les collisions entre caractères non ASCII.
    String id = Base64.encodeToString(
      target.toString().getBytes(StandardCharsets.UTF_8),
      Base64.URL_SAFE | Base64.NO_WRAP
    );

    JSObject json = new JSObject();
    json.put("id", id);
    json.put("name", name);
    json.put("href", target.toString());
    json.put("isDirectory", collection);
    json.put("size", length);
    // Absent values are omitted rather than sent as null.
    if (contentType != null) json.put("contentType", contentType);
    if (lastModified != null) json.put("lastModified", lastModified);
    return json;
  }

  @PluginMethod
  public void list(PluginCall call) {
    String url = call.getString("url", null);
    String endpoint = call.getString("endpoint", null);
    // Only url is checked here, and endpoint is left to parseSecureUri.
    if (url == null || url.isEmpty()) {
      call.reject("webdav.error.invalidEndpoint", null, (Exception) null);
      return;
    }
    final URI uri;
    final URI endpointUri;
    try {
      uri = UploadJobStore.parseSecureUri(url);
      endpointUri = UploadJobStore.parseSecureUri(endpoint);
      // The listed URL must share the endpoint's origin, and toEntry applies the same test to each
      // href.
      if (!UploadJobStore.isSameOrigin(endpointUri, uri)) {
        call.reject("webdav.error.invalidEndpoint", null, (Exception) null);
        return;
      }
    } catch (URISyntaxException exc) {
      String reason = exc.getReason();
      // Uses the parser's reason as the rejection key, falling back to invalidEndpoint when there
      // is none.
      call.reject(reason == null ? "webdav.error.invalidEndpoint" : reason, null, (Exception) null);
      return;
    }

    Request request;
    try {
      // Depth 1 asks for the collection itself plus its direct children, and toEntry then drops
      // the collection's own entry.
      request = authorized(uri.toString(), call)
        .header("Depth", "1")
        .header("Content-Type", "application/xml; charset=utf-8")
        .method("PROPFIND", RequestBody.create(PROPFIND_BODY, XML))
        .build();
    } catch (URISyntaxException exc) {
      call.reject(exc.getReason(), null, (Exception) null);
      return;
    }
    try (Response response = http().newCall(request).execute()) {
      int status = response.code();
      // 401 and 403 map to unauthorized, and every other non-207 status maps to notWebDav.
      if (status == 401 || status == 403) {
        call.reject("webdav.error.unauthorized", null, (Exception) null);
        return;
      }
      if (status != 207) {
        call.reject("webdav.error.notWebDav", null, (Exception) null);
        return;
      }
      ResponseBody body = response.body();
      if (body == null) {
        call.reject("webdav.error.generic", null, (Exception) null);
        return;
      }
      // The body is decoded as UTF-8 whatever charset the server declares.
      String xml = readBounded(body, MAX_PROPFIND_BYTES);
      JSObject result = new JSObject();
      result.put("url", uri.toString());
      result.put("entries", parseMultiStatus(xml, uri, endpointUri));
      call.resolve(result);
    } catch (IOException exc) {
      call.reject("webdav.error.unreachable", null, exc);
    } catch (XmlPullParserException exc) {
      call.reject("webdav.error.notWebDav", null, exc);
    }
  }

  /**
   * A declared length of -1 (unknown) passes the first check, and the running total then enforces
   * the cap. With 16 KiB reads, the failure comes on the read that pushes the total past maxBytes.
   */
  private static String readBounded(ResponseBody body, long maxBytes) throws IOException {
    long declared = body.contentLength();
    if (declared > maxBytes) {
      throw new IOException("WebDAV response too large");
    }
    try (
      InputStream input = body.byteStream();
      ByteArrayOutputStream output = new ByteArrayOutputStream()
    ) {
      byte[] buffer = new byte[16 * 1024];
      long total = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > maxBytes) {
          throw new IOException("WebDAV response too large");
        }
        output.write(buffer, 0, read);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  @PluginMethod
  public void fetchToFile(PluginCall call) {
    String url = call.getString("href", null);
    String endpoint = call.getString("endpoint", null);
    if (url == null || url.isEmpty()) {
      call.reject("webdav.error.invalidEndpoint", null, (Exception) null);
      return;
    }
    final URI sourceUri;
    try {
      sourceUri = UploadJobStore.parseSecureUri(url);
      if (
        !UploadJobStore.isSameOrigin(UploadJobStore.parseSecureUri(endpoint), sourceUri)
      ) {
        call.reject("webdav.error.invalidEndpoint", null, (Exception) null);
        return;
      }
    } catch (URISyntaxException exc) {
      final String reason = exc.getReason();
      call.reject(
        reason == null ? "webdav.error.invalidEndpoint" : reason,
        null,
        (Exception) null
      );
      return;
    }

    // Creates the import folder on demand, and failure to create it rejects with storage.
    File dir = new File(getContext().getCacheDir(), CACHE_DIR);
    if (!dir.exists() && !dir.mkdirs()) {
      call.reject("webdav.error.storage", null, (Exception) null);
      return;
    }
    // Only a name is chosen here, and the file appears when FileOutputStream opens it.
    File file = new File(dir, "import-" + System.nanoTime() + ".bin");
    Request request;
    try {
      request = authorized(sourceUri.toString(), call).method("GET", null).build();
    } catch (URISyntaxException exc) {
      call.reject(exc.getReason(), null, (Exception) null);
      return;
    }
    // On refuse tout de suite si la taille annoncée entamerait la réserve, sans lancer de GET
    // inutile.
    Object expectedSizeValue = call.getData().opt("expectedSize");
    // Any JSON number counts as an announced size (the bridge gives an Integer when it fits); any
    // other type, or a negative value, gives 0, meaning no size was announced.
    long expectedSize = Math.max(
      0,
      expectedSizeValue instanceof Number ? ((Number) expectedSizeValue).longValue() : 0
    );
    // Example: 200 MiB usable gives 136 MiB, and anything under 64 MiB gives 0.
    long usable = Math.max(
      0,
      dir.getUsableSpace() - STORAGE_RESERVE_BYTES
    );
    if (expectedSize > 0 && expectedSize > usable) {
      call.reject("webdav.error.storage", null, (Exception) null);
      return;
    }
    // An announced size is the exact ceiling, so a body of 1,001 bytes announced as 1,000 aborts
    // with storage. With no announced size and usable at 0, any non-empty body fails.
    long limit = expectedSize > 0 ? expectedSize : usable;
    try (Response response = http().newCall(request).execute()) {
      int status = response.code();
      if (status == 401 || status == 403) {
        call.reject("webdav.error.unauthorized", null, (Exception) null);
        return;
      }
      if (!response.isSuccessful()) {
        call.reject("webdav.error.unreachable", null, (Exception) null);
        return;
      }
      ResponseBody body = response.body();
      if (body == null) {
        call.reject("webdav.error.generic", null, (Exception) null);
        return;
      }
      // An unknown length (-1) passes here, and the copy loop enforces the limit instead.
      if (body.contentLength() > limit) {
        call.reject("webdav.error.storage", null, (Exception) null);
        return;
      }
      long copied = 0;
      try (
        InputStream input = body.byteStream();
        OutputStream output = new FileOutputStream(file)
      ) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          copied += read;
          if (copied > limit) {
            // This exact message lets the catch block tell a storage overflow apart from network
            // failures.
            throw new IOException("webdav.error.storage");
          }
          output.write(buffer, 0, read);
        }
      }

      String contentType = response.header("Content-Type");
      // The path is recorded only after the copy completes, so clearCache never spares a partial
      // file.
      CHECKED_OUT.add(file.getAbsolutePath());
      JSObject result = new JSObject();
      result.put("path", file.getAbsolutePath());
      result.put("uri", Uri.fromFile(file).toString());
      result.put("size", copied);
      result.put(
        "contentType",
        contentType == null ? "application/octet-stream" : contentType
      );
      call.resolve(result);
    } catch (IOException exc) {
      // Every IOException, including storage overflow, removes the partial download before
      // rejecting.
      file.delete();
      String key = "webdav.error.storage".equals(exc.getMessage())
        ? exc.getMessage()
        : "webdav.error.unreachable";
      call.reject(key, null, exc);
    }
  }

  @PluginMethod
  public void release(PluginCall call) {
    // An explicit path takes priority, and a uri counts only when its scheme is file. delete
    // ignores anything outside the import folder, and the call always resolves.
    String path = call.getString("path", null);
    if (path == null) path = pathOfCacheUri(call.getString("uri", null));
    if (path != null) delete(new File(path));
    call.resolve();
  }

  @PluginMethod
  public void clearCache(PluginCall call) {
    // Conserve les fichiers encore prêtés ou référencés par un envoi en attente.
    HashSet<String> protectedFiles = new HashSet<>(CHECKED_OUT);
    // Only file: URIs of runnable jobs contribute, and they are compared by path with the absolute
    // paths below.
    for (UploadJob job : UploadJobStore.loadRunnableJobs(getContext())) {
      String path = pathOfCacheUri(job.uri.toString());
      if (path != null) protectedFiles.add(path);
    }
    File cache = getContext().getCacheDir();
    // listFiles returns null when the folder does not exist, and then nothing is deleted.
    File[] files = new File(cache, CACHE_DIR).listFiles();
    if (files != null) {
      for (File file : files) {
        if (!protectedFiles.contains(file.getAbsolutePath())) delete(file);
      }
    }
    call.resolve();
  }

  /**
   * Returns the path of a file: URI, or null for any other scheme.
   */
  private static String pathOfCacheUri(String uri) {
    if (uri == null) return null;
    Uri parsed = Uri.parse(uri);
    return "file".equals(parsed.getScheme()) ? parsed.getPath() : null;
  }

  private void delete(File file) {
    // Ne supprime que des fichiers situés dans le dossier d'import du cache.
    File root = new File(getContext().getCacheDir(), CACHE_DIR);
    try {
      String canonical = file.getCanonicalPath();
      // The trailing separator stops a sibling folder such as "webdav-import2" from matching, and
      // excludes the root folder itself.
      String prefix = root.getCanonicalPath() + File.separator;
      if (canonical.startsWith(prefix)) {
        file.delete();
        // The path is dropped from CHECKED_OUT whether or not the delete succeeded, and it is
        // removed by absolute path, the same form that fetchToFile stored.
        CHECKED_OUT.remove(file.getAbsolutePath());
      }
    } catch (IOException ignored) { }
  }

}

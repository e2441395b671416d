/*
 * Streams base64 chunks from JavaScript into a document the user creates through the system
 * picker. begin opens the create-document picker with a fresh session id; beginResult opens a
 * write stream to the chosen uri and stores it under that id; write appends decoded chunks; close
 * flushes and reports the byte count. abort, a failed write and handleOnDestroy close the stream
 * and try to delete the partial document. sessions and pickerOpen are shared under sessionLock,
 * and only one picker may be open at a time.
 */
package fr.velvivo.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@CapacitorPlugin(name = "NativeDownload")
public class NativeDownloadPlugin extends Plugin {

	/**
	 * 512 * 1024 = 524288 decoded bytes per chunk, which is 699052 base64 characters.
	 */
	static final int MAX_DECODED_CHUNK_BYTES = 512 * 1024;

	private final Object sessionLock = new Object();
	/**
	 * An entry exists from a successful beginResult until close, abort, a failed write or
	 * handleOnDestroy removes it.
	 */
	private final Map<String, OutputTarget> sessions = new HashMap<>();
	/**
	 * Set by begin and cleared by beginResult, a failed picker launch or handleOnDestroy.
	 */
	private boolean pickerOpen;

	@PluginMethod
	public void abort(PluginCall call) {
		String sessionId = requireSessionId(call);
		if (sessionId == null) {
			return;
		}
		discardSession(sessionId);
		call.resolve();
	}

	@ActivityCallback
	private void beginResult(PluginCall call, ActivityResult result) {
		synchronized (sessionLock) {
			pickerOpen = false;
		}
		if (call == null) {
			return;
		}

		Intent data = result.getData();
		// A cancelled or empty pick resolves with cancelled true rather than rejecting.
		if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
			JSObject retData = new JSObject();
			retData.put("cancelled", true);
			call.resolve(retData);
			return;
		}

		// Reads back the id that begin stored in the call data.
		String sessionId = call.getString("sessionId", null);
		if (sessionId == null || sessionId.isBlank()) {
			call.reject("Missing native download session", null, null);
			return;
		}

		Uri uri = data.getData();
		try {
			// If opening the stream fails, the document the picker just created is deleted.
			OutputStream outputStream = getContext().getContentResolver().openOutputStream(uri, "w");
			if (outputStream == null) {
				throw new IOException("Document provider returned no stream");
			}

			synchronized (sessionLock) {
				sessions.put(sessionId, new OutputTarget(uri, outputStream));
			}
			JSObject retData = new JSObject();
			retData.put("sessionId", sessionId);
			call.resolve(retData);
		} catch (Exception e) {
			tryDelete(uri);
			call.reject("Unable to create the destination file: " + e.getMessage(), null, e);
		}
	}

	@PluginMethod
	public void begin(PluginCall call) {
		String fileName = sanitizeFileName(call.getString("fileName", "download"));
		String mimeType = sanitizeMimeType(call.getString("mimeType", "application/octet-stream"));

		synchronized (sessionLock) {
			// Checked and set under the lock so two concurrent begin calls cannot both open a
			// picker.
			if (pickerOpen) {
				call.reject("A download destination picker is already open", null, null);
				return;
			}
			pickerOpen = true;
		}

		String sessionId = UUID.randomUUID().toString();
		// Stored in the call data so beginResult can read it back
		call.getData().put("sessionId", sessionId);
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		try {
			startActivityForResult(call, intent, "beginResult");
		} catch (Exception e) {
			synchronized (sessionLock) {
				pickerOpen = false;
			}
			call.reject("Unable to open the save picker: " + e.getMessage(), null, e);
		}
	}

	@PluginMethod
	public void close(PluginCall call) {
		String sessionId = requireSessionId(call);
		if (sessionId == null) {
			return;
		}

		OutputTarget target;
		synchronized (sessionLock) {
			// The session is removed before flushing, so no later write can reach a stream that is
			// being closed.
			target = sessions.remove(sessionId);
		}
		if (target == null) {
			call.reject("Native download session is not open", null, null);
			return;
		}

		try {
			target.stream.flush();
			target.stream.close();
			JSObject retData = new JSObject();
			// bytesWritten is the sum of decoded chunk lengths from every successful write.
			retData.put("bytesWritten", target.bytesWritten);
			retData.put("uri", target.uri.toString());
			call.resolve(retData);
		} catch (IOException e) {
			closeQuietly(target.stream);
			tryDelete(target.uri);
			call.reject("Unable to finish the destination file: " + e.getMessage(), null, e);
		}
	}

	private void discardSession(String sessionId) {
		OutputTarget target;
		synchronized (sessionLock) {
			target = sessions.remove(sessionId);
		}
		if (target == null) {
			return;
		}
		closeQuietly(target.stream);
		tryDelete(target.uri);
	}

	@Override
	public void handleOnDestroy() {
		Map<String, OutputTarget> removedSessions;
		synchronized (sessionLock) {
			// The map is copied and cleared under the lock, and the streams are closed and deleted
			// outside it.
			removedSessions = new HashMap<>(sessions);
			sessions.clear();
			pickerOpen = false;
		}
		for (OutputTarget target : removedSessions.values()) {
			closeQuietly(target.stream);
			tryDelete(target.uri);
		}
		super.handleOnDestroy();
	}

	@PluginMethod
	public void isAvailable(PluginCall call) {
		JSObject retData = new JSObject();
		retData.put("available", getActivity() != null);
		call.resolve(retData);
	}

	private String requireSessionId(PluginCall call) {
		String sessionId = call.getString("sessionId", null);
		if (sessionId == null || sessionId.isBlank()) {
			call.reject("Missing native download session", null, null);
			return null;
		}
		return sessionId;
	}

	public static String sanitizeFileName(String value) {
		// getName drops any directory part, e.g. "a/b/c.txt" becomes "c.txt"; then control
		// characters, slashes and backslashes become "_", and the result is trimmed. Empty, "." or
		// ".." fall back to "download", and names over 240 characters are cut to 240.
		String fileName = new File(value == null ? "" : value).getName();
		fileName = fileName.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
		if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
			return "download";
		}
		if (fileName.length() > 240) {
			return fileName.substring(0, 240);
		}
		return fileName;
	}

	public static String sanitizeMimeType(String value) {
		if (value == null) {
			return "application/octet-stream";
		}
		// Trimmed and lowercased, it must be type/subtype, each part starting with a letter or
		// digit; "Text/Plain " becomes "text/plain", while "text/plain; charset=utf-8" fails on
		// the space and ";" and falls back.
		String mimeType = value.trim().toLowerCase();
		if (mimeType.length() > 127 || !mimeType.matches("[a-z0-9][a-z0-9!#$&^_.+-]*/[a-z0-9][a-z0-9!#$&^_.+-]*")) {
			return "application/octet-stream";
		}
		return mimeType;
	}

	private static void closeQuietly(OutputStream outputStream) {
		try {
			outputStream.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Deletion is best effort: any failure, including a provider that cannot delete, is ignored.
	 */
	private void tryDelete(Uri uri) {
		try {
			DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
		} catch (Exception ignored) {
		}
	}

	@PluginMethod
	public void write(PluginCall call) {
		String sessionId = requireSessionId(call);
		if (sessionId == null) {
			return;
		}

		String base64Data = call.getString("data", null);
		if (base64Data == null || base64Data.isEmpty()) {
			call.reject("Missing native download data", null, null);
			return;
		}

		byte[] data;
		try {
			// NO_WRAP decoding; malformed input throws IllegalArgumentException and the call is
			// rejected.
			data = Base64.decode(base64Data, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			call.reject("Invalid native download data", null, e);
			return;
		}
		// The limit applies to the decoded bytes, so it is checked only after decoding.
		if (data.length > MAX_DECODED_CHUNK_BYTES) {
			call.reject("Native download chunk is too large", null, null);
			return;
		}

		try {
			// The write runs under the lock, so it cannot interleave with another write or with
			// close or abort removing the session.
			synchronized (sessionLock) {
				OutputTarget target = sessions.get(sessionId);
				if (target == null) {
					call.reject("Native download session is not open", null, null);
					return;
				}
				target.stream.write(data);
				target.bytesWritten += data.length;
			}
			call.resolve();
		} catch (IOException e) {
			// On an I/O error the session is discarded: the stream is closed and the partial
			// document deleted.
			discardSession(sessionId);
			call.reject("Unable to write the destination file: " + e.getMessage(), null, e);
		}
	}
}

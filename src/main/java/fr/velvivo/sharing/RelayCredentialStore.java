/*
 * Keeps one relay credential, an API origin plus a relay token. It accepts the credential only
 * when the origin equals the compiled API origin and the token is 64 lowercase hex characters.
 * save validates, seals the token and writes both values; load reads, unseals and revalidates
 * them, and clears storage when what it finds is unusable. Every failed save clears the previous
 * credential, so no stale credential is left behind.
 */
package fr.velvivo.sharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stores the relay API origin and a keystore-sealed relay token in private app preferences.
 */
final class RelayCredentialStore {
    private static final String PREFS = "velvivo.relay";
    private static final String PREF_ORIGIN = "credentialOrigin";
    private static final String PREF_TOKEN = "credentialToken";
    private static final String TAG = "VelviVoRelay";
    private static final KeystoreSealer SEALER = new KeystoreSealer("velvivo.relay.credential");

    private RelayCredentialStore() {}

    static boolean save(Context context, String origin, String token) {
        String normalizedOrigin = NativeUrlPolicy.normalizeHttpsOrigin(origin);
        String normalizedToken = NativeUrlPolicy.normalizeRelayToken(token);
        if (normalizedOrigin == null || normalizedToken == null) {
            // Invalid input also drops any previously stored credential.
            Log.w(TAG, "refusing unsafe relay credential");
            clear(context);
            return false;
        }
        String sealedToken = SEALER.seal(normalizedToken);
        if (sealedToken == null) {
            Log.w(TAG, "could not seal relay credential; refusing to start relay");
            clear(context);
            return false;
        }
        // commit writes synchronously, so its result tells whether both keys reached storage.
        boolean saved = prefs(context).edit()
            .putString(PREF_ORIGIN, normalizedOrigin)
            .putString(PREF_TOKEN, sealedToken)
            .commit();
        if (!saved) {
            Log.w(TAG, "could not persist sealed relay credential");
            clear(context);
        }
        return saved;
    }

    static Credential load(Context context) {
        SharedPreferences prefs = prefs(context);
        String origin = prefs.getString(PREF_ORIGIN, null);
        String token = SEALER.open(prefs.getString(PREF_TOKEN, null));
        // Revalidating on load means a credential saved under a different compiled origin is
        // rejected and cleared.
        origin = NativeUrlPolicy.normalizeHttpsOrigin(origin);
        token = NativeUrlPolicy.normalizeRelayToken(token);
        if (origin == null || token == null) {
            // Clears only when something was stored, so an empty store stays untouched and nothing
            // is logged.
            if (origin != null || prefs.getString(PREF_TOKEN, null) != null) {
                Log.w(TAG, "stored relay credential unusable, clearing");
                clear(context);
            }
            return null;
        }
        return new Credential(origin, token);
    }

    static void clear(Context context) {
        // apply writes to disk asynchronously, but later reads in this process see the removal at
        // once.
        prefs(context).edit().remove(PREF_ORIGIN).remove(PREF_TOKEN).apply();
    }

    static boolean hasCredential(Context context) {
        // Checks only that a sealed token is present, without unsealing or validating it, so this
        // can return true while load returns null.
        return prefs(context).getString(PREF_TOKEN, null) != null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static final class Credential {
        final String apiOrigin;
        final String relayToken;

        Credential(String apiOrigin, String relayToken) {
            this.apiOrigin = apiOrigin;
            this.relayToken = relayToken;
        }
    }
}

/*
 * Validates URLs and tokens against one HTTPS API origin fixed at build time. The origin is
 * normalized once, when the class loads. Origin checks then compare normalized strings against it,
 * while challenge-page checks compare host and effective port. Other helpers check relay tokens
 * and presigned upload URLs, build the realtime WebSocket and in-app deep-link URLs, and flag
 * WebView schemes to block. The validators return null or false on bad input rather than throwing.
 */
package fr.velvivo.sharing;

import java.net.URI;
import java.util.Locale;

final class NativeUrlPolicy {
    private static final String SAFELINE_RESOURCE_HOST = "waf.chaitin.com";
    private static final int MAX_ORIGIN_LENGTH = 2048;
    private static final int MAX_CHALLENGE_URL_LENGTH = 16 * 1024;
    private static final int MAX_PRESIGNED_URL_LENGTH = 16 * 1024;
    private static final int RELAY_TOKEN_LENGTH = 64;
    /**
     * Computed during class initialization, so a malformed compiled origin makes the first use of
     * this class fail.
     */
    private static final String TRUSTED_API_ORIGIN = requireConfiguredApiOrigin();

    private NativeUrlPolicy() {}

    static String trustedApiOrigin() {
        return TRUSTED_API_ORIGIN;
    }

    static String normalizeHttpsOrigin(String rawOrigin) {
        String normalized = normalizeBareHttpsOrigin(rawOrigin);
        // Only the single compiled origin passes, whatever equivalent form it arrives in.
        return TRUSTED_API_ORIGIN.equals(normalized) ? normalized : null;
    }

    private static String requireConfiguredApiOrigin() {
        String normalized = normalizeBareHttpsOrigin(BuildConfig.VELVIVO_API_ORIGIN);
        if (normalized == null) {
            throw new IllegalStateException("Invalid compiled VelviVo API origin");
        }
        return normalized;
    }

    private static String normalizeBareHttpsOrigin(String rawOrigin) {
        try {
            if (rawOrigin == null || rawOrigin.length() > MAX_ORIGIN_LENGTH) {
                return null;
            }
            // Parse failures, including URISyntaxException, fall through to the catch and yield
            // null.
            URI uri = new URI(rawOrigin.trim());
            String path = uri.getPath();
            // Accepts only a bare origin: no credentials, query, fragment or path other than "/",
            // and either port 443 or no port.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || (path != null && !path.isEmpty() && !"/".equals(path))) {
                return null;
            }
            return new URI(
                "https",
                null,
                uri.getHost().toLowerCase(Locale.ROOT),
                -1,
                null,
                null,
                null
            ).toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    static String normalizeRelayToken(String token) {
        if (token == null || token.length() != RELAY_TOKEN_LENGTH) return null;
        for (int index = 0; index < token.length(); index++) {
            char value = token.charAt(index);
            // Uppercase hex is rejected, so the token is returned unchanged rather than
            // lowercased.
            boolean lowerHex = value >= '0' && value <= '9' || value >= 'a' && value <= 'f';
            if (!lowerHex) return null;
        }
        return token;
    }

    static String validatePresignedHttpsUrl(String rawUrl) {
        try {
            if (rawUrl == null || rawUrl.length() > MAX_PRESIGNED_URL_LENGTH) {
                return null;
            }
            URI uri = new URI(rawUrl.trim());
            // Unlike origins, paths and query strings are allowed here; only scheme, host,
            // credentials and fragment are checked.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getFragment() != null) {
                return null;
            }
            // Returns the ASCII form, with any non-ASCII characters percent-encoded.
            return uri.toASCIIString();
        } catch (Exception ignored) {
            return null;
        }
    }

    static String webSocketUrl() {
        return "wss" + TRUSTED_API_ORIGIN.substring("https".length()) + "/api/realtime";
    }

    static String internalDeepLink(String appPath) {
        if (appPath == null || !appPath.startsWith("/") || appPath.startsWith("//")) {
            return null;
        }
        return "fr.velvivo.sharing://" + appPath.substring(1);
    }

    static boolean isTrustedChallengeUrl(String rawUrl) {
        try {
            if (rawUrl == null || rawUrl.length() > MAX_CHALLENGE_URL_LENGTH) {
                return false;
            }

            URI candidate = new URI(rawUrl);
            URI trusted = new URI(TRUSTED_API_ORIGIN);
            // Path and query are unrestricted. The host comparison ignores case, and a missing
            // port counts as 443 on both sides. Unlike the origin checks, the input is not
            // trimmed.
            return "https".equalsIgnoreCase(candidate.getScheme())
                && candidate.getHost() != null
                && candidate.getHost().equalsIgnoreCase(trusted.getHost())
                && candidate.getUserInfo() == null
                && effectiveHttpsPort(candidate) == effectiveHttpsPort(trusted);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isTrustedChallengeResourceUrl(String rawUrl) {
        if (isTrustedChallengeUrl(rawUrl)) return true;

        try {
            if (rawUrl == null || rawUrl.length() > MAX_CHALLENGE_URL_LENGTH) {
                return false;
            }
            URI candidate = new URI(rawUrl);
            // Also admits one fixed external host, but only on port 443.
            return "https".equalsIgnoreCase(candidate.getScheme())
                && SAFELINE_RESOURCE_HOST.equalsIgnoreCase(candidate.getHost())
                && candidate.getUserInfo() == null
                && effectiveHttpsPort(candidate) == 443;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean blocksWebViewNavigation(String scheme) {
        // Missing schemes are blocked; every scheme not listed below, including http and https, is
        // allowed.
        if (scheme == null || scheme.isEmpty()) return true;
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "javascript":
            case "file":
            case "content":
            case "intent":
            case "about":
                return true;
            default:
                return false;
        }
    }

    private static int effectiveHttpsPort(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}

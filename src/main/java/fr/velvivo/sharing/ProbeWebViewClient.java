/*
 * Drives a challenge page in a WebView. Navigation is limited to URLs that
 * NativeUrlPolicy.isTrustedChallengeUrl accepts, and sub-requests are filtered through
 * SafeLineChallengePlugin.isAllowedRequest. Main-frame load and HTTP errors go into single-element
 * arrays shared with the creator and are reset at each page start. When a page finishes with no
 * such error, on an accepted URL, and the probe URL has a cookie, success is reported through the
 * ProbeConsumer.
 */
package fr.velvivo.sharing;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ProbeWebViewClient extends WebViewClient {
    /**
     * Single-element arrays serve as mutable cells that the creator can also read.
     */
    public final boolean[] loadFailed;
    public final int[] httpStatus;
    public final CookieManager cookieManager;
    public final String probeUrl;
    public final ProbeConsumer probeConsumer;

    public ProbeWebViewClient(boolean[] loadFailed, int[] httpStatus, CookieManager cookieManager, String probeUrl,
            ProbeConsumer probeConsumer) {
        this.loadFailed = loadFailed;
        this.httpStatus = httpStatus;
        this.cookieManager = cookieManager;
        this.probeUrl = probeUrl;
        this.probeConsumer = probeConsumer;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning true cancels the navigation, so only accepted URLs load.
        return !NativeUrlPolicy.isTrustedChallengeUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Requests without a URL and any method other than GET are cancelled.
        if (request == null || request.getUrl() == null || !"GET".equals(request.getMethod())) return true;
        return !NativeUrlPolicy.isTrustedChallengeUrl(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        loadFailed[0] = false;
        httpStatus[0] = 0;
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Sub-resource errors are ignored; only a main-document failure blocks success.
        if (request != null && request.isForMainFrame()) loadFailed[0] = true;
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request != null && request.isForMainFrame()) {
            // A missing response is recorded as 500 so the nonzero value still blocks success.
            httpStatus[0] = errorResponse == null ? 500 : errorResponse.getStatusCode();
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (!loadFailed[0] && httpStatus[0] == 0 && NativeUrlPolicy.isTrustedChallengeUrl(url)
                && cookieManager.getCookie(probeUrl) != null) {
            // Only success is reported from here; errors just leave the cells set for the check.
            probeConsumer.accept(true, "probe-http-ok");
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        // Requests that isAllowedRequest rejects get blockedResponse and never reach the network.
        return SafeLineChallengePlugin.isAllowedRequest(request)
            ? super.shouldInterceptRequest(webView, request)
            : SafeLineChallengePlugin.blockedResponse();
    }
}

package internal.pia.sdk.ui.webview.base;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webview.base.SecureWebViewBaseActivity;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import internal.pia.sdk.ui.webview.ThreeDSecureView;

/**
 * Follows the pages of the web views and watches the navigations for the screen's redirect URLs:
 * <ul>
 * <li>a BankID link opens BankID (3-D Secure page);</li>
 * <li>no redirect URL to watch: the payment server's answer lacked it, missing redirect;</li>
 * <li>the cancel URL, or the redirect URL answering {@code responseCode=Cancel}: cancelled;</li>
 * <li>the redirect URL with no response code or {@code OK}: the redirect is reached (success);</li>
 * <li>the redirect URL with any other response code: unrecognized response;</li>
 * <li>another URL of the redirect URL's host (the payment host): unknown redirect.</li>
 * </ul>
 * Any other page (the bank's, PayPal's) loads in the web view.
 */
public class WebViewClientImpl extends WebViewClient {
    public static final String RESPONSE_CODE = "responseCode";

    public final SecureWebViewBasePresenterImpl presenter;

    public WebViewClientImpl(SecureWebViewBasePresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only a SecureWebViewBaseActivity has redirect URLs to watch. With any other view, every
        // page loads as normal.
        if (!(presenter.view instanceof SecureWebViewBaseActivity)) {
            return false;
        }
        SecureWebViewBaseActivity screen = (SecureWebViewBaseActivity) presenter.view;
        Uri uri = Uri.parse(url);
        // BankID is matched by scheme or host, case-insensitively. Screens other than the 3-D
        // Secure page let the web view load it.
        if ("bankid".equalsIgnoreCase(uri.getScheme()) || "app.bankid.com".equalsIgnoreCase(uri.getHost())) {
            if (screen instanceof ThreeDSecureView) {
                ((ThreeDSecureView) screen).openBankId(url);
                return true;
            }
            return false;
        }
        String okUrl = screen.redirectUrl;
        // This check comes before any URL comparison, so without an ok URL every navigation is
        // blocked and reported, the bank's pages included.
        if (okUrl == null || okUrl.isEmpty()) {
            screen.onMissingRedirectUrl(url);
            return true;
        }
        // Opaque URIs such as mailto: have no query, and getQueryParameter throws on them.
        String responseCode = uri.isHierarchical() ? uri.getQueryParameter(RESPONSE_CODE) : null;
        boolean atRedirect = samePage(uri, okUrl);
        // Cancel is checked first, so it wins when the cancel URL and the ok URL are the same
        // page. The ok page with responseCode=cancel also counts as cancelled, since case is
        // ignored.
        if (samePage(uri, screen.cancelUrl) || (atRedirect && "Cancel".equalsIgnoreCase(responseCode))) {
            screen.onRedirectCancelled(url, screen.cancelUrl != null ? screen.cancelUrl : okUrl);
        } else if (atRedirect && (responseCode == null || "OK".equalsIgnoreCase(responseCode))) {
            screen.onRedirectReached(url);
        } else if (atRedirect) {
            screen.onUnrecognizedResponseCode(url, new PiaError(PiaErrorCode.UNKNOWN_TERMINAL_ERROR, responseCode));
        } else if (uri.getHost() != null && uri.getHost().equalsIgnoreCase(Uri.parse(okUrl).getHost())) {
            screen.onUnknownRedirect(url, new PiaError(PiaErrorCode.UNIDENTIFIED_WEBVIEW_REDIRECT_URL, url));
        } else {
            // Returning false lets the web view load the page itself.
            return false;
        }
        return true;
    }

    /** Same scheme, host and path; the query is the answer, not the address. */
    private static boolean samePage(Uri uri, String target) {
        // A null or empty target never matches, so a missing cancel URL cannot match any
        // navigation.
        if (target == null || target.isEmpty()) {
            return false;
        }
        Uri page = Uri.parse(target);
        // String.valueOf makes two missing parts compare equal as "null". Scheme and host ignore
        // case, the path does not, and the port, query and fragment are not compared.
        return String.valueOf(uri.getScheme()).equalsIgnoreCase(String.valueOf(page.getScheme()))
                && String.valueOf(uri.getHost()).equalsIgnoreCase(String.valueOf(page.getHost()))
                && String.valueOf(uri.getPath()).equals(String.valueOf(page.getPath()));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (presenter.view instanceof SecureWebViewBaseActivity) {
            ((SecureWebViewBaseActivity) presenter.view).onPageStarted(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The progress indicator is hidden on each finished page, and then the back and forward
        // controls are brought up to date.
        if (presenter.view instanceof SecureWebViewBaseActivity) {
            ((SecureWebViewBaseActivity) presenter.view).setProgressVisible(false);
        }
        presenter.updateNavigationState();
    }
}

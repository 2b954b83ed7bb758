package internal.pia.sdk.ui.webview.base;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;

/**
 * Follows the pages of the web views. The redirect rules of the payment screens come with their
 * issues (3-D Secure, PayPal and Paytrail).
 */
public class WebViewClientImpl extends WebViewClient {
    public final SecureWebViewBasePresenterImpl presenter;

    public WebViewClientImpl(SecureWebViewBasePresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        presenter.updateNavigationState();
    }
}

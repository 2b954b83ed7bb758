/*
 * Serves WebView window requests from the presenter's stack of web views.
 */
package internal.pia.sdk.ui.webview.base;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;

/**
 * Opens a page's pop-up windows as web views stacked on top, and removes them when they close.
 */
public class WebChromeClientImpl extends WebChromeClient {
    public final SecureWebViewBasePresenterImpl presenter;

    public WebChromeClientImpl(SecureWebViewBasePresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView popup = SecureWebViewBasePresenterImpl.createWebView(presenter);
        // Returning false tells WebView that no window was created.
        if (popup == null) {
            return false;
        }
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // Delivers the transport, so the new page loads into the pop-up.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Removes the presenter's current web view, not necessarily the window passed in.
        presenter.removeCurrentWebView();
    }
}

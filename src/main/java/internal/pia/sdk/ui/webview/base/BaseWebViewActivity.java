package internal.pia.sdk.ui.webview.base;

import android.os.Bundle;
import android.webkit.WebView;

import app.webview.base.SecureWebViewBaseActivity;
import eu.quamera.pia.card.RegistrationResponseCapture;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;

/**
 * Base of the 3-D Secure page: the web-view screen under the names that page uses
 * ({@code launcherInput}, {@code report*}, {@code onUserCancelled}).
 */
public abstract class BaseWebViewActivity extends SecureWebViewBaseActivity {

    public RegistrationResponseCapture launcherInput;
    public WebView webView;

    public abstract boolean canHandleBack();

    public abstract void reportMissingRedirect(String url);

    public abstract void reportUnknownRedirect(String url, PiaError piaError);

    public abstract void reportRedirectCancelled(String url, String description);

    public abstract void reportUnrecognizedResponse(String url, PiaError piaError);

    public abstract void onUserCancelled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launcherInput = registrationCapture;
        webView = ((SecureWebViewBasePresenterImpl) webPresenter).getCurrentWebView();
    }

    @Override
    public boolean isRedirectOnly() {
        return canHandleBack();
    }

    @Override
    public void onMissingRedirectUrl(String debugInfo) {
        reportMissingRedirect(debugInfo);
    }

    @Override
    public void onUnknownRedirect(String redirectURL, PiaError piaError) {
        reportUnknownRedirect(redirectURL, piaError);
    }

    @Override
    public void onUnrecognizedResponseCode(String redirectURL, PiaError piaError) {
        reportUnrecognizedResponse(redirectURL, piaError);
    }

    @Override
    public void onRedirectCancelled(String url, String redirectURL) {
        reportRedirectCancelled(url, redirectURL);
    }

    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onCancelled() {
        onUserCancelled();
    }
}

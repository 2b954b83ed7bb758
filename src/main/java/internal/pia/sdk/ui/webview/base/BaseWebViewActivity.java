/*
 * Maps the base web-view screen's callbacks onto the abstract report* methods and onUserCancelled
 * that a subclass implements, and keeps the ok and cancel URLs across recreation. onCreate runs
 * the base creation first, then copies registrationCapture and the presenter's current web view
 * into fields, and then fills redirectUrl and cancelUrl.
 */
package internal.pia.sdk.ui.webview.base;

import android.os.Bundle;
import android.webkit.WebView;

import app.webview.base.SecureWebViewBaseActivity;
import eu.quamera.pia.card.RegistrationResponseCapture;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.ui.main.PiaActivity;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;

/**
 * Base of the 3-D Secure page: the web-view screen under the names that page uses
 * ({@code launcherInput}, {@code report*}, {@code onUserCancelled}). The ok and cancel URLs the
 * payment server named come from PiaActivity's intent (or the saved state) under
 * {@link #BUNDLE_REDIRECT_OK_URL} and {@link #BUNDLE_REDIRECT_CANCEL_URL}.
 */
public abstract class BaseWebViewActivity extends SecureWebViewBaseActivity {

    /**
     * Aliases of PiaActivity's keys, so the writer and reader use the same strings.
     */
    public static final String BUNDLE_REDIRECT_OK_URL = PiaActivity.BUNDLE_REDIRECT_OK_URL;
    public static final String BUNDLE_REDIRECT_CANCEL_URL = PiaActivity.BUNDLE_REDIRECT_CANCEL_URL;

    public RegistrationResponseCapture launcherInput;
    public WebView webView;

    public abstract boolean canHandleBack();

    public abstract void reportMissingRedirect(String url);

    public abstract void reportUnknownRedirect(String url, PiaError piaError);

    public abstract void reportRedirectCancelled(String url, String cancellationRedirectURL);

    public abstract void reportUnrecognizedResponse(String url, PiaError piaError);

    public abstract void onUserCancelled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launcherInput = registrationCapture;
        // The cast requires webPresenter to be a SecureWebViewBasePresenterImpl.
        webView = ((SecureWebViewBasePresenterImpl) webPresenter).getCurrentWebView();
        // Intent extras win whenever present, so after recreation the saved URLs are used only if
        // the intent carried no extras; extras without the ok key leave redirectUrl null, which
        // WebViewClientImpl reports as a missing redirect.
        Bundle urls = getIntent().getExtras() != null ? getIntent().getExtras() : savedInstanceState;
        if (urls != null) {
            redirectUrl = urls.getString(BUNDLE_REDIRECT_OK_URL);
            cancelUrl = urls.getString(BUNDLE_REDIRECT_CANCEL_URL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_REDIRECT_OK_URL, redirectUrl);
        outState.putString(BUNDLE_REDIRECT_CANCEL_URL, cancelUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isRedirectOnly() {
        // A subclass that can handle back is treated as redirect-only.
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

    /**
     * Does nothing: page starts are not passed on to the subclass.
     */
    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onCancelled() {
        onUserCancelled();
    }
}

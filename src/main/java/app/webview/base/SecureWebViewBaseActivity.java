package app.webview.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.R;
import eu.quamera.pia.card.RegistrationResponseCapture;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import internal.pia.sdk.ui.webview.base.SecureWebView;
import internal.pia.sdk.ui.webview.base.SecureWebViewBasePresenter;
import sdk.core.common.PiaResultContract;

/**
 * Base of the web-view payment screens (PayPal, Paytrail, and through BaseWebViewActivity the
 * 3-D Secure page): reads the launcher input, shows the page in a secure web view with a close icon
 * and a spinner, and finishes with the result under the result contract's keys. The web view's
 * client ({@code WebViewClientImpl}) watches the page's redirects against {@link #redirectUrl} and
 * {@link #cancelUrl} and calls the redirect callbacks below.
 */
public abstract class SecureWebViewBaseActivity extends AppCompatActivity implements SecureWebView {

    /**
     * Set only when the launcher input is a RegistrationResponseCapture; any other input leaves it
     * null.
     */
    public RegistrationResponseCapture registrationCapture;
    /** The URL the page comes back to when it is done (the 3-D Secure ok URL). */
    public String redirectUrl;
    /** The URL the page comes back to when the payment was cancelled; null when it has none. */
    public String cancelUrl;
    /**
     * Run instead of {@link #onSuccess()} when a screen that is not redirect-only reaches
     * {@link #redirectUrl}: the screen's presenter completes the payment first (PayPal posts it).
     */
    public Runnable redirectTask;
    public SecureWebViewBasePresenter webPresenter;
    public ViewGroup container;
    public ProgressBar progressBar;
    public ImageView navigationIconView;
    /**
     * The icon resource is kept even when the image view is not there yet.
     */
    public int navigationIcon;
    public boolean backEnabled;
    public boolean forwardEnabled;

    /** True when reaching the redirect URL ends the payment; false when it still has to be completed. */
    public abstract boolean isRedirectOnly();

    public abstract void onMissingRedirectUrl(String debugInfo);

    public abstract void onUnknownRedirect(String redirectURL, PiaError piaError);

    public abstract void onUnrecognizedResponseCode(String redirectURL, PiaError piaError);

    public abstract void onRedirectCancelled(String url, String redirectURL);

    public abstract void onPageStarted(String url);

    public abstract void onCancelled();

    public abstract void onSuccess();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher input is read before the layout; a missing extra leaves registrationCapture
        // null.
        Serializable input = getIntent().getSerializableExtra(PiaResultContract.LAUNCHER_INPUT_INTENT_KEY);
        if (input instanceof RegistrationResponseCapture) {
            registrationCapture = (RegistrationResponseCapture) input;
        }
        // The views are looked up before the web view is created, so getContainer already returns
        // the container by then.
        setContentView(R.layout.pia_activity_secure_webview);
        container = findViewById(R.id.pia_webview_container);
        progressBar = findViewById(R.id.pia_webview_progress);
        navigationIconView = findViewById(R.id.pia_webview_navigation_icon);
        navigationIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationIconClicked();
            }
        });
        SecureWebViewBasePresenterImpl presenter = new SecureWebViewBasePresenterImpl(this);
        webPresenter = presenter;
        // Created last, after every view field is set.
        SecureWebViewBasePresenterImpl.createWebView(presenter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webPresenter != null) {
            webPresenter.onResume(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webPresenter != null) {
            webPresenter.onPause();
        }
    }

    /** The page reached {@link #redirectUrl} with a successful answer. */
    public void onRedirectReached(String url) {
        // Redirect-only screens always finish with onSuccess. Other screens run redirectTask, and
        // fall back to onSuccess while no task has been set.
        if (!isRedirectOnly() && redirectTask != null) {
            redirectTask.run();
        } else {
            onSuccess();
        }
    }

    /** A pop-up window is closed first; on the page itself the icon cancels the payment. */
    public void onNavigationIconClicked() {
        SecureWebViewBasePresenterImpl presenter = (SecureWebViewBasePresenterImpl) webPresenter;
        // With more than one web view, a pop-up sits on top of the page. With no presenter, the
        // icon cancels.
        if (presenter != null && presenter.webViews.size() > 1) {
            presenter.removeCurrentWebView();
        } else {
            onCancelled();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never walks the web history; it acts exactly like the close icon.
        onNavigationIconClicked();
    }

    /** Loads the page in the top web view, showing the spinner first when asked. */
    public void loadUrl(String url, boolean showProgress) {
        if (showProgress) {
            setProgressVisible(true);
        }
        // Valid only after onCreate, which sets webPresenter to a SecureWebViewBasePresenterImpl.
        WebView webView = ((SecureWebViewBasePresenterImpl) webPresenter).getCurrentWebView();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void setProgressVisible(boolean isVisible) {
        if (progressBar != null) {
            // GONE rather than INVISIBLE, so the hidden bar takes no space.
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /** Ends the screen with result code 1 and both results under the contract's keys. */
    public void finishWithProcessResult(ProcessResult processResult, PiaResult piaResult) {
        setResult(1, PiaResultContract.resultIntent(processResult, piaResult));
        finish();
    }

    @Override
    public void setNavigationIcon(int navigationIcon) {
        this.navigationIcon = navigationIcon;
        if (navigationIconView != null) {
            // The image changes at once when the view exists; the id is stored either way.
            navigationIconView.setImageResource(navigationIcon);
        }
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    @Override
    public void setForwardEnabled(boolean enabled) {
        forwardEnabled = enabled;
    }

    @Override
    public ViewGroup getContainer() {
        return container;
    }
}

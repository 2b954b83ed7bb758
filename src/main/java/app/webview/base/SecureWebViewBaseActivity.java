package app.webview.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.card.RegistrationResponseCapture;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import internal.pia.sdk.ui.webview.base.SecureWebView;
import internal.pia.sdk.ui.webview.base.SecureWebViewBasePresenter;
import sdk.core.common.PiaResultContract;

/**
 * Base of the web-view payment screens: reads the launcher input, shows a web view with a
 * progress spinner, and finishes with the result under the result contract's keys. The redirect
 * callbacks are the screens' own.
 */
public abstract class SecureWebViewBaseActivity extends AppCompatActivity implements SecureWebView {

    public RegistrationResponseCapture registrationCapture;
    public String redirectUrl;
    public SecureWebViewBasePresenter webPresenter;
    public FrameLayout container;
    public ProgressBar progressBar;
    public int navigationIcon;
    public boolean backEnabled;
    public boolean forwardEnabled;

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
        Serializable input = getIntent().getSerializableExtra(PiaResultContract.LAUNCHER_INPUT_INTENT_KEY);
        if (input instanceof RegistrationResponseCapture) {
            registrationCapture = (RegistrationResponseCapture) input;
        }
        container = new FrameLayout(this);
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        setContentView(container);
        SecureWebViewBasePresenterImpl presenter = new SecureWebViewBasePresenterImpl(this);
        webPresenter = presenter;
        SecureWebViewBasePresenterImpl.createWebView(presenter);
        container.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Loads the page in the top web view, showing the spinner first when asked. */
    public void loadUrl(String url, boolean showProgress) {
        if (showProgress) {
            setProgressVisible(true);
        }
        WebView webView = ((SecureWebViewBasePresenterImpl) webPresenter).getCurrentWebView();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void setProgressVisible(boolean isVisible) {
        if (progressBar != null) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /** Ends the screen with result code 1 and both results under the contract's keys. */
    public void finishWithProcessResult(ProcessResult processResult, PiaResult piaResult) {
        Intent intent = new Intent();
        intent.putExtra(PiaResultContract.PROCESS_RESULT_INTENT_KEY, processResult);
        intent.putExtra(PiaResultContract.PIA_RESULT_INTENT_KEY, (Parcelable) piaResult);
        setResult(1, intent);
        finish();
    }

    @Override
    public void setNavigationIcon(int navigationIcon) {
        this.navigationIcon = navigationIcon;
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

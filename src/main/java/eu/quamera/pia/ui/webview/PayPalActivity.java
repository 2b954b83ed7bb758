/*
 * Runs a payment inside the secure web view of SecureWebViewBaseActivity. onCreate treats the
 * inherited registrationCapture as launcher input and builds a PayPalPresenterImpl. It wires that
 * presenter to a CardPaymentPresenter interactor, a main-thread handler and a delayed task, then
 * registers the transaction on a background thread while progress shows. Registration and web view
 * events come back through the PayPalView callbacks. Redirect links are loaded into the web view,
 * and each final outcome is turned into a ProcessResult paired with a PiaResult for
 * finishWithProcessResult. The presenter's view is cleared in onStop and the presenter is dropped
 * in onDestroy.
 */
package eu.quamera.pia.ui.webview;

import app.webview.PayPalPresenterImpl;
import app.webview.PayPalPresenter;
import app.webview.PayPalView;
import app.card.process.CardPaymentPresenter;
import app.webview.base.SecureWebViewBaseActivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import eu.quamera.pia.PayPalError;
import eu.quamera.pia.PaymentErrorType;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.R;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.card.PayPalActivityLauncherInput;
import eu.quamera.pia.card.RegistrationResponseCapture;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.network.model.PostCardDataResponse;

/**
 * PayPalActivity runs a PayPal payment in a secure web view.
 */
public class PayPalActivity extends SecureWebViewBaseActivity implements PayPalView {

    /**
     * onStop casts this back to PayPalPresenterImpl, so it must hold that type.
     */
    public PayPalPresenter presenter;
    public MerchantInfo merchantInfo;
    /**
     * Holds the inherited registrationCapture cast to PayPalActivityLauncherInput. It is null when
     * there is no capture, and restoreMerchantInfo then turns to the intent extras.
     */
    public PayPalActivityLauncherInput launcherInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate. Casting a null capture gives null rather than throwing.
        launcherInput = (PayPalActivityLauncherInput) registrationCapture;
        PayPalPresenterImpl presenterImpl = new PayPalPresenterImpl(this, launcherInput);
        presenter = presenterImpl;

        // Saved state is preferred here. restoreMerchantInfo, however, reads launcherInput or the
        // intent's own extras, so this bundle is passed to it but not read there.
        final Bundle intentExtras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        PayPalView view = presenterImpl.view;
        if (view != null) {
            view.restoreMerchantInfo(intentExtras);
        }
        // The handler is bound to the main looper, so work it runs executes on the UI thread.
        // DelayedTask is an inner instance tied to this presenter, and the listener link lets the
        // interactor report back to it.
        presenterImpl.interactor = new CardPaymentPresenter();
        presenterImpl.handler = new Handler(Looper.getMainLooper());
        presenterImpl.delayedTask = presenterImpl.new DelayedTask();
        ((CardPaymentPresenter) presenterImpl.interactor).listener = presenterImpl;

        PayPalView processView = presenterImpl.view;
        if (processView != null) {
            // Show the progress indicator and register the transaction in the background.
            processView.showProgress(true);
            CardPaymentPresenter interactor = (CardPaymentPresenter) presenterImpl.interactor;
            // Registration runs on its own thread so it does not block the main thread. Callbacks
            // such as onCardDataPosted switch back with runOnUiThread before finishing.
            new Thread(interactor.new PaymentRegistrationTask(launcherInput)).start();
        }
    }

    @Override
    public void onStop() {
        // Clears the presenter's view reference once the activity is no longer visible, so the
        // presenter stops holding this activity through it.
        super.onStop();
        ((PayPalPresenterImpl) presenter).view = null;
    }

    /**
     * Lets the anonymous Runnable in onCardDataPosted read the inherited capture. It returns the
     * same reference as getRegistrationCaptureCopy, and nothing is copied.
     */
    public static RegistrationResponseCapture getRegistrationCapture(PayPalActivity instance) {
        return instance.registrationCapture;
    }

    // Gives the anonymous result handler access to the inherited registration capture.
    public static RegistrationResponseCapture getRegistrationCaptureCopy(PayPalActivity instance) {
        return instance.registrationCapture;
    }

    @Override
    public boolean isRedirectOnly() {
        // Returns false, where PaytrailActivity returns true.
        return false;
    }

    @Override
    public <T extends PaymentErrorType & Parcelable> void failWithError(T errorType) {
        // The given error goes into the ProcessResult, while the PiaResult always carries
        // TRANSACTION_INFO_NULL whatever errorType is.
        final ProcessResult failure = new ProcessResult.Failure<>(
                registrationCapture,
                errorType
        );
        final PiaResult result = new PiaResult(false, new PiaError(PiaErrorCode.TRANSACTION_INFO_NULL));
        finishWithProcessResult(failure, result);
    }

    /**
     * Shared by the four redirect callbacks below. The web view error becomes a
     * PayPalError.Webview in the ProcessResult, and the code goes into the PiaResult; for example,
     * onUnknownRedirect reports UNIDENTIFIED_WEBVIEW_REDIRECT_URL.
     */
    public final void finishWithWebviewError(WebviewError webviewError, PiaErrorCode errorCode) {
        final ProcessResult failure = new ProcessResult.Failure<>(
                registrationCapture,
                new PayPalError.Webview(webviewError)
        );
        final PiaResult result = new PiaResult(false, new PiaError(errorCode));
        finishWithProcessResult(failure, result);
    }


    @Override
    public void onCardDataPosted(final PostCardDataResponse response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only Status.SUCCESS counts as success. Any other status finishes with the
                // response's terminal request error and its own PiaError.
                if (response.getStatus() == PostCardDataResponse.Status.SUCCESS) {
                    finishWithProcessResult(
                            new ProcessResult.Success(getRegistrationCapture(PayPalActivity.this)),
                            new PiaResult(true)
                    );
                } else {
                    final ProcessResult failure = new ProcessResult.Failure<>(
                            getRegistrationCaptureCopy(PayPalActivity.this),
                            new PayPalError.TerminalRequest(response.getTerminalRequestError())
                    );
                    finishWithProcessResult(
                            failure,
                            new PiaResult(false, response.getError())
                    );
                }
            }
        });
    }

    @Override
    public void onMissingRedirectUrl(String debugInfo) {
        finishWithWebviewError(new WebviewError.TerminalResponseMissingRedirectURL(debugInfo), PiaErrorCode.TRANSACTION_INFO_NULL);
    }

    @Override
    public void onUnknownRedirect(String redirectURL, PiaError piaError) {
        finishWithWebviewError(new WebviewError.UnknownRedirectURL(redirectURL), PiaErrorCode.UNIDENTIFIED_WEBVIEW_REDIRECT_URL);
    }

    @Override
    public void onUnrecognizedResponseCode(String redirectURL, PiaError piaError) {
        finishWithWebviewError(new WebviewError.RedirectURLWithUnrecognizedResponseCode(redirectURL), PiaErrorCode.UNKNOWN_TERMINAL_ERROR);
    }

    @Override
    public void onRedirectCancelled(String url, String redirectURL) {
        WebviewError error = new WebviewError.RedirectWithCancellation(url, redirectURL);
        finishWithWebviewError(error, PiaErrorCode.TERMINAL_VALIDATION_ERROR);
    }

    @Override
    public void onRedirectWithLink(String urlToLoad, String redirectURL, String htmlData) {
        // Stores the expected redirect URL in the inherited field before loading urlToLoad.
        // htmlData is not used.
        this.redirectUrl = redirectURL;
        loadUrl(urlToLoad,true);
    }

    /**
     * Launcher input takes priority, and its merchant ID and test flag build a fresh MerchantInfo;
     * otherwise the intent extras are read and the argument is ignored. A null result throws
     * IllegalArgumentException, which aborts onCreate.
     */
    @Override
    public void restoreMerchantInfo(Bundle savedInstanceState) {
        // First check launcher input.
        if (launcherInput != null) {
            final MerchantDetails details = this.launcherInput.getMerchantDetails();
            merchantInfo = new MerchantInfo(details.getMerchantID(), details.isTest());
        }
        // If not, check transaction bundle.
        else if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("BUNDLE_MERCHANT_INFO")) {
                merchantInfo = extras.getParcelable("BUNDLE_MERCHANT_INFO");
            }
        }

        // If merchantInfo is null, we have an issue.
        if (merchantInfo == null) {
            throw new IllegalArgumentException(getString(R.string.pia_error_msg_missing_required_data_merchant));
        }
    }

    @Override
    public void onPageStarted(String url) {
        // Nothing to do when a page starts loading.
    }

    @Override
    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    @Override
    public void showProgress(boolean isVisible) {
        setProgressVisible(isVisible);
    }

    @Override
    public void onCancelled() {
        // A cancellation carries a reason string and a PiaResult(false) with no PiaError, which
        // sets it apart from failures.
        final ProcessResult.Cancellation cancellation = new ProcessResult.Cancellation(this.registrationCapture, "User cancelled");
        finishWithProcessResult(cancellation, new PiaResult(false));
    }

    @Override
    public void onSuccess() {
        final ProcessResult.Success success = new ProcessResult.Success(registrationCapture);
        finishWithProcessResult(success, new PiaResult(true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped after super.onDestroy; onStop has already cleared the presenter's view.
        presenter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the key that restoreMerchantInfo looks for in intent extras.
        outState.putParcelable("BUNDLE_MERCHANT_INFO", merchantInfo);
        super.onSaveInstanceState(outState);
    }
}

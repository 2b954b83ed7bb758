/*
 * Runs a payment terminal page in the secure web view in redirect-only mode. onCreate takes one of
 * two paths. Without launcher input it restores merchant and transaction info from a bundle and
 * loads the terminal at once. When the inherited registrationCapture is a
 * PaytrailActivityLauncherInput, it registers the payment first under a progress indicator and
 * loads the page from the returned transaction ID and redirect URL. restoreState checks both
 * records before loadPaymentPage builds the terminal URL from them. Web view events are mapped to
 * ProcessResult and PiaResult pairs and passed to finishWithProcessResult.
 */
package eu.quamera.pia.ui.webview;

import app.webview.base.SecureWebViewBaseActivity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Window;
import android.view.WindowManager;

import eu.quamera.pia.PaytrailError;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.R;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.card.PaytrailActivityLauncherInput;
import eu.quamera.pia.card.TransactionCallback;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.utils.LogUtils;

/**
 * PaytrailActivity loads the Paytrail payment terminal in a secure web view.
 */
public class PaytrailActivity extends SecureWebViewBaseActivity {
    /**
     * Must hold a non-empty merchant ID once restoreState returns; loadPaymentPage reads its test
     * flag and ID.
     */
    public MerchantInfo merchantInfo;
    public PaytrailActivityLauncherInput launcherInput;
    /**
     * Set by the registration callback or from the bundle. The terminal page needs both a
     * non-empty transaction ID and a redirect URL.
     */
    public TransactionInfo transactionInfo;

    /**
     * Bundle values overwrite fields only when their key is present, so a transactionInfo already
     * set by the registration callback survives a bundle without BUNDLE_TRANSACTION_INFO. A bad
     * merchant throws, while a bad transaction finishes the activity and returns normally, so
     * onCreate checks isFinishing before loading.
     */
    public final void restoreState(final Bundle bundle) {
        // Restore merchant info
        if (bundle != null && bundle.containsKey("BUNDLE_MERCHANT_INFO")) {
            merchantInfo = bundle.getParcelable("BUNDLE_MERCHANT_INFO");
        }

        // A null merchant, null ID or empty ID throws IllegalArgumentException instead of
        // finishing with a result.
        if (merchantInfo == null || merchantInfo.getMerchantId() == null || merchantInfo.getMerchantId().isEmpty())
            throw new IllegalArgumentException(getString(R.string.pia_error_msg_missing_required_data_merchant));

        // Restore transaction info
        if (bundle != null && bundle.containsKey("BUNDLE_TRANSACTION_INFO")) {
            transactionInfo = bundle.getParcelable("BUNDLE_TRANSACTION_INFO");
        }

        // Sanity check.
        if (transactionInfo == null || transactionInfo.getTransactionId() == null || transactionInfo.getTransactionId().isEmpty() ||
                transactionInfo.getRedirectUrl() == null || transactionInfo.getRedirectUrl().isEmpty()) {
            // Passes along any registration error captured by the launcher input; without launcher
            // input the error is null.
            PaytrailError.RegistrationResponse failure = new PaytrailError.RegistrationResponse(
                    launcherInput == null ? null : launcherInput.getCapturedRegistrationError()
            );
            final PiaResult result = new PiaResult(false, new PiaError(PiaErrorCode.TRANSACTION_INFO_NULL));
            finishWithProcessResult(new ProcessResult.Failure<>(registrationCapture, failure), result);
        }

    }

    @Override
    public boolean isRedirectOnly() {
        // Returns true, where PayPalActivity returns false.
        return true;
    }

    public final void finishWithWebviewError(WebviewError webviewError, PiaErrorCode errorCode) {
        // Same mapping as in PayPalActivity, but the error is wrapped in PaytrailError.Webview.
        final ProcessResult failure = new ProcessResult.Failure<>(registrationCapture, new PaytrailError.Webview(webviewError));
        final PiaResult result = new PiaResult(false, new PiaError(errorCode));
        finishWithProcessResult(failure, result);
    }

    public final void loadPaymentPage(TransactionInfo transactionInfo) {
        // Sets the inherited redirect field before loading the page.
        redirectUrl = transactionInfo.getRedirectUrl();
        // The test flag picks the host, and the same path and query follow either one. For
        // example, merchant M1 and transaction T9 give
        // Terminal/default.aspx?merchantId=M1&transactionId=T9.
        String baseUrl = merchantInfo.isTestMode() ? "https://test.terminal.example/" : "https://terminal.example/";

        String url = baseUrl
                + "Terminal/default.aspx?merchantId=" + merchantInfo.getMerchantId()
                + "&transactionId=" + transactionInfo.getTransactionId();
        loadUrl(url,true);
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
    public void onRedirectCancelled(String url, String redirectURL) {
        WebviewError error = new WebviewError.RedirectWithCancellation(url, redirectURL);
        finishWithWebviewError(error, PiaErrorCode.TERMINAL_VALIDATION_ERROR);
    }

    @Override
    public void onUnrecognizedResponseCode(String redirectURL, PiaError piaError) {
        finishWithWebviewError(new WebviewError.RedirectURLWithUnrecognizedResponseCode(redirectURL), PiaErrorCode.UNKNOWN_TERMINAL_ERROR);
    }

    @Override
    public void onPageStarted(String url) {
        // Nothing to do when a page starts loading.
    }

    @Override
    public void onCancelled() {
        final ProcessResult.Cancellation cancellation = new ProcessResult.Cancellation(registrationCapture, "User cancelled");
        finishWithProcessResult(cancellation, new PiaResult(false));
    }

    @Override
    public void onSuccess() {
        final ProcessResult.Success success = new ProcessResult.Success(registrationCapture);
        finishWithProcessResult(success, new PiaResult(true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // registrationCapture is read only after this call.
        super.onCreate(savedInstanceState);

        // A null capture casts to null and selects the bundle path below.
        launcherInput = (PaytrailActivityLauncherInput) registrationCapture;
        // Without launcher input, restore the state from the intent or the saved state.
        if (launcherInput == null) {
            // Intent extras are preferred over savedInstanceState here, the reverse of the order
            // in PayPalActivity.
            restoreState(getIntent().getExtras()!=null ? getIntent().getExtras() : savedInstanceState);

            // Go directly to transaction load
            if (!isFinishing()) loadPaymentPage(transactionInfo);
        }

        // Register the payment first, then load the terminal page.
        else {
            final MerchantDetails details = this.launcherInput.getMerchantDetails();
            merchantInfo = new MerchantInfo(details.getMerchantID(), details.isTest());

            // The indicator stays up until one of the two callbacks dismisses it.
            PiaSDK.addProgressIndicator(this);

            // Both callbacks post to the UI thread because they touch the progress indicator, the
            // web view or the activity's finish.
            launcherInput.registerPayment(new TransactionCallback() {
                @Override
                public void successWithTransactionIDAndRedirectURL(final String transactionID, final Uri redirectURL) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.logI("PaytrailRedirectURL " + String.valueOf(redirectURL));
                            PiaSDK.dismissProgressIndicator();
                            // transactionInfo is set before restoreState so that its check sees
                            // the new transaction, unless the bundle carries
                            // BUNDLE_TRANSACTION_INFO, which replaces it. restoreState also checks
                            // the merchant again.
                            transactionInfo = new TransactionInfo(transactionID, redirectURL.toString());
                            restoreState(getIntent().getExtras() == null ? savedInstanceState : getIntent().getExtras());
                            loadPaymentPage(transactionInfo);
                        }
                    });
                }

                @Override
                public void failureWithError(final Parcelable parcelableError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PiaSDK.dismissProgressIndicator();
                            // A registration failure wraps the parcelable error in
                            // PaytrailError.RegistrationResponse and reports TRANSACTION_INFO_NULL
                            // in the PiaResult.
                            finishWithProcessResult(new ProcessResult.Failure<>(registrationCapture, new PaytrailError.RegistrationResponse(parcelableError)),
                                    new PiaResult(false, new PiaError(PiaErrorCode.TRANSACTION_INFO_NULL)));
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webPresenter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only merchantInfo is saved; transactionInfo is not written to the bundle here.
        outState.putParcelable("BUNDLE_MERCHANT_INFO", merchantInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forwards the stop to the inherited webPresenter after the base class has handled it.
        webPresenter.onStop();
    }
}

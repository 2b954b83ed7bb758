/*
 * Shows a 3D Secure page from an HTML string in an embedded web view and returns the outcome to
 * the launching screen. onCreate creates the presenter, reads the HTML from the intent extras (or
 * the saved state when there are no extras), and loads it. If no HTML is found, the activity
 * finishes at once with a failure. The web layer reports the outcome through the report methods,
 * onSuccess or onUserCancelled, and every one of them ends in finishWithResult. That method packs
 * a ProcessResult and a PiaResult into the result intent and closes the activity. The HTML field
 * is written to the saved state so it survives recreation.
 */
package eu.quamera.pia.ui.webview;

import internal.pia.sdk.ui.common.OkClickListener;
import internal.pia.sdk.ui.webview.DialogCallback;
import internal.pia.sdk.ui.webview.ThreeDSecurePresenter;
import internal.pia.sdk.ui.webview.ThreeDSecureView;
import internal.pia.sdk.ui.webview.base.BaseWebViewActivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.PiaInterfaceConfiguration;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.R;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.CardProcessLauncherInput;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import eu.quamera.pia.utils.FileLogger;

public class ThreeDSecureActivity extends BaseWebViewActivity implements ThreeDSecureView {
    
    public static final String TAG = "ThreeDSecureActivity";
    /**
     * Each constant's name, taken through String.valueOf, is used as an extra key in the result
     * intent, so the caller must read the extras with the same names.
     */
    public enum IntentKey {
        PIA_RESULT_INTENT_KEY, PROCESS_RESULT_INTENT_KEY
    }
    
    /**
     * Holds the page source between readHtmlFromBundle, loadHtmlContent and onSaveInstanceState;
     * it stays null until a bundle supplies "bundle_html".
     */
    public String html;
    public ThreeDSecurePresenter presenter;
    
    @Override
    public boolean canHandleBack() {
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CardProcessLauncherInput input = (CardProcessLauncherInput) launcherInput;
        presenter = new ThreeDSecurePresenter(this);
        // Intent extras take precedence over the saved state
        Bundle extras = savedInstanceState;
        // After recreation the intent still carries its original extras, so the saved state is
        // read only when the intent has no extras at all.
        if (getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
        }
        // Both calls go through presenter.view and are skipped when it is null, so the HTML is
        // neither read nor loaded in that case.
        if (presenter.view != null) {
            presenter.view.readHtmlFromBundle(extras);
        }
        if (presenter.view != null) {
            presenter.view.loadHtmlContent();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Detaching the view on stop means view callbacks made through the presenter after this
        // point find a null view.
        presenter.view = null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter = null;
    }
    
    @Override
    public void readHtmlFromBundle(final Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("bundle_html")) {
            html = savedInstanceState.getString("bundle_html");
        }
        // An empty string fails here just like null, which produces a Missing3DSHtml failure and
        // finishes the activity before any page is shown.
        if (html == null || html.isEmpty()) {
            final ProcessResult processResult = new ProcessResult.Failure(
                launcherInput,
                new CardProcessError.Missing3DSHtml(html)
            );
            final PiaResult piaResult = new PiaResult(
                false,
                new PiaError(
                    PiaErrorCode.THREE_D_SECURE_PAGE_NOT_FOUND,
                    "The HTML string for loading the 3D Secure webpage is null or empty"
                )
            );
            finishWithResult(processResult, piaResult);
        }
    }
    
    @Override
    public void loadHtmlContent() {
        final String html = this.html;
        // Only null is filtered here, so after an empty-HTML failure the early return depends on
        // html having stayed null.
        if (html == null) {
            return;
        }
        ((SecureWebViewBasePresenterImpl) webPresenter).setDesktopMode(false);
        // The markup is sent as base64 so that characters such as '#' or '%' in the HTML are not
        // read as URL syntax by loadData. getBytes uses the platform default charset.
        String encodedHtml = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        webView.loadData(encodedHtml, "text/html", "base64");
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The HTML is stored before the superclass call so it is part of the state that gets
        // saved.
        savedInstanceState.putString("bundle_html", html);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Opens the external app named by BANK_ID when it is installed, otherwise its store listing,
     * and shows an error dialog when neither can be opened.
     */
    @Override
    public void openBankId(String url) {
        String BANK_ID = "com.bankid.bus";
        PackageManager pm = this.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(BANK_ID);
        if (launchIntent != null) {
            FileLogger.log(TAG, "App Switching", "Opening BankID app");
            // With no URL the app's launcher intent is started as a new task. With a URL, a VIEW
            // intent limited to that package carries the URL as its data, and the launcher intent
            // is dropped.
            if (url == null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                launchIntent = new Intent("android.intent.action.VIEW");
                launchIntent.setPackage(BANK_ID);
                Uri bankIdURI = Uri.parse(url);
                launchIntent.setData(bankIdURI);
            }
            startActivity(launchIntent);
            
        } else {
            FileLogger.log(TAG, "App Switching", "Opening BankID on Google Play Market");
            // The store's market scheme is handled only when a store app is installed; otherwise
            // startActivity throws ActivityNotFoundException, which the catch block handles.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            marketIntent.setData(Uri.parse("market://details?id=" + BANK_ID));
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException exception) {
                FileLogger.log(TAG, "App Switching", "Cannot open BankID in GooglePlay Market");
                final String title = getString(R.string.pia_error_title);
                final String message = getString(R.string.pia_bank_id_error_open);
                final String ok = getString(R.string.pia_alert_ok_action);
                final DialogCallback cancelButtonListener = new DialogCallback(ThreeDSecureActivity.this);
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ThreeDSecureActivity.this);
                    if (title != null) {
                        builder.setTitle(title);
                    }
                    builder.setMessage(message);
                    // The dialog cannot be dismissed by back or outside taps, so the OK button is
                    // the only way out, and it goes through OkClickListener wrapping the
                    // DialogCallback.
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            ok,
                            new OkClickListener(ThreeDSecureActivity.this, cancelButtonListener)
                    );
                    
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // The typeface is applied after show(), because the dialog's title, message
                    // and button views exist only once it is shown. Fonts change only when both
                    // the window and a configured label font are present.
                    if (dialog.getWindow() != null)
                        if (PiaInterfaceConfiguration.getInstance().getLabelFont() != null) {
                            final TextView titleView = dialog.getWindow().findViewById(android.R.id.title);
                            titleView.setTypeface(PiaInterfaceConfiguration.getInstance().getLabelFont());
                            final TextView messageView = dialog.getWindow().findViewById(android.R.id.message);
                            messageView.setTypeface(PiaInterfaceConfiguration.getInstance().getLabelFont());
                            final Button positiveButton = dialog.getWindow().findViewById(android.R.id.button1);
                            positiveButton.setTypeface(PiaInterfaceConfiguration.getInstance().getLabelFont());
                            final Button negativeButton = dialog.getWindow().findViewById(android.R.id.button2);
                            negativeButton.setTypeface(PiaInterfaceConfiguration.getInstance().getLabelFont());
                        }
                } catch (final Exception e) {
                }
            }
        }
    }
    
    /**
     * Common failure path: it wraps the card error in a ProcessResult.Failure and builds a
     * PiaError from the code alone, so no message text is added.
     */
    public final <T extends CardProcessError & Parcelable> void reportFailure(T cardProcessError, final PiaErrorCode errorCode) {
        final ProcessResult processResult = new ProcessResult.Failure(launcherInput, cardProcessError);
        final PiaResult piaResult = new PiaResult(false, new PiaError(errorCode));
        finishWithResult(processResult, piaResult);
    }
    
    @Override
    public void reportMissingRedirect(String url) {
        CardProcessError.ThreeDSWebview cardProcessError = new CardProcessError.ThreeDSWebview(new WebviewError.TerminalResponseMissingRedirectURL(url));
        // A redirect that lacks the expected URL maps to TRANSACTION_INFO_NULL.
        reportFailure(cardProcessError, PiaErrorCode.TRANSACTION_INFO_NULL);
    }
    
    @Override
    public void reportUnknownRedirect(String url, PiaError piaError) {
        CardProcessError.ThreeDSWebview cardProcessError = new CardProcessError.ThreeDSWebview(new WebviewError.UnknownRedirectURL(url));
        reportFailure(cardProcessError, PiaErrorCode.UNIDENTIFIED_WEBVIEW_REDIRECT_URL);
    }
    
    @Override
    public void reportRedirectCancelled(String url, String cancellationRedirectURL) {
        // A cancellation redirect records both the URL that was reached and the cancellation URL,
        // and maps to TERMINAL_VALIDATION_ERROR.
        CardProcessError.ThreeDSWebview cardProcessError = new CardProcessError.ThreeDSWebview(new WebviewError.RedirectWithCancellation(url, cancellationRedirectURL));
        reportFailure(cardProcessError, PiaErrorCode.TERMINAL_VALIDATION_ERROR);
    }
    
    @Override
    public void reportUnrecognizedResponse(String url, PiaError piaError) {
        CardProcessError.ThreeDSWebview cardProcessError = new CardProcessError.ThreeDSWebview(new WebviewError.RedirectURLWithUnrecognizedResponseCode(url));
        reportFailure(cardProcessError, PiaErrorCode.UNKNOWN_TERMINAL_ERROR);
    }
    
    @Override
    public void onSuccess() {
        final ProcessResult processResult = new ProcessResult.Success(launcherInput);
        final PiaResult piaResult = new PiaResult(true);
        finishWithResult(processResult, piaResult);
    }
    
    @Override
    public void onUserCancelled() {
        // A user cancel is not a failure: it returns a Cancellation with a fixed reason and a
        // PiaResult that holds false but no error.
        final ProcessResult processResult = new ProcessResult.Cancellation(launcherInput, "User cancelled");
        final PiaResult piaResult = new PiaResult(false);
        finishWithResult(processResult, piaResult);
    }
    
    @Override
    public void finishWithResult(final ProcessResult processResult, final PiaResult piaResult) {
        final Intent intent = new Intent();
        intent.putExtra(String.valueOf(IntentKey.PROCESS_RESULT_INTENT_KEY), processResult);
        intent.putExtra(String.valueOf(IntentKey.PIA_RESULT_INTENT_KEY), piaResult);
        // The result code is 1 for success, failure and cancellation alike, so callers must tell
        // the outcomes apart by the ProcessResult extra.
        this.setResult(1, intent);
        this.finish();
    }
    
}

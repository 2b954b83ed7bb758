/*
 * Contract the 3-D Secure screen fulfils: load the page HTML from a bundle, open BankID links,
 * report each redirect outcome, and end with a process result and a PiA result together.
 */
package internal.pia.sdk.ui.webview;

import android.os.Bundle;

import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.model.PiaResult;

/** The 3-D Secure page. */
public interface ThreeDSecureView {
    void readHtmlFromBundle(Bundle savedInstanceState);

    void loadHtmlContent();

    void openBankId(String url);

    void reportMissingRedirect(String url);

    void reportUnknownRedirect(String url, PiaError piaError);

    void reportRedirectCancelled(String url, String cancellationRedirectURL);

    void reportUnrecognizedResponse(String url, PiaError piaError);

    void onSuccess();

    void onUserCancelled();

    void finishWithResult(ProcessResult processResult, PiaResult piaResult);
}

package internal.pia.sdk.ui.webview;

import android.app.Activity;

import ui.base.AlertDialogHelper;

/**
 * The choice of the 3-D Secure page's error dialog: OK leaves the user on the page.
 */
public class DialogCallback implements AlertDialogHelper.DialogCallback {
    public final Activity activity;

    public DialogCallback(Activity activity) {
        this.activity = activity;
    }

    /**
     * Nothing happens here: the dialog closes and the user stays on the 3-D Secure page.
     */
    @Override
    public void onDialogOk() {
    }

    @Override
    public void onDialogSettings() {
    }
}

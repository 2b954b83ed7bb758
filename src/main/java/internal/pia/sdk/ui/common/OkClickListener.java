package internal.pia.sdk.ui.common;

import android.app.Activity;
import android.content.DialogInterface;

import ui.base.AlertDialogHelper;

/** The OK button of an alert: closes it and tells the callback. */
public class OkClickListener implements DialogInterface.OnClickListener {
    public final AlertDialogHelper.DialogCallback callback;

    public OkClickListener(Activity activity, AlertDialogHelper.DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before the callback runs, so it is already closed even if the
        // callback ends the activity.
        dialog.dismiss();
        callback.onDialogOk();
    }
}

/*
 * Shows a non-cancelable alert with one or two buttons and passes each button press to a
 * DialogCallback. Whether a negative label is given decides which callback method each button
 * calls.
 */
package ui.base;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the SDK's two-choice alert dialogs.
 */
public class AlertDialogHelper {

    public interface DialogCallback {
        void onDialogOk();

        void onDialogSettings();
    }

    public static AlertDialog showDialog(Context context, String title, String message, String positive,
                                         String negative, final DialogCallback callback) {
        // With two buttons, the positive button means settings and the negative button means ok.
        // With one button, the positive button means ok.
        final boolean twoButtons = negative != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (twoButtons) {
                            callback.onDialogSettings();
                        } else {
                            callback.onDialogOk();
                        }
                    }
                });
        if (twoButtons) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onDialogOk();
                }
            });
        }
        // The callback is called without a null check, so it must be non-null by the time any
        // button is pressed.
        return builder.show();
    }
}

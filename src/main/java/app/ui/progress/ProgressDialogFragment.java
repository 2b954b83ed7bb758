package app.ui.progress;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import eu.quamera.pia.R;
import eu.quamera.pia.ui.themes.PiaTheme;

/**
 * DialogFragment to create progress dialog on a screen
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Set when dismiss() is called while not resumed; onResume() then performs the real dismiss
     * and resets it.
     */
    public boolean dismissRequested;

    /**
     * Dismissing a fragment that is not resumed can fail after its state is saved, so the call is
     * held until the next resume.
     */
    @Override
    public void dismiss() {
        if (isResumed()) {
            super.dismiss();
        } else {
            dismissRequested = true; // Defer the dismiss() operation to onResume()
        }
    }

    @Override
    public void onResume() { // Method that will be called on resume event.
        super.onResume();
        // Calls super.dismiss() directly, because this class's dismiss() would check isResumed()
        // again.
        if (dismissRequested) {
            dismissRequested = false;
            super.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pia_custom_dialog_progress);

        // Looked up on the window, so it needs the content view set just above; otherwise it
        // returns null.
        ProgressBar progressBar = window.findViewById(R.id.progress_indicator_pb);

        //Disabling back button on keyboard while showing progress indicator
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so the user cannot cancel the spinner.
                // Every other key is passed on.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Hiding status bar and making screen full screen
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // No dim is shown, so this colour alone covers the screen behind the spinner.
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.pia_spinner_background_color)));

        int toolbarColor = PiaTheme.getUiTheme(getActivity()).getToolbarColor();
        // SRC_IN keeps the spinner's shape and replaces its colour with the theme toolbar colour.
        progressBar.getIndeterminateDrawable().setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        // Applied after setContentView so the content layout does not override the full-screen
        // size.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = Gravity.CENTER;
        window.setAttributes(windowParams);
        return dialog;
    }
}

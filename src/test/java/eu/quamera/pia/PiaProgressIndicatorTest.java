/*
 * Shows and dismisses the progress indicator through PiaSDK from two kinds of host. An
 * AppCompatActivity gets a ProgressDialogFragment in its support fragment manager. A plain
 * Activity gets a LegacyProgressDialogFragment in the framework fragment manager. Both fragments
 * use PiaSDK.PROGRESS_INDICATOR_TAG, and the main looper is idled after each step so posted
 * fragment transactions run. The second test checks that a dismiss made while the activity is
 * paused is held until it resumes.
 */
package eu.quamera.pia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.progress.LegacyProgressDialogFragment;
import app.ui.progress.ProgressDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class PiaProgressIndicatorTest {

    @After
    public void tearDown() {
        // Runs even when a test fails midway, so a leftover indicator is dismissed before the next
        // test.
        PiaSDK.dismissProgressIndicator();
    }

    /**
     * The window background must be a ColorDrawable, or the cast throws; its colour is compared
     * with the resource value for the dialog's context.
     */
    private static void assertSpinnerShown(Dialog dialog) {
        assertTrue(dialog.isShowing());
        View spinner = dialog.findViewById(R.id.progress_indicator_pb);
        assertNotNull(spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        ColorDrawable background = (ColorDrawable) dialog.getWindow().getDecorView().getBackground();
        assertEquals(ContextCompat.getColor(dialog.getContext(), R.color.pia_spinner_background_color),
                background.getColor());
    }

    @Test
    public void fragmentActivityShowsAndDismissesTheSpinner() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        PiaSDK.addProgressIndicator(activity);
        // The fragment is added by a posted transaction, so it is found only after the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialogFragment fragment = (ProgressDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PiaSDK.PROGRESS_INDICATOR_TAG);
        assertNotNull(fragment);
        Dialog dialog = fragment.getDialog();
        assertSpinnerShown(dialog);

        PiaSDK.dismissProgressIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Dismissal removes the fragment as well as closing the dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PiaSDK.PROGRESS_INDICATOR_TAG));
    }

    @Test
    public void plainActivityShowsTheSpinnerAndADismissBeforeResumeWaitsForTheResume() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();

        PiaSDK.addProgressIndicator(activity);
        shadowOf(Looper.getMainLooper()).idle();
        LegacyProgressDialogFragment fragment = (LegacyProgressDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(PiaSDK.PROGRESS_INDICATOR_TAG);
        assertNotNull(fragment);
        Dialog dialog = fragment.getDialog();
        assertSpinnerShown(dialog);

        // The user is away (e.g. in the wallet app) when the flow ends.
        controller.pause();
        PiaSDK.dismissProgressIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, the fragment records the request instead of dismissing, so the dialog
        // stays up.
        assertTrue(fragment.dismissRequested);
        assertTrue(dialog.isShowing());

        // Resuming carries out the recorded dismissal.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.getFragmentManager().findFragmentByTag(PiaSDK.PROGRESS_INDICATOR_TAG));
    }
}

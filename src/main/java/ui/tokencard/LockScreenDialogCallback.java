package ui.tokencard;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import ui.base.AlertDialogHelper.DialogCallback;

/**
 * Handles the prompt shown when the device has no secure lock screen.
 */
public class LockScreenDialogCallback implements DialogCallback {
    public final TokenCardFragment fragment;

    @Override
    public void onDialogOk() {
        ((TokenCardPresenterImpl) fragment.presenter).setButtonState(fragment.payButton, false);
    }

    /**
     * Pay stays disabled until onResume finds a secure keyguard after settings return.
     */
    @Override
    public void onDialogSettings() {
        ((TokenCardPresenterImpl) fragment.presenter).setButtonState(fragment.payButton, false);

        //disable 'pay' and re-enable it in onResume once a lock screen is set
        fragment.keyguardPending = true;

        //open the lock screen setup
        Intent settingsIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        fragment.startActivity(settingsIntent);
    }

    public LockScreenDialogCallback(TokenCardFragment tokenCardFragment) {
        this.fragment = tokenCardFragment;
    }
}

package app.sdk.internal.common.watcher;

import android.text.Editable;
import android.text.TextWatcher;

import util.cvc.CvcInputListener;

/**
 * Watches the expiry date field of the card form. Its rules come with the card form's presenter (card payment issue).
 */
public class ExpiryDateTextWatcher implements TextWatcher {
    public final CvcInputListener listener;

    public ExpiryDateTextWatcher(CvcInputListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

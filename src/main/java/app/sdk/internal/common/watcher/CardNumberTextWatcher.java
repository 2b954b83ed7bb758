package app.sdk.internal.common.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import util.cvc.CvcInputListener;

/**
 * Watches the card number field of the card form. Its rules come with the card form's presenter (card payment issue).
 */
public class CardNumberTextWatcher implements TextWatcher {
    public final CvcInputListener listener;
    public final EditText field;

    public CardNumberTextWatcher(CvcInputListener listener, EditText field) {
        this.listener = listener;
        this.field = field;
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

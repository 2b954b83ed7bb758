package app.sdk.internal.common.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import util.cvc.CvcInputListener;

/**
 * Watches the card number field of the card form: keeps at most 19 digits, shown in groups of
 * four, and tells the form's presenter the digits after each change. The listener is the form's
 * presenter, which also implements {@link Listener}.
 */
public class CardNumberTextWatcher implements TextWatcher {
    public static final int MAX_DIGITS = 19;

    /** Told of the card number's digits. */
    public interface Listener {
        void onCardNumberChanged(String digits);
    }

    /**
     * Must also implement Listener, or the cast in afterTextChanged throws ClassCastException.
     */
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
        String digits = s.toString().replaceAll("\\D", "");
        // Pasted text with more than 19 digits is cut, not refused.
        if (digits.length() > MAX_DIGITS) {
            digits = digits.substring(0, MAX_DIGITS);
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before every fourth digit, so "4111111111111111" shows as "4111 1111
            // 1111 1111". A 15-digit Amex shows 4-4-4-3.
            if (i > 0 && i % 4 == 0) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
        }
        if (!formatted.toString().equals(s.toString())) {
            // The replacement comes back through this method, which then reports the digits.
            s.replace(0, s.length(), formatted);
            // Even an edit in the middle of the number leaves the cursor at the end.
            field.setSelection(field.length());
            return;
        }
        ((Listener) listener).onCardNumberChanged(digits);
    }
}

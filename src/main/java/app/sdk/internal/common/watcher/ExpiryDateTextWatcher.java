package app.sdk.internal.common.watcher;

import android.text.Editable;
import android.text.TextWatcher;

import util.cvc.CvcInputListener;

/**
 * Watches the expiry date field of the card form: keeps at most four digits shown as "MM/YY"
 * (the slash comes with the third digit) and tells the form's presenter the text after each
 * change. The listener is the form's presenter, which also implements {@link Listener}.
 */
public class ExpiryDateTextWatcher implements TextWatcher {

    /** Told of the expiry date as shown ("MM/YY" when complete). */
    public interface Listener {
        void onExpiryDateChanged(String expiryDate);
    }

    /**
     * Must also implement Listener, or the cast in afterTextChanged throws ClassCastException.
     */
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
        String digits = s.toString().replaceAll("\\D", "");
        // Extra digits are cut to four.
        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }
        // "1225" shows as "12/25". Two digits stay without a slash, so deleting back to two also
        // drops the slash, and deleting only the slash puts it straight back.
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
        if (!formatted.equals(s.toString())) {
            // The replacement comes back through this method, which then reports the text.
            s.replace(0, s.length(), formatted);
            return;
        }
        ((Listener) listener).onExpiryDateChanged(formatted);
    }
}

package util.cvc;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reports a CVC field's text to its listener: cleared, or the new text and its length. Keeps
 * the text within {@link #cvcLength}.
 */
public class CvcTextWatcher implements TextWatcher {
    /** The CVC length of the card's scheme. */
    public int cvcLength = 3;
    private final CvcInputListener listener;

    public CvcTextWatcher(CvcInputListener listener) {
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
        // For example, with cvcLength 3 and "12345" pasted, "45" is deleted and the listener hears
        // only "123", from the nested call. A new cvcLength applies from the next edit.
        if (s.length() > cvcLength) {
            // No more digits than the scheme's CVC has; the cut comes back through this method.
            s.delete(cvcLength, s.length());
            return;
        }
        String cvc = s.toString();
        // Empty text reports onCvcCleared alone, with no length change.
        if (cvc.isEmpty()) {
            listener.onCvcCleared();
        } else {
            listener.onCvcTextChanged(cvc);
            listener.onCvcLengthChanged(cvc.length());
        }
    }
}

package util.cvc;

/** Told of what the user types in a CVC field. */
public interface CvcInputListener {
    void onCvcTextChanged(String cvc);

    /**
     * CvcTextWatcher calls this right after onCvcTextChanged, never with zero.
     */
    void onCvcLengthChanged(int length);

    void onCvcCleared();

    void onSubmit();
}

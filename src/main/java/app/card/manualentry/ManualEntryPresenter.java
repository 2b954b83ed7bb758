/*
 * The card form's checks. The number and expiry watchers call onCardNumberChanged and
 * onExpiryDateChanged with cleaned text, the CVC input calls the onCvc methods, and focus changes
 * call onFocusChange. Each path checks one field, then tells the view to mark it or reset it, and
 * most paths then call refreshButton, which reads all three fields again through getFieldText. No
 * result is stored: validity is worked out from the view's current text each time. The CVC check
 * depends on the card type read from the number field. Apart from onFocusChange, these methods use
 * view without a null check, so they need a view attached.
 */
package app.card.manualentry;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Calendar;

import app.sdk.internal.common.FieldStyles;
import app.sdk.internal.common.PiaMode;
import app.sdk.internal.common.watcher.CardNumberTextWatcher;
import app.sdk.internal.common.watcher.ExpiryDateTextWatcher;
import app.sdk.internal.ui.base.BaseProcessView;
import app.sdk.internal.ui.card.CardType;
import eu.quamera.pia.PiaInterfaceConfiguration;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.R;
import eu.quamera.pia.card.CardScheme;
import eu.quamera.pia.ui.themes.PiaSDKTheme;
import eu.quamera.pia.ui.themes.PiaTheme;
import util.cvc.CvcInputListener;

/**
 * Drives the card form: checks the card number (type, length, Luhn digit, excluded schemes,
 * Maestro not savable), the expiry date (a month, not past) and the CVC (the type's length) as
 * they are typed, marks each field, and enables the button when all three hold.
 */
public class ManualEntryPresenter implements ManualEntryPresenterContract, CvcInputListener, View.OnFocusChangeListener,
        CardNumberTextWatcher.Listener, ExpiryDateTextWatcher.Listener {

    /**
     * Set by the constructor and attachView, and cleared by detachView.
     */
    public ManualEntryView view;

    public ManualEntryPresenter(ManualEntryView view) {
        this.view = view;
    }

    @Override
    public void attachView(BaseProcessView view) {
        // A view that is not a ManualEntryView throws ClassCastException here.
        this.view = (ManualEntryView) view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    /** A disabled button is dimmed. */
    public void updateButton(Button button, boolean enabled) {
        if (button != null) {
            button.setAlpha(enabled ? 1f : 0.5f);
            button.setEnabled(enabled);
        }
    }

    /** The field's background with the theme's success or error border. */
    public Drawable getFieldBackground(boolean valid, int height) {
        // Needs an attached view for its context.
        PiaSDKTheme theme = PiaTheme.getUiTheme(view.getActivityContext());
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(3);
        background.setColor(theme.getTextFieldBackgroundColor());
        background.setStroke(3, valid ? theme.getTextFieldSuccessColor() : theme.getTextFieldErrorColor());
        // The radius of 3 stays only when no round corner is configured. Otherwise the configured
        // radius is capped at half the height, so a corner of 20 on a field 30 high becomes 15.
        return FieldStyles.withRoundCorner(background, height, PiaInterfaceConfiguration.getInstance().getFieldRoundCorner());
    }

    /** Maestro cards cannot be saved. */
    public boolean isCardAllowed(CardType cardType) {
        return cardType != CardType.MAESTRO;
    }

    @Override
    public void onFocusChange(View field, boolean hasFocus) {
        // Focus changes on views that are not EditTexts are ignored.
        if (view != null && field instanceof EditText) {
            view.highlightField((EditText) field, hasFocus);
            // Leaving a field that holds text shows whether it is right.
            if (!hasFocus && ((EditText) field).length() > 0) {
                view.validateField(field.getId(), isFieldValid(field.getId()));
            }
        }
    }

    @Override
    public void onCardNumberChanged(String digits) {
        CardType cardType = CardType.fromNumber(digits);
        view.setCardScheme(cardType);
        // The CVC length follows the card type (4 for AMEX, 3 for the others), so the CVC error is
        // refreshed whenever the number changes.
        view.refreshCvcError();
        boolean saveMode = PiaSDK.getInstance().getPiaMode() == PiaMode.SAVE_CARD;
        // Outside save mode, the save-card option follows the type, so it is switched off for
        // Maestro.
        if (!saveMode) {
            view.setSaveCardEnabled(isCardAllowed(cardType));
        }
        boolean valid = isCardNumberValid(digits);
        // An excluded scheme, or Maestro in save mode, is marked wrong at once, whatever the
        // length.
        if (CardScheme.Companion.excludesCard(cardType) || (saveMode && !isCardAllowed(cardType))) {
            view.validateField(R.id.card_number_et, false);
        } else if (digits.length() >= maxLength(cardType)) {
            view.validateField(R.id.card_number_et, valid);
            if (valid) {
                view.focusField(R.id.expiry_date_et);
            }
        } else {
            // A partly typed number gets the neutral background, not an error.
            view.updateFieldBackground(R.id.card_number_et);
        }
        refreshButton();
    }

    @Override
    public void onExpiryDateChanged(String expiryDate) {
        // Five characters is a full "MM/YY" as the expiry watcher formats it.
        if (expiryDate.length() == 5) {
            boolean valid = isExpiryDateValid(expiryDate);
            view.validateField(R.id.expiry_date_et, valid);
            // The focus moves to the CVC only when the CVC field is shown.
            if (valid && FieldStyles.showCvc) {
                view.focusField(R.id.cvc_et);
            }
        } else {
            view.updateFieldBackground(R.id.expiry_date_et);
        }
        refreshButton();
    }

    @Override
    public void onCvcTextChanged(String cvc) {
        refreshButton();
    }

    @Override
    public void onCvcLengthChanged(int length) {
        if (length >= currentCardType().cvcLength()) {
            view.validateField(R.id.cvc_et, isCvcValid(view.getFieldText(R.id.cvc_et)));
            // A CVC that has reached its full length is judged at once, and the keyboard is
            // closed.
            view.hideKeyboard();
        } else {
            view.updateFieldBackground(R.id.cvc_et);
        }
    }

    @Override
    public void onCvcCleared() {
        view.updateFieldBackground(R.id.cvc_et);
        refreshButton();
    }

    @Override
    public void onSubmit() {
        view.validateField(R.id.card_number_et, isFieldValid(R.id.card_number_et));
        view.validateField(R.id.expiry_date_et, isFieldValid(R.id.expiry_date_et));
        view.validateField(R.id.cvc_et, isFieldValid(R.id.cvc_et));
        refreshButton();
    }

    /** The button is enabled when the number, the expiry date and (if shown) the CVC hold. */
    public void refreshButton() {
        // When the CVC is hidden, its field is left out of the button's state.
        view.setButtonEnabled(isFieldValid(R.id.card_number_et) && isFieldValid(R.id.expiry_date_et)
                && (!FieldStyles.showCvc || isFieldValid(R.id.cvc_et)));
    }

    public boolean isFieldValid(int fieldId) {
        String text = view.getFieldText(fieldId);
        if (fieldId == R.id.card_number_et) {
            // Grouping spaces are stripped before the number is checked.
            return isCardNumberValid(text.replaceAll("\\D", ""));
        } else if (fieldId == R.id.expiry_date_et) {
            return isExpiryDateValid(text);
        }
        // Any id other than the number and expiry fields is treated as the CVC.
        return isCvcValid(text);
    }

    /** A supported, not excluded (and in save mode savable) type, 12 to 19 digits, Luhn digit right. */
    public boolean isCardNumberValid(String digits) {
        CardType cardType = CardType.fromNumber(digits);
        if (cardType == CardType.NOT_SUPPORTED_CREDIT_CARD || CardScheme.Companion.excludesCard(cardType)) {
            return false;
        }
        if (PiaSDK.getInstance().getPiaMode() == PiaMode.SAVE_CARD && !isCardAllowed(cardType)) {
            return false;
        }
        // "4111111111111111" is a VISA of 16 digits, within 12 to 16, with a Luhn sum of 30, so it
        // passes.
        return digits.length() >= 12 && digits.length() <= maxLength(cardType) && passesLuhn(digits);
    }

    /** "MM/YY" with a month 01-12 whose last day is not past. */
    public boolean isExpiryDateValid(String expiryDate) {
        if (expiryDate == null || !expiryDate.matches("^(0[1-9]|1[0-2])/[0-9]{2}$")) {
            return false;
        }
        int month = Integer.parseInt(expiryDate.substring(0, 2));
        // The two-digit year is read as 20YY, so "12/99" means December 2099.
        int year = 2000 + Integer.parseInt(expiryDate.substring(3));
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1.
        int thisMonth = now.get(Calendar.MONTH) + 1;
        // An expiry in the current month and year still passes, and the month before fails.
        return year > thisYear || (year == thisYear && month >= thisMonth);
    }

    /** Exactly the current card type's number of CVC digits. */
    public boolean isCvcValid(String cvc) {
        // Digits only, and exactly the type's length: 4 for AMEX and 3 otherwise.
        return cvc != null && cvc.matches("^[0-9]+$") && cvc.length() == currentCardType().cvcLength();
    }

    public CardType currentCardType() {
        // Read from the number field on every call, so it always follows what is currently typed.
        return CardType.fromNumber(view.getFieldText(R.id.card_number_et).replaceAll("\\D", ""));
    }

    /** The most digits a number of this type has. */
    public static int maxLength(CardType cardType) {
        switch (cardType) {
            case AMEX:
                return 15;
            case VISA_19:
            case MAESTRO:
                return 19;
            default:
                return 16;
        }
    }

    /**
     * Luhn check. Starting from the right, every second digit is doubled and has 9 taken off when
     * over 9 (8 becomes 16, then 7). It expects digits only. An empty string sums to 0 and passes,
     * and the length check in isCardNumberValid rules it out.
     */
    public static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}

/*
 * Drives a manual card-entry screen with card number, expiry, CVC, a save-card switch and a bottom
 * action button, and shows validation state on those fields. onCreate builds the presenter, then
 * onCreateView inflates the layout and, through the presenter's view reference, runs restoreState,
 * initViews, fillCardDetails and onFormReady in that order. Text watchers and focus listeners on
 * the three fields report to the presenter, which calls back into validateField, setCardScheme,
 * setButtonEnabled and the other view methods. Fields are resolved from resource ids by
 * getFieldView. onResume reapplies theme colors, and the host activity supplies order info and
 * receives the registering and scan-enabled calls.
 */
package app.card.manualentry;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import eu.quamera.pia.PiaInterfaceConfiguration;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.R;
import eu.quamera.pia.card.CardScheme;
import eu.quamera.pia.cardio.CreditCard;
import eu.quamera.pia.ui.custom.PiaButton;
import eu.quamera.pia.ui.custom.PiaTextView;
import eu.quamera.pia.ui.themes.PiaTheme;
import eu.quamera.pia.utils.StringUtils;
import eu.quamera.pia.utils.validator.PayButtonTextLabelOption;

import java.util.Locale;

import app.sdk.internal.ui.base.BaseCardFragment;
import app.sdk.internal.ui.base.BasePresenter;
import app.sdk.internal.ui.card.CardType;
import app.card.process.CardProcessView;
import app.sdk.internal.common.FieldStyles;
import app.sdk.internal.common.PiaMode;
import app.sdk.internal.common.watcher.CardNumberTextWatcher;
import util.cvc.CvcInputListener;
import util.cvc.CvcTextWatcher;
import app.sdk.internal.common.watcher.ExpiryDateTextWatcher;

public class ManualEntryFragment extends BaseCardFragment implements ManualEntryView {

    /**
     * Key read by restoreState from either the saved state or the fragment arguments, and written
     * by onSaveInstanceState.
     */
    private static final String BUNDLE_DETECTED_CREDIT_CARD = "BUNDLE_DETECTED_CREDIT_CARD";

    /**
     * Set in onAttach only when the activity implements CardProcessView and stays null otherwise;
     * onFormReady checks for null, while the button click and the pay-mode label in initViews call
     * it directly.
     */
    public CardProcessView host;


    // Views
    public EditText cardNumberEdit;
    public EditText expiryDateEdit;
    public EditText cvcEdit;
    /**
     * Found by the same id, R.id.cvc_tv, as cvcLabel, so both fields refer to one view:
     * setCardScheme rewrites its text and onResume colors it.
     */
    public TextView securityCodeLabel;
    public PiaButton actionButton;
    public SwitchCompat saveCardSwitch;
    /**
     * Kept as a field so setCardScheme can change its cvcLength when the detected card type
     * changes.
     */
    public CvcTextWatcher cvcTextWatcher;
    public LinearLayout saveCardCheckLayout;
    public RelativeLayout cardFormLayout;
    public PiaTextView saveCardText;
    public PiaTextView cardNumberLabel;
    public PiaTextView expiryDateLabel;
    public PiaTextView cvcLabel;

    /**
     * Declared as the contract type but cast in many places to ManualEntryPresenter,
     * CvcInputListener and View.OnFocusChangeListener, so the object made in onCreate must be all
     * of these.
     */
    public ManualEntryPresenterContract presenter;

    // Model
    public CreditCard detectedCard;


     /* ************************************************************************** */
     /* **************************** LIFECYCLE ***********************************/
     /* ************************************************************************** */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof CardProcessView) {
            host = (CardProcessView) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, which casts and uses it at once.
        presenter = new ManualEntryPresenter(this);
    }

    @Override
    public BasePresenter getPresenter() {
        return presenter;
    }

    @Override
    public Context getActivityContext() {
        return getActivity();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Saved state takes priority over arguments, so a recreated fragment reads the card stored
        // by onSaveInstanceState instead of the original argument.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (bundle != null) {
            detectedCard = bundle.getParcelable(BUNDLE_DETECTED_CREDIT_CARD);
        }
    }

    @Override
    public void initViews(View view) {
        // ADJUST_PAN pans the window to keep the focused field visible instead of resizing the
        // layout under the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        securityCodeLabel = view.findViewById(R.id.cvc_tv);
        // With no number entered yet the label is built from CardType.toLabel(null); setCardScheme
        // replaces it once a type is known.
        securityCodeLabel.setText(String.format(getString(R.string.pia_security_code), CardType.toLabel(null)));
        saveCardCheckLayout = view.findViewById(R.id.save_card_check_layout);
        saveCardText = view.findViewById(R.id.save_card_text);
        cardNumberLabel = view.findViewById(R.id.card_number_label_tv);
        expiryDateLabel = view.findViewById(R.id.expiry_date_tv);
        cvcLabel = view.findViewById(R.id.cvc_tv);
        saveCardSwitch = view.findViewById(R.id.save_card_check_box);
        cardFormLayout = view.findViewById(R.id.card_form_rl);
        cardNumberEdit = view.findViewById(R.id.card_number_et);
        // Selection actions on the card number go through CardNumberActionModeCallback, and the
        // next line makes its text not selectable.
        cardNumberEdit.setCustomSelectionActionModeCallback(new CardNumberActionModeCallback(this));
        cardNumberEdit.setTextIsSelectable(false);

        // Autofill hints exist only from API 26 (Android O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            cardNumberEdit.setAutofillHints("creditCardNumber");
        }
        // The watcher reports to the presenter and is also given the field it watches.
        cardNumberEdit.addTextChangedListener(new CardNumberTextWatcher((CvcInputListener) presenter, cardNumberEdit));
        cardNumberEdit.setOnFocusChangeListener((View.OnFocusChangeListener) presenter);

        actionButton = view.findViewById(R.id.action_button);
        ((ManualEntryPresenter) presenter).updateButton(actionButton, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Each margin falls back to 0 when the configuration returns null; the top margin is
        // always 0 and the button is pinned to the parent's bottom.
        int left = 0;
        int right = 0;
        int bottom = 0;
        if(PiaInterfaceConfiguration.getInstance().getActionButtonLeftMargin()!=null){
            left = PiaInterfaceConfiguration.getInstance().getActionButtonLeftMargin();
        }
        if(PiaInterfaceConfiguration.getInstance().getActionButtonRightMargin()!=null){
            right = PiaInterfaceConfiguration.getInstance().getActionButtonRightMargin();
        }
        if(PiaInterfaceConfiguration.getInstance().getActionButtonBottomMargin()!=null){
            bottom = PiaInterfaceConfiguration.getInstance().getActionButtonBottomMargin();
        }
        params.setMargins(left, 0, right, bottom);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        actionButton.setLayoutParams(params);
        expiryDateEdit = view.findViewById(R.id.expiry_date_et);
        expiryDateEdit.addTextChangedListener(new ExpiryDateTextWatcher((CvcInputListener) presenter));
        expiryDateEdit.setOnFocusChangeListener((View.OnFocusChangeListener) presenter);

        cvcEdit = view.findViewById(R.id.cvc_et);
        cvcTextWatcher = new CvcTextWatcher((CvcInputListener) presenter);
        cvcEdit.addTextChangedListener(cvcTextWatcher);
        cvcEdit.setOnFocusChangeListener((View.OnFocusChangeListener) presenter);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button right after showRegistering makes further taps do nothing
                // until the presenter enables it again.
                if (actionButton.isEnabled()) {
                    host.showRegistering();
                    actionButton.setEnabled(false);
                }
            }
        });

        // Hides both the CVC label and field, but the CVC watcher and focus listener stay
        // attached.
        if ( ! FieldStyles.showCvc) {
            view.findViewById(R.id.cvc_tv).setVisibility(View.GONE);
            view.findViewById(R.id.cvc_et).setVisibility(View.GONE);
        }

        // Save-card mode hides the switch and uses the save label; other modes show or hide the
        // switch from configuration and put amount and currency on the button.
        if (PiaSDK.getInstance().getPiaMode() == PiaMode.SAVE_CARD) {
            saveCardCheckLayout.setVisibility(View.GONE);
            actionButton.setText(getString(R.string.pia_save_card_btn));
        } else {
            if (PiaInterfaceConfiguration.getInstance().isDisableSaveCardOption()) {
                saveCardCheckLayout.setVisibility(View.GONE);
            } else {
                saveCardCheckLayout.setVisibility(View.VISIBLE);
            }

            int pay = R.string.pia_pay_btn_amount_and_currency;

            // Any option other than PAY selects the reserve label.
            if (PiaInterfaceConfiguration.getInstance().getPayButtonText() != PayButtonTextLabelOption.PAY)
                pay = R.string.pia_reserve_btn_amount_and_currency;
            // The amount and currency from the host's order info fill the format string, so the
            // host must be set in this mode.
            actionButton.setText(String.format(getString(pay), host.getOrderInfo().getAmount(), host.getOrderInfo().getCurrency()));
            saveCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    updateSwitchColors(isChecked);
                }
            });
            // Called after the listener is registered, so if the default changes the checked state
            // the listener applies the matching colors; onResume also applies them.
            saveCardSwitch.setChecked(PiaInterfaceConfiguration.getInstance().isSaveCardSwitchDefault());
        }
        // Replaces the layout's save-card text only when a spannable text is configured.
        if(PiaInterfaceConfiguration.getInstance().getSpannableSaveCardText()!=null){
            saveCardText.setText(PiaInterfaceConfiguration.getInstance().getSpannableSaveCardText());
        }
        // Casts the card number background to GradientDrawable and gives it the themed border as
        // if focused.
        highlightField(cardNumberEdit, true);
    }

    @Override
    public void hideKeyboard() {
        final Activity activity = getActivity();
        // Nothing is hidden when no view currently has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The thumb always gets the thumb color; the track gets the on or off tint depending on
     * isChecked, both applied with MULTIPLY.
     */
    public final void updateSwitchColors(boolean isChecked) {
        saveCardSwitch.getThumbDrawable().setColorFilter(PiaTheme.getUiTheme(getActivity()).getSwitchThumbColor(), PorterDuff.Mode.MULTIPLY);
        if (isChecked) {
            saveCardSwitch.getTrackDrawable().setColorFilter(PiaTheme.getUiTheme(getActivity()).getSwitchOnTintColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            saveCardSwitch.getTrackDrawable().setColorFilter(PiaTheme.getUiTheme(getActivity()).getSwitchOffTintColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =inflater.inflate(R.layout.pia_fragment_manual_entry, container, false);
        ManualEntryPresenter manualEntryPresenter = (ManualEntryPresenter) presenter;
        // restoreState must run before fillCardDetails, since fillCardDetails reads the
        // detectedCard it sets.
        manualEntryPresenter.view.restoreState(savedInstanceState);
        manualEntryPresenter.view.initViews(root);
        manualEntryPresenter.view.fillCardDetails();
        manualEntryPresenter.view.onFormReady();
        return root;
    }

    @Override
    public void fillCardDetails() {
        if (detectedCard != null) {

            // An empty formatted number clears the field; otherwise the first three characters are
            // set and the rest appended, so the card number watcher sees two separate text
            // changes.
            if(!detectedCard.getFormattedCardNumber().isEmpty()) {

                String firstDigits = StringUtils.safeSubString(detectedCard.getFormattedCardNumber(), 0, 3);

                String lastDigits = StringUtils.safeSubString(detectedCard.getFormattedCardNumber(), 3,
                        detectedCard.getFormattedCardNumber().length());

                cardNumberEdit.setText(firstDigits);

                cardNumberEdit.append(lastDigits);

            } else cardNumberEdit.setText("");

            // Both fields must be non-zero and have two digits, the month padded with a zero. For
            // example, month 12 with year 27 gives "12/27" and month 5 gives "05/27"; otherwise only
            // the hint is shown.
            if((detectedCard.expiryMonth!=0 && detectedCard.expiryYear!=0) && (String.format("%02d", detectedCard.expiryMonth).matches("^[0-9]{2}$")
                    && String.valueOf(detectedCard.expiryYear).matches("^[0-9]{2}$"))){
                // The year is inserted without padding, so a four-digit year such as 2027 fails
                // the check above and leaves only the hint.
                expiryDateEdit.setText(String.format("%02d/%s", detectedCard.expiryMonth, detectedCard.expiryYear));
            } else {
                expiryDateEdit.setHint(getString(R.string.pia_hint_expiry_date));
            }
            // The CVC is always cleared, even when a card was detected.
            cvcEdit.setText("");
        }
    }

    @Override
    public void refreshCvcError() {
        // Only a field that already shows an error is rewritten, so the message follows the CVC
        // length of the current card type.
        if (cvcEdit != null && cvcEdit.getError() != null) {
            String errorMessage = getCvcErrorMessage();
            cvcEdit.setError(errorMessage);
            cvcEdit.setBackground(((ManualEntryPresenter) presenter).getFieldBackground(false, cvcEdit.getHeight()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Switch colors are only applied outside save-card mode, where the switch is shown.
        if (PiaSDK.getInstance().getPiaMode() != PiaMode.SAVE_CARD) {
            updateSwitchColors(saveCardSwitch.isChecked());
        }
        saveCardText.setTextColor(PiaTheme.getUiTheme(getActivity()).getLabelTextColor());
        cardNumberLabel.setTextColor(PiaTheme.getUiTheme(getActivity()).getLabelTextColor());
        expiryDateLabel.setTextColor(PiaTheme.getUiTheme(getActivity()).getLabelTextColor());
        cvcLabel.setTextColor(PiaTheme.getUiTheme(getActivity()).getLabelTextColor());

        cardFormLayout.setBackgroundColor(PiaTheme.getUiTheme(getActivity()).getBackgroundColor());
        styleField(cardNumberEdit);
        styleField(expiryDateEdit);
        styleField(cvcEdit);

        actionButton.setTextColor(PiaTheme.getUiTheme(getActivity()).getButtonTextColor());
        // SRC_IN replaces the background's color with the theme's button color while keeping its
        // shape and transparency.
        Drawable bg = actionButton.getBackground();
        bg.setColorFilter(PiaTheme.getUiTheme(getActivity()).getButtonBackgroundColor(), PorterDuff.Mode.SRC_IN);
        actionButton.setBackground(bg);

    }

    public final void styleField(EditText editText) {
        editText.setTextColor(PiaTheme.getUiTheme(getActivity()).getTextFieldTextColor());
        // Assumes the field's background is a GradientDrawable, or null, in which case a new one
        // is made.
        GradientDrawable bg = (GradientDrawable) editText.getBackground();
        if (bg == null) {
            bg = new GradientDrawable();
        }

        bg.setCornerRadius(3);
        bg.setColor(PiaTheme.getUiTheme(getActivity()).getTextFieldBackgroundColor());
        bg.setStroke(3, PiaTheme.getUiTheme(getActivity()).getTextFieldBorderColor());

        if (PiaInterfaceConfiguration.getInstance().getFieldRoundCorner() != null) {
            // Measuring with 0,0 (unspecified size) gives a height before layout, which
            // withRoundCorner needs to compute the corner.
            editText.measure(0,0);
            final int height = editText.getMeasuredHeight();
            bg = FieldStyles.withRoundCorner(bg, height, PiaInterfaceConfiguration.getInstance().getFieldRoundCorner());
        }

        editText.setBackground(bg);
        editText.setHintTextColor(PiaTheme.getUiTheme(getActivity()).getTextFieldHintColor());
    }

    @Override
    public void validateField(int fieldId, boolean isValid) {
        // getFieldView returns null for any other id, and the field is used here without a check.
        EditText field = getFieldView(fieldId);
        // The background is cleared first and replaced at the end with the presenter's background
        // for the valid or invalid state.
        field.setBackground(null);
        if (isValid) {
            field.setError(null);
        } else {
            // An invalid card number takes one of three branches: an excluded scheme shows the
            // not-supported message and its icon, a type the presenter disallows in save-card mode
            // shows the save message, and anything else gets the generic invalid-number error.
            if (fieldId == R.id.card_number_et) {
                CardType cardType = CardType.fromNumber(StringUtils.cleanPatternFromContent(field.getText().toString()));
                if (CardScheme.Companion.excludesCard(cardType)) {
                    showErrorMessage(R.string.pia_validation_msg_not_supported_card_number);
                    setCardScheme(cardType);
                } else if (PiaSDK.getInstance().getPiaMode() == PiaMode.SAVE_CARD && !((ManualEntryPresenter) presenter).isCardAllowed(cardType)) {
                    showErrorMessage(R.string.pia_validation_msg_save_maestro_not_supported);
                    setCardScheme(cardType);
                } else {
                    String errorMessage = getString(R.string.pia_validation_msg_invalid_card_number);
                    field.setError(errorMessage);
                }
            } else if (fieldId == R.id.expiry_date_et) {
                String errorMessage = getString(R.string.pia_validation_msg_invalid_expiry_date);
                field.setError(errorMessage);
            } else if (fieldId == R.id.cvc_et) {
                String errorMessage = getCvcErrorMessage();
                field.setError(errorMessage);
            }
        }
        field.setBackground(((ManualEntryPresenter) presenter).getFieldBackground(isValid, field.getHeight()));
    }

    public final String getCvcErrorMessage() {
        // Formatting characters are removed from the number before the type is detected; a
        // supported type puts its CVC length into the message with Locale.ENGLISH, for example 3
        // or 4.
        CardType cardType = CardType.fromNumber(StringUtils.cleanPatternFromContent(cardNumberEdit.getText().toString()));
        if (cardType != CardType.NOT_SUPPORTED_CREDIT_CARD) {
            return String.format(
                    Locale.ENGLISH,
                    getString(R.string.pia_validation_msg_invalid_cvc),
                    cardType.cvcLength()
            );
        } else {
            return getString(R.string.pia_validation_msg_invalid_cvc_not_supported_type);
        }
    }

    @Override
    public void setCardScheme(CardType cardType) {
        if (cardType != CardType.NOT_SUPPORTED_CREDIT_CARD) {
            setCardIcon(null);
            setCardIcon(ContextCompat.getDrawable(getActivity(), cardType.iconResId));
        }
        else setCardIcon(null);


        // The watcher's length and the hint follow the type: length 4 with a non-empty number
        // shows the 4-digit hint, while an empty number always shows the 3-digit hint.
        cvcTextWatcher.cvcLength = cardType.cvcLength();
        if (cardType.cvcLength() != 3 && !cardNumberEdit.getText().toString().isEmpty()) {
            cvcEdit.setHint(getString(R.string.pia_hint_cvc_length_4));
        } else {
            cvcEdit.setHint(getString(R.string.pia_hint_cvc_length_3));
        }
        securityCodeLabel.setText(String.format(getString(R.string.pia_security_code), CardType.toLabel(cardType)));
    }

    @Override
    public void highlightField(EditText et, boolean hasFocus) {
        if (et != null) {
            // Casts the background to GradientDrawable; without focus the drawable is set back
            // unchanged, so the border is only drawn on focus.
            GradientDrawable gd = (GradientDrawable) et.getBackground();
            if (hasFocus) {
                gd.setStroke(3, PiaTheme.getUiTheme(getActivity()).getTextFieldBorderColor());
            }
            et.setBackground(gd);
        }
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
        ((ManualEntryPresenter) presenter).updateButton(actionButton, enabled);
    }

    @Override
    public void setSaveCardEnabled(boolean enabled) {
        // When disabled, the switch stops taking taps and is unchecked; that can fire the
        // listener, which recolors the thumb, so both drawables are then set to the off tint.
        saveCardSwitch.setClickable(enabled);
        if (enabled) {
            updateSwitchColors(saveCardSwitch.isChecked());
        } else {
            saveCardSwitch.setChecked(false);
            saveCardSwitch.getTrackDrawable().setColorFilter(PiaTheme.getUiTheme(getActivity()).getSwitchOffTintColor(), PorterDuff.Mode.MULTIPLY);
            saveCardSwitch.getThumbDrawable().setColorFilter(PiaTheme.getUiTheme(getActivity()).getSwitchOffTintColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void updateFieldBackground(int fieldId) {
        EditText field = getFieldView(fieldId);
        // Clears any error and builds a new background, using the configured corner value directly
        // or 3, with no measuring as in styleField.
        field.setError(null);
        field.setBackground(null);
        ManualEntryPresenter manualEntryPresenter = (ManualEntryPresenter) presenter;
        boolean hasFocus = field.hasFocus();
        // Plain field background; the border is only drawn while the field has focus
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(PiaInterfaceConfiguration.getInstance().getFieldRoundCorner() == null ? 3.0F
                : PiaInterfaceConfiguration.getInstance().getFieldRoundCorner().intValue());
        background.setColor(PiaTheme.getUiTheme(manualEntryPresenter.view.getActivityContext()).getTextFieldBackgroundColor());
        if (hasFocus) {
            background.setStroke(3, PiaTheme.getUiTheme(manualEntryPresenter.view.getActivityContext()).getTextFieldBorderColor());
        }
        field.setBackground(background);
    }

    @Override
    public void showErrorMessage(int errorMsgResId) {
        // Always targets the card number field, whatever the message.
        EditText field = getFieldView(R.id.card_number_et);
        String errorMessage = getString(errorMsgResId);
        field.setError(errorMessage);
        field.setBackground(((ManualEntryPresenter) presenter).getFieldBackground(false, field.getHeight()));
    }

    @Override
    public void focusField(int fieldId) {
        getFieldView(fieldId).requestFocus();
    }

    @Override
    public String getFieldText(int fieldId) {
        return getFieldView(fieldId).getText().toString();
    }

    /**
     * Maps the three field ids to their views; any other id gives null, which callers do not
     * check.
     */
    public final EditText getFieldView(int fieldId) {
        if (fieldId == R.id.cvc_et) {
            return cvcEdit;
        } else if (fieldId == R.id.expiry_date_et) {
            return expiryDateEdit;
        } else if (fieldId == R.id.card_number_et) {
            return cardNumberEdit;
        }
        return null;
    }

    @Override
    public void onFormReady() {
        // Scanning is enabled only after the form has been built and filled.
        if (host != null) {
            host.setScanEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The detected card is stored under the same key that restoreState reads on recreation.
        outState.putParcelable(BUNDLE_DETECTED_CREDIT_CARD, detectedCard);
        super.onSaveInstanceState(outState);

    }

    public final void setCardIcon(Drawable icon) {
        cardNumberEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }
}

package eu.quamera.pia;

import android.graphics.Typeface;

import eu.quamera.pia.utils.validator.PayButtonTextLabelOption;

/**
 * How the merchant wants the SDK screens laid out and labelled. A null value means the screen's
 * own default.
 */
public class PiaInterfaceConfiguration {

    /**
     * One shared instance. getInstance is synchronized, so concurrent first calls get the same
     * object.
     */
    private static PiaInterfaceConfiguration instance;

    private Integer actionButtonLeftMargin;
    private Integer actionButtonRightMargin;
    private Integer actionButtonBottomMargin;
    private Integer fieldRoundCorner;
    private Typeface labelFont;
    private CharSequence spannableSaveCardText;
    /**
     * Defaults to PAY. The other object settings stay null until set, and the booleans start
     * false.
     */
    private PayButtonTextLabelOption payButtonText = PayButtonTextLabelOption.PAY;
    private boolean disableSaveCardOption;
    private boolean saveCardSwitchDefault;
    private boolean skipConfirmationSelected;

    public static synchronized PiaInterfaceConfiguration getInstance() {
        if (instance == null) {
            instance = new PiaInterfaceConfiguration();
        }
        return instance;
    }

    public Integer getActionButtonLeftMargin() {
        return actionButtonLeftMargin;
    }

    public Integer getActionButtonRightMargin() {
        return actionButtonRightMargin;
    }

    public Integer getActionButtonBottomMargin() {
        return actionButtonBottomMargin;
    }

    public Integer getFieldRoundCorner() {
        return fieldRoundCorner;
    }

    public Typeface getLabelFont() {
        return labelFont;
    }

    public CharSequence getSpannableSaveCardText() {
        return spannableSaveCardText;
    }

    public PayButtonTextLabelOption getPayButtonText() {
        return payButtonText;
    }

    public boolean isDisableSaveCardOption() {
        return disableSaveCardOption;
    }

    public boolean isSaveCardSwitchDefault() {
        return saveCardSwitchDefault;
    }

    public boolean isSkipConfirmationSelected() {
        return skipConfirmationSelected;
    }

    // Setters of the settings a merchant sets for the card screens

    public void setPayButtonText(PayButtonTextLabelOption payButtonText) {
        this.payButtonText = payButtonText;
    }

    /** With no CVC to ask, the stored-card payment starts without a tap on pay. */
    public void setSkipConfirmationSelected(boolean skipConfirmationSelected) {
        this.skipConfirmationSelected = skipConfirmationSelected;
    }
}

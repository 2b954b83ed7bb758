package eu.quamera.pia;

import android.graphics.Typeface;

import eu.quamera.pia.utils.validator.PayButtonTextLabelOption;

/**
 * How the merchant wants the SDK screens laid out and labelled. A null value means the screen's
 * own default.
 */
public class PiaInterfaceConfiguration {

    private static PiaInterfaceConfiguration instance;

    private Integer actionButtonLeftMargin;
    private Integer actionButtonRightMargin;
    private Integer actionButtonBottomMargin;
    private Integer fieldRoundCorner;
    private Typeface labelFont;
    private CharSequence spannableSaveCardText;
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

    // Setters, one per setting

    public void setActionButtonLeftMargin(Integer actionButtonLeftMargin) {
        this.actionButtonLeftMargin = actionButtonLeftMargin;
    }

    public void setActionButtonRightMargin(Integer actionButtonRightMargin) {
        this.actionButtonRightMargin = actionButtonRightMargin;
    }

    public void setActionButtonBottomMargin(Integer actionButtonBottomMargin) {
        this.actionButtonBottomMargin = actionButtonBottomMargin;
    }

    public void setFieldRoundCorner(Integer fieldRoundCorner) {
        this.fieldRoundCorner = fieldRoundCorner;
    }

    public void setLabelFont(Typeface labelFont) {
        this.labelFont = labelFont;
    }

    public void setSpannableSaveCardText(CharSequence spannableSaveCardText) {
        this.spannableSaveCardText = spannableSaveCardText;
    }

    public void setPayButtonText(PayButtonTextLabelOption payButtonText) {
        this.payButtonText = payButtonText;
    }

    public void setDisableSaveCardOption(boolean disableSaveCardOption) {
        this.disableSaveCardOption = disableSaveCardOption;
    }

    public void setSaveCardSwitchDefault(boolean saveCardSwitchDefault) {
        this.saveCardSwitchDefault = saveCardSwitchDefault;
    }

    /** With no CVC to ask, the stored-card payment starts without a tap on pay. */
    public void setSkipConfirmationSelected(boolean skipConfirmationSelected) {
        this.skipConfirmationSelected = skipConfirmationSelected;
    }
}

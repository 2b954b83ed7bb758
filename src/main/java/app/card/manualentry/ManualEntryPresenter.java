package app.card.manualentry;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.sdk.internal.common.FieldStyles;
import app.sdk.internal.ui.base.BaseProcessView;
import app.sdk.internal.ui.card.CardType;
import eu.quamera.pia.PiaInterfaceConfiguration;
import eu.quamera.pia.ui.themes.PiaSDKTheme;
import eu.quamera.pia.ui.themes.PiaTheme;
import util.cvc.CvcInputListener;

/**
 * Drives the card form. The field rules (card number, expiry, CVC) come with the card payment
 * issue; this part styles the fields and the button.
 */
public class ManualEntryPresenter implements ManualEntryPresenterContract, CvcInputListener, View.OnFocusChangeListener {

    public ManualEntryView view;

    public ManualEntryPresenter(ManualEntryView view) {
        this.view = view;
    }

    @Override
    public void attachView(BaseProcessView view) {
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
        PiaSDKTheme theme = PiaTheme.getUiTheme(view.getActivityContext());
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(3);
        background.setColor(theme.getTextFieldBackgroundColor());
        background.setStroke(3, valid ? theme.getTextFieldSuccessColor() : theme.getTextFieldErrorColor());
        return FieldStyles.withRoundCorner(background, height, PiaInterfaceConfiguration.getInstance().getFieldRoundCorner());
    }

    /** Maestro cards cannot be saved. */
    public boolean isCardAllowed(CardType cardType) {
        return cardType != CardType.MAESTRO;
    }

    @Override
    public void onFocusChange(View field, boolean hasFocus) {
        if (view != null && field instanceof EditText) {
            view.highlightField((EditText) field, hasFocus);
        }
    }

    @Override
    public void onCvcTextChanged(String cvc) {
    }

    @Override
    public void onCvcLengthChanged(int length) {
    }

    @Override
    public void onCvcCleared() {
    }

    @Override
    public void onSubmit() {
    }
}

/*
 * The presenter addresses the card form's fields by resource id. It reads their text through
 * getFieldText, marks a result with validateField, resets a field to neutral with
 * updateFieldBackground and moves on with focusField.
 */
package app.card.manualentry;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.sdk.internal.ui.base.BaseProcessView;
import app.sdk.internal.ui.card.CardType;

/**
 * The card form, as its presenter drives it.
 */
public interface ManualEntryView extends BaseProcessView {
    Context getActivityContext();

    void restoreState(Bundle savedInstanceState);

    void initViews(View view);

    void hideKeyboard();

    void fillCardDetails();

    void refreshCvcError();

    void validateField(int fieldId, boolean isValid);

    void setCardScheme(CardType cardType);

    void highlightField(EditText field, boolean hasFocus);

    void setButtonEnabled(boolean enabled);

    void setSaveCardEnabled(boolean enabled);

    void updateFieldBackground(int fieldId);

    void showErrorMessage(int errorMsgResId);

    void focusField(int fieldId);

    /**
     * For the card number this may include grouping spaces, which the presenter strips itself.
     */
    String getFieldText(int fieldId);

    void onFormReady();
}

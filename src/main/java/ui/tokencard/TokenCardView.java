/*
 * Calls the token-card presenter and fragment make on the view: loading and binding the card,
 * updating the host, reporting CVC validity, restyling the field, and toggling pay.
 */
package ui.tokencard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.sdk.internal.ui.base.BaseProcessView;

public interface TokenCardView extends BaseProcessView {
    void notifyHost();

    void loadCardInfo(Bundle state);

    void bindViews(View fragmentView);

    void showCvcValidity(boolean valid);

    Context getHostContext();

    void hideKeyboard();

    void setPayEnabled(boolean value);

    void refreshFieldBackground();

    String getCvcText();
}

/*
 * Keeps CVC validation state for the token-card screen and pushes it to the view. Each text change
 * revalidates the code, rebuilds the field background and enables or disables pay. onSubmit
 * revalidates the field's full text, hides the keyboard on success and shows the result on the
 * field.
 */
package ui.tokencard;

import android.widget.Button;

import eu.quamera.pia.data.model.TokenCardInfo;

import app.sdk.internal.ui.base.BaseProcessView;
import util.cvc.CvcInputListener;
import util.validation.CvcValidator;

public class TokenCardPresenterImpl implements TokenCardPresenter, CvcInputListener {

    public CvcValidator validator;

    public String lastCvc;
    /**
     * The last validation result, which starts false; the fragment's editor action reads it.
     */
    public boolean cvcValid = false;
    public TokenCardView view;
    public TokenCardInfo cardInfo;


    public TokenCardPresenterImpl(TokenCardView view) {
       this.view = view;
       validator = new CvcValidator();
    }

    @Override
    public void attachView(BaseProcessView view) {
        this.view = (TokenCardView) view;
    }

    @Override
    public void detach() {
        view = null;
    }

    @Override
    public void onCvcTextChanged(String cvc) {
        cvcValid = validator.isValid(cvc);
        view.refreshFieldBackground();
        view.setPayEnabled(cvcValid);
    }

    @Override
    public void onCvcLengthChanged(int length) {
      //nop
    }

    @Override
    public void onCvcCleared() {
       //nop
    }

    @Override
    public void onSubmit() {
        cvcValid = validator.isValid(view.getCvcText());
        if(cvcValid) {
            view.hideKeyboard();
        }
        view.showCvcValidity(cvcValid);
        view.setPayEnabled(cvcValid);
    }

    public void setButtonState(Button btn, boolean enableFlag) {
        // After detach clears the view, button changes are ignored.
        if (view == null) {
            return;
        }

        if (btn != null) {
            // A disabled button is drawn at half opacity.
            btn.setAlpha(enableFlag ? 1f : 0.5f);
            btn.setEnabled(enableFlag);
        }
    }
}

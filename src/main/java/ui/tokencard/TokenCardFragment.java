/*
 * Shows one saved card with its scheme logo, masked number and expiry state, and lets the user pay
 * with it, after CVC entry or device credential confirmation where the card requires it. onAttach
 * stores the host activity and onCreate builds the presenter. onCreateView then loads the card,
 * binds the views and updates the host's scan setting, in that order because binding reads both
 * the card and the host. The presenter holds CVC validity and sets the pay button state, while the
 * fragment owns every view. Credential confirmation runs in another activity: requestDeviceAuth
 * sets flags, onActivityResult records the outcome, and onResume acts on it.
 */
package ui.tokencard;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.sdk.internal.ui.base.BaseCardFragment;
import app.sdk.internal.ui.base.BasePresenter;
import app.card.process.CardProcessView;
import ui.scheme.CardScheme;
import app.sdk.internal.common.FieldStyles;
import util.cvc.CvcInputListener;
import util.cvc.CvcTextWatcher;

import eu.quamera.pia.PiaInterfaceConfiguration;
import eu.quamera.pia.R;
import eu.quamera.pia.data.model.TokenCardInfo;
import eu.quamera.pia.ui.custom.PiaButton;
import eu.quamera.pia.ui.custom.PiaTextView;
import eu.quamera.pia.ui.themes.PiaTheme;
import eu.quamera.pia.utils.validator.PayButtonTextLabelOption;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TokenCardFragment extends BaseCardFragment implements TokenCardView {

    /**
     * Result of comparing the card's expiry with now: zero or fewer days left is EXPIRED, up to 60
     * days is EXPIRES_SOON, and more is VALID.
     */
    public enum ExpiryStatus {
        EXPIRED,
        EXPIRES_SOON,
        VALID
    }

    /**
     * Marks the credential-confirmation result in onActivityResult; results with other codes go to
     * the superclass.
     */
    private static final int KEYGUARD_REQUEST_CODE = 201;

    /**
     * Must stay a TokenCardPresenterImpl, because many methods here cast it back to that class.
     */
    public TokenCardPresenter presenter;
    public TokenCardInfo cardInfo;
    /**
     * Set in onAttach only when the activity implements CardProcessView; bindViews and
     * requestDeviceAuth need it to be non-null.
     */
    public CardProcessView host;
    public LinearLayout secCodeLayout;
    public EditText cvcEditText;
    public PiaButton payButton;
    public LinearLayout backgroundLayout;
    /**
     * Outcome of the last credential confirmation, written by onActivityResult and read in
     * onResume.
     */
    public boolean authSucceeded = false;
    /**
     * True from launching credential confirmation until onResume handles the return.
     */
    public boolean awaitingAuth = false;
    /**
     * Set by the lock-screen dialog's settings action before it opens password setup; onResume
     * clears it and re-enables pay if the device is now secure.
     */
    public boolean keyguardPending = false;
    public PiaTextView expiresLabel;
    public PiaTextView expiryDateText;
    public PiaTextView cvcInfoText;
    public PiaTextView maskedCardText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View thisFragmentView = inflater.inflate(R.layout.pia_fragment_tokenized_card, container, false);
        TokenCardPresenterImpl presenterImpl = (TokenCardPresenterImpl) this.presenter;
        // The presenter's view reference is this fragment, set in onCreate. loadCardInfo must come
        // first, because bindViews reads cardInfo and the presenter's card, and it needs the
        // validator rule set there.
        presenterImpl.view.loadCardInfo(savedInstanceState);
        presenterImpl.view.bindViews(thisFragmentView);
        presenterImpl.view.notifyHost();

        return thisFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Theme colors are reapplied on every resume, using the views that bindViews assigned.
        backgroundLayout.setBackgroundColor(PiaTheme.getUiTheme(getActivity()).getBackgroundColor());
        secCodeLayout.setBackgroundColor(PiaTheme.getUiTheme(getActivity()).getBackgroundColor());
        maskedCardText.setTextColor(Color.WHITE);
        expiryDateText.setTextColor(Color.WHITE);
        expiresLabel.setTextColor(Color.WHITE);
        cvcInfoText.setTextColor(PiaTheme.getUiTheme(getActivity()).getLabelTextColor());
        //style edittext
        GradientDrawable shape = (GradientDrawable) cvcEditText.getBackground();
        // The cast requires the field's background to be a GradientDrawable.
        shape.setColor(PiaTheme.getUiTheme(getActivity()).getTextFieldBackgroundColor()); //background color
        cvcEditText.setTextColor(PiaTheme.getUiTheme(getActivity()).getTextFieldTextColor());
        cvcEditText.setHintTextColor(PiaTheme.getUiTheme(getActivity()).getTextFieldHintColor());
        cvcEditText.setBackground(shape);
        //style button
        payButton.setTextColor(PiaTheme.getUiTheme(getActivity()).getButtonTextColor());
        Drawable btnDrawable = payButton.getBackground();
        // SRC_IN keeps the drawable's shape and alpha but paints it entirely in the theme's button
        // color.
        btnDrawable.setColorFilter(PiaTheme.getUiTheme(getContext()).getButtonBackgroundColor(), PorterDuff.Mode.SRC_IN);
        payButton.setBackground(btnDrawable);

        // Only the credential path sets awaitingAuth, so this branch runs on the first resume
        // after confirmation returns, and clearing the flag keeps later resumes from repeating it.
        if (cardInfo.isSystemAuthRequired() && awaitingAuth) {
            // returning from the device credential screen
            awaitingAuth = false;

            // The activity result arrives before this resume, so authSucceeded is already set. On
            // success the host moves to registering; otherwise pay stays disabled and an OK-only
            // dialog explains that the check was not completed.
            if (authSucceeded) {
                ((TokenCardPresenterImpl) presenter).setButtonState(payButton, true);

                host.showRegistering();
            } else {
                ((TokenCardPresenterImpl) presenter).setButtonState(payButton, false);

                //the device credential confirmation was not completed
                showDialog(getString(R.string.pia_sec_verification_not_complete), getString(R.string.pia_failed_attempt_lock_screen),
                        getString(R.string.pia_alert_ok_action), null, new NoOpDialogCallback(this));
            }
        } else if (keyguardPending) {
            // returning from the lock screen setup
            keyguardPending = false;

            // Checks again for a secure lock screen. If the user came back without setting one,
            // pay stays disabled as the dialog callback left it.
            KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
                ((TokenCardPresenterImpl) presenter).setButtonState(payButton, true);
            }
        }
    }

    @Override
    public void bindViews(View fragmentView) {
        // Pan mode shifts the window so the focused CVC field stays visible above the keyboard,
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode
                        (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        cvcInfoText = fragmentView.findViewById(R.id.cvc_information_tv);
        secCodeLayout = fragmentView.findViewById(R.id.sec_code_layout);
        cvcEditText = fragmentView.findViewById(R.id.token_cvc_et);
        backgroundLayout = fragmentView.findViewById(R.id.background_ll);
        // Pay is disabled right after it is found; the expiry, CVC and configuration branches
        // below decide whether it gets enabled.
        payButton = fragmentView.findViewById(R.id.pay_button);
        ((TokenCardPresenterImpl) presenter).setButtonState(payButton, false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Each configured margin falls back to 0 when unset, and the top margin is always 0. For
        // example, left 16, right unset and bottom 8 give margins of 16, 0, 0 and 8.
        layoutParams.setMargins(PiaInterfaceConfiguration.getInstance().getActionButtonLeftMargin() == null?
                0: PiaInterfaceConfiguration.getInstance().getActionButtonLeftMargin(),
                0, PiaInterfaceConfiguration.getInstance().getActionButtonRightMargin() == null?
                0: PiaInterfaceConfiguration.getInstance().getActionButtonRightMargin(),
                PiaInterfaceConfiguration.getInstance().getActionButtonBottomMargin() == null?
                        0: PiaInterfaceConfiguration.getInstance().getActionButtonBottomMargin());

        payButton.setLayoutParams(layoutParams);

        Drawable background = secCodeLayout.getBackground();
        // Tints the CVC area's existing background with the theme's token-card CVC layout color.
        background.setTint(PiaTheme.getUiTheme(getActivity()).getTokenCardCVCLayoutBackgroundColor());

        expiresLabel = fragmentView.findViewById(R.id.label_expires);
        ImageView schemeLogo = fragmentView.findViewById(R.id.scheme_logo_img);
        expiryDateText = fragmentView.findViewById(R.id.expiry_date_tv);
        maskedCardText = fragmentView.findViewById(R.id.masked_card_tv);
        ImageView expiredErrorIcon = fragmentView.findViewById(R.id.expired_error_icon);
        // The card's scheme id selects the CardScheme that supplies the default logo, the CVC
        // length and the display name used below.
        CardScheme scheme = CardScheme.forScheme(cardInfo.getSchemeId());

        // A custom image resource on the card takes precedence over the scheme's default logo.
        int schemeLogoId = cardInfo.getCustomSchemeImageResourceID() == null? scheme.defaultImageRes
                :cardInfo.getCustomSchemeImageResourceID();
        schemeLogo.setImageResource(schemeLogoId);

        maskedCardText.setText(cardInfo.getDisplayTokenCard());
        cvcEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done or a hardware Enter key-down all show the current validity.
                // Returning true marks the action as handled, so the keyboard's default handling
                // does not run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        ||  (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    // show the current validation result
                    TokenCardPresenterImpl impl = (TokenCardPresenterImpl) presenter;
                    // Shows the presenter's stored result, updated on each text change, rather
                    // than validating the text again.
                    impl.view.showCvcValidity(impl.cvcValid);
                    return true;
                }
                return false;
            }
        });


        // The configured label option picks the pay or the reserve string, and either is a format
        // filled with the order's amount and currency.
        String textOnPayButton = getString(PiaInterfaceConfiguration.getInstance().getPayButtonText()
                == PayButtonTextLabelOption.PAY ? R.string.pia_pay_btn_amount_and_currency:
                R.string.pia_reserve_btn_amount_and_currency);
        payButton.setText(String.format(textOnPayButton, host.getOrderInfo().getAmount(), host.getOrderInfo().getCurrency()));

        // Starts as EXPIRED, so a missing card or missing expiry date counts as expired.
        ExpiryStatus expiryStatus = ExpiryStatus.EXPIRED;
        Calendar now;
        Calendar cardExpiryCal;
        double remainingDays;

        TokenCardPresenterImpl presenterImpl = (TokenCardPresenterImpl) presenter;
        if (presenterImpl.cardInfo != null && presenterImpl.cardInfo.getExpiryDate() != null) {
            // Parses the MM/yy text in the device locale, which yields the first day of that month
            // at midnight.
            DateFormat dateFormat = new SimpleDateFormat("MM/yy", Locale.getDefault());
            try {
                Date expiryDate = dateFormat.parse(presenterImpl.cardInfo.getExpiryDate());

                cardExpiryCal = Calendar.getInstance();
                cardExpiryCal.setTime(expiryDate);
                // Moves to the last day of that month at hour 23, so the card counts as usable
                // through its final month. For example, a 30-day month ends on day 30 at 23:00,
                // with minutes left at 0.
                cardExpiryCal.set(Calendar.DATE, cardExpiryCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                cardExpiryCal.set(Calendar.HOUR_OF_DAY, cardExpiryCal.getActualMaximum(Calendar.HOUR_OF_DAY));

                //cardExpiry is at the last day of the month

                //calculate today's time with expiryDate to get remaining days
                now = Calendar.getInstance();
                // The difference is in milliseconds, and dividing by 86,400,000 gives fractional
                // days. For example, 36 hours left gives 1.5 days, which is EXPIRES_SOON.
                long diff = cardExpiryCal.getTimeInMillis() - now.getTimeInMillis();
                // convert diff to days
                remainingDays = diff / (1000.0 * 60 * 60 * 24);

                // Zero or less means the end of the expiry month has passed.
                if (remainingDays <= 0) {
                    expiryStatus = ExpiryStatus.EXPIRED;
                } else if (remainingDays <= 60) {
                    expiryStatus = ExpiryStatus.EXPIRES_SOON;
                } else {
                    expiryStatus = ExpiryStatus.VALID;
                }
            } catch (ParseException e) {
                // An expiry string that cannot be parsed counts as expired, which disables pay
                // below.
                e.printStackTrace();
                expiryStatus = ExpiryStatus.EXPIRED;
            }
        }


        ConstraintLayout parentLayout = fragmentView.findViewById(R.id.contentPanel);
        ConstraintSet cs = new ConstraintSet();

        // Copies the content panel's current constraints, so only the expires label's anchors
        // change in the VALID case.
        cs.clone(parentLayout);

        switch(expiryStatus) {
            // Returning here skips everything below. An expired card therefore keeps pay disabled
            // with no click listener, leaves the date text unset, and never sets up the CVC field.
            case EXPIRED:
                //message expired
                expiresLabel.setText(getString(R.string.pia_expired));
                expiredErrorIcon.setVisibility(View.VISIBLE);
                presenterImpl.setButtonState(payButton, false);
                return;
            // Keeps the warning icon and the layout's existing constraints, and falls through to
            // the shared setup.
            case EXPIRES_SOON:
                //message expires soon
                expiresLabel.setText(getString(R.string.pia_expires_soon));
                expiredErrorIcon.setVisibility(View.VISIBLE);
                expiryDateText.setText(cardInfo.getExpiryDate());
                break;
            default:
                //case VALID
                expiresLabel.setText(getString(R.string.pia_expires));
                expiredErrorIcon.setVisibility(View.GONE);
                expiryDateText.setText(cardInfo.getExpiryDate());

                // All three anchors are cleared before two new ones are connected, so no old
                // vertical or start constraint stays alongside the new ones.
                cs.clear(R.id.label_expires, ConstraintSet.BOTTOM);
                cs.clear(R.id.label_expires, ConstraintSet.START);
                cs.clear(R.id.label_expires, ConstraintSet.TOP);

                // applyDimension converts dp to pixels for the screen density. For example, 20dp
                // at density 2.0 becomes 40px, and 30dp becomes 60px.
                cs.connect(R.id.label_expires, ConstraintSet.BOTTOM, R.id.scheme_logo_img, ConstraintSet.BOTTOM,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics()));
                cs.connect(R.id.label_expires, ConstraintSet.START, R.id.scheme_logo_img, ConstraintSet.START,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics()));

                cs.applyTo(parentLayout);
                break;
        }

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Authentication is requested first, then the button is disabled so further taps
                // do nothing. Unlike setButtonState, this leaves the alpha unchanged.
                if(payButton.isEnabled()) {
                    requestDeviceAuth();
                    payButton.setEnabled(false);
                }
            }
        });

        // There are three setups. A required CVC gets a watcher and an animated reveal. Otherwise,
        // skip-confirmation hides pay and starts authentication at once. In the remaining case the
        // CVC area is hidden and pay is enabled.
        if (cardInfo.getCVCRequired()) {

            int cvcLength = scheme.getCvcLength();
            // The watcher reports to the presenter, which must implement CvcInputListener, and it
            // is given the scheme's CVC length.
            CvcTextWatcher textWatcher = new CvcTextWatcher((CvcInputListener) presenter);
            textWatcher.cvcLength = cvcLength;
            cvcEditText.addTextChangedListener(textWatcher);

            // Any length other than 3 gets the four-digit hint.
            if (cvcLength == 3) {
                cvcEditText.setHint(getString(R.string.pia_hint_cvc_length_3));
            } else {
                cvcEditText.setHint(getString(R.string.pia_hint_cvc_length_4));
            }

            String cardCodeDescription = String.format(getString(R.string.pia_security_code), CardScheme.displayName(scheme));
            cvcInfoText.setText(cardCodeDescription);

            ViewGroup.LayoutParams secCodeParams = secCodeLayout.getLayoutParams();
            if (secCodeParams != null) {
                // The params object is changed in place without setLayoutParams, so the new width
                // takes effect on the next layout pass.
                secCodeParams.width = schemeLogo.getMeasuredWidth();
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // The reveal runs on the main thread one second after binding, when the runnable
            // measures and animates the CVC area open.
            handler.postDelayed(new ExpandLayoutRunnable(this), 1000);

        } else if (PiaInterfaceConfiguration.getInstance().isSkipConfirmationSelected()) {
            //hide button, call requestDeviceAuth()
            payButton.setVisibility(View.INVISIBLE);
            // Authentication starts during binding, with pay hidden and still disabled.
            requestDeviceAuth();
        } else {
            //hide secCodeLayout
            secCodeLayout.setVisibility(View.GONE);
            // With no CVC and no skip-confirmation, the user can pay as soon as the card is not
            // expired.
            presenterImpl.setButtonState(payButton, true);
        }

        //set cvc field focus color
        updateFocusStroke(cvcEditText, true);

        // Looking up the id on the view returns the view itself, since findViewById checks the
        // view's own id first. Losing focus passes false, which leaves any existing border in
        // place.
        cvcEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText cvcView = view.findViewById(R.id.token_cvc_et);
                updateFocusStroke(cvcView, hasFocus);
            }
        });

    }

    /**
     * On focus this adds a 3px themed border. With hasFocus false the same drawable is set back
     * unchanged, so an existing border is not removed. The background must be a GradientDrawable.
     */
    public void updateFocusStroke(EditText cvcView, boolean hasFocus) {
        if (cvcView != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) cvcView.getBackground();
            if (hasFocus) {
                gradientDrawable.setStroke(3, PiaTheme.getUiTheme(getActivity()).getTextFieldBorderColor());
            }
            cvcView.setBackground(gradientDrawable);
        }
    }

    @Override
    public void notifyHost() {
        // Scanning is disabled only when skip-confirmation is on and the card needs no CVC; every
        // other case, including a null card, enables it.
        if (host != null) {
            if (cardInfo != null && PiaInterfaceConfiguration.getInstance().isSkipConfirmationSelected())
                host.setScanEnabled(cardInfo.getCVCRequired());
            else
                host.setScanEnabled(true);
        }
    }

    @Override
    public void hideKeyboard() {
        // Uses the focused view's window token to hide the keyboard; when no view has focus,
        // nothing happens.
        Activity activity = getActivity();
        View view = activity.getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void refreshFieldBackground() {
        // Clears any error and rebuilds the background from scratch: a themed fill, the configured
        // corner radius or 3 when unset, and a 3px border only while the field has focus.
        cvcEditText.setError(null);
        cvcEditText.setBackground(null);
        boolean fieldInFocus = cvcEditText.hasFocus();
        TokenCardPresenterImpl presenterImpl = (TokenCardPresenterImpl) presenter;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(PiaInterfaceConfiguration.getInstance().getFieldRoundCorner() == null?
                 3: PiaInterfaceConfiguration.getInstance().getFieldRoundCorner());
        shape.setColor(PiaTheme.getUiTheme(presenterImpl.view.getHostContext()).getTextFieldBackgroundColor());

        if(fieldInFocus) {
            shape.setStroke(3, PiaTheme.getUiTheme(presenterImpl.view.getHostContext()).getTextFieldBorderColor());
        }
        cvcEditText.setBackground(shape);
    }

    @Override
    public void showCvcValidity(boolean valid) {
        // Valid input clears the error and any compound drawables, while invalid input shows the
        // unsupported-type message.
        if (valid) {
            cvcEditText.setError(null);
            cvcEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            String message = getString(R.string.pia_validation_msg_invalid_cvc_not_supported_type);
            cvcEditText.setError(message);
        }

        // The current height sizes the rounded background when a corner radius is configured.
        int height = cvcEditText.getHeight();
        TokenCardPresenterImpl presenterImpl = (TokenCardPresenterImpl) presenter;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(3);
        shape.setColor(PiaTheme.getUiTheme(presenterImpl.view.getHostContext()).getTextFieldBackgroundColor());
        // The 3px border is colored for success or error to match the result.
        shape.setStroke(3, valid
                ? PiaTheme.getUiTheme(presenterImpl.view.getHostContext()).getTextFieldSuccessColor()
                : PiaTheme.getUiTheme(presenterImpl.view.getHostContext()).getTextFieldErrorColor());
        cvcEditText.setBackground(PiaInterfaceConfiguration.getInstance().getFieldRoundCorner() != null
                ? FieldStyles.roundedBackground(shape, height, PiaInterfaceConfiguration.getInstance().getFieldRoundCorner())
                : shape);
    }

    @Override
    public Context getHostContext() {
        // Returns null while the fragment is detached, so theme lookups that use this context need
        // an attached fragment.
        return getActivity();
    }

    @Override
    public String getCvcText() {
        return cvcEditText.getText().toString();
    }

    @Override
    public void setPayEnabled(boolean value) {
        ((TokenCardPresenterImpl) presenter).setButtonState(payButton, value);
    }

    /**
     * Credential confirmation applies only to cards that require system auth and no CVC; all other
     * cards go straight to registering. With a secure lock screen it launches the
     * confirm-credential screen and sets awaitingAuth for onResume. Without one, it shows a dialog
     * whose settings action opens password setup.
     */
    public final void requestDeviceAuth() {

        if (cardInfo.isSystemAuthRequired() && !cardInfo.getCVCRequired()) {
            //ask for the device credentials
            KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
                awaitingAuth = true;
                startActivityForResult(intent, KEYGUARD_REQUEST_CODE);
            } else {//prompt user to secure the device
                showDialog(getString(R.string.pia_protect_your_card),
                        getString(R.string.pia_no_lock_screen_error),
                        getString(R.string.pia_alert_settings_action), getString(R.string.pia_alert_ok_action),
                        new LockScreenDialogCallback(this));

            }

        } else {
            host.showRegistering();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == KEYGUARD_REQUEST_CODE) {
            // Only RESULT_OK counts as success. A cancel records false, which onResume reports
            // with a dialog.
            authSucceeded = (resultCode == Activity.RESULT_OK);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host stays null when the activity does not implement CardProcessView.
        if(getActivity() instanceof CardProcessView) {
            host = (CardProcessView)getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that onCreateView can use the presenter immediately.
        presenter = new TokenCardPresenterImpl(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the card under the key that loadCardInfo reads lets a recreated fragment restore
        // it from saved state instead of from its arguments.
        savedInstanceState.putParcelable("BUNDLE_TOKENIZED_CARD_INFO", cardInfo);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void loadCardInfo(Bundle savedInstanceState) {
        // Saved state takes priority over arguments. If neither yields a card, view creation fails
        // with IllegalArgumentException.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if(bundle != null) {
            cardInfo = bundle.getParcelable("BUNDLE_TOKENIZED_CARD_INFO");
        }

        if(cardInfo == null) {
            throw new IllegalArgumentException(getString((R.string.pia_error_msg_missing_tokenized_card_param)));
        }
        TokenCardPresenterImpl presenterImpl = (TokenCardPresenterImpl)this.presenter;
        // Shares the card with the presenter and sets the validator's rule from the card's scheme,
        // so CVC checks follow that scheme.
        presenterImpl.cardInfo = cardInfo;
        CardScheme scheme = CardScheme.forScheme(cardInfo.getSchemeId());
        presenterImpl.validator.cvcRule = scheme.cvcRule;
    }

    @Override
    public BasePresenter getPresenter() {
        return presenter;
    }
}

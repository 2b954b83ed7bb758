/*
 * Drives a wallet payment by handing the user to an installed wallet app and turning its reply
 * into a result. onCreate builds a WalletPresenterImpl and a CardPaymentPresenter interactor that
 * point at each other. It then checks that the wallet app for the current PiaMode is installed and
 * asks the interactor to register the payment. The presenter calls back through the WalletView
 * methods, such as openVippsUrl or openSwishUrl, which start the app with an ACTION_VIEW intent.
 * When the app returns to this activity, onNewIntent maps the returned data to a PiaResult, and
 * each result this class produces leaves through finishWithResult.
 */
package eu.quamera.pia.ui.wallet;

import app.base.BaseActivity;
import app.sdk.internal.ui.base.BasePresenter;
import app.sdk.internal.ui.base.BaseProcessView;
import app.card.process.CardPaymentPresenter;
import app.sdk.internal.common.FieldStyles;
import app.sdk.internal.common.PiaMode;
import app.wallet.WalletPresenter;
import app.wallet.WalletPresenterImpl;
import app.wallet.WalletView;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.R;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.data.model.PiaResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * WalletPaymentActivity invokes wallet payment process, which would guide user
 * to corresponding wallet payment app.
 */
@Deprecated
public class WalletPaymentActivity extends BaseActivity implements WalletView {

    /**
     * Set in onCreate and handed to the base activity through getPresenter.
     */
    public WalletPresenter presenter;
    /**
     * Filled by restoreMerchantInfo from saved state or launch extras and written back in
     * onSaveInstanceState; stays null if neither bundle has the key.
     */
    public MerchantInfo merchantInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView. FLAG_SECURE keeps the window
        // out of screenshots and non-secure displays, and FLAG_FULLSCREEN hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_wallet_payment);

        // The presenter's view is read back and null-checked before each use rather than taken to
        // be this activity.
        WalletPresenterImpl presenterImpl = new WalletPresenterImpl(this);
        presenter = presenterImpl;
        WalletView walletView = presenterImpl.view;
        if (walletView != null) {
            // On a first launch savedInstanceState is null, and restoreMerchantInfo then falls
            // back to the launch intent's extras.
            walletView.restoreMerchantInfo(savedInstanceState);
        }
        // The interactor reports back to the presenter as its listener, so both links must be set
        // before registerPayment is called below.
        CardPaymentPresenter interactor = new CardPaymentPresenter();
        presenterImpl.interactor = interactor;
        interactor.listener = presenterImpl;

        BaseProcessView processView = presenterImpl.view;
        if (processView != null) {
            processView.onProcessStarted();
            // Start the payment only when the wallet app for the current mode is installed.
            if (PiaSDK.getInstance().getPiaMode() == PiaMode.PAY_WITH_SWISH && presenterImpl.view.isSwishInstalled()
                    || PiaSDK.getInstance().getPiaMode() == PiaMode.PAY_WITH_VIPPS && presenterImpl.view.isVippsInstalled()) {
                ((CardPaymentPresenter) presenterImpl.interactor).registerPayment(false, null);
            } else {
                // This branch is also reached for any PiaMode other than the two wallet modes, so
                // such modes end here with WALLET_APP_NOT_FOUND and nothing is registered.
                PiaResult result = new PiaResult(false, new PiaError(PiaErrorCode.WALLET_APP_NOT_FOUND));
                presenterImpl.view.finishWithResult(result);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key that restoreMerchantInfo reads, so a recreated activity recovers the
        // same merchant.
        outState.putParcelable("BUNDLE_MERCHANT_INFO", merchantInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only PAY_WITH_VIPPS reads the returned URI. PAY_WITH_SWISH treats any new intent as
        // success, and other modes produce no result here.
        if (intent != null && PiaSDK.getInstance().getPiaMode() == PiaMode.PAY_WITH_VIPPS) {
            Uri uri = intent.getData();
            if (uri != null) {
                try {
                    // The whole URI is URL-decoded before parsing so the status query parameter
                    // can be read. For example, ?status=100 gives success, while status=42 gives a
                    // VIPPS_ERROR carrying 42.
                    Uri decodedValue = Uri.parse(URLDecoder.decode(uri.toString(), "UTF-8"));
                    String errorCode = decodedValue.getQueryParameter("status");

                    PiaResult result;
                    if ("100".equals(errorCode)) {
                        result = new PiaResult(true);
                    } else {
                        PiaError error = new PiaError(PiaErrorCode.VIPPS_ERROR, Integer.valueOf(errorCode));
                        result = new PiaResult(false, error);
                    }

                    finishWithResult(result);
                } catch (UnsupportedEncodingException | NumberFormatException e) { // also a missing or non-numeric status
                    finishWithResult(new PiaResult(false, new PiaError(PiaErrorCode.REQUEST_FAILED)));
                }
            }
        } else if (PiaSDK.getInstance().getPiaMode() == PiaMode.PAY_WITH_SWISH) {
            finishWithResult(new PiaResult(true));
        }
        super.onNewIntent(intent);
    }

    @Override
    public BasePresenter getPresenter() {
        return presenter;
    }

    @Override
    public void openVippsUrl(String vippsUrl) {
        // If startActivity throws, for instance because no app handles the URL, the payment ends
        // with WALLET_APP_NOT_FOUND instead of crashing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(vippsUrl));
            startActivity(intent);
        } catch (Exception e) {
            finishWithResult(new PiaResult(false, new PiaError(PiaErrorCode.WALLET_APP_NOT_FOUND)));
        }
    }

    @Override
    public void openSwishUrl(String swishUrl) {
        // Same launch and failure handling as openVippsUrl.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(swishUrl));
            startActivity(intent);
        } catch (Exception e) {
            finishWithResult(new PiaResult(false, new PiaError(PiaErrorCode.WALLET_APP_NOT_FOUND)));
        }
    }

    @Override
    public boolean isVippsInstalled() {
        boolean found;
        try {
            // Installation is tested by asking the package manager for package info, where
            // NameNotFoundException means absent. Test builds look up a different package name
            // than other builds.
            if (FieldStyles.isTestBuild) {
                getPackageManager().getPackageInfo("no.dnb.vipps.mt", 0);
            } else {
                getPackageManager().getPackageInfo("no.dnb.vipps", 0);
            }

            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }

    @Override
    public boolean isSwishInstalled() {
        boolean found;
        try {
            // Same lookup as isVippsInstalled, with one package name for every build.
            getPackageManager().getPackageInfo("se.bankgirot.swish", 0);

            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }

    @Override
    public void restoreMerchantInfo(Bundle savedInstanceState) {
        // Falls back to the intent extras when there is no saved state. If neither bundle has the
        // key, merchantInfo keeps its current value.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("BUNDLE_MERCHANT_INFO")) {
                merchantInfo = savedInstanceState.getParcelable("BUNDLE_MERCHANT_INFO");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finishWithResult(PiaResult result) {
        // RESULT_OK is set even for failures, so callers must read the PiaResult under
        // "BUNDLE_COMPLETE_RESULT" to tell success from failure.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("BUNDLE_COMPLETE_RESULT", result);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}

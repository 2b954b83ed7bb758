/*
 * Checks WalletPaymentActivity in the Vipps and Swish modes, from the merchant's start to the
 * PiaResult in its result intent. install must run before pay so the package manager reports the
 * wallet package as present. pay sets the mode and a registration handler on the PiaSDK singleton
 * and builds the screen with merchant info. walletAppOpenedBy then polls until the screen,
 * registering on a worker thread, starts the wallet's URL. The test sends the wallet's return link
 * as a new intent, and resultOf reads the outcome.
 */
package eu.quamera.pia.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.sdk.internal.common.PiaMode;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.wallets.PiASDK;

/**
 * Vipps and Swish through WalletPaymentActivity, from the merchant's start to the PiaResult it gets
 * back. The wallet apps are other programs: ShadowPackageManager installs them and the test plays
 * their return back as the new intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PiaWalletPaymentTest {

    /**
     * Each saveCard flag the registration handler receives, in call order; shared by every pay
     * call within one test.
     */
    private final List<Boolean> registrations = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the static current-activity reference that a previous test's screen may have
        // left.
        PiASDK.setCurrentRunningActivity(null);
    }

    private static void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        // Makes the test application's package manager list the package, with no activities of its
        // own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** The merchant sets the mode and its handler, then starts the screen with its merchant info. */
    private ActivityController<WalletPaymentActivity> pay(PiaMode mode, String walletUrl) {
        // Both settings live on the shared singleton, so each pay call replaces the previous mode
        // and handler.
        PiaSDK.getInstance().setPiaMode(mode);
        PiaSDK.getInstance().setRegisterPaymentHandler(saveCard -> {
            registrations.add(saveCard);
            // The answer doesn't depend on saveCard: transaction "tx-1" plus the wallet URL the
            // screen is expected to open.
            return new TransactionInfo("tx-1", walletUrl);
        });
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WalletPaymentActivity.class)
                .putExtra("BUNDLE_MERCHANT_INFO", new MerchantInfo("merchant-1", true));
        // setup() runs create, start and resume; the wallet app is opened only later, so callers
        // still have to poll.
        return Robolectric.buildActivity(WalletPaymentActivity.class, start).setup();
    }

    /** The payment is registered on a worker thread; waits for the wallet app to be opened. */
    private static Intent walletAppOpenedBy(Activity screen) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds: each round runs what worker threads
        // posted to the main looper, then checks whether an activity was started.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            if (opened != null) {
                return opened;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the wallet app was never opened");
    }

    private static PiaResult resultOf(Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // The screen reports RESULT_OK for failures too; success or error is read from the
        // PiaResult under BUNDLE_COMPLETE_RESULT.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getParcelableExtra("BUNDLE_COMPLETE_RESULT");
    }

    @Test
    public void vippsPaymentEndsInSuccess() throws Exception {
        install("no.dnb.vipps");
        ActivityController<WalletPaymentActivity> screen = pay(PiaMode.PAY_WITH_VIPPS, "vipps://pay?token=1");

        Intent opened = walletAppOpenedBy(screen.get());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("vipps://pay?token=1", opened.getDataString());
        // The handler was called exactly once, with saveCard false.
        assertEquals(List.of(false), registrations);
        // The screen kept the merchant id from the start intent's extra.
        assertEquals("merchant-1", screen.get().merchantInfo.getMerchantId());

        // Plays the wallet's return link; its status query parameter decides the result.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("merchant://vipps?status=100")));

        PiaResult result = resultOf(screen.get());
        assertTrue(result.isSuccess());
    }

    @Test
    public void vippsFailingStatusEndsInVippsError() throws Exception {
        install("no.dnb.vipps");
        ActivityController<WalletPaymentActivity> screen = pay(PiaMode.PAY_WITH_VIPPS, "vipps://pay?token=2");
        walletAppOpenedBy(screen.get());

        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("merchant://vipps?status=302")));

        PiaResult result = resultOf(screen.get());
        assertFalse(result.isSuccess());
        // A failing status becomes VIPPS_ERROR with the status number kept, here 302.
        assertEquals(PiaErrorCode.VIPPS_ERROR, result.getError().getCode());
        assertEquals(Integer.valueOf(302), result.getError().getStatus());

        // a link back without a status
        ActivityController<WalletPaymentActivity> again = pay(PiaMode.PAY_WITH_VIPPS, "vipps://pay?token=4");
        walletAppOpenedBy(again.get());
        // Without a status parameter the result is REQUEST_FAILED rather than VIPPS_ERROR.
        again.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("merchant://vipps")));
        assertEquals(PiaErrorCode.REQUEST_FAILED, resultOf(again.get()).getError().getCode());
    }

    @Test
    public void swishPaymentEndsInSuccess() throws Exception {
        install("se.bankgirot.swish");
        ActivityController<WalletPaymentActivity> screen = pay(PiaMode.PAY_WITH_SWISH, "swish://paymentrequest?token=3");

        assertEquals("swish://paymentrequest?token=3", walletAppOpenedBy(screen.get()).getDataString());

        // The Swish return link carries no query at all and still ends in success.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("merchant://swish")));

        assertTrue(resultOf(screen.get()).isSuccess());
    }
}

/*
 * The wallet screen as its presenter drives it: it opens the Vipps or Swish app at the
 * transaction's redirect URL, or finishes with a failed PiaResult.
 */
package app.wallet;

import android.os.Bundle;

import app.sdk.internal.ui.base.BaseProcessView;
import eu.quamera.pia.data.model.PiaResult;

/** The Vipps / Swish payment screen. */
public interface WalletView extends BaseProcessView {
    void restoreMerchantInfo(Bundle savedInstanceState);

    void openVippsUrl(String vippsUrl);

    void openSwishUrl(String swishUrl);

    boolean isVippsInstalled();

    boolean isSwishInstalled();

    void finishWithResult(PiaResult result);
}

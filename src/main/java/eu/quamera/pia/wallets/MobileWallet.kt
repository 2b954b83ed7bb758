package eu.quamera.pia.wallets

import android.app.Activity

/**
 * Each scheme doubles as the preference key for the receiver activity name.
 */
enum class MobileWallet(val scheme: String) {
    MOBILEPAY("mobilepayonline"),
    SWISH("se.bankgirot.swish"),
    VIPPS("no.dnb.vipps"),
    VIPPS_TEST("no.dnb.vipps.mt");

    /** The app switch screen of this wallet; only MobilePay has one. */
    fun getActivityClass(): Class<out Activity> = when (this) {
        MOBILEPAY -> MobilepayActivity::class.java
        else -> throw UnsupportedOperationException("No app switch activity for $this")
    }
}

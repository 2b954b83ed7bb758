package eu.quamera.pia.wallets

/**
 * Each scheme doubles as the preference key for the receiver activity name.
 */
enum class MobileWallet(val scheme: String) {
    MOBILEPAY("mobilepayonline"),
    SWISH("se.bankgirot.swish"),
    VIPPS("no.dnb.vipps"),
    VIPPS_TEST("no.dnb.vipps.mt")
}

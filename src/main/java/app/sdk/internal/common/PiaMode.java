package app.sdk.internal.common;

/** What the SDK's screens are doing: saving a card, or paying with a wallet. */
public enum PiaMode {
    /**
     * The wallet presenter treats every mode except PAY_WITH_VIPPS as Swish.
     */
    SAVE_CARD,
    PAY_WITH_SWISH,
    PAY_WITH_VIPPS
}

/*
 * Models the choice before a tokenized card payment: either confirm an amount and currency, or
 * show no confirmation. Both cases carry whether to ask for the CVC.
 */
package eu.quamera.pia.wallets

import android.util.Pair

/**
 * Specifies what details shall be displayed before sending a payment request to Nets authentication gateway.
 */
sealed class TokenizedCardPrompt {
    data class TokenizedCardPromptConfirmation(
        val amount: Int,
        val currency: String,
        val shouldPromptCVC: Boolean,
    ) : TokenizedCardPrompt()

    data class TokenizedCardPromptNone(
        val shouldPromptCVC: Boolean,
    ) : TokenizedCardPrompt()

    companion object {
        @JvmStatic
        fun none(): TokenizedCardPrompt {
            // Always turns the CVC prompt off; build TokenizedCardPromptNone(true) directly to get
            // a CVC prompt with no confirmation.
            return TokenizedCardPromptNone(false)
        }

        @JvmStatic
        fun forAmount(amountAndCurrencyPair: Pair<Int, String>, shouldPromptCVC: Boolean): TokenizedCardPrompt {
            // For example, Pair(1000, "EUR") gives TokenizedCardPromptConfirmation(1000, "EUR",
            // shouldPromptCVC); a null first throws NullPointerException when it is assigned to
            // Int.
            val amount: Int = amountAndCurrencyPair.first
            val currency: String = amountAndCurrencyPair.second
            return TokenizedCardPromptConfirmation(amount, currency, shouldPromptCVC)
        }
    }
}

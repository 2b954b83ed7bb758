package eu.quamera.pia.card

import sdk.core.common.card.model.CardType

enum class CardScheme {
    amex, visa, masterCard, dinersClubInternational, jcb, dankort, coBrandedDankort, maestro, sBusiness;

    companion object {
        @JvmField
        var excludedCardSchemeSet: Set<CardScheme> = HashSet()

        /**
         * This is a linear scan, and an empty exclusion set excludes no card.
         */
        fun excludesCard(cardType: CardType): Boolean {
            for (type in excludedCardSchemeSet) {
                if (cardType.cardScheme == type) return true
            }
            return false
        }

        fun setExcludeCardSchemeSet(newSet: Set<CardScheme>) {
            // The argument is copied, so later changes to the caller's set have no effect here.
            excludedCardSchemeSet = HashSet(newSet)
        }
    }
}

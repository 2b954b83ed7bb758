/*
 * Lists the supported card schemes and holds a global exclusion set that detected card types are
 * checked against. It also maps from the UI's CardType to this enum and from this enum to the
 * data-layer SchemeType.
 */
package eu.quamera.pia.card

import app.sdk.internal.ui.card.CardType
import eu.quamera.pia.data.model.SchemeType

enum class CardScheme {
    amex, visa, masterCard, dinersClubInternational, jcb, dankort, coBrandedDankort, maestro, sBusiness;

    companion object {
        /**
         * As a JvmField, this is a static field that Java can read and write directly, bypassing
         * setExcludeCardSchemeSet.
         */
        @JvmField
        var excludedCardSchemeSet: Set<CardScheme> = HashSet()

        /**
         * The card type is first mapped to its scheme. For example, VISA_19 maps to visa, so
         * excluding visa also excludes it. NOT_SUPPORTED_CREDIT_CARD maps to null, which matches
         * no set element, so it is never excluded.
         */
        fun excludesCard(cardType: CardType): Boolean {
            for (type in excludedCardSchemeSet) {
                if (cardType.cardScheme == type) return true
            }
            return false
        }

        fun setExcludeCardSchemeSet(newSet: Set<CardScheme>) {
            // Copies the set, so later changes to the caller's set do not alter the exclusions.
            excludedCardSchemeSet = HashSet(newSet)
        }
    }
}

val CardType.cardScheme: CardScheme?
    get() {
        // There is no else branch, so any new CardType constant needs a case here before this
        // compiles.
        return when (this) {
            CardType.AMEX -> CardScheme.amex
            CardType.VISA_19, CardType.VISA -> CardScheme.visa
            CardType.MASTERCARD -> CardScheme.masterCard
            CardType.DINERS_CLUB_INTERNATIONAL -> CardScheme.dinersClubInternational
            CardType.JCB -> CardScheme.jcb
            CardType.DANKORT -> CardScheme.dankort
            CardType.CO_BRANDED_DANKORT -> CardScheme.coBrandedDankort

            CardType.MAESTRO -> {
                CardScheme.maestro
            }
            CardType.SGROUP -> CardScheme.sBusiness

            CardType.NOT_SUPPORTED_CREDIT_CARD -> null
        }
    }

/**
 * Each scheme maps to one SchemeType; sBusiness maps to SGROUP.
 */
val CardScheme.schemeType: SchemeType
    get() {
        return when (this) {
            CardScheme.amex -> SchemeType.AMEX
            CardScheme.visa -> SchemeType.VISA
            CardScheme.masterCard -> SchemeType.MASTER_CARD
            CardScheme.dinersClubInternational -> SchemeType.DINERS_CLUB_INTERNATIONAL
            CardScheme.jcb -> SchemeType.JCB
            CardScheme.dankort -> SchemeType.DANKORT
            CardScheme.coBrandedDankort -> SchemeType.CO_BRANDED_DANKORT
            CardScheme.maestro -> SchemeType.MAESTRO
            CardScheme.sBusiness -> SchemeType.SGROUP
        }
    }

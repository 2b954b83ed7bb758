/*
 * Describes how a card is shown, either by its scheme alone or with a custom drawable resource,
 * and provides static factories for Java callers.
 */
package eu.quamera.pia.wallets

import androidx.annotation.DrawableRes
import eu.quamera.pia.card.CardScheme

sealed class CardDisplay(open val card: CardScheme) {

    data class Card(override val card: CardScheme): CardDisplay(card) {}
    data class CustomCardImage(@DrawableRes val resourceID: Int, override val card: CardScheme): CardDisplay(card) {}

    companion object {
        @JvmStatic
        fun card(card: CardScheme): CardDisplay = Card(card)
        @JvmStatic
        fun customCardImage(@DrawableRes resourceID: Int, card: CardScheme): CardDisplay = CustomCardImage(resourceID, card)
    }
}

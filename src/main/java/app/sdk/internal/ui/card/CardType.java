package app.sdk.internal.ui.card;

import eu.quamera.pia.R;

/**
 * The card types the card form recognises from the number's leading digits.
 */
public enum CardType {
    /**
     * The first argument is the CVC length: 4 for Amex, 3 for every other type.
     */
    AMEX(4, R.drawable.pia_ic_card_amex),
    VISA_19(3, R.drawable.pia_ic_card_visa),
    VISA(3, R.drawable.pia_ic_card_visa),
    MASTERCARD(3, R.drawable.pia_ic_card_mastercard),
    DINERS_CLUB_INTERNATIONAL(3, R.drawable.pia_ic_card_diners),
    JCB(3, R.drawable.pia_ic_card_jcb),
    DANKORT(3, R.drawable.pia_ic_card_dankort),
    CO_BRANDED_DANKORT(3, R.drawable.pia_ic_card_co_branded_dankort),
    MAESTRO(3, R.drawable.pia_ic_card_maestro),
    SGROUP(3, R.drawable.pia_ic_card_sgroup),
    NOT_SUPPORTED_CREDIT_CARD(3, 0);

    private final int cvcLength;
    /** The scheme icon shown in the card number field; 0 for an unsupported card. */
    public final int iconResId;

    CardType(int cvcLength, int iconResId) {
        this.cvcLength = cvcLength;
        this.iconResId = iconResId;
    }

    public int cvcLength() {
        return cvcLength;
    }

    /**
     * The type of a (possibly partly typed) card number, digits only. SGROUP cards are not told
     * from their number, and a Visa/Dankort (4571) is a VISA: the payment presenter asks for it as
     * a Visa when CO_BRANDED_DANKORT is excluded.
     */
    public static CardType fromNumber(String number) {
        // Spaces or any other non-digit give NOT_SUPPORTED_CREDIT_CARD, so callers strip
        // non-digits first.
        if (number == null || number.isEmpty() || !number.matches("[0-9]+")) {
            return NOT_SUPPORTED_CREDIT_CARD;
        }
        // Checks run in order and the first match wins, so 5019 is DANKORT before the 50 prefix
        // could make it MAESTRO.
        if (number.startsWith("34") || number.startsWith("37")) {
            return AMEX;
        }
        if (number.startsWith("4")) {
            // Length alone picks VISA_19. A Visa becomes VISA_19 at its 17th digit, which raises
            // maxLength from 16 to 19.
            return number.length() > 16 ? VISA_19 : VISA;
        }
        if (number.startsWith("5019")) {
            return DANKORT;
        }
        // A number shorter than a range's width does not match: "27" is not yet MASTERCARD and
        // falls through to NOT_SUPPORTED_CREDIT_CARD.
        if (inRange(number, 51, 55, 2) || inRange(number, 2221, 2720, 4)) {
            return MASTERCARD;
        }
        if (number.startsWith("36") || number.startsWith("38") || number.startsWith("39")
                || inRange(number, 300, 305, 3)) {
            return DINERS_CLUB_INTERNATIONAL;
        }
        if (inRange(number, 3528, 3589, 4)) {
            return JCB;
        }
        // Reached only after the earlier checks fail, so 51-55 and 5019 never end here. A lone "5"
        // is NOT_SUPPORTED_CREDIT_CARD until a second digit comes.
        if (number.startsWith("50") || inRange(number, 56, 58, 2) || number.startsWith("6")) {
            return MAESTRO;
        }
        return NOT_SUPPORTED_CREDIT_CARD;
    }

    /** The name of the card's security code, e.g. for "Security code (CVC)". */
    public static String toLabel(CardType cardType) {
        if (cardType == null) {
            return "CVC";
        }
        switch (cardType) {
            case AMEX:
                return "CID";
            case VISA:
            case VISA_19:
            case CO_BRANDED_DANKORT:
                return "CVV";
            default:
                return "CVC";
        }
    }

    private static boolean inRange(String number, int low, int high, int digits) {
        if (number.length() < digits) {
            return false;
        }
        // The prefix is at most four digits, so parseInt cannot overflow here.
        int prefix = Integer.parseInt(number.substring(0, digits));
        return prefix >= low && prefix <= high;
    }
}

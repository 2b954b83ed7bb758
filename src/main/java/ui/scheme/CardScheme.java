/*
 * Maps each scheme type to its display name, logo drawable and CVC rule. The CVC rule is a pattern
 * compiled once per constant from its digit count.
 */
package ui.scheme;

import java.util.regex.Pattern;

import eu.quamera.pia.R;
import eu.quamera.pia.data.model.SchemeType;

/**
 * How the stored-card screen shows a card scheme: its logo, name and CVC rule.
 */
public enum CardScheme {
    AMEX("American Express", R.drawable.pia_ic_card_amex, 4),
    VISA("Visa", R.drawable.pia_ic_card_visa, 3),
    MASTER_CARD("Mastercard", R.drawable.pia_ic_card_mastercard, 3),
    DINERS_CLUB_INTERNATIONAL("Diners Club", R.drawable.pia_ic_card_diners, 3),
    JCB("JCB", R.drawable.pia_ic_card_jcb, 3),
    DANKORT("Dankort", R.drawable.pia_ic_card_dankort, 3),
    CO_BRANDED_DANKORT("Visa/Dankort", R.drawable.pia_ic_card_co_branded_dankort, 3),
    MAESTRO("Maestro", R.drawable.pia_ic_card_maestro, 3),
    SGROUP("S-Business", R.drawable.pia_ic_card_sgroup, 3);

    /**
     * Display text, kept apart from Enum.name(): for MASTER_CARD this field holds Mastercard,
     * while name() returns MASTER_CARD.
     */
    private final String name;
    public final int defaultImageRes;
    private final int cvcLength;
    /** Exactly the scheme's number of CVC digits. */
    public final Pattern cvcRule;

    CardScheme(String name, int defaultImageRes, int cvcLength) {
        this.name = name;
        this.defaultImageRes = defaultImageRes;
        this.cvcLength = cvcLength;
        // AMEX has length 4, which gives ^[0-9]{4}$: it matches 1234 but not 123 or 12345.
        this.cvcRule = Pattern.compile("^[0-9]{" + cvcLength + "}$");
    }

    public int getCvcLength() {
        return cvcLength;
    }

    public static CardScheme forScheme(SchemeType schemeType) {
        // Matches by constant name, so valueOf throws IllegalArgumentException for a scheme type
        // with no same-named constant here.
        return valueOf(schemeType.name());
    }

    public static String displayName(CardScheme scheme) {
        return scheme.name;
    }
}

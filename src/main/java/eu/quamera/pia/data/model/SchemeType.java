package eu.quamera.pia.data.model;

/** The card scheme of a stored card. */
public enum SchemeType {
    /**
     * TokenCardInfo parcels these by name, so renaming a constant changes what is written and what
     * can be read back.
     */
    AMEX,
    VISA,
    MASTER_CARD,
    DINERS_CLUB_INTERNATIONAL,
    JCB,
    DANKORT,
    CO_BRANDED_DANKORT,
    MAESTRO,
    SGROUP
}

/*
 * Enumerates the two label choices, PAY and RESERVE, for a pay button.
 */
package eu.quamera.pia.utils.validator;

public enum PayButtonTextLabelOption {
    PAY,
    RESERVE;
}

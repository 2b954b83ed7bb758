package util.validation;

import java.util.regex.Pattern;

/** Checks a CVC against the rule of the card's scheme. */
public class CvcValidator {
    /** Set to the scheme's rule before checking; three or four digits until then. */
    public Pattern cvcRule = Pattern.compile("^[0-9]{3,4}$");

    public boolean isValid(String cvc) {
        // Null is invalid; matches() needs the whole string to fit the rule.
        return cvc != null && cvcRule.matcher(cvc).matches();
    }
}

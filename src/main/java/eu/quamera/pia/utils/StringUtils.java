package eu.quamera.pia.utils;

public class StringUtils {

    public static final String edittext_attribute_copy_and_paste = "isCopyPasteDisabled";
    public static final String package_name = "http://schemas.android.com/apk/res-auto";
    /*
     * Gets the string that is within the given parameter start and end indices
     */
    public static String safeSubString(String str, int start, int end) {
        // Any out-of-range or null input yields "" rather than an exception, e.g. ("abc", 1, 5)
        // gives "".
        if (str == null || str.isEmpty() || start < 0 || start >= end || end > str.length()) {
            return ""; // Return an empty string for invalid inputs
        }
        return str.substring(start, end);
    }

    /*
     * Returns true if the given string has Character c at given index i
     */
    public static boolean hasCharacterAtIndex(String str, Character c, int i) {
        // Throws NullPointerException on a null str or c; an out-of-range index just returns
        // false.
        if (i >= 0 && i < str.length() && str.charAt(i) == c) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Returns a string that is missing all empty spaces and slashes
     */
    public static String cleanPatternFromContent(String content) {
        // Removes every whitespace run and every slash, e.g. "12 / 34" becomes "1234".
        return content.replaceAll("\\s+", "").replaceAll("/", "");
    }

    public static String getPackage_name() {
        return package_name;
    }

    public static String getEdittext_attribute_copy_and_paste() { return edittext_attribute_copy_and_paste; }
}

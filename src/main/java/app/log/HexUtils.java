/*
 * Converts decimal and binary text to bytes and bytes to hex text. decimalToBytes turns a decimal
 * string into a base-2 string and splits it into two 8-digit halves. radixToHex turns each half
 * into two hex digits, and hexToByte, via hexDigitValue, turns those into a byte. bytesToHex
 * renders bytes as uppercase hex using HEX_DIGITS.
 */
package app.log;

import java.math.BigInteger;

public class HexUtils {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Converts a decimal number to two bytes taken from the first 16 digits of its zero-padded binary form.
    public static byte[] decimalToBytes(String timestamp) {
        String binaryString = new BigInteger(timestamp, 10).toString(2);

        // For example, "300" gives binary 100101100, padded to 0000000100101100, which yields the
        // bytes 0x01 and 0x2C.
        while (binaryString.length() < 16) {
            binaryString = "0" + binaryString;
        }

        String highByteBinary = binaryString.substring(0, 8);
        String lowByteBinary = binaryString.substring(8, 16);

        String highByteHex = radixToHex(highByteBinary, 2);
        String lowByteHex = radixToHex(lowByteBinary, 2);

        byte highByte = hexToByte(highByteHex);
        byte lowByte = hexToByte(lowByteHex);

        return new byte[]{highByte, lowByte};
    }

    public static int hexDigitValue(char hexChar) {
        int value = Character.digit(hexChar, 16);
        if (value == -1) {
            throw new IllegalArgumentException("Invalid Hexadecimal Character: " + hexChar);
        }
        return value;
    }

    public static String padTo16Bits(String binary) {
        if (binary.length() < 16) {
            StringBuilder sb = new StringBuilder(binary);
            // The bound reads the unchanged input length, so exactly the missing count of zeros is
            // inserted.
            for (int i = 0; i < 16 - binary.length(); i++) {
                sb.insert(0, "0");
            }
            return sb.toString();
        }
        return binary;
    }

    public static String radixToHex(String source, int fromRadix) {
        String hexString = new BigInteger(source, fromRadix).toString(16);

        // A one-digit result such as "1" becomes "01", so hexToByte always finds two characters.
        if (hexString.length() != 2) {
            hexString = "0" + hexString;
        }

        return hexString;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking keeps negative bytes in 0 to 255, so both nibble indexes stay within
            // HEX_DIGITS.
            int b = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[b >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte hexToByte(String hexString) {
        int firstDigit = hexDigitValue(hexString.charAt(0));
        int secondDigit = hexDigitValue(hexString.charAt(1));
        // Values above 127 wrap in the cast, so "FF" gives -1.
        return (byte) ((firstDigit << 4) + secondDigit);
    }
}

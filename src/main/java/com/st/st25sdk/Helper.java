package com.st.st25sdk;

/**
 * Conversions between byte arrays, integers and hexadecimal strings.
 */
public class Helper {

    /**
     * @param data the bytes to convert
     * @return the bytes as upper case hexadecimal digits, with no separator
     */
    public static String convertByteArrayToHexString(byte[] data) {
        StringBuilder hexString = new StringBuilder();
        for (byte value : data) {
            hexString.append(String.format("%02X", value));
        }
        return hexString.toString();
    }

    /**
     * @param hexString hexadecimal digits, two for each byte
     * @return the bytes they stand for
     */
    public static byte[] convertHexStringToByteArray(String hexString) {
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * @param value the integer to convert
     * @return the integer as upper case hexadecimal digits, at least four of them
     */
    public static String convertIntToHexFormatString(int value) {
        return String.format("%04X", value);
    }

    /**
     * @param data the bytes to reverse; they are left as they are
     * @return a copy of the bytes in reverse order
     */
    public static byte[] reverseByteArray(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }
}

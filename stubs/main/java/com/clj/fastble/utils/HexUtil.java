/* Replacement for FastBle (com.clj.fastble), not its code: only what the plug-ins call, over android.bluetooth. */
package com.clj.fastble.utils;

public class HexUtil {
    /** Lower-case hex of the bytes, with a space after each byte if addSpace; "" for null. */
    public static String formatHexString(byte[] data, boolean addSpace) {
        // Unlike FastBle, which returns null here.
        if (data == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xFF));
            if (addSpace) {
                hex.append(' ');
            }
        }
        return hex.toString().trim();
    }
}

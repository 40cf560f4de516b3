package com.xyz.yintibao.tools;

public class ConvertUtils {
    /** CRC-8, polynomial 0x07, initial value 0, over data[offset .. offset + len). */
    public static byte calcCrc8(byte[] data, int offset, int len) {
        // crc is not masked to 8 bits; higher bits never reach the low byte, which the final cast
        // keeps. Example: {0x01} gives 0x07.
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
        }
        return (byte) crc;
    }

    /** Hex text to bytes; an odd-length text gets a leading 0. */
    public static byte[] hexString2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            // Example: "ABC" becomes "0ABC", giving {0x0A, 0xBC}; non-hex characters make parseInt
            // throw.
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Bytes to upper-case hex text, no separators. */
    public static String BinaryToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // & 0xFF prints negative bytes as two digits: (byte) -1 gives "FF".
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}

package com.bosch.phyd.sdk;

import java.util.Arrays;

/**
 * Helpers for reading values out of received frames and for hex encoding of stored data.
 */
final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Masked with 0xFF, so the byte 0xFF reads 255, not -1.
     */
    static int readUnsignedByte(int index, byte[] data) {
        return data[index] & 0xFF;
    }

    /**
     * Sign-extended, so the byte 0xFF reads -1.
     */
    static int readSignedByte(int index, byte[] data) {
        return data[index];
    }

    /**
     * Reads four bytes from index on, big-endian.
     */
    static int readInt(int index, byte[] data) {
        // For example, 00 00 01 02 gives 258; a first byte of 0x80 or more gives a negative int.
        return (readUnsignedByte(index, data) << 24)
                | (readUnsignedByte(index + 1, data) << 16)
                | (readUnsignedByte(index + 2, data) << 8)
                | readUnsignedByte(index + 3, data);
    }

    static boolean startsWith(byte[] data, byte[] prefix) {
        // An empty prefix matches any data.
        if (data.length < prefix.length) {
            return false;
        }
        return Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    /**
     * Two lower case hex digits per byte, no separators.
     */
    static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask keeps negative bytes to two digits: -1 gives "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * @return the bytes written by the hex string, or null if it is not an even number of hex
     * digits.
     */
    static byte[] fromHexString(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit accepts either case and returns -1 for anything else: "0aFF" gives
            // 0x0A, 0xFF, and "" gives an empty array.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    /**
     * Splits data into pieces of size bytes; the last piece holds the rest.
     */
    static byte[][] chunk(byte[] data, int size) {
        // Rounds up: 10 bytes in pieces of 4 give 3 chunks of 4, 4 and 2. size must be above zero;
        // empty data gives no chunks.
        byte[][] chunks = new byte[(data.length + size - 1) / size][];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
        }
        return chunks;
    }
}

package com.galravio.bysk.utils;

public class FormatUtil {
    /**
     * Unsigned big-endian 16-bit value of two bytes. For example, 0x01, 0x10 gives 272.
     */
    public static int byteToInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }
}

/*
 * Static helpers for byte arrays: one builds an integer from consecutive bytes, the other turns a
 * byte prefix into one hex line and sends it to the app's Logger.
 */
package com.galvinia.RunStsR.util;

public class ByteUtils {

    /**
     * Reads count bytes from offset as an unsigned number, low byte first.
     */
    public static int readLittleEndian(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; ++i) {
            // Masking with 0xff stops sign extension, and byte i moves up by 8*i bits, so {0x34,
            // 0x12} with count 2 gives 0x1234.
            value |= (data[offset + i] & 0xff) << (8 * i);
        }
        return value;
    }

    /**
     * Logs the first length bytes as hex at the level named by 'd', 'i', 'w' or 'e'.
     */
    public static void logBytes(byte[] data, int length, String tag, char level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            sb.append(String.format("%02X ", data[i] & 0xff));
        }
        String msg = sb.toString().trim();

        // Any other level character, 'i' included, logs at info.
        switch (level) {
            case 'd': Logger.debug(tag, msg); break;
            case 'w': Logger.warn(tag, msg); break;
            case 'e': Logger.error(tag, msg); break;
            default: Logger.info(tag, msg); break;
        }
    }
}

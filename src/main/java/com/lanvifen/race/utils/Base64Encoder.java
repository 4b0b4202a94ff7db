/*
 * Encodes a byte array as standard Base64 text using the A–Z, a–z, 0–9, + and / alphabet. Each
 * full three-byte group becomes four characters, and a trailing one or two bytes are padded with
 * "==" or "=".
 */
package com.lanvifen.race.utils;

public class Base64Encoder {

    private final static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /** 将原始数据编码为base64编码 */
    public static String encode(byte[] data) {
        int start = 0;
        int len = data.length;
        // The capacity is only a starting size; the output is 4 × ceil(len / 3) characters, e.g.
        // 10 bytes give 16, and the buffer grows as needed.
        StringBuffer buf = new StringBuffer(data.length * 3 / 2);

        // end is the last index where a full group can start: for len 5, end is 2, so the loop
        // runs once and leaves two bytes; empty input skips the loop and both tails and returns
        // "".
        int end = len - 3;
        int i = start;
        int n = 0;

        while (i <= end) {
            // Masking with 0xff stops sign extension, so byte -1 adds 255; the 24 packed bits are
            // then cut into four 6-bit alphabet indexes.
            int d = ((((int) data[i]) & 0x0ff) << 16) | ((((int) data[i + 1]) & 0x0ff) << 8)
                    | (((int) data[i + 2]) & 0x0ff);

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append(ALPHABET[(d >> 6) & 63]);
            buf.append(ALPHABET[d & 63]);
            i += 3;

            if (n++ >= 14) {
                n = 0;
            }
        }

        // Two leftover bytes give 16 bits, enough for three characters, so one "=" fills the
        // fourth.
        if (i == start + len - 2) {
            int d = ((((int) data[i]) & 0x0ff) << 16) | ((((int) data[i + 1]) & 255) << 8);

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append(ALPHABET[(d >> 6) & 63]);
            buf.append("=");
        } else if (i == start + len - 1) {
            int d = ((((int) data[i]) & 0x0ff) << 16);

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append("==");
        }

        return buf.toString();
    }
}

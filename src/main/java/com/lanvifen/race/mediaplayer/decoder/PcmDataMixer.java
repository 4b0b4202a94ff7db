/*
 * Mixes two 16-bit PCM byte arrays sample by sample into a new array as long as the longer input,
 * reading missing bytes of the shorter one as zero.
 */
package com.lanvifen.race.mediaplayer.decoder;

public class PcmDataMixer {

    /**
     * 混音
     */
    public static byte[] mix(byte[] bt1, byte[] bt2, boolean bigEndian) {
        // When either input is null, the other is returned as is, or null if both are.
        if (bt1 == null || bt2 == null) {
            return bt1 == null ? bt2 : bt1;
        }
        byte[] result;
        int bt1Len = (bt1 == null ? 0 : bt1.length);
        int bt2Len = (bt2 == null ? 0 : bt2.length);
        int num = bt1Len > bt2Len ? bt1Len : bt2Len;
        if (num <= 0) {
            return null;
        } else {
            result = new byte[num];
        }
        for (int i = 0; i < num; i += 2) {
            byte bt1Byte0 = getByte(bt1, i);
            byte bt1Byte1 = getByte(bt1, i + 1);
            short mixed = mixShort(byte2Short(bt1Byte0, bt1Byte1, bigEndian),
                    byte2Short(getByte(bt2, i), getByte(bt2, i + 1), bigEndian));
            byte[] bytes = short2Bytes(mixed, bigEndian);
            result[i] = bytes[0];
            result[i + 1] = bytes[1];
        }
        return result;
    }

    private static byte getByte(byte[] bytes, int index) {
        return bytes == null || index >= bytes.length ? 0 : bytes[index];
    }

    /**
     * Joins two bytes into a sample; little-endian 34 12 gives 0x1234.
     */
    private static short byte2Short(byte b1, byte b2, boolean bigEndian) {
        short result;
        if (bigEndian) {
            result = (short) (((b1 << 8) & 0xff00) | (b2 & 0xff));
        } else {
            result = (short) ((b1 & 0xff) | ((b2 << 8) & 0xff00));
        }
        result &= 0xffff;
        return result;
    }

    private static byte[] short2Bytes(short s, boolean bigEndian) {
        byte[] buf = new byte[2];
        if (bigEndian) {
            buf[1] = (byte) (s & 0xff);
            buf[0] = (byte) ((s >> 8) & 0xff);
        } else {
            buf[0] = (byte) (s & 0xff);
            buf[1] = (byte) ((s >> 8) & 0xff);
        }
        return buf;
    }

    /**
     * Halves each sample with an arithmetic shift before adding, so the sum stays within 16 bits.
     * For example, 30000 and 30000 give 15000 + 15000 = 30000, and -3 becomes -2.
     */
    private static short mixShort(short sh1, short sh2) {
        int i = ((sh1 >> 1) + (sh2 >> 1)) & 0xffff;
        return (short) i;
    }

}

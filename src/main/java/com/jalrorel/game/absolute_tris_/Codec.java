package com.jalrorel.game.absolute_tris_;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The checksum and digest that the score server checks.
 */
public final class Codec {
    /** CRC-32 table. */
    private static final int[] crcTable = new int[256];

    static {
        // Builds the reflected CRC-32 table. Each entry is its index shifted right eight times,
        // with the polynomial 0xedb88320 XORed in whenever a set low bit falls out.
        for (int i = 0; i < 256; i++) {
            int bit = 8;
            int crc = i;
            while (--bit >= 0) {
                if ((crc & 1) != 0) {
                    crc = crc >>> 1 ^ 0xedb88320;
                    continue;
                }
                crc >>>= 1;
            }
            crcTable[i] = crc;
        }
    }

    /**
     * CRC-32 of the bytes, as lower-case hex.
     */
    public static String checksum(byte[] data) {
        // Starts from all ones, and the result is inverted at the end, as standard CRC-32
        // requires.
        int crc = -1;
        for (int i = 0; i < data.length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
        // toHexString drops leading zeros, so the text can be shorter than eight digits.
        return Integer.toHexString(~crc);
    }

    /**
     * MD5 digest of the bytes, as lower-case hex.
     */
    public static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuffer out = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // ORing in 0x100 always gives three hex digits, and substring(1) keeps the last
                // two. Every byte therefore becomes exactly two digits, with a leading zero where
                // needed.
                out.append(Integer.toHexString(digest[i] & 0xff | 0x100).substring(1));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

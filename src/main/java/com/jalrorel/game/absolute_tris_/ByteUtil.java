package com.jalrorel.game.absolute_tris_;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

final class ByteUtil {
    /**
     * Fills buffer[0..length) from the stream; a short stream throws EOFException.
     */
    static void readBytes(DataInputStream in, byte[] buffer, int length) throws IOException {
        in.readFully(buffer, 0, length);
    }

    /**
     * Two null arrays count as equal, a null and a non-null array do not, and otherwise the
     * lengths and every byte must match.
     */
    static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}

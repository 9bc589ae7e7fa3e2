package net.raltenix.androidlibwavinfo;

/**
 * Little-endian decoding: the first byte of the array is the lowest.
 */
class BytesUtils {

    public static short toShortReverse(byte[] b) {
        // The high byte is not masked: its sign extension lands above bit 15 and the cast drops
        // it, so values from 0x8000 up come out negative.
        return (short) ((b[0] & 0xFF) | (b[1] << 8));
    }

    /**
     * Reads every byte of the array, so 3 bytes give an unsigned 24-bit value and 4 bytes an int.
     */
    public static int toIntReverse(byte[] b) {
        int value = 0;
        for (int i = b.length - 1; i >= 0; i--) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }
}

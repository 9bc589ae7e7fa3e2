// Stand-in for the MIDI library's variable-length quantity reader (7 bits a byte, high bit = more follow).
package com.leff.smb_midi.util;

import java.io.IOException;
import java.io.InputStream;

public class VariableLengthInt {

    private int mValue;

    /** Reads at most 4 bytes, and stops early at the last byte of the number or at the end of the stream. */
    public VariableLengthInt(InputStream in) throws IOException {
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            mValue = (mValue << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                break;
            }
        }
    }

    public int getValue() {
        return mValue;
    }
}

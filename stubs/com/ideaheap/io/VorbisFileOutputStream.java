// Stand-in for a native Vorbis encoder (no served package encodes Vorbis): it writes the 16-bit
// samples it is given to the output file unencoded, little-endian, so the export runs end to end.
package com.ideaheap.io;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VorbisFileOutputStream {

    private final OutputStream mOutputStream;

    /**
     * info is ignored, while the real encoder configures its stream from it.
     */
    public VorbisFileOutputStream(String fileName, VorbisInfo info) throws IOException {
        mOutputStream = new BufferedOutputStream(new FileOutputStream(fileName));
    }

    public void write(short[] pcmBuffer, int offset, int length) throws IOException {
        for (int i = offset; i < offset + length; i++) {
            mOutputStream.write(pcmBuffer[i] & 0xFF);
            mOutputStream.write((pcmBuffer[i] >> 8) & 0xFF);
        }
    }

    public void close() throws IOException {
        mOutputStream.close();
    }
}

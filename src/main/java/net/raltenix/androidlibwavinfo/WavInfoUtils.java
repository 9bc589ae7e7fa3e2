package net.raltenix.androidlibwavinfo;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the header of a RIFF/WAVE file.
 */
public class WavInfoUtils {

    /**
     * Walks the chunks after "RIFF....WAVE" up to the "data" chunk, reading the "fmt " chunk on the
     * way and skipping any other. Returns null when the file is not a WAV file or has no "fmt "
     * chunk before its "data" chunk.
     */
    public static WavInfo getWavInfo(String path) {
        try (DataInputStream dis = new DataInputStream(new FileInputStream(path))) {
            byte[] id = new byte[4];
            byte[] size = new byte[4];
            byte[] riffType = new byte[4];
            dis.readFully(id);
            dis.readFully(size);
            dis.readFully(riffType);
            if (!new String(id, StandardCharsets.US_ASCII).equals("RIFF") || !new String(riffType, StandardCharsets.US_ASCII).equals("WAVE")) {
                return null;
            }

            WavInfo wavInfo = null;
            // The 12 bytes are "RIFF", its size and "WAVE"; offset follows the stream position by
            // hand so DataOffset needs no position query.
            long offset = 12;
            while (true) {
                dis.readFully(id);
                dis.readFully(size);
                // Every chunk header is 4 bytes of id plus 4 bytes of little-endian size.
                offset += 8;
                String chunkId = new String(id, StandardCharsets.US_ASCII);
                int chunkSize = BytesUtils.toIntReverse(size);

                if (chunkId.equals("data")) {
                    if (wavInfo != null) {
                        wavInfo.DataOffset = offset;
                        wavInfo.DataSize = chunkSize;
                    }
                    // Null when "data" comes before any usable "fmt " chunk; the data bytes
                    // themselves are never read.
                    return wavInfo;
                }

                // Chunks are padded to an even length.
                int paddedSize = chunkSize + (chunkSize & 1);
                // A "fmt " chunk shorter than 16 bytes has no bits-per-sample field, so it is
                // skipped like any other chunk.
                if (chunkId.equals("fmt ") && chunkSize >= 16) {
                    byte[] fmt = new byte[paddedSize];
                    dis.readFully(fmt);
                    wavInfo = new WavInfo();
                    // The first 2 bytes of fmt, the format tag, are not kept; channels sit at 2,
                    // sample rate at 4 and bits per sample at 14.
                    wavInfo.Channels = BytesUtils.toShortReverse(new byte[] {fmt[2], fmt[3]});
                    wavInfo.SampleRate = BytesUtils.toIntReverse(new byte[] {fmt[4], fmt[5], fmt[6], fmt[7]});
                    wavInfo.BitPerSample = BytesUtils.toShortReverse(new byte[] {fmt[14], fmt[15]});
                } else {
                    dis.skipBytes(paddedSize);
                }
                offset += paddedSize;
            }
        } catch (IOException e) {
            // A file that ends before a "data" chunk also lands here, through the EOFException of
            // readFully.
            Log.w("Volcano", "Volcano WavInfoUtils::getWavInfo not a valid WAV file: " + path);
            return null;
        }
    }
}

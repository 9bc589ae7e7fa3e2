/*
 * Downmixes interleaved multichannel PCM from a stream into a single channel, after copying a
 * header of given length unchanged. mixChannels reads one sample per channel at a time and folds
 * each extra channel into a running mix through mixByteArray. mixByteArray picks a width-specific
 * routine for 2-, 3- or 4-byte samples. Each routine halves both inputs before adding them, which
 * keeps the result within the sample range, and writes it low byte first.
 */
package net.raltenix.androidlibwavinfo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class WavBytesUtils {


    /**
     * count is the number of header bytes copied before mixing. bitRate selects the sample width:
     * 32 gives 4 bytes, 24 gives 3, and any other value gives 2. An IOException is printed, and
     * the bytes gathered so far are returned.
     */
    public static ByteArrayOutputStream mixChannels(InputStream is, int count, int channelCount, int bitRate) {

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        int bufferNumberOfBytes = 2;
        if (bitRate == 32)
            bufferNumberOfBytes = 4;
        else if (bitRate == 24)
            bufferNumberOfBytes = 3;

        // one sample of one channel
        byte [] buffer = new byte[bufferNumberOfBytes];
        try {

            int bytesRead = 0;

            // Read header
            byte [] headerBuffer = new byte[count];
            int headerBufferNumberOfBytesRead = is.read(headerBuffer);
            bOut.write(headerBuffer, 0, headerBufferNumberOfBytesRead);

            // Read data
            while( ( bytesRead = is.read( buffer ) ) > 0 ) {


                // A final read too short to fill one sample is logged and dropped.
                if (bytesRead == bufferNumberOfBytes) {

                    // With one channel the sample is written as it is.
                    byte [] bufferMix = buffer;
                    // Each extra channel is mixed into the running mix.
                    for (int iChannel=1; iChannel<channelCount; iChannel++) {
                        byte [] buffer2 = new byte [bufferNumberOfBytes];
                        // Mixing is pairwise, so with three channels the output is (c0/2 + c1/2)/2
                        // + c2/2. The last channel weighs one half and the first two one quarter
                        // each.
                        int bytesRead2 = is.read( buffer2 );
                        if (bytesRead2 == bufferNumberOfBytes)
                            bufferMix = mixByteArray(bufferMix, buffer2, bytesRead);
                        else {
                            // If an extra channel comes up short, the mix falls back to a copy of
                            // the first channel's sample, discarding the channels mixed so far.
                            bufferMix = buffer.clone();
                            Log.d("Volcano", "Volcano WavUtils::mixChannels error bytesRead2: " + bytesRead2 + " != bufferNumberOfBytes: " + bufferNumberOfBytes);
                        }
                    }

                    // A null mix means mixByteArray did not handle the width, and the frame is
                    // then skipped.
                    if (bufferMix != null)
                        bOut.write(bufferMix, 0, bytesRead);
                } else {
                    Log.d("Volcano", "Volcano WavUtils::mixChannels error bytesRead: " + bytesRead + " != bufferNumberOfBytes: " + bufferNumberOfBytes);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bOut;
    }

    /**
     * Dispatches on count, the sample width in bytes. An out-of-range count or a too-short array
     * is logged, and both that case and any width other than 2, 3 or 4 return null.
     */
    private static byte[] mixByteArray(byte[] b1, byte[] b2, int count) {

        if (count < 0 || b1.length < count || b2.length < count)
            Log.d("Volcano", "Volcano WavUtils::mixByteArray invalid byteCount or byte array sizes (out of range)");
        else if (count == 2)
            return mixByteArraySize2(b1, b2, count);
        else if (count == 3)
            return mixByteArraySize3(b1, b2, count);
        else if (count == 4)
            return mixByteArraySize4(b1, b2, count);

        return null;
    }

    /**
     * Halving each short before the sum keeps it in range: 32767 and 32767 give 16383 + 16383 =
     * 32766 instead of overflowing. With count 2 the loop runs exactly once.
     */
    private static byte[] mixByteArraySize2(byte[] b1, byte[] b2, int count) {

        byte result[] = new byte[count];

        for (int i=0; i<(count-1); i+=2) {

            short sample1 = BytesUtils.toShortReverse(b1);
            short sample2 = BytesUtils.toShortReverse(b2);

            // mix two samples
            short sum = (short) ((short) (sample1 / 2) + (short) (sample2 / 2));

            // convert short value into a byte array
            byte[] bytesShort = {(byte) sum, (byte) (sum >> 8)};

            // copy data to output byte buffer
            result[i] = bytesShort[0];
            result[i + 1] = bytesShort[1];
        }

        return result;
    }

    /**
     * The two 24-bit samples are sign-extended, then halved before the sum as the other widths do.
     */
    private static byte[] mixByteArraySize3(byte[] b1, byte[] b2, int count) {
        byte result[] = new byte[count];
        int bytesInt = (BytesUtils.toIntReverse(b1) << 8 >> 8) / 2 + (BytesUtils.toIntReverse(b2) << 8 >> 8) / 2;

        // copy data to output byte buffer
        result[0] = (byte) (bytesInt & 0xFF);
        result[1] = (byte) ((bytesInt>>8) & 0x0000FF);
        result[2] = (byte) ((bytesInt>>16) & 0x000000FF);

        return result;
    }

    private static byte[] mixByteArraySize4(byte[] b1, byte[] b2, int count) {
        byte result[] = new byte[count];
        int bytes1Int = BytesUtils.toIntReverse(b1);
        int bytes2Int = BytesUtils.toIntReverse(b2);
        // Halving each int before adding keeps the sum from overflowing, e.g. two values of
        // 2147483647 give 1073741823 + 1073741823 = 2147483646.
        int essence = (bytes1Int/2 + bytes2Int/2);

        // copy data to output byte buffer
        result[0] = (byte) (essence & 0xFF);
        result[1] = (byte) ((essence>>8) & 0x0000FF);
        result[2] = (byte) ((essence>>16) & 0x000000FF);
        result[3] = (byte) ((essence>>24) & 0x000000FF);

        return result;
    }

}

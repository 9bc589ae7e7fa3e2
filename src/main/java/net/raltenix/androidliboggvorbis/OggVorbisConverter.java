/*
 * Converts a 16-bit PCM WAV file to an Ogg Vorbis file and reports progress to registered
 * listeners. convert checks that the input exists and reads its header through WavInfoUtils. It
 * rejects any sample width other than 16 bits, then opens a VorbisFileOutputStream with the WAV's
 * channel count and sample rate. It skips to the audio data, streams it in chunks of at most
 * BUFFER_SIZE bytes, decodes each chunk into little-endian shorts and hands them to the encoder.
 * Listeners get OnStart first, OnConvert after each chunk, and OnFinished with the result before
 * each return.
 */
package net.raltenix.androidliboggvorbis;

import android.util.Log;

import com.ideaheap.io.VorbisFileOutputStream;
import com.ideaheap.io.VorbisInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.androidlibwavinfo.WavInfo;
import net.raltenix.androidlibwavinfo.WavInfoUtils;

public class OggVorbisConverter {

    /**
     * Chunk size in bytes for each read, so a full chunk holds 512 16-bit samples.
     */
    private static int BUFFER_SIZE = 1024;

    /**
     * Listeners are called in the order they were added. The list is iterated during convert, so
     * adding or removing a listener from inside a callback can throw
     * ConcurrentModificationException.
     */
    private List<OnConvertListener> mOnConvertListeners = new ArrayList<>();

    /**
     * Returns false for a missing file, an unreadable header, non-16-bit samples or an
     * IOException, and true otherwise. The quality value goes to the encoder unchanged.
     */
    public boolean convert(String wavInputFilePath, String oggOutputFilePath, float quality) {
        for (OnConvertListener listener:mOnConvertListeners)
            listener.OnStart(wavInputFilePath);

        // test if existing file
        final File inputFile = new File(wavInputFilePath);
        if (!inputFile.exists()) {
            Log.w("Volcano", "Volcano OggVorbisConverter WAV source file not exists: " + wavInputFilePath);
            for (OnConvertListener listener:mOnConvertListeners)
                listener.OnFinished(false, oggOutputFilePath);
            return false;
        }

        // get information of input WAV file
        WavInfo wavInfo = WavInfoUtils.getWavInfo(wavInputFilePath);
        if (wavInfo == null) {
            Log.w("Volcano", "Volcano OggVorbisConverter not a valid WAV file");
            for (OnConvertListener listener:mOnConvertListeners)
                listener.OnFinished(false, oggOutputFilePath);
            return false;
        }

        if (wavInfo.BitPerSample != 16) {
            Log.w("Volcano", "Volcano OggVorbisConverter can't process WAV with " + wavInfo.BitPerSample + " bits. Only 16 bits");
            for (OnConvertListener listener:mOnConvertListeners)
                listener.OnFinished(false, oggOutputFilePath);
            return false;
        }

        try {
            FileInputStream fis = new FileInputStream(inputFile);

            // prepare output ogg (vorbis) file information
            VorbisInfo oggVorbisInfo = new VorbisInfo();
            oggVorbisInfo.channels = wavInfo.Channels;
            oggVorbisInfo.sampleRate = wavInfo.SampleRate;
            oggVorbisInfo.quality = quality;

            // open file
            VorbisFileOutputStream oggVorbisStream = new VorbisFileOutputStream(oggOutputFilePath, oggVorbisInfo);

            // skip WAV data offset
            fis.skip(wavInfo.DataOffset);

            // start conversion read remaining data (not header part)
            int remainingBytes = wavInfo.DataSize;
            // dataByteReadTotal accumulates the bytes consumed, so OnConvert can report progress
            // against DataSize.
            int dataByteRead = 0;
            int dataByteReadTotal = 0;
            byte[] audioDataByte = new byte[BUFFER_SIZE];
            while(dataByteRead != -1 && remainingBytes > 0) {
                // Reading at most remainingBytes on the last pass keeps the loop from pulling in
                // bytes that lie past the data chunk.
                if (remainingBytes > BUFFER_SIZE) {
                    dataByteRead = fis.read(audioDataByte);
                } else {
                    dataByteRead = fis.read(audioDataByte, 0, remainingBytes);
                }

                // Only reads holding whole frames are encoded, where a frame is Channels times 2
                // bytes. For stereo, a 1024-byte read is 256 frames and passes, while a 1022-byte
                // read is logged and dropped but still counted toward progress.
                if (dataByteRead % (wavInfo.Channels * 2) == 0) {
                    short[] bufferAudioDataByte = new short[audioDataByte.length / 2];
                    // WAV PCM is little-endian, so each pair of bytes is read low byte first into
                    // a signed short.
                    ByteBuffer.wrap(audioDataByte).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(bufferAudioDataByte);
                    // The whole buffer is decoded, but only dataByteRead / 2 shorts are passed on,
                    // so bytes left over from an earlier, longer read are not encoded.
                    oggVorbisStream.write(bufferAudioDataByte, 0, dataByteRead / 2);
                } else {
                    Log.w("Volcano", "Volcano OggVorbisConverter::createOgg dataByteRead: " + dataByteRead + " not divisible by 4 !!!");
                }

                dataByteReadTotal += dataByteRead;
                remainingBytes -= dataByteRead ;

                for (OnConvertListener listener:mOnConvertListeners)
                    listener.OnConvert(dataByteReadTotal, wavInfo.DataSize);
            }

            oggVorbisStream.close();
            fis.close();
        } catch (IOException e) {
            Log.e("Volcano", "Volcano OggVorbisConverter::createOgg IOException: " + Arrays.toString(e.getStackTrace()));
            for (OnConvertListener listener:mOnConvertListeners)
                listener.OnFinished(false, oggOutputFilePath);
            e.printStackTrace();
            return false;
        }

        for (OnConvertListener listener:mOnConvertListeners)
            listener.OnFinished(true, oggOutputFilePath);

        return true;
    }

    public void addOnConvertListener(OnConvertListener listener) {
        mOnConvertListeners.add(listener);
    }

    public void removeOnConvertListener(OnConvertListener listener) {
        mOnConvertListeners.remove(listener);
    }

    /**
     * Callbacks run on the thread that calls convert. OnConvert gets the bytes consumed so far and
     * the total data size, e.g. 2048 and 8192 after two full chunks.
     */
    public interface OnConvertListener {
        void OnStart(String wavInputFilePath);
        void OnConvert(int dataByteReadTotal, int dataSize) ;
        void OnFinished(boolean result, String oggOutputFilePath);
    }
}

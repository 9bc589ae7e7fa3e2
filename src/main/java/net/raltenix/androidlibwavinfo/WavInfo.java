package net.raltenix.androidlibwavinfo;

/**
 * Format and data position of a WAV file, as read by WavInfoUtils.getWavInfo.
 */
public class WavInfo {

    /**
     * Filled from the "fmt " chunk; Channels and BitPerSample come from 16-bit signed fields.
     */
    public int BitPerSample;
    public int Channels;
    public int SampleRate;
    /**
     * Byte offset of the first sample from the start of the file.
     */
    public long DataOffset;
    /**
     * Length of the data chunk in bytes.
     */
    public int DataSize;
}

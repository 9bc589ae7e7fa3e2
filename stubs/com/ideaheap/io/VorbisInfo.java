// Stand-in for the native Vorbis encoder's stream settings (see VorbisFileOutputStream).
package com.ideaheap.io;

public class VorbisInfo {
    public int channels;
    public int sampleRate;
    public float quality;
}

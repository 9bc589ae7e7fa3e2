// Stand-in for the MIDI library's tempo meta event (FF 51): microseconds per quarter note.
package com.leff.smb_midi.event.meta;

public class Tempo extends MetaEvent {

    private int mMpqn;

    /** At tick 0, 120 bpm. */
    public Tempo() {
        this(0, 0, 500000);
    }

    public Tempo(long tick, long delta, int mpqn) {
        super(tick, delta);
        mMpqn = mpqn;
    }

    public int getMpqn() {
        return mMpqn;
    }

    public float getBpm() {
        return 60000000f / mMpqn;
    }

    public void setBpm(float bpm) {
        mMpqn = Math.round(60000000f / bpm);
    }

    @Override
    public int getSize() {
        return metaSize(3);
    }
}

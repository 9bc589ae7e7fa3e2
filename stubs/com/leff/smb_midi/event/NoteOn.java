// Stand-in for the MIDI library's note-on message (9n); a velocity of 0 stays a NoteOn.
package com.leff.smb_midi.event;

public class NoteOn extends ChannelEvent {

    public NoteOn(long tick, long delta, int channel, int noteValue, int velocity) {
        super(tick, 0x9, channel, noteValue, velocity);
        mDelta = delta;
    }

    public int getNoteValue() {
        return mValue1;
    }

    public int getVelocity() {
        return mValue2;
    }

    public void setVelocity(int velocity) {
        mValue2 = velocity;
    }
}

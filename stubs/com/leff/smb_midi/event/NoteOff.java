// Stand-in for the MIDI library's note-off message (8n).
package com.leff.smb_midi.event;

public class NoteOff extends ChannelEvent {

    public NoteOff(long tick, long delta, int channel, int noteValue, int velocity) {
        super(tick, 0x8, channel, noteValue, velocity);
        mDelta = delta;
    }

    public int getNoteValue() {
        return mValue1;
    }

    public int getVelocity() {
        return mValue2;
    }
}

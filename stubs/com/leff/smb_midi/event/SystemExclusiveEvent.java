// Stand-in for the MIDI library's system exclusive message (F0 ... F7); only its type and size are used.
package com.leff.smb_midi.event;

public class SystemExclusiveEvent extends MidiEvent {

    private final int mSize;

    SystemExclusiveEvent(long tick, int size) {
        super(tick, 0);
        mSize = size;
    }

    @Override
    public int getSize() {
        return mSize;
    }
}

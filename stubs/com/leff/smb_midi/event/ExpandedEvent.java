// Stand-in for the MIDI library's system common / real-time message (F1..FF); getId() is the status byte.
package com.leff.smb_midi.event;

public class ExpandedEvent extends MidiEvent {

    private final int mId;
    private final int mChannel;
    private final int mValue1;
    private final int mValue2;
    int mSize = 1;

    /** id is the status byte (0xF8 clock, 0xFA start, 0xFC stop...); the last argument is not kept. */
    public ExpandedEvent(long tick, int id, int channel, int value1, int value2, int extra) {
        super(tick, 0);
        mId = id;
        mChannel = channel;
        mValue1 = value1;
        mValue2 = value2;
    }

    public int getId() {
        return mId;
    }

    public int getChannel() {
        return mChannel;
    }

    public int getValue1() {
        return mValue1;
    }

    public int getValue2() {
        return mValue2;
    }

    @Override
    public int getSize() {
        return mSize;
    }
}

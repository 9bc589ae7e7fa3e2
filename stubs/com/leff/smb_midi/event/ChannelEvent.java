// Stand-in for the MIDI library's channel message (status 8n..En): type, channel and two data bytes.
package com.leff.smb_midi.event;

public class ChannelEvent extends MidiEvent {

    private final int mType;
    private int mChannel;
    protected int mValue1;
    protected int mValue2;

    /** type is the high nibble of the status byte (8..14), channel its low nibble (0..15). */
    public ChannelEvent(long tick, int type, int channel, int value1, int value2) {
        super(tick, 0);
        mType = type;
        mChannel = channel;
        mValue1 = value1;
        mValue2 = value2;
    }

    public int getType() {
        return mType;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    public int getValue1() {
        return mValue1;
    }

    public int getValue2() {
        return mValue2;
    }

    @Override
    public int getSize() {
        // Program change (Cn) and channel aftertouch (Dn) have a single data byte.
        return (mType == 0xC || mType == 0xD) ? 2 : 3;
    }
}

// Stand-in for the MIDI library's pitch bend message (En): 7 low bits, then 7 high bits.
package com.leff.smb_midi.event;

public class PitchBend extends ChannelEvent {

    public PitchBend(long tick, long delta, int channel, int lsb, int msb) {
        super(tick, 0xE, channel, lsb, msb);
        mDelta = delta;
    }

    public int getLeastSignificantBits() {
        return mValue1;
    }

    public int getMostSignificantBits() {
        return mValue2;
    }

    /** The 14-bit bend, 0..16383, 8192 being the centre. */
    public int getBendAmount() {
        return (mValue2 << 7) | mValue1;
    }
}

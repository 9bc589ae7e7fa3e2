// Stand-in for the MIDI library's program change message (Cn, one data byte).
package com.leff.smb_midi.event;

public class ProgramChange extends ChannelEvent {

    public ProgramChange(long tick, int channel, int program) {
        super(tick, 0xC, channel, program, 0);
    }

    public int getProgramNumber() {
        return mValue1;
    }
}

// Stand-in for the MIDI library's polyphonic key pressure message (An).
package com.leff.smb_midi.event;

public class NoteAftertouch extends ChannelEvent {

    NoteAftertouch(long tick, int channel, int noteValue, int amount) {
        super(tick, 0xA, channel, noteValue, amount);
    }
}

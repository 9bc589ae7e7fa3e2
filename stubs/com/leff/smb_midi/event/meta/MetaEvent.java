// Stand-in for the MIDI library's meta event (FF type length data), found only in MIDI files.
package com.leff.smb_midi.event.meta;

import com.leff.smb_midi.event.MidiEvent;

public abstract class MetaEvent extends MidiEvent {

    protected MetaEvent(long tick, long delta) {
        super(tick, delta);
    }

    /** FF, the type, the length as a variable-length number, then the data. */
    protected static int metaSize(int length) {
        return 2 + (length < 0x80 ? 1 : length < 0x4000 ? 2 : 3) + length;
    }
}

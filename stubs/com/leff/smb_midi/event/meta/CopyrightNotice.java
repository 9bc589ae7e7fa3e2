// Stand-in for the MIDI library's copyright notice meta event (FF 02).
package com.leff.smb_midi.event.meta;

public class CopyrightNotice extends TextualMetaEvent {

    public CopyrightNotice(long tick, long delta, String text) {
        super(tick, delta, text);
    }
}

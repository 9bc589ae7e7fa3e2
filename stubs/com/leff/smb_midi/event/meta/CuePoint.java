// Stand-in for the MIDI library's cue point meta event (FF 07).
package com.leff.smb_midi.event.meta;

public class CuePoint extends TextualMetaEvent {

    public CuePoint(long tick, long delta, String text) {
        super(tick, delta, text);
    }
}

// Stand-in for the MIDI library's marker meta event (FF 06).
package com.leff.smb_midi.event.meta;

public class Marker extends TextualMetaEvent {

    public Marker(long tick, long delta, String text) {
        super(tick, delta, text);
    }

    public String getMarkerName() {
        return mText;
    }
}

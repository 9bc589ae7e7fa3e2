// Stand-in for the MIDI library's track name meta event (FF 03).
package com.leff.smb_midi.event.meta;

public class TrackName extends TextualMetaEvent {

    public TrackName(long tick, long delta, String text) {
        super(tick, delta, text);
    }

    public String getTrackName() {
        return mText;
    }
}

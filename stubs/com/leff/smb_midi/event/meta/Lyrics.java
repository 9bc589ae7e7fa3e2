// Stand-in for the MIDI library's lyric meta event (FF 05).
package com.leff.smb_midi.event.meta;

public class Lyrics extends TextualMetaEvent {

    public Lyrics(long tick, long delta, String text) {
        super(tick, delta, text);
    }

    public String getLyric() {
        return mText;
    }
}

// Stand-in for the MIDI library's text meta event (FF 01).
package com.leff.smb_midi.event.meta;

public class Text extends TextualMetaEvent {

    public Text(long tick, long delta, String text) {
        super(tick, delta, text);
    }

    public String getText() {
        return mText;
    }
}

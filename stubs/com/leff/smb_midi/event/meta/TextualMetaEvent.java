// Stand-in for the MIDI library's text meta events (FF 01..0F); toString() gives the text.
package com.leff.smb_midi.event.meta;

public abstract class TextualMetaEvent extends MetaEvent {

    protected final String mText;

    protected TextualMetaEvent(long tick, long delta, String text) {
        super(tick, delta);
        mText = text;
    }

    @Override
    public int getSize() {
        return metaSize(mText.length());
    }

    @Override
    public String toString() {
        return mText;
    }
}

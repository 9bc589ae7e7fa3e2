// Stand-in for the MIDI library's base event: an absolute tick, a delta time, and the parser of one live message.
package com.leff.smb_midi.event;

import java.io.IOException;
import java.io.InputStream;

public abstract class MidiEvent {

    protected long mTick;
    protected long mDelta;

    protected MidiEvent(long tick, long delta) {
        mTick = tick;
        mDelta = delta;
    }

    public long getTick() {
        return mTick;
    }

    public long getDelta() {
        return mDelta;
    }

    /** The size in bytes of the message (status byte included). */
    public abstract int getSize();

    public static MidiEvent parseEvent(long tick, int delta, InputStream in) throws IOException {
        return parseEvent(tick, (long) delta, in);
    }

    /**
     * Reads one message whose status byte is next in the stream: 8n..En give the channel events,
     * F0 a system exclusive message (up to F7 or the end), F1..FF an ExpandedEvent whose id is the
     * status byte. Returns null for a data byte in place of the status, or a message cut short.
     */
    public static MidiEvent parseEvent(long tick, long delta, InputStream in) throws IOException {
        int status = in.read();
        if (status < 0x80) {
            return null;
        }
        MidiEvent event;
        if (status < 0xF0) {
            int type = status >> 4;
            int channel = status & 0x0F;
            int value1 = in.read();
            int value2 = (type == 0xC || type == 0xD) ? 0 : in.read();
            if (value1 < 0 || value2 < 0) {
                return null;
            }
            switch (type) {
                case 0x8: event = new NoteOff(tick, delta, channel, value1, value2); break;
                case 0x9: event = new NoteOn(tick, delta, channel, value1, value2); break;
                case 0xA: event = new NoteAftertouch(tick, channel, value1, value2); break;
                case 0xB: event = new Controller(tick, channel, value1, value2); break;
                case 0xC: event = new ProgramChange(tick, channel, value1); break;
                case 0xD: event = new ChannelAftertouch(tick, channel, value1); break;
                default: event = new PitchBend(tick, delta, channel, value1, value2); break;
            }
        } else if (status == 0xF0) {
            int size = 1;
            int b;
            do {
                b = in.read();
                if (b >= 0) {
                    size++;
                }
            } while (b >= 0 && b != 0xF7);
            event = new SystemExclusiveEvent(tick, size);
        } else {
            // System common messages carry data bytes: F1 and F3 one, F2 two.
            int count = (status == 0xF2) ? 2 : (status == 0xF1 || status == 0xF3) ? 1 : 0;
            int value1 = count > 0 ? in.read() : 0;
            int value2 = count > 1 ? in.read() : 0;
            if (value1 < 0 || value2 < 0) {
                return null;
            }
            ExpandedEvent expandedEvent = new ExpandedEvent(tick, status, status & 0x0F, value1, value2, 0);
            expandedEvent.mSize = 1 + count;
            event = expandedEvent;
        }
        event.mDelta = delta;
        return event;
    }
}

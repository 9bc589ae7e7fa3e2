// Stand-in for the MIDI library's track: events kept in tick order, read from and written to an MTrk chunk.
package com.leff.smb_midi;

import com.leff.smb_midi.event.ChannelEvent;
import com.leff.smb_midi.event.MidiEvent;
import com.leff.smb_midi.event.NoteOff;
import com.leff.smb_midi.event.NoteOn;
import com.leff.smb_midi.event.meta.CopyrightNotice;
import com.leff.smb_midi.event.meta.CuePoint;
import com.leff.smb_midi.event.meta.Lyrics;
import com.leff.smb_midi.event.meta.Marker;
import com.leff.smb_midi.event.meta.Tempo;
import com.leff.smb_midi.event.meta.Text;
import com.leff.smb_midi.event.meta.TextualMetaEvent;
import com.leff.smb_midi.event.meta.TimeSignature;
import com.leff.smb_midi.event.meta.TrackName;
import com.leff.smb_midi.util.VariableLengthInt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MidiTrack {

    private final List<MidiEvent> mEvents = new ArrayList<>();
    // The tick of the end-of-track event of a track read from a file.
    private long mEndTick;

    public MidiTrack() {
    }

    /** Reads the data of an MTrk chunk: delta times, running status, channel messages and meta events. */
    MidiTrack(byte[] data) throws IOException {
        PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(data), 2);
        DataInputStream din = new DataInputStream(in);
        long tick = 0;
        int runningStatus = 0;
        while (true) {
            int delta = new VariableLengthInt(in).getValue();
            tick += delta;
            int b = in.read();
            if (b < 0) {
                break;
            }
            if (b == 0xFF) {
                int type = din.readUnsignedByte();
                byte[] bytes = new byte[new VariableLengthInt(in).getValue()];
                din.readFully(bytes);
                if (type == 0x2F) {
                    mEndTick = tick;
                    break;
                }
                MidiEvent meta = readMeta(tick, delta, type, bytes);
                if (meta != null) {
                    mEvents.add(meta);
                }
            } else if (b == 0xF0 || b == 0xF7) {
                // System exclusive data: skipped, the app reads none from files.
                din.skipBytes(new VariableLengthInt(in).getValue());
            } else {
                if (b < 0x80) {
                    if (runningStatus == 0) {
                        throw new IOException("Data byte without a status at tick " + tick);
                    }
                    in.unread(b);
                    in.unread(runningStatus);
                } else {
                    if (b < 0xF0) {
                        runningStatus = b;
                    }
                    in.unread(b);
                }
                MidiEvent event = MidiEvent.parseEvent(tick, delta, in);
                if (event == null) {
                    throw new IOException("Truncated event at tick " + tick);
                }
                mEvents.add(event);
            }
        }
    }

    private static MidiEvent readMeta(long tick, long delta, int type, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        switch (type) {
            case 0x01: return new Text(tick, delta, text);
            case 0x02: return new CopyrightNotice(tick, delta, text);
            case 0x03: return new TrackName(tick, delta, text);
            case 0x05: return new Lyrics(tick, delta, text);
            case 0x06: return new Marker(tick, delta, text);
            case 0x07: return new CuePoint(tick, delta, text);
            case 0x51:
                if (bytes.length < 3) {
                    return null;
                }
                return new Tempo(tick, delta, ((bytes[0] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF));
            case 0x58:
                if (bytes.length < 4) {
                    return null;
                }
                return new TimeSignature(tick, delta, bytes[0] & 0xFF, 1 << (bytes[1] & 0x1F), bytes[2] & 0xFF, bytes[3] & 0xFF);
            default:
                // Other text types (instrument, program, device name...) are kept as plain textual events.
                if (type < 0x10) {
                    return new TextualMetaEvent(tick, delta, text) {
                    };
                }
                return null;
        }
    }

    /** The events in tick order; events on the same tick stay in the order they were added. */
    public List<MidiEvent> getEvents() {
        return mEvents;
    }

    /** Adds the event after every event whose tick is not later than its own. */
    public void insertEvent(MidiEvent event) {
        int i = mEvents.size();
        while (i > 0 && mEvents.get(i - 1).getTick() > event.getTick()) {
            i--;
        }
        mEvents.add(i, event);
    }

    /** Adds a NoteOn at tick and its NoteOff at tick + duration. */
    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        insertEvent(new NoteOn(tick, 0, channel, pitch, velocity));
        insertEvent(new NoteOff(tick + duration, 0, channel, pitch, 0));
    }

    /** The last tick of the track: its end-of-track event when read from a file, else its last event. */
    long getLengthInTicks() {
        long last = mEvents.isEmpty() ? 0 : mEvents.get(mEvents.size() - 1).getTick();
        return Math.max(last, mEndTick);
    }

    /** Writes the MTrk chunk: each event with its delta time, then an end-of-track event. */
    void writeTo(DataOutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long lastTick = 0;
        for (MidiEvent event : mEvents) {
            byte[] bytes = toBytes(event);
            if (bytes == null) {
                continue;
            }
            writeVariableLength(body, event.getTick() - lastTick);
            lastTick = event.getTick();
            body.write(bytes);
        }
        body.write(new byte[] {0x00, (byte) 0xFF, 0x2F, 0x00});
        out.writeBytes("MTrk");
        out.writeInt(body.size());
        body.writeTo(out);
    }

    /** The bytes of an event without its delta time, or null for an event that has no place in a file. */
    private static byte[] toBytes(MidiEvent event) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (event instanceof ChannelEvent) {
            ChannelEvent channelEvent = (ChannelEvent) event;
            out.write((channelEvent.getType() << 4) | channelEvent.getChannel());
            out.write(channelEvent.getValue1());
            if (channelEvent.getSize() == 3) {
                out.write(channelEvent.getValue2());
            }
        } else if (event instanceof Tempo) {
            int mpqn = ((Tempo) event).getMpqn();
            out.write(new byte[] {(byte) 0xFF, 0x51, 3, (byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn});
        } else if (event instanceof TimeSignature) {
            TimeSignature ts = (TimeSignature) event;
            out.write(new byte[] {(byte) 0xFF, 0x58, 4, (byte) ts.getNumerator(), (byte) ts.getDenominatorValue(), (byte) ts.getMeter(), (byte) ts.getDivision()});
        } else if (event instanceof TextualMetaEvent) {
            // Text types that have no class of their own are written as plain text (01).
            int type = event instanceof CopyrightNotice ? 0x02 : event instanceof TrackName ? 0x03
                    : event instanceof Lyrics ? 0x05 : event instanceof Marker ? 0x06 : event instanceof CuePoint ? 0x07 : 0x01;
            byte[] text = event.toString().getBytes(StandardCharsets.ISO_8859_1);
            out.write(0xFF);
            out.write(type);
            writeVariableLength(out, text.length);
            out.write(text);
        } else {
            return null;
        }
        return out.toByteArray();
    }

    private static void writeVariableLength(ByteArrayOutputStream out, long value) {
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) (((value >> shift) & 0x7F) | 0x80));
        }
        out.write((int) (value & 0x7F));
    }
}

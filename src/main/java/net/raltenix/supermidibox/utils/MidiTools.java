/*
 * Converts between library MIDI event objects and raw MIDI bytes. getEventBytesBuffer chooses a
 * builder by event class and returns a Buffer whose offset and size mark the message inside a
 * 32-byte array. Some builders put a zero delta-time byte first and set offset 1.
 * getBufferStringHex prints such a slice, and getLeffMidiEvent parses bytes back into an event,
 * reading the delta time from the array start and the event from a given offset.
 */
package net.raltenix.supermidibox.utils;

import android.util.Log;

import com.leff.smb_midi.event.ChannelEvent;
import com.leff.smb_midi.event.Controller;
import com.leff.smb_midi.event.ExpandedEvent;
import com.leff.smb_midi.event.MidiEvent;
import com.leff.smb_midi.event.NoteOff;
import com.leff.smb_midi.event.NoteOn;
import com.leff.smb_midi.event.PitchBend;
import com.leff.smb_midi.event.ProgramChange;
import com.leff.smb_midi.event.meta.MetaEvent;
import com.leff.smb_midi.event.meta.Tempo;
import com.leff.smb_midi.event.meta.TimeSignature;
import com.leff.smb_midi.util.VariableLengthInt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MidiTools
{
    public static int CONTROL_CHANGE_BANK_SELECT_MSB          = 0;            // Cc#0   Bank Select                  0–127 MSB
    public static int CONTROL_CHANGE_BANK_SELECT_LSB          = 32;           // Cc#32
    public static int CONTROL_PORTAMENTO_TIME                 = 5;            // Cc#05   Portamento Time           0–127 MSB
    public static int CONTROL_PORTAMENTO_ON_OFF               = 65;           // Cc#65   Portamento On/Off          0–63 Off 64–127 On
    public static int CONTROL_PORTAMENTO_CONTROL              = 84;           // Cc#84   Portamento Control  Control Source Note number 0–127
    /**
     * Standard controller numbers for channel volume (7), pan (10) and expression (11).
     */
    public static int CONTROL_CHANNEL_VOLUME                  = 7;
    public static int CONTROL_PAN                             = 10;
    public static int CONTROL_EXPRESSION_CONTROLLER           = 11;
    public static int CONTROL_BPM = 109;

    // Add specific for our app
    public static int CONTROL_EFFECT_1_DEPTH                = 91;
    public static int CONTROL_EFFECT_3_DEPTH                 = 93;

    /**
     * Fixed 32-byte holder for one encoded message: the bytes to send are buffer[offset] through
     * buffer[offset + size - 1]. Only the enclosing class can create one.
     */
    public static class Buffer
    {
        private int size = 0;
        private byte buffer[];
        private int offset = 0;

        private Buffer()
        {
            size = 0;
            buffer = new byte[32];
            offset = 0;
        }

        public int getSize()
        {
            return size;
        }

        /**
         * Returns the whole backing array, not just the message, so callers must apply getOffset()
         * and getSize().
         */
        public byte[] getBuffer()
        {
            return buffer;
        }

        public int getOffset()
        {
            return offset;
        }

        public void setSize(int i)
        {
            size = i;
        }

        /**
         * Package-private, unlike setSize, so code outside this package can change the length but
         * not the start.
         */
        void setOffset(int i)
        {
            offset = i;
        }
    }

    /**
     * Return buffer for well known event
     */
    public static Buffer getEventBytesBuffer(MidiEvent midiEvent)
    {
        // Stays null for events that are not channel, expanded or meta events, and for meta events
        // other than Tempo and TimeSignature.
        Buffer myBuffer = null;

        if(midiEvent instanceof ChannelEvent)
        {
            myBuffer = getChannelEventBytesBuffer((ChannelEvent) midiEvent);
        }
        else if(midiEvent instanceof ExpandedEvent)
        {
            myBuffer = getExpandedEventBytesBuffer((ExpandedEvent) midiEvent);
        }
        else if(midiEvent instanceof MetaEvent)
        {
            myBuffer = getMetaEventBytesBuffer((MetaEvent) midiEvent);
        }
        else
        {
            Log.d("LYDE", "LYDE MidiTools::getEventBytesBuffer myBuffer is unknown");
        }

        return myBuffer;
    }

    /**
     * Channel event classes without a dedicated builder fall through to the generic layout.
     */
    private static Buffer getChannelEventBytesBuffer(com.leff.smb_midi.event.ChannelEvent channelEvent)
    {
        Buffer myBuffer;

        if(channelEvent instanceof NoteOn)
        {
            myBuffer = getMidiEventBytesBuffer((NoteOn) channelEvent);
        }
        else if(channelEvent instanceof NoteOff)
        {
            myBuffer = getMidiEventBytesBuffer((NoteOff) channelEvent);
        }
        else if(channelEvent instanceof ProgramChange)
        {
            myBuffer = getMidiEventBytesBuffer((ProgramChange) channelEvent);
        }
        else if(channelEvent instanceof Controller)
        {
            myBuffer = getMidiEventBytesBuffer((Controller) channelEvent);
        }
        else if(channelEvent instanceof PitchBend)
        {
            myBuffer = getMidiEventBytesBuffer((PitchBend) channelEvent);
        }
        else
        {
            myBuffer = getMidiEventBytesBuffer(channelEvent);
        }

        return myBuffer;
    }

    private static Buffer getMetaEventBytesBuffer(com.leff.smb_midi.event.meta.MetaEvent metaEvent)
    {
        Buffer myBuffer = null;

        if(metaEvent instanceof Tempo)
        {
            myBuffer = getTempoEventBytesBuffer((Tempo) metaEvent);
        }
        else if(metaEvent instanceof TimeSignature)
        {
            myBuffer = getTimeSignatureEventBytesBuffer((TimeSignature) metaEvent);
        }

        return myBuffer;
    }

    /**
     * buffer[0] is a zero time byte. The status puts the type in the high nibble and adds the
     * channel, so type 0xA on channel 2 gives 0xA2. Offset 1 and size 3 select the status and the
     * two values.
     */
    private static Buffer getMidiEventBytesBuffer(ChannelEvent channelEvent)
    {
        Buffer myBuffer = new Buffer();
        myBuffer.buffer[0] = 0x00;                                      // Time
        myBuffer.buffer[1] = (byte)((channelEvent.getType() << 4) + channelEvent.getChannel());
        myBuffer.buffer[2] = (byte)channelEvent.getValue1();
        myBuffer.buffer[3] = (byte)channelEvent.getValue2();

        myBuffer.setOffset(1);
        myBuffer.setSize(3);
        return myBuffer;
    }

    private static Buffer getMidiEventBytesBuffer(NoteOn noteOnEvent)
    {
        // A Note On with velocity 0 is re-encoded as a Note Off with velocity 127 at the same tick
        // and channel, so the output is an explicit 0x8n message.
        if(noteOnEvent.getVelocity() == 0)                                                          // Treating out Very Special Case
        {
            // Trick converting Note On0 into NoteOff127....
            NoteOff noteOff = new NoteOff(noteOnEvent.getTick(), noteOnEvent.getDelta(), noteOnEvent.getChannel(), noteOnEvent.getNoteValue(), 127);
            return getMidiEventBytesBuffer(noteOff);
        }
        else
        {
            // Note On, Note Off, Program Change and Pitch Bend buffers have no time byte and keep
            // offset 0.
            Buffer myBuffer = new Buffer();
            myBuffer.buffer[0] = (byte) (0x90 + noteOnEvent.getChannel());                          // Note On status byte
            myBuffer.buffer[1] = (byte) noteOnEvent.getNoteValue();
            myBuffer.buffer[2] = (byte) noteOnEvent.getVelocity();
            myBuffer.setSize(3);
            return myBuffer;
        }
    }

    private static Buffer getMidiEventBytesBuffer(NoteOff noteOffEvent)
    {
        Buffer myBuffer = new Buffer();
        myBuffer.buffer[0] = (byte) (0x80 + noteOffEvent.getChannel());                             // Note Off status byte
        myBuffer.buffer[1] = (byte) noteOffEvent.getNoteValue();
        // The velocity is always written as 127; the event's own velocity is not read.
        myBuffer.buffer[2] = 127;
        myBuffer.setSize(3);

        return myBuffer;
    }

    private static Buffer getMidiEventBytesBuffer(ProgramChange programChangeEvent)
    {
        Buffer myBuffer = new Buffer();
        myBuffer.buffer[0] = (byte) (0xC0 + programChangeEvent.getChannel());                       // Program Change status byte
        myBuffer.buffer[1] = (byte) programChangeEvent.getProgramNumber();
        // Program Change carries one data byte, so the size is 2.
        myBuffer.setSize(2);
        return myBuffer;
    }

    private static Buffer getMidiEventBytesBuffer(Controller controllerEvent)
    {
        Buffer myBuffer = new Buffer();
        // Same layout as the generic builder: a zero time byte, then status, controller number and
        // value, selected by offset 1 and size 3.
        myBuffer.buffer[0] = 0x00;                                  // Time
        myBuffer.buffer[1] = (byte) (0xB0 + controllerEvent.getChannel());                          // Control Change status byte
        myBuffer.buffer[2] = (byte) controllerEvent.getControllerType();
        myBuffer.buffer[3] = (byte) controllerEvent.getValue();
        myBuffer.setOffset(1);
        myBuffer.setSize(3);
        return myBuffer;
    }

    private static Buffer getMidiEventBytesBuffer(PitchBend pitchBendEvent)
    {
        Buffer myBuffer = new Buffer();
        myBuffer.buffer[0] = (byte) (0xE0 + pitchBendEvent.getChannel());                           // Pitch Bend status byte
        // Pitch bend data goes least significant 7 bits first, then most significant, as the MIDI
        // format requires.
        myBuffer.buffer[1] = (byte) pitchBendEvent.getLeastSignificantBits();
        myBuffer.buffer[2] = (byte) pitchBendEvent.getMostSignificantBits();
        myBuffer.setSize(3);
        return myBuffer;
    }

    private static Buffer getTempoEventBytesBuffer(Tempo tempoEvent)
    {
        Buffer myBuffer = new Buffer();
        myBuffer.buffer[0] = (byte)0xFF;                                  // Meta event
        myBuffer.buffer[1] = (byte)0x51;                                  // Tempo
        myBuffer.buffer[2] = 3;
        // Microseconds per quarter note stored big-endian in three bytes: 500000 (0x07A120)
        // becomes 07 A1 20.
        myBuffer.buffer[3] = (byte)((tempoEvent.getMpqn() >> 16) & 0xFF);
        myBuffer.buffer[4] = (byte)((tempoEvent.getMpqn() >> 8) & 0xFF);
        myBuffer.buffer[5] = (byte)(tempoEvent.getMpqn() & 0xFF);
        myBuffer.setSize(6);
        myBuffer.setOffset(0);
        return myBuffer;
    }

    private static Buffer getTimeSignatureEventBytesBuffer(TimeSignature timeSignatureEvent)
    {
        Buffer myBuffer = new Buffer();
        myBuffer.buffer[0] = (byte)0xFF;                                  // Meta event
        myBuffer.buffer[1] = (byte)0x58;                                  // Time signature
        // Length 4, then the numerator, the denominator as returned by getDenominatorValue(), and
        // the fixed 24 and 8 fields, which are the same values exportProjectToMidi passes.
        myBuffer.buffer[2] = 4;
        myBuffer.buffer[3] = (byte)timeSignatureEvent.getNumerator();
        myBuffer.buffer[4] = (byte)timeSignatureEvent.getDenominatorValue();
        myBuffer.buffer[5] = 24;
        myBuffer.buffer[6] = 8;
        myBuffer.setSize(7);
        myBuffer.setOffset(0);
        return myBuffer;
    }

    private static Buffer getExpandedEventBytesBuffer(ExpandedEvent expandedEvent)
    {
        Buffer myBuffer = new Buffer();
        // Only the event id is encoded, as one byte.
        myBuffer.buffer[0] = (byte)expandedEvent.getId();
        myBuffer.setSize(1);
        return myBuffer;
    }

    /**
     * Formats size bytes starting at offset as two-digit uppercase hex, each followed by a space,
     * and stops early at the array end. Example: {00, B0, 07, 64} with offset 1 and size 3 gives
     * "B0 07 64 ". Negative bytes print unsigned, for example FF.
     */
    public static String getBufferStringHex(byte[] buffer, int offset, int size)
    {
        String stringHex = "";

        int written = 0;
        for(int index=0;index<buffer.length;++index)
        {
            if(index >= offset)
            {
                if (written < size)
                {
                    stringHex += String.format("%02X ", buffer[index]);
                    written += 1;
                }
            }
        }

        return stringHex;
    }

    /**
     * The delta time is always read as a variable-length number from index 0; the stream is then
     * rewound and offset bytes are skipped before parsing with tick 0. With a Buffer of offset 1,
     * the zero time byte gives delta 0 and parsing starts at the status byte. Returns null if
     * reading fails.
     */
    public static MidiEvent getLeffMidiEvent(byte[] eventBuffer, int offset)
    {
        MidiEvent midiEvent = null;

        try
        {
            InputStream stream = new ByteArrayInputStream(eventBuffer);
            VariableLengthInt delta = new VariableLengthInt(stream);
            // With no mark set, reset() returns the stream to position 0.
            stream.reset();
            stream.skip(offset);
            midiEvent = MidiEvent.parseEvent(0 , delta.getValue(), stream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return midiEvent;
    }
}

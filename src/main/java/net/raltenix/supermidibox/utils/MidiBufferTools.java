/*
 * Builds a raw three-byte MIDI Note On message; the status is 0x90 plus the channel, so channel 2
 * gives 0x92.
 */
package net.raltenix.supermidibox.utils;

public class MidiBufferTools
{
    public static byte[] getNoteOnBuffer(int noteValue, int channelNumber, int velocity)
    {
        byte[] eventData;

        eventData = new byte[3];
        eventData[0] = (byte) (0x90 + channelNumber);   // Note On status byte
        eventData[1] = (byte) noteValue;
        eventData[2] = (byte) velocity;

        return eventData;
    }
}

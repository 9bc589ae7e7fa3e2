/*
 * Reads the MIDI messages recorded by AppHost's synth service and by the connected test device,
 * and matches them byte for byte against expected messages written as ints.
 */
package net.raltenix.supermidibox;

import java.util.Arrays;
import java.util.List;

/** The MIDI messages that reached the synth stand-in and the stand-in MIDI device, and checks on them. */
public class Messages {

    public static List<byte[]> synth() {
        return AppHost.synth.getSentMessages();
    }

    public static List<byte[]> output() {
        return AppHost.connector.getStandInDeviceReceived();
    }

    /**
     * Messages recorded after the count taken at index from.
     */
    public static List<byte[]> since(List<byte[]> messages, int from) {
        return messages.subList(from, messages.size());
    }

    /**
     * Returns the index of the first byte-equal message, or -1 if none matches.
     */
    public static int indexOf(List<byte[]> messages, int... message) {
        for (int i = 0; i < messages.size(); i++) {
            if (Arrays.equals(messages.get(i), bytes(message)))
                return i;
        }
        return -1;
    }

    public static boolean sent(List<byte[]> messages, int... message) {
        return indexOf(messages, message) >= 0;
    }

    public static int count(List<byte[]> messages, int... message) {
        return (int) messages.stream().filter(m -> Arrays.equals(m, bytes(message))).count();
    }

    /**
     * Narrows each int to a byte, so 0x90 becomes the byte value the recorded messages hold.
     */
    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }
}

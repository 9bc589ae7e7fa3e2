package net.raltenix.supermidibox;

import static net.raltenix.supermidibox.Messages.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.supermidibox.enums.EnumProgram;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectNoteOff;
import net.raltenix.supermidibox.project.ProjectNoteOn;
import net.raltenix.supermidibox.project.ProjectPattern;
import net.raltenix.supermidibox.utils.MainActivityProjectUtils;
import net.raltenix.supermidibox.utils.MyMidiParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MIDI files and live MIDI through the app's classes: the song export and the import screen's
 * reader, a pattern import from a file written byte by byte, and the re-encoding of the messages
 * a connected keyboard or clock master sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiFileTest {

    private MainActivity activity;

    /**
     * A test that fails between 0xFA and 0xFC leaves the clock following a master; stopping it
     * here keeps that from outliving the test.
     */
    @After
    public void stopClock() {
        if (activity != null && activity.mMidiClock.isSlaveStarted()) {
            activity.mMidiClock.slaveStop();
        }
    }

    @Test
    public void exportedSongReadsBackWithItsTracksNamesTempoSignaturesMarkersAndNotes() {
        activity = AppHost.start();
        Project project = activity.mProject;
        project.setBpm(100);
        project.getChannel(0).setName("Lead");
        ProjectPattern pattern = project.getPattern(0, 0, Project.FILL_MODE_NONE);
        pattern.getTick(0).addNoteOn(60, 100);
        pattern.getTick(24).addNoteOff(60);
        pattern.getTick(48).addNoteOn(64, 90);
        pattern.getTick(120).addNoteOff(64);
        String path = new File(Environment.getExternalStorageDirectory(), "song.mid").getPath();

        // As the export dialog does; the default song plays the 2-bar sequence 4 times
        assertTrue(MainActivityProjectUtils.exportProjectToMidi(project, path));

        MyMidiParser parser = new MyMidiParser(path);
        assertEquals(480, parser.mResolution);
        int barTicks = 4 * 480;
        // 4 repeats of 2 bars of 4 x 480 ticks: 4 x 2 x 1920 = 15360, the tick of the End marker
        // below.
        assertEquals(4 * 2 * barTicks, parser.mLengthInTicks);
        // The tempo track, the markers track, then one track per channel: named after the channel
        // or else its program
        assertEquals(2 + 16, parser.mTracks.size());
        assertEquals("Lead", parser.mTracks.get(2).Title);
        assertEquals(1, parser.mTracks.get(2).ProgramNumber);
        // Two note ons, repeated for each of the 4 passes of the sequence.
        assertEquals(4 * 2, parser.mTracks.get(2).NotesOnCount);
        // The second channel has no name, so its track takes the title of its program.
        assertEquals(EnumProgram.values()[34].title, parser.mTracks.get(3).Title);
        assertEquals(34, parser.mTracks.get(3).ProgramNumber);
        assertEquals(0, parser.mTracks.get(3).NotesOnCount);
        assertEquals(100, parser.mTempos.get(0).getBpm(), 0.01);
        assertEquals(4, parser.mTimeSignatures.size());
        for (int repeat = 0; repeat < 4; repeat++) {
            MyMidiParser.TimeSignatureBlock signature = parser.mTimeSignatures.get(repeat);
            // One signature per pass of the 2-bar sequence: ticks 0, 3840, 7680 and 11520, each
            // lasting 3840.
            assertEquals(repeat * 2 * barTicks, signature.Tick);
            assertEquals(2 * barTicks, signature.TickDuration);
            assertEquals(4, signature.Numerator);
            assertEquals(4, signature.RealDenominator);
        }
        List<String> markers = new ArrayList<>();
        for (MyMidiParser.MyMidiParserMarker marker : parser.mMarkers) {
            markers.add(marker.Tick + " " + marker.Text);
        }
        assertEquals(List.of("0 Sequence 0", "3840 Sequence 0", "7680 Sequence 0", "11520 Sequence 0", "15360 End"), markers);

        // The notes at their ticks: the channel's track imported into another pattern as the
        // import screen does
        ProjectPattern copy = project.getPattern(0, 1, Project.FILL_MODE_NONE);
        // Speed 1 and no transpose, so the notes come back at the ticks and pitches they were
        // written on.
        copy.importFromMidiFile(path, List.of(2), 0, project.getResolution(), 1f, 0, true, false);
        assertEquals(List.of("0 on 60/100", "24 off 60", "48 on 64/90", "120 off 64"), notes(copy));
    }

    @Test
    public void standardMidiFileIsImportedFromTheChosenBarAtSpeedAndPitch() throws IOException {
        activity = AppHost.start();
        // 192 ticks per quarter, 3/4 at 100 BPM; a bass track that uses running status, note on
        // with velocity 0 as note off, and deltas of more than one byte
        byte[] conductor = bytes(0x00, 0xFF, 0x51, 0x03, 0x09, 0x27, 0xC0, 0x00, 0xFF, 0x58, 0x04, 0x03, 0x02, 0x18, 0x08, 0x00, 0xFF, 0x2F, 0x00);
        // The track-name meta event's length byte of 4 must match the "Bass" text that follows it.
        byte[] bass = concat(bytes(0x00, 0xFF, 0x03, 0x04), "Bass".getBytes(StandardCharsets.US_ASCII), bytes(
                0x00, 0xC0, 0x21,
                0x00, 0x90, 0x30, 0x64,         // tick 0: 48 on (bar 1)
                0x81, 0x40, 0x80, 0x30, 0x40,   // tick 192: 48 off
                0x83, 0x00, 0x90, 0x3C, 0x50,   // tick 576 (bar 2): 60 on
                0x81, 0x40, 0x3C, 0x00,         // tick 768: 60 off, as a note on of velocity 0
                0x81, 0x40, 0x3E, 0x46,         // tick 960: 62 on, never released
                0x97, 0x38, 0x40, 0x64,         // tick 3960: 64 on, past the pattern's end
                0x00, 0xFF, 0x2F, 0x00));
        File file = new File(Environment.getExternalStorageDirectory(), "bass.mid");
        Files.write(file.toPath(), smf(192, conductor, bass));

        MyMidiParser parser = new MyMidiParser(file.getPath());
        assertEquals(192, parser.mResolution);
        // The length is the tick of the last event, the note at 3960.
        assertEquals(3960, parser.mLengthInTicks);
        assertEquals(2, parser.mTracks.size());
        assertEquals("Bass", parser.mTracks.get(1).Title);
        assertEquals(33, parser.mTracks.get(1).ProgramNumber);
        assertEquals(100, parser.mTempos.get(0).getBpm(), 0.01);
        assertEquals(3, parser.mTimeSignatures.get(0).Numerator);
        assertEquals(4, parser.mTimeSignatures.get(0).RealDenominator);

        // As the import screen does for the second bar (tick 576 of 3/4) with speed 2 and an
        // octave down; what the pattern held before goes
        ProjectPattern pattern = activity.mProject.getPattern(0, 0, Project.FILL_MODE_NONE);
        pattern.getTick(100).addNoteOn(70, 100);
        // Start tick 576 is one 3/4 bar of 3 x 192. The note at tick 0 lies before it and is
        // dropped.
        pattern.importFromMidiFile(file.getPath(), List.of(1), 576, activity.mProject.getResolution(), 2f, -12, true, false);
        // File ticks from the bar's start, at 1/8 pattern tick each (96 per whole note over 4 x 192),
        // halved by the speed; the note left on ends on the pattern's last tick
        int last = pattern.getTicksCount() - 1;
        assertEquals(List.of("0 on 48/80", "12 off 48", "24 on 50/70", last + " off 50"), notes(pattern));

        // A file that is gone leaves the pattern as it was
        pattern.importFromMidiFile(new File(file.getParent(), "gone.mid").getPath(), List.of(1), 0, activity.mProject.getResolution(), 1f, 0, true, false);
        assertEquals(List.of("0 on 48/80", "12 off 48", "24 on 50/70", last + " off 50"), notes(pattern));
    }

    @Test
    public void keyboardNoteControllerAndClockArePassedOnReEncodedForTheirChannel() {
        activity = AppHost.start();
        // The stand-in device's ports, connected as the MIDI screen does
        AppHost.connector.connectInputPort(AppHost.connector.getInputPorts().get(0));
        AppHost.connector.connectOutputPort(AppHost.connector.getOutputPorts().get(0));
        AppHost.idle();
        // Bass drum 36 at half volume; channel 1 sent out on channel 4
        activity.mProject.getDrum(36).setVolumePercent(50);
        // Index 3 is the low nibble of the status byte, so 0xB0 goes out as 0xB3.
        activity.mProject.getChannel(0).setMidiRedirectOutputChannelNumber(3);

        play(0x99, 36, 100);
        assertReceived(0x99, 36, 50);
        play(0xB0, 1, 64);
        assertReceived(0xB3, 1, 64);

        // A clock master starts, ticks and stops: the app follows it and passes the bytes on
        play(0xFA);
        assertTrue(activity.mMidiClock.isSlaveStarted());
        play(0xF8);
        play(0xFC);
        assertFalse(activity.mMidiClock.isSlaveStarted());
        List<byte[]> device = AppHost.connector.getStandInDeviceReceived();
        // The three bytes arrive last and in order, with nothing sent between them.
        assertArrayEquals(bytes(0xFA), device.get(device.size() - 3));
        assertArrayEquals(bytes(0xF8), device.get(device.size() - 2));
        assertArrayEquals(bytes(0xFC), device.get(device.size() - 1));
    }

    /** A keyboard plays a message into the app through the stand-in device's output port. */
    private static void play(int... message) {
        AppHost.connector.sendFromStandInDevice(bytes(message), 0, message.length);
        AppHost.idle();
    }

    /** The last message both the synth and the connected device received. */
    private static void assertReceived(int... message) {
        List<byte[]> synth = AppHost.synth.getSentMessages();
        List<byte[]> device = AppHost.connector.getStandInDeviceReceived();
        // The synth and the device both get the same re-encoded message.
        assertArrayEquals(bytes(message), synth.get(synth.size() - 1));
        assertArrayEquals(bytes(message), device.get(device.size() - 1));
    }

    /** The pattern's notes as "tick on note/velocity" and "tick off note", tick by tick. */
    private static List<String> notes(ProjectPattern pattern) {
        List<String> notes = new ArrayList<>();
        // Within a tick, note ons are listed before note offs.
        for (int tick = 0; tick < pattern.getTicksCount(); tick++) {
            for (ProjectNoteOn on : pattern.getTick(tick).getNotesOnEvents()) {
                notes.add(tick + " on " + on.getNoteValue() + "/" + on.getVelocity());
            }
            for (ProjectNoteOff off : pattern.getTick(tick).getNotesOffEvents()) {
                notes.add(tick + " off " + off.getNoteValue());
            }
        }
        return notes;
    }

    /** A format 1 Standard MIDI File of the given track data. */
    private static byte[] smf(int ticksPerQuarter, byte[]... tracks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        // ByteBuffer writes big-endian, as the file format requires: header length 6, format 1,
        // track count, division.
        out.writeBytes(ByteBuffer.allocate(10).putInt(6).putShort((short) 1).putShort((short) tracks.length).putShort((short) ticksPerQuarter).array());
        for (byte[] track : tracks) {
            out.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
            // The 4-byte length counts only the track data after it, not the "MTrk" tag.
            out.writeBytes(ByteBuffer.allocate(4).putInt(track.length).array());
            out.writeBytes(track);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(out::writeBytes);
        return out.toByteArray();
    }
}

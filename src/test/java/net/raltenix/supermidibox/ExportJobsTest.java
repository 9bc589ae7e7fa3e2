/*
 * Drives the song export through the app's own screens and checks the files it writes. AppHost
 * starts the app, makeSong fills the default project, and chooseExport opens the song screen's
 * export menu, taps one format and returns that format's dialog. The test then fills in the dialog
 * and reads the output back. MIDI files are read with the javax.sound.midi reader and flattened by
 * events into "tick what ..." strings; WAV files are parsed by wavSamples and measured with peak.
 * Two tests call the project exporter and the OGG converter directly instead of going through a
 * dialog.
 */
package net.raltenix.supermidibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.raltenix.androidliboggvorbis.OggVorbisConverter;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectFillPattern;
import net.raltenix.supermidibox.project.ProjectPattern;
import net.raltenix.supermidibox.project.ProjectSequencerSequence;
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils;
import net.raltenix.supermidibox.utils.MainActivityProjectUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Export of the song as MIDI, WAV and OGG from the song screen. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

    /**
     * Fragment tags that Ui.byTag and dialog use to find each dialog; MENU is the chooser that
     * lists the three formats.
     */
    private static final String MENU = "export_song_dialog_fragment";
    private static final String MIDI = "export_song_midi_dialog_fragment";
    private static final String WAV = "export_wav_dialog_fragment";
    private static final String OGG = "export_ogg_dialog_fragment";

    /**
     * Pattern ticks become MIDI ticks at 20 each, since the pattern has 24 per quarter note and
     * the file has 480. One bar of 4/4 is therefore 1920 ticks, and each pass of the 2-bar
     * sequence is 3840 ticks.
     */
    @Test
    public void exportMidiFromSongScreenWritesTheSongInOrder() throws Exception {
        MainActivity activity = AppHost.start();
        makeSong(activity);

        Dialog dialog = chooseExport(activity, R.id.exportMidiButton, MIDI);
        ((EditText) dialog.findViewById(R.id.exportNameEditText)).setText("song");
        // The MIDI export finishes during this click, so unlike the WAV and OGG tests no waitFor
        // is needed before checking.
        Ui.click(dialog.findViewById(R.id.okButton));

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.finishedTextView).getVisibility());
        Sequence midi = MidiSystem.getSequence(new File(exportFolder(activity), "song.mid"));
        assertEquals(480, midi.getResolution());
        Track[] tracks = midi.getTracks();
        // One tempo track, one marker track, then one track per channel 0 to 15, so channel n is
        // tracks[2 + n].
        assertEquals(2 + 16, tracks.length);
        // 250000 microseconds per quarter note is 60,000,000 / 240 BPM. A time signature is
        // written at the start of each pass.
        assertEquals(Arrays.asList("0 tempo 250000", "0 signature 4/4", "3840 signature 4/4"), events(tracks[0]));
        String marker = activity.mProject.getSequence(0).getDisplayName("Sequence 0");
        // A marker names the sequence at each pass start, and "End" marks tick 7680, after the two
        // passes.
        assertEquals(Arrays.asList("0 marker " + marker, "3840 marker " + marker, "7680 marker End"), events(tracks[1]));
        // C4 lasts pattern ticks 0 to 24, which is MIDI ticks 0 to 480, and repeats 3840 ticks
        // later on the second pass.
        assertEquals(Arrays.asList("0 program 0 1", "0 on 0 60", "480 off 0 60", "3840 on 0 60", "4320 off 0 60"), events(tracks[2]));
        // The kick at pattern tick 96 is the first beat of bar 2, which is MIDI tick 1920; its
        // second pass starts at 5760.
        assertEquals(Arrays.asList("0 program 9 0", "1920 on 9 36", "2160 off 9 36", "5760 on 9 36", "6000 off 9 36"), events(tracks[2 + 9]));
        // A channel with no notes still gets its program change, here program 34 on channel 1.
        assertEquals(Arrays.asList("0 program 1 34"), events(tracks[3]));
    }

    @Test
    public void exportWavRendersTheSongWithItsNotes() throws Exception {
        MainActivity activity = AppHost.start();
        makeSong(activity);

        Dialog dialog = chooseExport(activity, R.id.exportWavButton, WAV);
        ((EditText) dialog.findViewById(R.id.exportNameEditText)).setText("song");
        Ui.click(dialog.findViewById(R.id.okButton));
        View finished = dialog.findViewById(R.id.exportFinishedTextView);
        // The rendering completes off the main thread, so the test keeps idling the looper until
        // the finished text is shown.
        AppHost.waitFor(() -> finished.getVisibility() == View.VISIBLE);

        short[] samples = wavSamples(new File(exportFolder(activity), "song.wav"));
        // 16 beats at 240 BPM
        assertEquals(4.0, samples.length / 44100.0, 0.01);
        assertTrue(peak(samples, 0.05, 0.2) > 1000);    // C4 on the first beat
        // The window 0.3 to 0.45 s falls after the first beat's note has ended and before the kick
        // at 1.0 s, and exact digital silence is expected there.
        assertEquals(0, peak(samples, 0.3, 0.45));      // rest
        assertTrue(peak(samples, 2.05, 2.2) > 1000);    // C4 again on the second pass
        // The intermediate MIDI file rendered to WAV stays in the app's external files folder
        // after the export.
        assertTrue(new File(activity.getExternalFilesDir(null), "export_wav_tmp.mid").isFile());
    }

    @Test
    public void exportOggConvertsTheRenderedSongAndDropsTheTemporaryWav() throws Exception {
        MainActivity activity = AppHost.start();
        makeSong(activity);

        Dialog dialog = chooseExport(activity, R.id.exportOggButton, OGG);
        ((EditText) dialog.findViewById(R.id.exportNameEditText)).setText("song");
        Ui.click(dialog.findViewById(R.id.okButton));
        View finished = dialog.findViewById(R.id.exportFinishedTextView);
        AppHost.waitFor(() -> finished.getVisibility() == View.VISIBLE);

        File folder = exportFolder(activity);
        File ogg = new File(folder, "song.ogg");
        // The encoder stand-in writes the 16-bit stereo samples it is given: 4 s of them
        assertEquals(4.0, ogg.length() / 4 / 44100.0, 0.01);
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.convertProgressBar)).getProgress());
        // After conversion the intermediate WAV is deleted from the export folder, while the .pcm
        // file and the MIDI file remain.
        assertFalse(new File(folder, "export_wav_tmp.wav").exists());
        assertTrue(new File(folder, "export_wav_tmp.pcm").isFile());
        assertTrue(new File(activity.getExternalFilesDir(null), "export_wav_tmp.mid").isFile());
    }

    /**
     * One loop pass per format, using matching entries of buttons, codes and tags.
     */
    @Test
    public void eachExportAsksForStorageWithItsOwnCodeAndOpensOnceGranted() {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_sequencer);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] buttons = {R.id.exportMidiButton, R.id.exportWavButton, R.id.exportOggButton};
        int[] codes = {MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG};
        String[] tags = {MIDI, WAV, OGG};
        for (int i = 0; i < 3; i++) {
            // Storage is denied again on each pass, because the previous pass granted it.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
            shadowOf(activity).clickMenuItem(R.id.action_export);
            AppHost.idle();
            Ui.click(dialog(activity, MENU).findViewById(buttons[i]));
            // Without permission the format's dialog is not opened; instead a request is made with
            // that format's own request code.
            assertNull(Ui.byTag(activity, tags[i]));
            assertEquals(codes[i], shadowOf(activity).getLastRequestedPermission().requestCode);

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            // The grant result is delivered by hand, then the activity is paused and resumed as
            // when the permission prompt closes. Only after that is the format's dialog expected
            // to be showing.
            activity.onRequestPermissionsResult(codes[i], storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            AppHost.controller.pause().resume();
            AppHost.idle();
            assertNotNull(tags[i], Ui.byTag(activity, tags[i]));
        }
    }

    @Test
    public void existingFileIsPickedFromTheFolderAndReplaced() throws Exception {
        MainActivity activity = AppHost.start();
        makeSong(activity);
        File folder = exportFolder(activity);
        // One-byte files act as existing exports; only the .mid file should be listed for a MIDI
        // export.
        write(new File(folder, "old.mid"), new byte[] {1});
        write(new File(folder, "take.wav"), new byte[] {1});

        Dialog dialog = chooseExport(activity, R.id.exportMidiButton, MIDI);
        Ui.click(dialog.findViewById(R.id.selectFileButton));
        LinearLayout files = dialog(activity, "export_select_file_dialog_fragment").findViewById(R.id.filesLayout);
        assertEquals(1, files.getChildCount());
        // Each file is listed as a button labelled with its name without the extension.
        assertEquals("old", ((Button) files.getChildAt(0)).getText().toString());
        Ui.click(files.getChildAt(0));

        assertEquals("old", ((EditText) dialog.findViewById(R.id.exportNameEditText)).getText().toString());
        // Choosing an existing name shows the file-exists notice and disables OK, which leaves
        // Replace as the way to write over the file.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fileExistsTextView).getVisibility());
        assertFalse(dialog.findViewById(R.id.okButton).isEnabled());
        Ui.click(dialog.findViewById(R.id.replaceButton));
        // The one-byte file has been overwritten by a full export of 18 tracks.
        assertEquals(2 + 16, MidiSystem.getSequence(new File(folder, "old.mid")).getTracks().length);
    }

    @Test
    public void wavExportRefusesASongWithoutNotesAnEmptyNameAndSlashes() {
        MainActivity activity = AppHost.start();
        // A freshly started project has no notes, and a WAV export of it is refused before any
        // name is asked for.
        assertEquals(0, activity.mProject.getNoteCount());
        Dialog dialog = chooseExport(activity, R.id.exportWavButton, WAV);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.projectNoNoteTextView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.inputsLayout).getVisibility());
        Ui.click(dialog.findViewById(R.id.cancelButton));

        makeSong(activity);
        dialog = chooseExport(activity, R.id.exportWavButton, WAV);
        EditText name = dialog.findViewById(R.id.exportNameEditText);
        assertEquals("", name.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.okButton).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fileNameEmptyTextView).getVisibility());

        // A slash is replaced by a space as it is typed, with a toast explaining why, and the name
        // is then no longer empty.
        name.setText("a/b");
        assertEquals("a b", name.getText().toString());
        assertEquals(activity.getString(R.string.unauthorized_character), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.okButton).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.fileNameEmptyTextView).getVisibility());
    }

    /**
     * Break and end fills replace a pattern from their start tick on the repeats they are set for;
     * a note with no note-off is dropped; a redirected channel's notes go to the track and MIDI
     * channel of its target, whose program they then play with, as they do when played live.
     */
    @Test
    public void midiFollowsFillsAndRedirects() throws Exception {
        // Traced over the three passes at 3840 ticks each. On the first pass the break fill
        // replaces the pattern from tick 96 (MIDI 1920), so 64 plays there instead of 62. The
        // second pass plays the pattern whole, so 62 falls at 3840 + 120 × 20 = 6240. On the last
        // pass the end fill plays 65 at 7680 + 1920 = 9600. Note 67 has no note-off, so it never
        // appears in the file.
        MainActivity activity = AppHost.start();
        Project project = activity.mProject;
        ProjectSequencerSequence entry = project.getSequencer().getSequence(0);
        entry.setRepeat(3);
        entry.initFillBreakNumbers();
        // Break fill number 0 selects the first pass, as the expected ticks show.
        entry.addFillBreakNumber(0);
        entry.setFill(true);
        ProjectPattern pattern = project.getPattern(0, 0, Project.FILL_MODE_NONE);
        pattern.addNote(0, 60, 100, 24);
        pattern.addNote(120, 62, 100, 132);
        // A note-on with no matching note-off, expected to be missing from the export.
        pattern.getTick(150).addNoteOn(67, 100);
        fill(pattern, Project.FILL_MODE_BREAK).getPattern().addNote(96, 64, 100, 108);
        fill(pattern, Project.FILL_MODE_END).getPattern().addNote(96, 65, 100, 108);
        // Channel 1's notes go out on channel 2, so channel 1's track keeps only its program and
        // track 4 carries the notes on MIDI channel 2.
        project.getChannel(1).setMidiRedirectOutputChannelNumber(2);
        project.getPattern(0, 1, Project.FILL_MODE_NONE).addNote(0, 40, 100, 24);

        File file = new File(activity.getExternalFilesDir(null), "rules.mid");
        assertTrue(MainActivityProjectUtils.exportProjectToMidi(project, file.getPath()));

        Track[] tracks = MidiSystem.getSequence(file).getTracks();
        assertEquals(Arrays.asList("0 on 0 60", "1920 on 0 64", "3840 on 0 60", "6240 on 0 62", "7680 on 0 60", "9600 on 0 65"), notesOn(tracks[2]));
        assertEquals(Arrays.asList("0 program 1 34"), events(tracks[3]));
        assertEquals("0 program 2 87", events(tracks[4]).get(0));
        assertEquals(Arrays.asList("0 on 2 40", "3840 on 2 40", "7680 on 2 40"), notesOn(tracks[4]));

        MainActivityMidiSendUtils.sendMidiNoteOnMessage(activity, 40, 1, 100, false, false, false);
        List<byte[]> sent = AppHost.synth.getSentMessages();
        // 0x92 is note-on on channel 2, so a live note on channel 1 is redirected the same way as
        // the export.
        assertEquals(0x92, sent.get(sent.size() - 1)[0] & 0xFF);
    }

    /** The converter takes only an existing 16-bit WAV; every other input ends in OnFinished(false). */
    @Test
    public void oggConverterRefusesMissingAndNon16BitWav() throws IOException {
        MainActivity activity = AppHost.start();
        File dir = activity.getExternalFilesDir(null);
        File wav8 = new File(dir, "8bit.wav");
        // Each header declares a data chunk of the given size, filled with zero bytes: 4 bytes for
        // the 8-bit file and 8 bytes for the 16-bit file.
        write(wav8, wavHeader(8, 4));
        File wav16 = new File(dir, "16bit.wav");
        write(wav16, wavHeader(16, 8));
        List<String> finished = new ArrayList<>();
        OggVorbisConverter converter = new OggVorbisConverter();
        converter.addOnConvertListener(new OggVorbisConverter.OnConvertListener() {
            public void OnStart(String wavInputFilePath) {
            }

            public void OnConvert(int dataByteReadTotal, int dataSize) {
            }

            public void OnFinished(boolean result, String oggOutputFilePath) {
                finished.add(result + " " + new File(oggOutputFilePath).getName());
            }
        });

        assertFalse(converter.convert(new File(dir, "none.wav").getPath(), new File(dir, "a.ogg").getPath(), 0.9f));
        assertFalse(converter.convert(wav8.getPath(), new File(dir, "b.ogg").getPath(), 0.9f));
        assertTrue(converter.convert(wav16.getPath(), new File(dir, "c.ogg").getPath(), 0.9f));
        assertEquals(Arrays.asList("false a.ogg", "false b.ogg", "true c.ogg"), finished);
        // A refused conversion leaves no output file behind.
        assertFalse(new File(dir, "b.ogg").exists());
        // The 8 bytes match the 16-bit file's data size.
        assertEquals(8, new File(dir, "c.ogg").length());
    }

    // The song: sequence 0 (2 bars of 4/4) played twice at 240 BPM; channel 0 plays C4 for the
    // first beat, the drums a kick on the first beat of bar 2.
    private static void makeSong(MainActivity activity) {
        Project project = activity.mProject;
        // At 240 BPM a quarter note lasts 0.25 s, which the WAV test's time windows depend on.
        project.setBpm(240);
        project.getSequencer().getSequence(0).setRepeat(2);
        // The last argument is the off tick: 24 pattern ticks is one beat.
        project.getPattern(0, 0, Project.FILL_MODE_NONE).addNote(0, 60, 100, 24);
        // Pattern tick 96 is the first beat of bar 2, and the drum ends at tick 108.
        project.getPattern(0, 9, Project.FILL_MODE_NONE).addNote(96, 36, 90, 108);
    }

    private static ProjectFillPattern fill(ProjectPattern pattern, int mode) {
        ProjectFillPattern fill = pattern.getFillPattern(mode);
        fill.setEnable(true);
        // The fill starts on pattern tick 96, the first beat of bar 2, which is MIDI tick 1920.
        fill.setStartInTicks(96);
        return fill;
    }

    /** Opens the song screen's export menu, taps one format and returns that format's dialog. */
    private static Dialog chooseExport(MainActivity activity, int buttonId, String tag) {
        // The export menu item belongs to the song screen, so the test navigates there only if
        // that screen is not already showing.
        if (!(Ui.onScreen(activity) instanceof SequencerFragment)) {
            Ui.drawerItem(activity, R.id.nav_sequencer);
        }
        shadowOf(activity).clickMenuItem(R.id.action_export);
        AppHost.idle();
        Ui.click(dialog(activity, MENU).findViewById(buttonId));
        return dialog(activity, tag);
    }

    private static Dialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) Ui.byTag(activity, tag);
        // The tag is the failure message, so a missing dialog is reported by name.
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    private static File exportFolder(MainActivity activity) {
        // The folder where exports are written and where the file picker looks, named by a string
        // resource under external storage.
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.external_storage_default_folder_name));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // The folder may not exist yet before the first export.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Notes, programs, tempo, time signatures and markers of a track, one "tick what ..." each. */
    private static List<String> events(Track track) {
        List<String> events = new ArrayList<>();
        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            long tick = event.getTick();
            MidiMessage message = event.getMessage();
            if (message instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) message;
                // A note-on with velocity 0 counts as a note-off, as in the MIDI standard.
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) {
                    events.add(tick + " on " + m.getChannel() + " " + m.getData1());
                } else if (m.getCommand() == ShortMessage.NOTE_ON || m.getCommand() == ShortMessage.NOTE_OFF) {
                    events.add(tick + " off " + m.getChannel() + " " + m.getData1());
                } else if (m.getCommand() == ShortMessage.PROGRAM_CHANGE) {
                    events.add(tick + " program " + m.getChannel() + " " + m.getData1());
                }
            } else if (message instanceof MetaMessage) {
                byte[] d = ((MetaMessage) message).getData();
                int type = ((MetaMessage) message).getType();
                // The tempo is stored as 3 big-endian bytes of microseconds per quarter note.
                if (type == 0x51) {
                    events.add(tick + " tempo " + (((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF)));
                } else if (type == 0x58) {
                    events.add(tick + " signature " + d[0] + "/" + (1 << d[1]));
                } else if (type == 0x06) {
                    // Controllers, end-of-track and other meta events are not listed.
                    events.add(tick + " marker " + new String(d, StandardCharsets.US_ASCII));
                }
            }
        }
        return events;
    }

    private static List<String> notesOn(Track track) {
        List<String> notes = new ArrayList<>();
        for (String event : events(track)) {
            // Keeps only note starts, so lengths and program changes do not affect the comparison.
            if (event.contains(" on ")) {
                notes.add(event);
            }
        }
        return notes;
    }

    /** The first channel's samples of a 16-bit PCM WAV at 44100 Hz. */
    private static short[] wavSamples(File wav) throws IOException {
        // Assumes the 44-byte layout: a 16-byte fmt chunk at offset 12 and the data chunk header
        // at offset 36.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4, StandardCharsets.US_ASCII));
        // Offset 20 holds the format code, where 1 means PCM. Offsets 22, 24 and 34 hold the
        // channel count, the sample rate and the bits per sample.
        assertEquals(1, bytes.getShort(20));
        int channels = bytes.getShort(22);
        assertEquals(44100, bytes.getInt(24));
        assertEquals(16, bytes.getShort(34));
        assertEquals("data", new String(bytes.array(), 36, 4, StandardCharsets.US_ASCII));
        // Samples per channel is data bytes / 2 / channels: 705600 bytes of stereo gives 176400,
        // which is 4 s.
        short[] samples = new short[bytes.getInt(40) / 2 / channels];
        for (int i = 0; i < samples.length; i++) {
            // Each frame is 2 × channels bytes, and the first 2 bytes of a frame are channel 0.
            samples[i] = bytes.getShort(44 + i * 2 * channels);
        }
        return samples;
    }

    private static int peak(short[] samples, double fromSeconds, double toSeconds) {
        int peak = 0;
        // Seconds become sample indices at 44100 per second: 0.05 s gives index 2205.
        for (int i = (int) (fromSeconds * 44100); i < (int) (toSeconds * 44100); i++) {
            // Returns the largest absolute sample in the window, which is 0 only for exact
            // silence.
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }

    /** A mono WAV of the given sample size with dataSize zero bytes of samples. */
    private static byte[] wavHeader(int bitsPerSample, int dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 header bytes plus the
        // data.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // For mono, the byte rate is 44100 × bits / 8 and the block align is bits / 8.
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * bitsPerSample / 8)
                .putShort((short) (bitsPerSample / 8)).putShort((short) bitsPerSample);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        // The allocated buffer starts as zeros, so the sample bytes after the header are all zero.
        return b.array();
    }
}

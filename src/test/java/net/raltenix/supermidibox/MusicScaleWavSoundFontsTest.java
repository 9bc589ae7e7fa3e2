package net.raltenix.supermidibox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.androidliboggvorbis.OggVorbisConverter;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.utils.BridgeProjectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs that the scale tool, the WAV header reader and the project's sound font list serve:
 * naming chords on the chords screen, the OGG export's reading of the rendered WAV, and a
 * project's sound fonts kept through save and open.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicScaleWavSoundFontsTest {

    @Test
    public void chordsScreenNamesTheChordOfItsIntervalsAndOffersOnlyChordsOfTheProjectScale() {
        MainActivity activity = AppHost.start();
        Ui.click(activity, R.id.sequenceMenuImageButton);
        Ui.popupItem(activity, R.id.chords);
        ViewGroup chordsLayout = Ui.byTag(activity, SequenceChordsFragment.TAG).requireView().findViewById(R.id.chordsLayout);

        // A tap at the start of the timeline adds a chord on the project's tonic: C and G, a "5"
        float labelWidth = activity.getResources().getDimension(R.dimen.pattern_note_label_width);
        chordsLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, labelWidth + 1, 10, 0));
        AppHost.idle();
        TextView chordLabel = (TextView) chordsLayout.getChildAt(1);
        assertEquals("C5", chordLabel.getText().toString());

        // The chord panel's interval buttons: III adds the major third (C E G), then ii the minor
        // second, a set that no chord or scale has
        View chordPanel = Ui.byTag(activity, SequenceChordFragment.TAG).requireView();
        Ui.click(buttonWithText(chordPanel.findViewById(R.id.intervalsLayout), "III"));
        assertEquals("C", chordLabel.getText().toString());
        Ui.click(buttonWithText(chordPanel.findViewById(R.id.intervalsLayout), "ii"));
        assertEquals("C?", chordLabel.getText().toString());
        assertEquals(List.of(0, 7, 4, 1), activity.mProject.getSequence(0).getChord(0, Project.FILL_MODE_NONE).getIntervals());

        // The chords whose notes all lie in C major are offered; D major (F#) and C minor (Eb) are not
        List<String> scaleChords = texts(chordPanel.findViewById(R.id.projectScaleChordsLayout));
        assertTrue(scaleChords.toString(), scaleChords.containsAll(List.of("C", "Dm", "Em", "F", "G", "Am", "Bdim", "G7", "C7M", "Dm7")));
        assertFalse(scaleChords.contains("D"));
        assertFalse(scaleChords.contains("Cm"));
    }

    @Test
    public void oggExportReadsTheSamplesOfASixteenBitWavBetweenItsChunks() throws IOException {
        byte[] samples = {1, 2, 3, 4, 5, 6, 7, 8};
        File wav = write("render.wav", wav(16, true, samples));
        File ogg = new File(wav.getParentFile(), "render.ogg");
        List<String> events = new ArrayList<>();

        assertTrue(converter(events).convert(wav.getPath(), ogg.getPath(), 0.9f));

        // The encoder got exactly the data chunk: not the header, nor the chunk after it
        assertArrayEquals(samples, Files.readAllBytes(ogg.toPath()));
        assertEquals(List.of("start", "convert 8/8", "finished true"), events);
    }

    @Test
    public void oggExportRefusesAFileThatIsNotASixteenBitWav() throws IOException {
        File ogg = new File(Environment.getExternalStorageDirectory(), "out.ogg");
        byte[] samples = {1, 2, 3, 4};
        File[] refused = {
                write("text.wav", "not a wave file, just some text".getBytes(StandardCharsets.US_ASCII)),
                write("eight.wav", wav(8, true, samples)),
                write("nofmt.wav", wav(16, false, samples)),
                new File(ogg.getParentFile(), "missing.wav")};
        for (File file : refused) {
            List<String> events = new ArrayList<>();
            assertFalse(file.getName(), converter(events).convert(file.getPath(), ogg.getPath(), 0.9f));
            assertEquals(file.getName(), List.of("start", "finished false"), events);
        }
        assertFalse(ogg.exists());
    }

    // Folding PCM to one channel after its header: a mono sample passes as it is, the middle of
    // three channels counts, and a 24-bit sample mixes both channels with their signs
    @Test
    public void wavChannelsAreMixedDownToOne() throws Exception {
        assertArrayEquals(new byte[]{9, 1, 2, 3, 4}, mixDown(new byte[]{9, 1, 2, 3, 4}, 1, 16));
        assertArrayEquals(new byte[]{9, 100, 0}, mixDown(new byte[]{9, 0, 0, (byte) 0x90, 1, 0, 0}, 3, 16));
        // -1000 and 3000 give 1000
        assertArrayEquals(new byte[]{9, (byte) 0xE8, 3, 0}, mixDown(new byte[]{9, 0x18, (byte) 0xFC, (byte) 0xFF, (byte) 0xB8, 0x0B, 0}, 2, 24));
    }

    @Test
    public void projectKeepsItsTwoSoundFontsThroughSaveAndOpen() throws IOException {
        MainActivity activity = AppHost.start();
        File appDir = activity.getExternalFilesDir(null);
        File defaultFont = new File(appDir, activity.getString(R.string.default_soundfont_file_name));
        File secondFont = new File(Environment.getExternalStorageDirectory(), "second.sf2");
        Files.copy(defaultFont.toPath(), secondFont.toPath());

        // Sound fonts screen, add, tap the file
        Ui.drawerItem(activity, R.id.nav_soundfonts);
        shadowOf(activity).clickMenuItem(R.id.action_add_soundfonts);
        AppHost.idle();
        ListView files = Ui.byTag(activity, "select_soundfont_dialog_fragment").requireView().findViewById(R.id.listView);
        clickItem(files, "second.sf2");
        AppHost.waitFor(() -> AppHost.synth.getSoundFontCount() == 2);

        // Saved and opened as the save screen and the open screen do
        File projectFile = new File(Environment.getExternalStorageDirectory(), "two fonts." + activity.getString(R.string.project_file_extension));
        assertTrue(BridgeProjectActivity.INSTANCE.saveCurrentProject(activity, projectFile.getPath()));
        Project saved = activity.mProject;
        assertTrue(BridgeProjectActivity.INSTANCE.loadZipProject(activity, projectFile.getPath(), projectFile.getName(), true));
        AppHost.waitFor(() -> activity.mFluidSynthServiceLoadingSoundFont == 0);

        assertNotSame(saved, activity.mProject);
        assertEquals(2, activity.mProject.getSoundFontsCount());
        assertNull(activity.mProject.getSoundfontPath(0));
        assertEquals(secondFont.getPath(), activity.mProject.getSoundfontPath(1));
        // Opening reloads the project's fonts into the synthesizer: the default one, then the second
        assertEquals(2, AppHost.synth.getSoundFontCount());
        assertEquals(defaultFont.getPath(), AppHost.synth.getSoundFont(0).name);
        assertEquals(secondFont.getPath(), AppHost.synth.getSoundFont(1).name);
    }

    /** Runs the WAV library's downmix (its class is package-private) on a one-byte header and the samples. */
    private static byte[] mixDown(byte[] wav, int channels, int bits) throws Exception {
        Method mix = Class.forName("net.raltenix.androidlibwavinfo.WavBytesUtils")
                .getMethod("mixChannels", InputStream.class, int.class, int.class, int.class);
        mix.setAccessible(true);
        return ((ByteArrayOutputStream) mix.invoke(null, new ByteArrayInputStream(wav), 1, channels, bits)).toByteArray();
    }

    private static OggVorbisConverter converter(List<String> events) {
        OggVorbisConverter converter = new OggVorbisConverter();
        converter.addOnConvertListener(new OggVorbisConverter.OnConvertListener() {
            public void OnStart(String wavInputFilePath) {
                events.add("start");
            }

            public void OnConvert(int dataByteReadTotal, int dataSize) {
                events.add("convert " + dataByteReadTotal + "/" + dataSize);
            }

            public void OnFinished(boolean result, String oggOutputFilePath) {
                events.add("finished " + result);
            }
        });
        return converter;
    }

    /**
     * A stereo 44.1 kHz WAV: an 18-byte "fmt " chunk (with the extension size field), an
     * odd-sized "LIST" chunk with its pad byte, the data chunk, and a trailing "id3 " chunk.
     */
    private static byte[] wav(int bitsPerSample, boolean withFmt, byte[] samples) {
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        if (withFmt) {
            ByteBuffer fmt = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
            fmt.putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 2 * bitsPerSample / 8)
                    .putShort((short) (2 * bitsPerSample / 8)).putShort((short) bitsPerSample).putShort((short) 0);
            chunk(chunks, "fmt ", fmt.array());
        }
        chunk(chunks, "LIST", new byte[] {'a', 'b', 'c'});
        chunk(chunks, "data", samples);
        chunk(chunks, "id3 ", new byte[] {9, 9, 9, 9});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        file.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4 + chunks.size()).array());
        file.writeBytes("WAVE".getBytes(StandardCharsets.US_ASCII));
        file.writeBytes(chunks.toByteArray());
        return file.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) {
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.writeBytes(data);
        if (data.length % 2 == 1) {
            out.write(0);
        }
    }

    private static File write(String name, byte[] bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static Button buttonWithText(ViewGroup layout, String text) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text + " in " + texts(layout));
    }

    /** The texts shown in a layout, depth first. */
    private static List<String> texts(ViewGroup layout) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }

    /** Taps the row of a file list that shows the file name. */
    private static void clickItem(ListView list, String fileName) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> rowTexts = row instanceof TextView ? List.of(((TextView) row).getText().toString()) : texts((ViewGroup) row);
            if (rowTexts.contains(fileName)) {
                list.performItemClick(row, i, i);
                AppHost.idle();
                return;
            }
            shown.addAll(rowTexts);
        }
        throw new AssertionError("no " + fileName + " in " + shown);
    }
}

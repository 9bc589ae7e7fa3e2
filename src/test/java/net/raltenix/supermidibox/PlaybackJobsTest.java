/*
 * Starts the app under Robolectric and works its play controls by clicks, long clicks and touches,
 * then checks the raw MIDI messages recorded for the synthesizer (synth()) and for the output
 * device (output()) by their status and data bytes. Each test calls start() first, which sets the
 * activity field that stopClock() reads after the test to stop the clock thread. Checks that
 * depend on the clock thread poll with AppHost.waitFor until a message has been recorded. since(),
 * indexOf() and list sizes taken beforehand slice the recorded lists, so that only the messages
 * sent after a given step are compared.
 */
package net.raltenix.supermidibox;

import static net.raltenix.supermidibox.Messages.bytes;
import static net.raltenix.supermidibox.Messages.count;
import static net.raltenix.supermidibox.Messages.indexOf;
import static net.raltenix.supermidibox.Messages.output;
import static net.raltenix.supermidibox.Messages.since;
import static net.raltenix.supermidibox.Messages.sent;
import static net.raltenix.supermidibox.Messages.synth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectNoteOff;
import net.raltenix.supermidibox.project.ProjectNoteOn;
import net.raltenix.supermidibox.project.ProjectPattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Playing jobs from the app's start: play/stop with count-in, tempo, metronome, quantize, record,
 * arpeggiator and panic. The MIDI clock runs on its own thread; its notes reach the synth
 * stand-in and the stand-in MIDI device, whose input port each test connects.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /**
     * Channel index 9, so its note-on status is 0x90 + 9 = 0x99, the status the metronome clicks
     * are matched on.
     */
    private static final int DRUMS = 9;
    // Pad (row 0, column 0) of the default drum pads plays bass drum 36 at the default pad velocity 115
    private static final int PAD_NOTE = 36;
    private static final int PAD_VELOCITY = 115;

    /**
     * Set only by start(); it stays null when a test fails before start(), so stopClock checks it.
     */
    private MainActivity activity;

    /**
     * Runs after every test and stops the clock thread, which would otherwise keep running past
     * the test that started it.
     */
    @After
    public void stopClock() {
        if (activity != null)
            activity.mMidiClock.stop();
    }

    @Test
    public void playSendsTheSequenceNotesLongPressCountsInAndStopSendsTheStopEvents() {
        start();
        ProjectPattern pattern = activity.mProject.getPattern(0, 0, Project.FILL_MODE_NONE);
        // A note at tick 0 that ends at tick 12, on channel 0 of the first sequence's first
        // pattern.
        pattern.getTick(0).addNoteOn(60, 100);
        pattern.getTick(12).addNoteOff(60);

        Ui.click(activity, R.id.playImageButton);
        // Waits for the note off on the output (0x80, channel 0, velocity 127); it is sent after
        // the note on, so the on checks below are already in the lists by then.
        AppHost.waitFor(() -> sent(output(), 0x80, 60, 127));
        assertTrue(activity.mMidiClock.isRunning());
        assertTrue(sent(synth(), 0x90, 60, 100));
        // 0xFA is the MIDI Start message and 0xF8 the timing clock; play sends both to the output
        // device.
        assertTrue(sent(output(), 0xFA));
        assertTrue(sent(output(), 0xF8));
        assertTrue(sent(output(), 0x90, 60, 100));

        // Sizes taken before stop, so the checks below see only what stop itself sent.
        int synthBefore = synth().size();
        int outputBefore = output().size();
        Ui.click(activity, R.id.stopImageButton);
        assertFalse(activity.mMidiClock.isRunning());
        assertTrue(sent(output().subList(outputBefore, output().size()), 0xFC));
        List<byte[]> afterStop = synth().subList(synthBefore, synth().size());
        // assertEquals on a boolean: control change 123 must reach every channel but 9, and must
        // not reach channel 9.
        for (int channel = 0; channel < 16; channel++)
            assertEquals(channel != DRUMS, sent(afterStop, 0xB0 + channel, 123, 0));

        // The count-in is checked on what the synth receives after this size.
        int countInStart = synth().size();
        activity.findViewById(R.id.playImageButton).performLongClick();
        AppHost.waitFor(() -> sent(since(synth(), countInStart), 0x90, 60, 100));
        List<byte[]> played = since(synth(), countInStart);
        // Counts the clicks before the first note of the sequence: note 31 at velocity 127 on
        // channel 9, four of them, all ahead of note 60.
        assertEquals(4, count(played.subList(0, indexOf(played, 0x90, 60, 100)), 0x99, 31, 127));
    }

    @Test
    public void bpmOverlaySeekBarAndTapButtonSetTheProjectAndClockTempo() throws InterruptedException {
        start();
        View overlay = activity.findViewById(R.id.bpmOverlay);
        TextView bpmTextView = activity.findViewById(R.id.bpmTextView);
        Ui.click(bpmTextView);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The seek bar is dragged to its middle: 50% of bpm_min 30 .. bpm_max 300
        SeekBar seekBar = overlay.findViewById(R.id.bpmSeekBar);
        // Runs the main looper for 100 ms before the seek bar's width and paddings are read for
        // the touch position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The middle of the track between the paddings, e.g. width 200 with paddings 10 and 10
        // gives 10 + 180 / 2 = 100.
        float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        touch(seekBar, MotionEvent.ACTION_DOWN, middle);
        touch(seekBar, MotionEvent.ACTION_MOVE, middle);
        touch(seekBar, MotionEvent.ACTION_UP, middle);
        assertEquals(50, seekBar.getProgress());
        AppHost.idle();
        // Progress 50 of 30..300 gives 30 + 270 × 50 / 100 = 165, set on both the project and the
        // clock.
        assertEquals(165, activity.mProject.getBpm(), 0.001);
        assertEquals(165, activity.mMidiClock.getBpm(), 0.001);
        assertEquals("165 BPM", ((TextView) overlay.findViewById(R.id.bpm_view)).getText().toString());
        assertEquals("165 BPM", bpmTextView.getText().toString());

        // TempoTap averages the last four intervals, so the fifth tap sets the tempo
        long[] taps = new long[5];
        // The check opens each pass, so it also runs before the fifth tap: the first four taps
        // leave the tempo at 165.
        for (int i = 0; i < taps.length; i++) {
            assertEquals(165, activity.mProject.getBpm(), 0.001);
            Thread.sleep(400);
            taps[i] = System.currentTimeMillis();
            Ui.click(activity, R.id.bpmTapButton);
        }
        // About 150 BPM, give or take the time the taps themselves took
        assertEquals(60000 * 4 / (taps[4] - taps[0]), activity.mProject.getBpm(), 3);
        assertEquals(activity.mProject.getBpm(), activity.mMidiClock.getBpm(), 0.001);
        // The toolbar shows the tempo cut to a whole number.
        assertEquals((int) activity.mProject.getBpm() + " BPM", bpmTextView.getText().toString());

        Ui.click(bpmTextView);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void metronomeSoundsAreKeptInTheProjectAndItsClicksReachOnlyTheLocalSynthWhilePlaying() {
        start();
        View metronomeButton = activity.findViewById(R.id.metronomeImageButton);
        // The long click opens the metronome screen; a short click, below, turns the click on and
        // off.
        metronomeButton.performLongClick();
        AppHost.idle();
        assertTrue(Ui.onScreen(activity) instanceof MetronomeFragment);
        ViewGroup beats = Ui.onScreen(activity).requireView().findViewById(R.id.beatsLayout);
        // The bar click cycles 34 -> 31 -> 32; the even-beat velocity slider goes to 50%
        Ui.click(beats.getChildAt(0).findViewById(R.id.beatNoteButton));
        Ui.click(beats.getChildAt(0).findViewById(R.id.beatNoteButton));
        ((SeekBar) beats.getChildAt(1).findViewById(R.id.velocitySeekbar)).setProgress(50);
        assertEquals(32, activity.mProject.getMetronome().getNoteValue(0));
        assertEquals(63, activity.mProject.getMetronome().getNoteVelocity(1));

        Ui.click(metronomeButton);
        assertTrue(activity.mProject.getMetronomeClick());
        assertTrue(metronomeButton.isSelected());
        Ui.click(activity, R.id.playImageButton);
        // The bar note 32 and beat note 33 at velocity 63 are both on channel 9 of the synth.
        AppHost.waitFor(() -> sent(synth(), 0x99, 32, 65) && sent(synth(), 0x99, 33, 63));
        // The clicks stay off the output device.
        assertFalse(sent(output(), 0x99, 32, 65));

        Ui.click(metronomeButton);
        assertFalse(activity.mProject.getMetronomeClick());
        assertFalse(metronomeButton.isSelected());
    }

    @Test
    public void quantizeDialogSetsTheEditQuantizeShownInTheToolbar() {
        start();
        TextView quantizeTextView = activity.findViewById(R.id.quantizeTextView);
        assertEquals("Q 1/16", quantizeTextView.getText().toString());

        Ui.click(quantizeTextView);
        DialogFragment dialog = (DialogFragment) Ui.byTag(activity, "quantize_dialog_fragment");
        // The "8" button of the quantize dialog's fourth row.
        Ui.click(button(dialog.getDialog().findViewById(R.id.quantizesFourthLayout), "8"));
        assertEquals(8, activity.mProject.getQuantize());
        assertEquals("Q 1/8", quantizeTextView.getText().toString());
        // 96 clocks a bar: an eighth is 12 clocks, the arpeggiator's step
        assertEquals(12, activity.mMidiClock.Calculator.getQuantizeNumberOfClocks());
        // The dialog is gone after a value is chosen.
        assertNull(Ui.byTag(activity, "quantize_dialog_fragment"));

        Ui.click(quantizeTextView);
        dialog = (DialogFragment) Ui.byTag(activity, "quantize_dialog_fragment");
        // The switch turns quantize off; the toolbar then shows "Q -".
        Ui.click(dialog.getDialog().findViewById(R.id.enableSwitch));
        assertFalse(activity.mProject.getQuantizeEnable());
        assertEquals("Q -", quantizeTextView.getText().toString());
    }

    @Test
    public void padNotesPlayedWhileRecordingAreWrittenIntoTheEditPatternAtQuantizedTicks() {
        start();
        Ui.click(activity, R.id.recordImageButton);
        assertTrue(activity.getRecord());
        assertTrue(activity.findViewById(R.id.recordImageButton).isSelected());
        Ui.click(activity, R.id.playImageButton);
        // Held for 30 clocks while the clock runs.
        holdPad(0, 0, 30);
        Ui.click(activity, R.id.stopImageButton);

        assertTrue(sent(synth(), 0x90 + DRUMS, PAD_NOTE, PAD_VELOCITY));
        ProjectPattern pattern = activity.mProject.getPattern(0, DRUMS, Project.FILL_MODE_NONE);
        int onTick = -1;
        int offTick = -1;
        // Keeps the last tick holding a matching note on and the last holding its note off.
        for (int tick = 0; tick < pattern.getTicks().size(); tick++) {
            List<ProjectNoteOn> ons = pattern.getTick(tick).getNotesOnEvents();
            if (ons != null && ons.stream().anyMatch(n -> n.getNoteValue() == PAD_NOTE && n.getVelocity() == PAD_VELOCITY))
                onTick = tick;
            List<ProjectNoteOff> offs = pattern.getTick(tick).getNotesOffEvents();
            if (offs != null && offs.stream().anyMatch(n -> n.getNoteValue() == PAD_NOTE))
                offTick = tick;
        }
        assertTrue(onTick >= 0);
        // Quantize 16: a step is 6 clocks
        assertEquals(0, onTick % 6);
        // After 30 clocks held, the note off lands on a tick other than the note on's.
        assertTrue(offTick >= 0 && offTick != onTick);
    }

    @Test
    public void recordIsRefusedInSongAndSequencesModesAndWritesNothingWhileStopped() {
        start();
        Ui.click(activity, R.id.recordImageButton);
        // With no clocks the pad is pressed and released at once, with the clock stopped.
        holdPad(0, 0, 0);
        assertTrue(activity.getRecord());
        // Record stays on, but with the clock stopped nothing is written.
        assertTrue(emptyOf(activity.mProject.getPattern(0, DRUMS, Project.FILL_MODE_NONE), PAD_NOTE));

        // Moving to the sequencer screen turns record off, and the record button then refuses to
        // turn on there.
        Ui.drawerItem(activity, R.id.nav_sequencer);
        assertFalse(activity.getRecord());
        assertFalse(activity.findViewById(R.id.recordImageButton).isSelected());
        Ui.click(activity, R.id.recordImageButton);
        assertFalse(activity.getRecord());
        // Refusal is shown as a toast naming song mode; the sequences screen below names its own
        // mode.
        assertEquals(activity.getString(R.string.record_not_available_in_song_mode), ShadowToast.getTextOfLatestToast());

        Ui.drawerItem(activity, R.id.nav_sequences);
        Ui.click(activity, R.id.recordImageButton);
        assertFalse(activity.getRecord());
        assertEquals(activity.getString(R.string.record_not_available_in_sequences_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arpeggiatorButtonShowsItsStateAndPlaysHeldPadsOverTheChosenOctaves() {
        start();
        View arpeggiatorButton = activity.findViewById(R.id.arpeggiatorImageButton);
        Ui.click(arpeggiatorButton);
        assertTrue(activity.mProject.getArpeggiatorEnable());
        assertTrue(arpeggiatorButton.isSelected());

        arpeggiatorButton.performLongClick();
        AppHost.idle();
        DialogFragment dialog = (DialogFragment) Ui.byTag(activity, "arpeggiator_dialog_fragment");
        ((Spinner) dialog.getDialog().findViewById(R.id.octavesSpinner)).setSelection(1);
        AppHost.idle();
        assertEquals(2, activity.mProject.getArpeggiatorOctaves());
        Ui.click(dialog.getDialog().findViewById(R.id.close_button));

        // With the clock stopped a held pad plays at once
        View pad = pad(0, 0);
        // The note goes to the synth at once and the arpeggiator's note list stays empty.
        touch(pad, MotionEvent.ACTION_DOWN);
        assertTrue(sent(synth(), 0x90 + DRUMS, PAD_NOTE, PAD_VELOCITY));
        assertTrue(activity.mMidiClock.Calculator.ArpeggiatorPlayingNotes.isEmpty());
        touch(pad, MotionEvent.ACTION_UP);

        // While playing it is held by the arpeggiator and stepped over two octaves
        int from = synth().size();
        Ui.click(activity, R.id.playImageButton);
        touch(pad, MotionEvent.ACTION_DOWN);
        // While playing the pressed pad is held in the arpeggiator's list instead.
        assertEquals(1, activity.mMidiClock.Calculator.ArpeggiatorPlayingNotes.size());
        // Waits for the note one octave up, 36 + 12 = 48, then checks that the base note was
        // played too.
        AppHost.waitFor(() -> sent(since(synth(), from), 0x90 + DRUMS, PAD_NOTE + 12, PAD_VELOCITY));
        assertTrue(sent(since(synth(), from), 0x90 + DRUMS, PAD_NOTE, PAD_VELOCITY));
        touch(pad, MotionEvent.ACTION_UP);
        // Releasing the pad empties the list.
        assertTrue(activity.mMidiClock.Calculator.ArpeggiatorPlayingNotes.isEmpty());

        // A keyboard's note on channel index 3 ends each step there, not on the edit channel
        AppHost.connector.connectOutputPort(AppHost.connector.getOutputPorts().get(0));
        int held = synth().size();
        // Note 0x3E = 62 at velocity 100 on channel index 3 (status 0x93).
        AppHost.connector.sendFromStandInDevice(bytes(0x93, 0x3E, 100), 0, 3);
        // Note offs (0x83) for 62 and 62 + 12 = 74 show both octaves stepping on channel index 3.
        AppHost.waitFor(() -> sent(since(synth(), held), 0x83, 0x3E, 127) && sent(since(synth(), held), 0x83, 0x3E + 12, 127));

        // A second click turns the arpeggiator off and clears the button's selected state.
        Ui.click(arpeggiatorButton);
        assertFalse(activity.mProject.getArpeggiatorEnable());
        assertFalse(arpeggiatorButton.isSelected());
    }

    @Test
    public void panicButtonSendsSoundOffNotesOffAndCentredBendOnEveryChannel() {
        start();
        Ui.headerButton(activity, R.id.panicImageButton);
        // Each of the 16 channels on both the synth and the output device.
        for (int channel = 0; channel < 16; channel++) {
            for (List<byte[]> messages : Arrays.asList(synth(), output())) {
                // Control changes 120, 121 and 123 are the MIDI standard's all sound off, reset
                // all controllers and all notes off.
                assertTrue(sent(messages, 0xB0 + channel, 120, 0));
                assertTrue(sent(messages, 0xB0 + channel, 121, 0));
                assertTrue(sent(messages, 0xB0 + channel, 123, 0));
                // Pitch bend (0xE0 + channel) with data bytes 127 and 63.
                assertTrue(sent(messages, 0xE0 + channel, 127, 63));
            }
        }
        assertEquals(activity.getString(R.string.panic_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackSkipsNotesOfMutedChannelsAndKeepsChannelsOffTheLocalSynthWhenAsked() {
        start();
        // Channel 0 is muted, so its note 60 must be skipped.
        ProjectPattern muted = activity.mProject.getPattern(0, 0, Project.FILL_MODE_NONE);
        muted.getTick(0).addNoteOn(60, 100);
        muted.getTick(12).addNoteOff(60);
        activity.mProject.getChannel(0).setMute(true);
        // Channel 1 plays note 62 with the local synth turned off for it.
        ProjectPattern external = activity.mProject.getPattern(0, 1, Project.FILL_MODE_NONE);
        external.getTick(0).addNoteOn(62, 100);
        external.getTick(12).addNoteOff(62);
        activity.mProject.getChannel(1).setSendMidiToLocalSynth(false);

        Ui.click(activity, R.id.playImageButton);
        // Waiting for channel 1's note off means the whole first span of both patterns has been
        // played.
        AppHost.waitFor(() -> sent(output(), 0x81, 62, 127));
        assertFalse(sent(output(), 0x90, 60, 100));
        assertFalse(sent(synth(), 0x90, 60, 100));
        // Though its note on was skipped, a note off for the muted channel's note 60 still reaches
        // the output.
        assertTrue(sent(output(), 0x80, 60, 127));
        assertTrue(sent(output(), 0x91, 62, 100));
        // Channel 1's note goes to the output device only.
        assertFalse(sent(synth(), 0x91, 62, 100));
    }

    // ---- helpers

    /** Starts the app and connects the stand-in MIDI device's input port, as the MIDI screen does. */
    private void start() {
        // Stores the activity that stopClock reads after the test.
        activity = AppHost.start();
        // The MIDI screen's port choice done in code: the first input port of the connector.
        AppHost.connector.connectInputPort(AppHost.connector.getInputPorts().get(0));
        AppHost.idle();
    }

    /**
     * True when no tick of the pattern has a note on for this note.
     */
    private static boolean emptyOf(ProjectPattern pattern, int note) {
        for (int tick = 0; tick < pattern.getTicks().size(); tick++) {
            if (pattern.getTick(tick).hasNoteOnEvent(note))
                return false;
        }
        return true;
    }

    /**
     * Casts every child to Button, so any other kind of child in the group fails with a
     * ClassCastException.
     */
    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((Button) group.getChildAt(i)).getText().toString().equals(text))
                return (Button) group.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Pads are laid out as rows of columns inside the drum pads layout of the screen shown.
     */
    private View pad(int row, int column) {
        ViewGroup pads = Ui.onScreen(activity).requireView().findViewById(R.id.drumPadsLayout);
        return ((ViewGroup) pads.getChildAt(row)).getChildAt(column);
    }

    /**
     * The touch lands 10 pixels in from the left.
     */
    private static void touch(View view, int action) {
        touch(view, action, 10);
    }

    private static void touch(View view, int action, float x) {
        // Touches at half the view's height; down time and event time are both 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
        AppHost.idle();
    }

    /** Presses a pad (after the clock's first clock, if clocks > 0) and lets it go after the given number of clocks. */
    private void holdPad(int row, int column, int clocks) {
        View pad = pad(row, column);
        if (clocks > 0)
            AppHost.waitFor(() -> activity.mMidiClock.Calculator.ClockIndex >= 0);
        int from = activity.mMidiClock.Calculator.ClockIndex;
        touch(pad, MotionEvent.ACTION_DOWN);
        // With clocks at 0 there is no wait: the pad is pressed and released at once, which is how
        // it is used while the clock is stopped.
        if (clocks > 0)
            AppHost.waitFor(() -> activity.mMidiClock.Calculator.ClockIndex >= from + clocks);
        touch(pad, MotionEvent.ACTION_UP);
    }
}

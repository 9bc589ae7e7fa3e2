/*
 * Robolectric tests that start MainActivity through AppHost and act on it the way a user would,
 * with menu items, spinners, dialog buttons and raw touch events, then check the resulting Project
 * state, the views on screen and the MIDI bytes recorded by AppHost.synth. Each action is followed
 * by AppHost.idle before anything is asserted. Sent-message checks first take the size of the
 * synth's message list as `from`, so only messages produced by the action under test are counted.
 * Pattern contents are read back through editPattern, which looks up the pattern by the project's
 * edit sequence, edit channel and edit fill mode, and then listed tick by tick with noteOnTicks,
 * noteOffTicks and ccTicks.
 */
package net.raltenix.supermidibox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.leff.smb_midi.MidiFile;
import com.leff.smb_midi.MidiTrack;
import com.leff.smb_midi.event.meta.Tempo;
import com.leff.smb_midi.event.meta.TimeSignature;
import com.leff.smb_midi.event.meta.TrackName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.supermidibox.enums.EnumMidiDrum;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectCc;
import net.raltenix.supermidibox.project.ProjectNoteOff;
import net.raltenix.supermidibox.project.ProjectNoteOn;
import net.raltenix.supermidibox.project.ProjectPattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Choosing what is edited, live pads and piano, their settings, the pattern grid and
 * its dialogs, MIDI import, fills and the patterns overview, each driven from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PadsPatternJobsTest {

    @Test
    public void channelAndSequenceSpinnersSwitchWhatIsEditedAndThePadsFollow() {
        // The app starts with the drum pads on screen, so the initial edit channel is the drum
        // channel, which is index 9 by the end of this test.
        MainActivity activity = AppHost.start();
        Project project = activity.mProject;
        assertNotNull(activity.findViewById(R.id.drumPadsLayout));

        // Spinner position 0 selects channel index 0, a non-drum channel, so the piano keyboard
        // (padsLayout) replaces the drum pads.
        chooseChannel(activity, 0);
        assertEquals(0, project.getEditChannelIndex());
        assertNull(activity.findViewById(R.id.drumPadsLayout));
        assertNotNull(activity.findViewById(R.id.padsLayout));

        // The new sequence becomes the edited one, index 1 of two.
        addSequence(activity);
        assertEquals(2, project.getSequencesCount());
        assertEquals(1, project.getEditSequenceIndex());
        Spinner sequenceSpinner = activity.findViewById(R.id.sequenceSpinner);
        // Choosing position 0 moves both the edited and the playing sequence back to 0, and the
        // edit pattern index becomes the one Project computes for sequence 0, channel 0, no fill.
        sequenceSpinner.setSelection(0);
        AppHost.idle();
        assertEquals(0, project.getEditSequenceIndex());
        assertEquals(0, activity.getPlayingSequenceIndex());
        assertEquals(project.getPatternIndex(0, 0, Project.FILL_MODE_NONE), project.getEditPatternIndex());

        // The channel selection grid (four a row) makes the tapped channel, the drums, the edit one
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, SelectChannelFragment.Companion.newInstance()).commitNow();
        // Child 2 of the grid is its third row and that row's child 1 is its second cell, so at
        // four a row this is 2 * 4 + 1 = channel 9, which brings the drum pads back.
        ViewGroup grid = Ui.onScreen(activity).requireView().findViewById(R.id.channelsLayout);
        Ui.click(((ViewGroup) grid.getChildAt(2)).getChildAt(1));
        assertEquals(9, project.getEditChannelIndex());
        assertNotNull(activity.findViewById(R.id.drumPadsLayout));
    }

    @Test
    public void drumPadAndPianoKeySendNoteOnAndOffForWhatIsTouched() {
        MainActivity activity = AppHost.start();
        // The velocity is read from the pad map instead of hard-coded, so the expected note-on
        // follows whatever default the map holds.
        int velocity = activity.mProject.getDrumPadsMap().getEntry(0, 0).getNote(0).Velocity;
        int from = AppHost.synth.getSentMessages().size();
        press(pad(activity, 0, 0));
        // Status 0x99 is a note-on and 0x89 a note-off on MIDI channel index 9 (status = 0x90 or
        // 0x80 plus the channel), and pad (0,0) plays note 36 by default.
        assertSent(from, 0x99, 36, velocity);
        assertSent(from, 0x89, 36, 127);
        // A touch the system cancels ends the note as a release does
        from = AppHost.synth.getSentMessages().size();
        // Down followed by ACTION_CANCEL instead of ACTION_UP must still produce the note-off.
        touch(pad(activity, 0, 0), MotionEvent.ACTION_DOWN, 1, 1);
        touch(pad(activity, 0, 0), MotionEvent.ACTION_CANCEL, 1, 1);
        assertSent(from, 0x89, 36, 127);

        chooseChannel(activity, 0);
        from = AppHost.synth.getSentMessages().size();
        press(pianoKey(activity, 0, 0));
        // Key 0 of row 0 is the C of the start octave, so the note is octaveStart * 12; with start
        // 3 that is 36, as the piano settings test checks. Statuses 0x90 and 0x80 address channel
        // index 0.
        int note = activity.mProject.getChannel(0).getOctaveStart() * 12;
        assertSent(from, 0x90, note, activity.mProject.getChannel(0).getPadsVelocity());
        assertSent(from, 0x80, note, 127);
    }

    @Test
    public void drumPadsSettingsResizeTheGridAndAnAssignedPadPlaysItsNewNotes() {
        MainActivity activity = AppHost.start();
        menu(activity, R.id.action_drum_pads_settings);
        // One tap on width plus makes the map 5 pads wide, and the first row of the drum pad
        // layout is rebuilt with 5 children.
        Ui.click(dialogView(activity, "drum_pads_dialog_fragment", R.id.widthPlusImageButton));
        assertEquals(5, activity.mProject.getDrumPadsMap().getPadsWidth());
        assertEquals(5, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.drumPadsLayout)).getChildAt(0)).getChildCount());

        menu(activity, R.id.action_drum_pads_assign);
        // In assign mode a tap opens the pad's dialog instead of sounding; (1,4) is the fifth
        // column, which exists only because of the resize above.
        Ui.click(pad(activity, 1, 4));
        Spinner keySpinner = dialogView(activity, "drum_pad_dialog_fragment", R.id.keySpinner);
        // The key spinner is indexed by drum enum position, so the position is looked up from note
        // 56 instead of assuming it.
        keySpinner.setSelection(EnumMidiDrum.getEnumMidiPositionByMidiNote(56));
        AppHost.idle();
        Ui.click(dialogView(activity, "drum_pad_dialog_fragment", R.id.addNoteButton));
        menu(activity, R.id.action_drum_pads_close_edit_mode);

        int from = AppHost.synth.getSentMessages().size();
        press(pad(activity, 1, 4));
        // After edit mode is closed, one press sounds both notes: 56 at the velocity stored as the
        // pad's first note and 36 at 127.
        assertSent(from, 0x99, 56, activity.mProject.getDrumPadsMap().getEntry(1, 4).getNote(0).Velocity);
        assertSent(from, 0x99, 36, 127);
    }

    @Test
    public void pianoSettingsChangeTheOctavesTheKeyboardShows() {
        MainActivity activity = AppHost.start();
        chooseChannel(activity, 0);
        // Each octave from start to end gets its own row; channel 0 begins with two rows.
        assertEquals(2, pianoRows(activity).getChildCount());

        menu(activity, R.id.action_piano_settings);
        Ui.click(dialogView(activity, "piano_settings_dialog_fragment", R.id.octaveEndPlusImageButton));
        Ui.click(dialogView(activity, "piano_settings_dialog_fragment", R.id.octaveStartMinusImageButton));
        // One tap takes the end up and one takes the start down, giving 3 to 6, and the row count
        // 6 - 3 + 1 = 4 shows that both ends are inclusive.
        assertEquals(3, activity.mProject.getChannel(0).getOctaveStart());
        assertEquals(6, activity.mProject.getChannelOctaveEnd(0));
        assertEquals(4, pianoRows(activity).getChildCount());
        int from = AppHost.synth.getSentMessages().size();
        press(pianoKey(activity, 0, 0));
        // The first key now plays 3 * 12 = 36.
        assertSent(from, 0x90, 36, activity.mProject.getChannel(0).getPadsVelocity());
    }

    @Test
    public void patternGridTapAddsAQuantizedNoteAndATapOnTheNoteRemovesIt() {
        MainActivity activity = AppHost.start();
        menu(activity, R.id.action_pattern);
        assertTrue(Ui.onScreen(activity) instanceof PatternFragment);

        // A tap over tick 20 is stored at 18, the start of the 6-tick step that holds it, and the
        // note-off lands one step later at 24.
        tapGrid(activity, 36, 20);
        ProjectPattern pattern = editPattern(activity);
        assertEquals(Arrays.asList(18), noteOnTicks(pattern, 36));
        assertEquals(Arrays.asList(24), noteOffTicks(pattern, 36));

        // Child 0 of a row is its label, so child 1 is the first view after it; clicking it
        // removes both the note-on and its note-off.
        Ui.click(row(activity, 36).getChildAt(1));
        assertEquals(0, pattern.getNotesOnCount());
        assertEquals(Arrays.asList(), noteOffTicks(pattern, 36));
    }

    @Test
    public void patternSettingsNameThePatternAndLinkItToTheSameChannelInAnotherSequence() {
        MainActivity activity = AppHost.start();
        addSequence(activity);
        menu(activity, R.id.action_pattern_settings);
        // The dialog edits the pattern of the edit sequence, index 1 after the sequence was added,
        // on drum channel 9.
        EditText name = dialogView(activity, "pattern_settings_dialog_fragment", R.id.patternEditText);
        name.setText("Break");
        Spinner reference = dialogView(activity, "pattern_settings_dialog_fragment", R.id.referencePatternSpinner);
        // The reference spinner lists two entries with two sequences; entry 1 links this pattern
        // to sequence 0's channel-9 pattern.
        assertEquals(2, reference.getCount());
        reference.setSelection(1);
        AppHost.idle();

        Project project = activity.mProject;
        ProjectPattern pattern = project.getPattern(1, 9, Project.FILL_MODE_NONE);
        // Text typed into the field is stored on the pattern without any confirm button being
        // pressed.
        assertEquals("Break", pattern.getName());
        assertEquals(project.getPattern(0, 9, Project.FILL_MODE_NONE).getId(), pattern.getReferencePatternId());
    }

    @Test
    public void addNotesDialogShowsAnotherDrumRowInTheGrid() {
        MainActivity activity = AppHost.start();
        menu(activity, R.id.action_pattern);
        int rows = rows(activity).getChildCount();
        assertNull(row(activity, 56));

        menu(activity, R.id.action_add_notes);
        // The checkboxes live in the dialog's window, so the search starts from its decor view and
        // matches the box whose text begins with "56.".
        View dialog = ((DialogFragment) Ui.byTag(activity, "pattern_add_notes_dialog_fragment")).getDialog().getWindow().getDecorView();
        Ui.click(find(dialog, CheckBox.class, "56."));
        assertTrue(activity.mProject.getDrumNotesToDisplay().contains(56));
        // Checking a note adds it to the project's displayed drum notes, and the grid gains
        // exactly one row for it.
        assertEquals(rows + 1, rows(activity).getChildCount());
        assertNotNull(row(activity, 56));
    }

    @Test
    public void velocityDialogSetsTheVelocityOfTheNoteUnderTheFinger() {
        MainActivity activity = AppHost.start();
        menu(activity, R.id.action_pattern);
        tapGrid(activity, 36, 0);
        menu(activity, R.id.action_velocity);

        View bars = dialogView(activity, "pattern_velocity_dialog_fragment", R.id.notesMainLayout);
        // The bar area must already be laid out, otherwise y and the expected velocity would both
        // be zero-based nonsense.
        assertTrue(bars.getHeight() > 0);
        float y = bars.getHeight() / 4f;
        touch(bars, MotionEvent.ACTION_DOWN, 1, y);
        touch(bars, MotionEvent.ACTION_UP, 1, y);
        // The top edge means 127 and the bottom 0; for example a height of 400 and y = 100 give
        // 127 - 31.75 = 95.25, truncated to 95.
        int expected = (int) (127 - y * 127.0 / bars.getHeight());
        assertEquals(expected, editPattern(activity).getTick(0).getNoteOnEventByNoteValue(36).getVelocity());
    }

    @Test
    public void clearDialogClearsOneDrumNoteThenOneCcTypeThenTheWholePattern() {
        MainActivity activity = AppHost.start();
        ProjectPattern pattern = editPattern(activity);
        // Two notes of 36, one of 38, CC 7 at tick 0 and CC 10 at tick 6, so each clear step below
        // can be seen removing only its own part.
        pattern.addNote(0, 36, 100, 6);
        pattern.addNote(24, 36, 100, 30);
        pattern.addNote(12, 38, 100, 18);
        pattern.getTick(0).addCc(7, 100);
        pattern.getTick(6).addCc(10, 64);

        menu(activity, R.id.action_clear);
        String tag = "clear_pattern_dialog_fragment";
        // The drum's label carries its note count, "(2)" for the two notes of 36; clicking it
        // clears that note alone and leaves 38.
        Ui.click(find(dialogView(activity, tag, R.id.notesView), TextView.class, EnumMidiDrum.getEnumMidiByMidiNote(36).DrumTitleShort + " (2)"));
        assertEquals(Arrays.asList(), noteOnTicks(pattern, 36));
        assertEquals(Arrays.asList(12), noteOnTicks(pattern, 38));

        // The first CC type entry clears CC 7 only, leaving CC 10 at tick 6.
        Ui.click(((ViewGroup) dialogView(activity, tag, R.id.ccTypesLayout)).getChildAt(0));
        assertEquals(Arrays.asList(), ccTicks(pattern, 7));
        assertEquals(Arrays.asList(6), ccTicks(pattern, 10));

        // The clear button empties notes and CCs together and reports it with a toast.
        Ui.click(dialogView(activity, tag, R.id.clearPatternButton));
        assertEquals(0, pattern.getNotesOnCount());
        assertEquals(Arrays.asList(), ccTicks(pattern, 10));
        assertEquals(activity.getString(R.string.pattern_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stepFillAddsTheDrumNoteEveryNStepsInTheChosenBars() {
        MainActivity activity = AppHost.start();
        menu(activity, R.id.action_fill_drum_pattern);
        String tag = "fill_pattern_dialog_fragment";
        // After three taps on plus, note 36 is placed every 24 ticks, which at 6 ticks a step is
        // every fourth step.
        for (int i = 0; i < 3; i++) {
            Ui.click(dialogView(activity, tag, R.id.stepPlusButton));
        }
        ViewGroup bars = dialogView(activity, tag, R.id.barsRowsLayout);
        // Toggling the second bar's checkbox confines the 36 notes to the first bar, so they stop
        // at 72, below the bar start of 96; each ends one step later, at 6, 30, 54 and 78.
        Ui.click(bars.getChildAt(1).findViewById(R.id.enableCheckBox));
        Ui.click(find(dialogView(activity, tag, R.id.notesLayout), TextView.class, EnumMidiDrum.getEnumMidiByMidiNote(36).DrumTitleShort));
        // Every 3 steps over both bars: each bar counts its steps from its own start, as its preview marks them
        Ui.click(dialogView(activity, tag, R.id.stepMinusButton));
        // One tap on minus gives every third step, 18 ticks, and the second toggle brings the
        // second bar back into the fill for note 54.
        Ui.click(bars.getChildAt(1).findViewById(R.id.enableCheckBox));
        Ui.click(find(dialogView(activity, tag, R.id.notesLayout), TextView.class, EnumMidiDrum.getEnumMidiByMidiNote(54).DrumTitleShort));
        Ui.click(activity, R.id.stopImageButton);

        ProjectPattern pattern = editPattern(activity);
        assertEquals(Arrays.asList(0, 24, 48, 72), noteOnTicks(pattern, 36));
        assertEquals(Arrays.asList(6, 30, 54, 78), noteOffTicks(pattern, 36));
        // In the first bar 54 falls on 0, 18, ... 90, but the next one is at 96 rather than 108
        // because the second bar counts from its own start: 96, 114, ... 186.
        assertEquals(Arrays.asList(0, 18, 36, 54, 72, 90, 96, 114, 132, 150, 168, 186), noteOnTicks(pattern, 54));
    }

    @Test
    public void ccDialogDrawsTheChosenControllerOverTheTicksAndALongPressClearsIt() {
        MainActivity activity = AppHost.start();
        ProjectPattern pattern = editPattern(activity);
        pattern.getTick(0).addCc(7, 100);
        pattern.getTick(1).addCc(10, 64);

        menu(activity, R.id.action_cc);
        String tag = "pattern_cc_dialog_fragment";
        ViewGroup types = dialogView(activity, tag, R.id.ccTypesLayout);
        // Three type entries are shown for the two controllers present in the pattern.
        assertEquals(3, types.getChildCount());
        Ui.click(types.getChildAt(1));
        View area = dialogView(activity, tag, R.id.ccLayout);
        // Ticks are spread evenly across the area, so x = tickWidth * (n + 0.5) lies in the middle
        // of tick n.
        float tickWidth = area.getWidth() / (float) pattern.getTicksCount();
        float y = area.getHeight() / 2f;
        touch(area, MotionEvent.ACTION_DOWN, tickWidth * 10.5f, y);
        // Dragging from tick 10 to tick 20 writes every tick in between, 10 through 20 inclusive,
        // while tick 21 stays without CC 7 and the existing value at tick 0 is kept.
        touch(area, MotionEvent.ACTION_MOVE, tickWidth * 20.5f, y);
        touch(area, MotionEvent.ACTION_UP, tickWidth * 20.5f, y);
        // At half height the value is 127 - 63.5 = 63.5, truncated to 63, whatever the area's
        // height.
        int value = (int) (127.0 - y * 127.0 / area.getHeight());
        for (int tick = 10; tick <= 20; tick++) {
            assertEquals(value, cc(pattern, tick, 7));
        }
        assertEquals(-1, cc(pattern, 21, 7));
        assertEquals(100, cc(pattern, 0, 7));

        // A long press on the CC 7 entry clears that controller in every tick and leaves CC 10 at
        // tick 1; the following long press on child 0 then clears CC 10.
        types.getChildAt(1).performLongClick();
        AppHost.idle();
        assertEquals(Arrays.asList(), ccTicks(pattern, 7));
        assertEquals(Arrays.asList(1), ccTicks(pattern, 10));
        types.getChildAt(0).performLongClick();
        AppHost.idle();
        assertEquals(Arrays.asList(), ccTicks(pattern, 10));
    }

    @Test
    public void importedMidiTracksLandInTheEditedPatternWithSpeedAndPitch() throws IOException {
        MainActivity activity = AppHost.start();
        // The file is written into external storage because the import browser lists that folder
        // first.
        writeMidiFile(new File(Environment.getExternalStorageDirectory(), "song.mid"));
        menu(activity, R.id.action_import);
        assertTrue(Ui.onScreen(activity) instanceof ImportMidiFragment);
        Ui.click(activity, R.id.openFileButton);
        chooseFile(activity, "song.mid");
        assertEquals("song.mid", ((TextView) activity.findViewById(R.id.fileNameTextView)).getText().toString());

        // Speed plus compresses the song and pitch plus raises every note by one semitone, so 60,
        // 64 and 67 arrive as 61, 65 and 68.
        Ui.click(activity, R.id.speedPlusButton);
        Ui.click(activity, R.id.pitchPlusButton);
        ViewGroup tracks = activity.findViewById(R.id.tracksLayout);
        // Only the "Lead" track is offered, since the tempo track holds no notes.
        assertEquals(1, tracks.getChildCount());
        Ui.click(tracks.getChildAt(0));
        ViewGroup bars = activity.findViewById(R.id.barsLayout);
        assertEquals(2, bars.getChildCount());
        // Clicking a bar button starts the import once a track is selected.
        Ui.click(bars.getChildAt(0));

        ProjectPattern pattern = editPattern(activity);
        // With the raised speed each 480-tick quarter becomes 12 pattern ticks, so 960 maps to 24,
        // 1920 to 48, and the held note of 1920 source ticks ends at 48 + 48 = 96.
        assertEquals(Arrays.asList(0), noteOnTicks(pattern, 61));
        assertEquals(Arrays.asList(12), noteOffTicks(pattern, 61));
        assertEquals(Arrays.asList(24), noteOnTicks(pattern, 65));
        assertEquals(Arrays.asList(48), noteOnTicks(pattern, 68));
        assertEquals(Arrays.asList(96), noteOffTicks(pattern, 68));
        assertEquals(3, pattern.getNotesOnCount());
        assertEquals(activity.getString(R.string.pattern_imported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fillButtonsSwitchEditingToTheEndFillAndALongPressSetsTheBreakStart() {
        MainActivity activity = AppHost.start();
        Project project = activity.mProject;
        menu(activity, R.id.action_pattern);
        Ui.click(activity.getFillButton());
        // The first tap on the fill button opens the fill settings, and enabling the fill there
        // switches editing to the end fill and marks the button selected.
        Ui.click(dialogView(activity, "pattern_fill_settings_dialog_fragment", R.id.enableFillButton));
        ProjectPattern main = project.getPattern(0, 9, Project.FILL_MODE_NONE);
        assertTrue(main.getFillPattern(Project.FILL_MODE_END).isEnable());
        assertEquals(Project.FILL_MODE_END, project.getEditModeFillType());
        assertTrue(activity.getFillButton().isSelected());

        tapGrid(activity, 36, 0);
        // Grid taps now land in the end fill's own pattern, and the main pattern stays empty.
        assertEquals(1, main.getFillPattern(Project.FILL_MODE_END).getPattern().getNotesOnCount());
        assertEquals(0, main.getNotesOnCount());

        Ui.click(activity.getFillButton());
        assertEquals(Project.FILL_MODE_NONE, project.getEditModeFillType());
        assertFalse(activity.getFillButton().isSelected());

        // A long press on the break button opens the same settings dialog for the break fill.
        activity.getFillBreakButton().performLongClick();
        AppHost.idle();
        ViewGroup beats = dialogView(activity, "pattern_fill_settings_dialog_fragment", R.id.beatsLayout);
        // Each child of the outer beats layout is one bar holding its own beats layout, so the
        // first beat of the second bar means tick 96.
        ViewGroup secondBar = ((ViewGroup) beats.getChildAt(1)).findViewById(R.id.beatsLayout);
        Ui.click(secondBar.getChildAt(0));
        assertEquals(96, main.getFillPattern(Project.FILL_MODE_BREAK).getStartInTicks());
        // Choosing a start tick does not enable the break fill.
        assertFalse(main.getFillPattern(Project.FILL_MODE_BREAK).isEnable());
    }

    @Test
    public void patternsOverviewShowsSequencesByChannelsAndACellOpensThatPatternsSettings() {
        MainActivity activity = AppHost.start();
        addSequence(activity);
        Ui.drawerItem(activity, R.id.nav_patterns);
        assertTrue(Ui.onScreen(activity) instanceof PatternsFragment);
        // The overview shows one column per channel, 16 in all, and one row per sequence.
        assertEquals(16, ((ViewGroup) activity.findViewById(R.id.channelsLayout)).getChildCount());
        ViewGroup sequences = activity.findViewById(R.id.sequenceLayout);
        assertEquals(2, sequences.getChildCount());
        ViewGroup cells = sequences.getChildAt(1).findViewById(R.id.patternsLayout);
        assertEquals(16, cells.getChildCount());

        // Cell 2 of the second sequence's row opens the settings of pattern (sequence 1, channel
        // 2), and the same channel in sequence 0 keeps no name.
        Ui.click(cells.getChildAt(2));
        EditText name = dialogView(activity, "pattern_settings_dialog_fragment", R.id.patternEditText);
        name.setText("Solo");
        assertEquals("Solo", activity.mProject.getPattern(1, 2, Project.FILL_MODE_NONE).getName());
        assertNull(activity.mProject.getPattern(0, 2, Project.FILL_MODE_NONE).getName());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void switchingToAChannelOrSequenceWhoseFillIsOffReturnsEditingToTheNormalPattern() {
        MainActivity activity = AppHost.start();
        Project project = activity.mProject;
        Ui.click(activity.getFillButton());
        Ui.click(dialogView(activity, "pattern_fill_settings_dialog_fragment", R.id.enableFillButton));
        // The end fill is now enabled for sequence 0, channel 9.
        assertEquals(Project.FILL_MODE_END, project.getEditModeFillType());

        chooseChannel(activity, 0);
        // Channel 0 has no fill enabled, so editing drops back to the normal pattern and the
        // button is deselected.
        assertEquals(Project.FILL_MODE_NONE, project.getEditModeFillType());
        assertFalse(activity.getFillButton().isSelected());

        chooseChannel(activity, 9);
        // Back on channel 9 the fill is already enabled, so a single tap switches to it with no
        // dialog step.
        Ui.click(activity.getFillButton());
        assertEquals(Project.FILL_MODE_END, project.getEditModeFillType());
        addSequence(activity);
        assertEquals(1, project.getEditSequenceIndex());
        // The new sequence's pattern has no fill enabled, so editing returns to the normal
        // pattern.
        assertEquals(Project.FILL_MODE_NONE, project.getEditModeFillType());
    }

    @Test
    public void padsMenuFollowsTheChannelTypeAndAPadInAssignModeOpensItsSettingsInsteadOfSounding() {
        MainActivity activity = AppHost.start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // On the drum channel the drum pad actions are visible and the piano settings action is
        // hidden.
        assertTrue(menu.findItem(R.id.action_drum_pads_assign).isVisible());
        assertFalse(menu.findItem(R.id.action_piano_settings).isVisible());

        menu(activity, R.id.action_drum_pads_assign);
        // Assign mode hides the pattern action and shows the close action.
        assertFalse(menu.findItem(R.id.action_pattern).isVisible());
        assertTrue(menu.findItem(R.id.action_drum_pads_close_edit_mode).isVisible());
        int from = AppHost.synth.getSentMessages().size();
        press(pad(activity, 0, 0));
        // No message is recorded: in assign mode a press opens the pad's dialog instead of
        // sounding.
        assertEquals(from, AppHost.synth.getSentMessages().size());
        assertNotNull(Ui.byTag(activity, "drum_pad_dialog_fragment"));

        // On a non-drum channel the drum pad actions are hidden, including close edit mode, even
        // though assign mode had been turned on.
        chooseChannel(activity, 0);
        assertTrue(menu.findItem(R.id.action_piano_settings).isVisible());
        assertFalse(menu.findItem(R.id.action_drum_pads_assign).isVisible());
        assertFalse(menu.findItem(R.id.action_drum_pads_close_edit_mode).isVisible());
    }

    @Test
    public void drumPadDialogTestsThePadKeepsAtLeastOneNoteAndMapsItsSliderOntoMidiVelocity() {
        MainActivity activity = AppHost.start();
        menu(activity, R.id.action_drum_pads_assign);
        Ui.click(pad(activity, 0, 0));
        String tag = "drum_pad_dialog_fragment";
        int from = AppHost.synth.getSentMessages().size();
        // The dialog's test button plays the pad's note on and off like a press on the pad itself.
        press(dialogView(activity, tag, R.id.testButton));
        assertSent(from, 0x99, 36, activity.mProject.getDrumPadsMap().getEntry(0, 0).getNote(0).Velocity);
        assertSent(from, 0x89, 36, 127);

        ViewGroup notes = dialogView(activity, tag, R.id.dialog_fragment_drum_pad_layout);
        Ui.click(notes.getChildAt(0).findViewById(R.id.deleteButton));
        // After the delete tap the pad still holds one note.
        assertEquals(1, activity.mProject.getDrumPadsMap().getEntry(0, 0).getNotesCount());

        ((SeekBar) notes.getChildAt(0).findViewById(R.id.velocitySeekBar)).setProgress(50);
        // Progress 50 is stored as velocity 63, not 50, so the slider's range is scaled onto 0 to
        // 127.
        assertEquals(63, activity.mProject.getDrumPadsMap().getEntry(0, 0).getNote(0).Velocity);

        Ui.click(dialogView(activity, tag, R.id.addNoteButton));
        Ui.click(notes.getChildAt(0).findViewById(R.id.deleteButton));
        assertEquals(1, notes.getChildCount());
        // After a note is added and the first row deleted, one row remains, and its velocity is
        // 127, not the 63 set above.
        assertEquals(127, activity.mProject.getDrumPadsMap().getEntry(0, 0).getNote(0).Velocity);
    }

    @Test
    public void pianoOctavesStopAtTheTopOctaveAndTheKeyboardKeepsItsKeys() {
        MainActivity activity = AppHost.start();
        chooseChannel(activity, 0);
        menu(activity, R.id.action_piano_settings);
        String tag = "piano_settings_dialog_fragment";
        // Eight taps would carry the start far past the top, yet it stops at 9, and one more tap
        // on the end also leaves it at 9; both text views show the clamped value.
        for (int i = 0; i < 8; i++) {
            Ui.click(dialogView(activity, tag, R.id.octaveStartPlusImageButton));
        }
        Ui.click(dialogView(activity, tag, R.id.octaveEndPlusImageButton));
        assertEquals(9, activity.mProject.getChannel(0).getOctaveStart());
        assertEquals(9, activity.mProject.getChannelOctaveEnd(0));
        assertEquals("9", ((TextView) dialogView(activity, tag, R.id.octaveStartTextView)).getText().toString());
        assertEquals("9", ((TextView) dialogView(activity, tag, R.id.octaveEndTextView)).getText().toString());
        assertEquals(1, pianoRows(activity).getChildCount());
        int from = AppHost.synth.getSentMessages().size();
        // Key 6 is B, the last white key, so octave 9 gives 9 * 12 + 11 = 119.
        press(pianoKey(activity, 0, 6));
        assertSent(from, 0x90, 119, activity.mProject.getChannel(0).getPadsVelocity());
    }

    @Test
    public void aBarButtonZoomsTheGridToThatBarAndTapsLandInIt() {
        MainActivity activity = AppHost.start();
        menu(activity, R.id.action_pattern);
        ViewGroup bars = activity.findViewById(R.id.barsLayout);
        // Three buttons appear in the bar strip; child 2 zooms the grid to the bar that starts at
        // tick 96.
        assertEquals(3, bars.getChildCount());
        Ui.click(bars.getChildAt(2));
        // With 96 ticks shown, a tap over tick 20 of the view quantizes to 18 and lands at 96 + 18
        // = 114 in the pattern.
        tapGrid(activity, 38, 20, 96);
        assertEquals(Arrays.asList(114), noteOnTicks(editPattern(activity), 38));
    }

    @Test
    public void emptyGridButtonOffersDrumRowsOnDrumsAndLeavesTheGridOnOtherChannels() {
        MainActivity activity = AppHost.start();
        menu(activity, R.id.action_pattern);
        View noNote = activity.findViewById(R.id.noNoteFoundButton);
        // On the drum channel with no notes the button is shown and opens the add-notes dialog.
        assertEquals(View.VISIBLE, noNote.getVisibility());
        Ui.click(noNote);
        assertNotNull(Ui.byTag(activity, "pattern_add_notes_dialog_fragment"));
        ((DialogFragment) Ui.byTag(activity, "pattern_add_notes_dialog_fragment")).dismiss();
        AppHost.idle();

        chooseChannel(activity, 0);
        // A non-drum channel starts with no rows in the grid, and the same button takes the user
        // to the pads screen instead.
        assertEquals(0, rows(activity).getChildCount());
        Ui.click(activity.findViewById(R.id.noNoteFoundButton));
        assertTrue(Ui.onScreen(activity) instanceof PadsFragment);
    }

    @Test
    public void importAsksForATrackBeforeABarReopensTheLastFileAndShowsNothingToImportFromABrokenFile() throws IOException {
        MainActivity activity = AppHost.start();
        writeMidiFile(new File(Environment.getExternalStorageDirectory(), "song.mid"));
        menu(activity, R.id.action_import);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.openFileButton).getVisibility());
        Ui.click(activity, R.id.openFileButton);
        chooseFile(activity, "song.mid");
        // A bar is clicked before any track is selected: a toast asks for a track and nothing is
        // written to the pattern.
        Ui.click(((ViewGroup) activity.findViewById(R.id.barsLayout)).getChildAt(0));
        assertEquals(activity.getString(R.string.message_select_at_least_one_track), ShadowToast.getTextOfLatestToast());
        assertEquals(0, editPattern(activity).getNotesOnCount());

        // Popping the back stack leaves the import screen; reopening it shows the last file and
        // hides the open button.
        activity.getSupportFragmentManager().popBackStack();
        AppHost.idle();
        menu(activity, R.id.action_import);
        assertEquals("song.mid", ((TextView) activity.findViewById(R.id.fileNameTextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.openFileButton).getVisibility());

        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "bad.mid"))) {
            out.write("not a midi file".getBytes());
        }
        // Once the open button is hidden, another file is opened through the open-file menu item.
        menu(activity, R.id.action_open_file);
        chooseFile(activity, "bad.mid");
        assertEquals("bad.mid", ((TextView) activity.findViewById(R.id.fileNameTextView)).getText().toString());
        // A file that can't be read as MIDI still shows its name, but leaves both the track and
        // the bar lists empty.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.tracksLayout)).getChildCount());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.barsLayout)).getChildCount());
    }

    // ---------------------------------------------------------------- helpers

    private static void menu(MainActivity activity, int itemId) {
        // Robolectric's activity shadow delivers the click as if the item were picked from the
        // options menu.
        shadowOf(activity).clickMenuItem(itemId);
        AppHost.idle();
    }

    private static void chooseChannel(MainActivity activity, int channel) {
        ((Spinner) activity.findViewById(R.id.channelSpinner)).setSelection(channel);
        AppHost.idle();
    }

    /** The toolbar's sequence menu, "add", then the dialog's add button with its defaults. */
    private static void addSequence(MainActivity activity) {
        Ui.click(activity, R.id.sequenceMenuImageButton);
        // The sequence menu opens as a popup in a window of its own, so the views held by the
        // shadow window manager are searched, the last one being the popup that just opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by menu id rather than by position, so reordering the popup's
            // items does not break the helper.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == R.id.add_sequence) {
                list.performItemClick(null, i, i);
            }
        }
        AppHost.idle();
        Ui.click(dialogView(activity, "sequence_dialog_fragment", R.id.addButton));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T dialogView(MainActivity activity, String tag, int id) {
        DialogFragment dialogFragment = (DialogFragment) Ui.byTag(activity, tag);
        // Fails with the tag as its message when no dialog fragment with that tag is shown.
        assertNotNull(tag, dialogFragment);
        return (T) dialogFragment.getDialog().findViewById(id);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first in pre-order: the root is checked before its children and the first match
        // wins; null comes back when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type, String textStart) {
        // The cast to TextView means `type` must be TextView or a subclass, such as CheckBox;
        // startsWith lets a label match on its prefix, as "56." does.
        if (type.isInstance(root) && ((TextView) root).getText().toString().startsWith(textStart)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, textStart);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the coordinates are in the view's own
        // frame because the event goes straight to that view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        AppHost.idle();
    }

    private static void press(View view) {
        // A tap at (1,1), well inside any laid-out view.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    private static View pad(MainActivity activity, int row, int column) {
        // Children of the pad layout are rows, and their children are the pads of that row.
        ViewGroup pads = activity.findViewById(R.id.drumPadsLayout);
        return ((ViewGroup) pads.getChildAt(row)).getChildAt(column);
    }

    private static ViewGroup pianoRows(MainActivity activity) {
        return activity.findViewById(R.id.padsLayout);
    }

    /** Key 0-6 are the white keys C to B of the row's octave, 7-11 the black ones. */
    private static View pianoKey(MainActivity activity, int row, int key) {
        // The touch must reach the key's clickableLayout child, not the key's outer view.
        return ((ViewGroup) pianoRows(activity).getChildAt(row)).getChildAt(key).findViewById(R.id.clickableLayout);
    }

    private static void assertSent(int from, int status, int data1, int data2) {
        List<byte[]> sent = AppHost.synth.getSentMessages();
        byte[] expected = {(byte) status, (byte) data1, (byte) data2};
        // Only messages after `from` are scanned, and a message passes only if all three bytes
        // equal the expected ones exactly.
        for (byte[] message : sent.subList(from, sent.size())) {
            if (Arrays.equals(expected, message)) {
                return;
            }
        }
        // Comparing against null always fails, which reports the expected bytes together with "not
        // sent".
        assertArrayEquals("not sent", expected, null);
    }

    private static ProjectPattern editPattern(MainActivity activity) {
        Project project = activity.mProject;
        // In a fill mode this returns the fill's pattern, so the helpers read whatever the grid is
        // currently editing.
        return project.getPattern(project.getEditSequenceIndex(), project.getEditChannelIndex(), project.getEditModeFillType());
    }

    private static ViewGroup rows(MainActivity activity) {
        return activity.findViewById(R.id.notesRowsLayout);
    }

    /** The grid row of a drum note, found by its label. */
    private static ViewGroup row(MainActivity activity, int note) {
        ViewGroup rows = rows(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // Rows are matched on the drum's vertical short title; null means that note has no row
            // on screen.
            if (((TextView) row.getChildAt(0)).getText().toString().equals(EnumMidiDrum.getEnumMidiByMidiNote(note).DrumTitleShortVertical)) {
                return row;
            }
        }
        return null;
    }

    /** A tap on a drum row over the given tick of the whole-pattern view. */
    private static void tapGrid(MainActivity activity, int note, int tick) {
        // The whole-pattern view shows every tick of the pattern at once.
        tapGrid(activity, note, tick, editPattern(activity).getTicksCount());
    }

    /** A tap on a drum row over the given tick of a view that shows ticksShown ticks. */
    private static void tapGrid(MainActivity activity, int note, int tick, int ticksShown) {
        int label = (int) activity.getResources().getDimension(R.dimen.pattern_note_label_width);
        View grid = activity.findViewById(R.id.notesMainLayout);
        // The label column on the left is not part of the time axis; e.g. a 1000-pixel grid with a
        // 40-pixel label and 96 ticks gives 10 pixels a tick.
        float tickWidth = (grid.getWidth() - label) / (float) ticksShown;
        ViewGroup row = row(activity, note);
        // The x lands mid-tick (tick 20 in that example is 40 + 205 = 245), and y = 5 sits just
        // inside the row's top edge.
        touch(row, MotionEvent.ACTION_DOWN, label + tickWidth * (tick + 0.5f), 5);
        touch(row, MotionEvent.ACTION_UP, label + tickWidth * (tick + 0.5f), 5);
    }

    private static List<Integer> noteOnTicks(ProjectPattern pattern, int note) {
        List<Integer> ticks = new ArrayList<>();
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            for (ProjectNoteOn on : pattern.getTick(i).getNotesOnEvents()) {
                // Ticks come out in ascending order, and a tick is listed once for every matching
                // event it holds.
                if (on.getNoteValue() == note) ticks.add(i);
            }
        }
        return ticks;
    }

    private static List<Integer> noteOffTicks(ProjectPattern pattern, int note) {
        List<Integer> ticks = new ArrayList<>();
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            for (ProjectNoteOff off : pattern.getTick(i).getNotesOffEvents()) {
                if (off.getNoteValue() == note) ticks.add(i);
            }
        }
        return ticks;
    }

    private static int cc(ProjectPattern pattern, int tick, int type) {
        for (ProjectCc cc : pattern.getTick(tick).getCcEvents()) {
            // Returns the first value of that controller on the tick, or -1 when there is none,
            // which no MIDI value in 0 to 127 can be.
            if (cc.getType() == type) return cc.getValue();
        }
        return -1;
    }

    private static List<Integer> ccTicks(ProjectPattern pattern, int type) {
        List<Integer> ticks = new ArrayList<>();
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            // A tick counts as holding the controller when cc returns anything other than -1.
            if (cc(pattern, i, type) >= 0) ticks.add(i);
        }
        return ticks;
    }

    /**
     * Two bars of 4/4 at 480 ticks per quarter: a tempo track with the time signature and a track
     * "Lead" with 60 on beat 1, 64 on beat 3 and 67 held through the second bar.
     */
    private static void writeMidiFile(File file) throws IOException {
        MidiTrack tempoTrack = new MidiTrack();
        Tempo tempo = new Tempo();
        tempo.setBpm(100);
        tempoTrack.insertEvent(tempo);
        // Four beats over a quarter-note denominator at tick 0; the two last arguments are the
        // clock and 32nd-note settings of the meta event.
        tempoTrack.insertEvent(new TimeSignature(0, 0, 4, 4, 24, 8));
        MidiTrack lead = new MidiTrack();
        lead.insertEvent(new TrackName(0, 0, "Lead"));
        // Arguments are channel, pitch, velocity, start tick and duration: 60 on beat 1 (tick 0)
        // and 64 on beat 3 (tick 960), each a quarter long, then 67 from the second bar (tick
        // 1920) held through that whole bar.
        lead.insertNote(0, 60, 90, 0, 480);
        lead.insertNote(0, 64, 90, 960, 480);
        lead.insertNote(0, 67, 90, 1920, 1920);
        // 480 is the resolution in ticks per quarter, so a 4/4 bar is 1920 ticks.
        new MidiFile(480, new ArrayList<>(Arrays.asList(tempoTrack, lead))).writeToFile(file);
    }

    /** Taps the file in the import browser's list, which starts in the external storage folder. */
    private static void chooseFile(MainActivity activity, String name) {
        ListView files = activity.findViewById(R.id.filesList);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Each row is built through the adapter and its text compared, which takes every row
            // to be a TextView.
            View item = files.getAdapter().getView(i, null, files);
            if (((TextView) item).getText().toString().equals(name)) {
                files.performItemClick(item, i, i);
                AppHost.idle();
                return;
            }
        }
        // Fails the test when the file isn't listed, instead of going on with nothing opened.
        throw new AssertionError(name + " not listed");
    }
}

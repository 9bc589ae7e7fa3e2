/*
 * Drives the app through Robolectric from a fresh start, one test per job on sequences, chords and
 * the song, and checks the project model, the clock and the screen after each step. Each test
 * calls AppHost.start for a new MainActivity, then acts only through taps, popup items, spinner
 * selections and dialog buttons, idling the main looper so the posted work runs before the
 * asserts. The helpers below find dialog views by fragment tag, pick rows and grid buttons by
 * label, and feed synthetic touch events for taps and drags. Playback tests first tap a fast tempo
 * so that waiting for bar changes stays short.
 */
package net.raltenix.supermidibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectPattern;
import net.raltenix.supermidibox.project.ProjectSequence;
import net.raltenix.supermidibox.utils.MainActivityInAppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sequences, chords and song: add, settings, duplicate, delete, reorder, chord track, auto-fill,
 * live sequences mode, the simple grid and song mode, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SequenceJobsTest {

    @After
    public void releaseClock() {
        // Runs after each test, whether it passed or failed, on the controller that AppHost keeps
        // for the started activity.
        AppHost.controller.get().releaseClock();
    }

    @Test
    public void addSequenceFromSequenceMenu() {
        // The project starts with one sequence, so the added one lands at index 1 and becomes the
        // edit sequence.
        MainActivity activity = AppHost.start();

        // Numerator spinner position 2 gives a numerator of 3 and bars position 0 gives 1 bar, as
        // the asserts below show, so positions count from 1.
        addSequence(activity, "Verse", 2, 0);

        Project project = activity.mProject;
        assertEquals(2, project.getSequencesCount());
        ProjectSequence added = project.getSequence(1);
        assertEquals("Verse", added.getName());
        assertEquals(3, added.getTimeSignatureNumerator());
        assertEquals(1, added.getNumberOfBars());
        // The new sequence's patterns take its signature too; channel 0 is checked here.
        assertEquals(3, project.getPattern(1, 0, Project.FILL_MODE_NONE).getTimeSignatureNumerator());
        assertEquals(1, project.getEditSequenceIndex());
        // Adding a sequence also appends it to the song, so the sequencer count follows the
        // sequence count.
        assertEquals(2, project.getSequencer().getSequencesCount());
    }

    @Test
    public void sequenceLimitOpensPurchaseDialogUntilPremium() {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_sequences);
        View addButton = Ui.onScreen(activity).requireView().findViewById(R.id.addSequenceButton);
        Ui.click(addButton);
        ((EditText) view(activity, "sequence_dialog_fragment", R.id.sequenceNameEditText)).setText("B");
        Ui.click(view(activity, "sequence_dialog_fragment", R.id.addButton));
        // Two sequences is where the free limit stops further adds, as the next block shows.
        assertEquals(2, activity.mProject.getSequencesCount());

        // Past the free limit both adding and duplicating open the purchase dialog.
        Ui.click(addButton);
        // A null dialog fragment proves the add dialog was not opened at all, rather than opened
        // and refused.
        assertNull(Ui.byTag(activity, "sequence_dialog_fragment"));
        assertPurchaseDialogShownAndClose(activity);
        // Row 0's popup menu offers duplicate; past the limit it too is gated.
        Ui.click(sequenceRow(activity, 0).findViewById(R.id.popupImageButton));
        Ui.popupItem(activity, R.id.duplicate);
        assertNull(Ui.byTag(activity, "duplicate_sequence_dialog_fragment"));
        assertPurchaseDialogShownAndClose(activity);
        assertEquals(2, activity.mProject.getSequencesCount());

        // Editing an existing sequence is never gated.
        Ui.click(sequenceRow(activity, 1).findViewById(R.id.popupImageButton));
        Ui.popupItem(activity, R.id.settings);
        ((DialogFragment) Ui.byTag(activity, "sequence_dialog_fragment")).dismiss();
        AppHost.idle();

        // The fake billing client gets a premium purchase, and requesting the in-app products
        // refreshes the activity's premium state; the idle lets the billing callbacks run before
        // the next add.
        activity.mBillingClient.addPurchaseForTest(activity.getString(R.string.iab_premium_id));
        MainActivityInAppUtils.requestInAppProducts(activity, activity.mBillingClient);
        AppHost.idle();
        Ui.click(addButton);
        ((EditText) view(activity, "sequence_dialog_fragment", R.id.sequenceNameEditText)).setText("C");
        Ui.click(view(activity, "sequence_dialog_fragment", R.id.addButton));
        assertEquals(3, activity.mProject.getSequencesCount());

        // A row's duplicate copies that row's sequence, placed after it.
        Ui.click(sequenceRow(activity, 1).findViewById(R.id.popupImageButton));
        Ui.popupItem(activity, R.id.duplicate);
        Ui.click(view(activity, "duplicate_sequence_dialog_fragment", R.id.addButton));
        assertEquals(4, activity.mProject.getSequencesCount());
        // With A, B, B, C the loop checks indices 1 and 2 hold B and index 3 holds C, so the copy
        // was inserted right after its source and not at the end.
        for (int i = 1; i <= 3; i++) {
            assertEquals(i < 3 ? "B" : "C", activity.mProject.getSequence(i).getName());
        }
        // Row 2 on screen shows the copy, so the list was refreshed to the new order.
        assertEquals("B", ((TextView) sequenceRow(activity, 2).findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void sequenceSettingsChangeSignatureBarsAndName() {
        MainActivity activity = AppHost.start();

        // The settings dialog edits the first sequence in place; each spinner change is applied at
        // once, with no confirm button.
        sequenceMenu(activity, R.id.settings);
        ((EditText) view(activity, "sequence_dialog_fragment", R.id.sequenceNameEditText)).setText("Intro");
        select(view(activity, "sequence_dialog_fragment", R.id.timeSignatureNumeratorSpinner), 2);
        // Denominator position 3 gives 8, so the spinner's positions are not the denominator
        // values themselves.
        select(view(activity, "sequence_dialog_fragment", R.id.timeSignatureDenominatorSpinner), 3);
        select(view(activity, "sequence_dialog_fragment", R.id.barsCountSpinner), 3);

        ProjectSequence sequence = activity.mProject.getSequence(0);
        assertEquals("Intro", sequence.getName());
        assertEquals(3, sequence.getTimeSignatureNumerator());
        assertEquals(8, sequence.getTimeSignatureDenominator());
        assertEquals(4, sequence.getNumberOfBars());
        // Channel 9's pattern is checked to show that a change of signature and bars reaches every
        // channel pattern of the sequence.
        ProjectPattern drums = activity.mProject.getPattern(0, 9, Project.FILL_MODE_NONE);
        assertEquals(8, drums.getTimeSignatureDenominator());
        assertEquals(4, drums.getNumberOfBars());
        // The playing sequence's new length reaches the clock at once.
        assertEquals(3, activity.getMidiClock().Calculator.getTimeSignatureNumerator());
        assertEquals(4, activity.getMidiClock().Calculator.getSequenceNumberOfBars());
        // The toolbar spinner of sequences is rebuilt so the new name appears there.
        assertTrue(((Spinner) activity.findViewById(R.id.sequenceSpinner)).getSelectedItem().toString().contains("Intro"));
    }

    @Test
    public void duplicateSequenceWithReferencedDrums() {
        MainActivity activity = AppHost.start();

        sequenceMenu(activity, R.id.duplicate);
        ((EditText) view(activity, "duplicate_sequence_dialog_fragment", R.id.sequenceNameEditText)).setText("Copy");
        // Ticking the references box shows one toggle per channel in the references layout; child
        // 9 picks channel 9, the drums.
        Ui.click(view(activity, "duplicate_sequence_dialog_fragment", R.id.referencesPatternsCheckBox));
        ViewGroup channels = (ViewGroup) view(activity, "duplicate_sequence_dialog_fragment", R.id.referencesSequencesLayout);
        Ui.click(channels.getChildAt(9));
        Ui.click(view(activity, "duplicate_sequence_dialog_fragment", R.id.addButton));

        Project project = activity.mProject;
        assertEquals(2, project.getSequencesCount());
        assertEquals("Copy", project.getSequence(1).getName());
        ProjectPattern drums = project.getPattern(0, 9, Project.FILL_MODE_NONE);
        ProjectPattern copiedDrums = project.getPattern(1, 9, Project.FILL_MODE_NONE);
        // The referenced copy is still its own pattern with a new id; it only points to the source
        // through its reference id.
        assertTrue(copiedDrums.getId() != drums.getId());
        assertEquals(drums.getId(), copiedDrums.getReferencePatternId());
        // Channels not picked are copied without a reference, shown by the -1 on channel 0.
        assertEquals(-1, project.getPattern(1, 0, Project.FILL_MODE_NONE).getReferencePatternId());
        assertEquals(2, project.getSequencer().getSequencesCount());
    }

    @Test
    public void deleteSequenceKeepsTheLastOne() {
        MainActivity activity = AppHost.start();
        addSequence(activity, "B", 3, 0);
        Ui.drawerItem(activity, R.id.nav_sequences);

        Ui.click(sequenceRow(activity, 0).findViewById(R.id.popupImageButton));
        Ui.popupItem(activity, R.id.delete);
        // Deleting the first row leaves B alone, now at index 0, both in the model and on screen.
        assertEquals(1, activity.mProject.getSequencesCount());
        assertEquals("B", activity.mProject.getSequence(0).getName());
        assertEquals("B", ((TextView) sequenceRow(activity, 0).findViewById(R.id.nameTextView)).getText().toString());

        // The last sequence is never deleted.
        Ui.click(sequenceRow(activity, 0).findViewById(R.id.popupImageButton));
        // Deleting with one sequence left is a no-op, so the count stays 1.
        Ui.popupItem(activity, R.id.delete);
        assertEquals(1, activity.mProject.getSequencesCount());
    }

    @Test
    public void reorderSequencesByDrag() {
        MainActivity activity = AppHost.start();
        addSequence(activity, "B", 3, 0);
        // The first sequence's id is kept to prove the drag moved the same object rather than
        // renaming.
        int firstId = activity.mProject.getSequence(0).getId();
        Ui.drawerItem(activity, R.id.nav_sequences);
        // The reorder menu item swaps the list for a draggable RecyclerView.
        shadowOf(activity).clickMenuItem(R.id.action_reorder);
        AppHost.idle();

        drag(Ui.onScreen(activity).requireView().findViewById(R.id.sequencesRecyclerView), 0, 1);

        assertEquals("B", activity.mProject.getSequence(0).getName());
        assertEquals(firstId, activity.mProject.getSequence(1).getId());
        // Going back returns to the normal list, which must show the new order.
        activity.onBackPressed();
        AppHost.idle();
        assertEquals("B", ((TextView) sequenceRow(activity, 0).findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void chordTrackNamesTheChosenChord() {
        MainActivity activity = AppHost.start();

        // Tapping mid-width of the chord timeline adds a chord near the middle of the sequence.
        int tick = addChord(activity, 0.5f);
        ProjectSequence sequence = activity.mProject.getSequence(0);
        // A tap adds a fifth on the scale's tonic (C), on the quantize grid.
        assertEquals(0, tick % (activity.mProject.getResolution() / activity.mProject.getQuantize()));
        assertEquals(List.of(0, 7), sequence.getChord(tick, Project.FILL_MODE_NONE).getIntervals());
        // 60 is MIDI middle C, and intervals 0 and 7 are root and fifth.
        assertEquals(60, sequence.getChord(tick, Project.FILL_MODE_NONE).getRoot());
        Fragment chord = Ui.byTag(activity, "sequence_chord_fragment");
        // The chord fragment shows the scale's chords as buttons; choosing Dm changes the chord at
        // that tick rather than adding one.
        Ui.click(buttonWithText(chord.requireView().findViewById(R.id.projectScaleChordsLayout), "Dm"));

        // Dm is D, two semitones above C, as a minor triad: 0, 3 and 7.
        assertEquals(62, sequence.getChord(tick, Project.FILL_MODE_NONE).getRoot());
        assertEquals(List.of(0, 3, 7), sequence.getChord(tick, Project.FILL_MODE_NONE).getIntervals());
        Fragment chords = Ui.byTag(activity, "sequence_chords_fragment");
        // The chords list fragment refreshes to show the new name.
        assertNotNull(buttonWithText(chords.requireView().findViewById(R.id.chordsLayout), "Dm"));

        // The delete menu item removes the chord selected by the tap, leaving no chord on that
        // tick.
        shadowOf(activity).clickMenuItem(R.id.action_delete_selected_chord);
        AppHost.idle();
        assertNull(sequence.getChord(tick, Project.FILL_MODE_NONE));

        // The sequence's last tick holds a chord too, and so does an end fill's once the sequence grows
        assertTrue(sequence.addChord(sequence.getLenghtInTicks() - 1, 60, List.of(0, 7), Project.FILL_MODE_NONE));
        // Doubling the bars changes the length, so the end fill's last tick is checked against the
        // new length.
        sequence.setNumberOfBars(sequence.getNumberOfBars() * 2);
        assertTrue(sequence.addChord(sequence.getLenghtInTicks() - 1, 60, List.of(0, 7), Project.FILL_MODE_END));
    }

    @Test
    public void autoFillChannelFromChordsAndAsBassLine() {
        MainActivity activity = AppHost.start();
        // Share 0 taps just right of the labels, at the start of the sequence.
        int tick = addChord(activity, 0.0f);
        // Back leaves the chord screen so the channel spinner and channel menu are reached.
        activity.onBackPressed();
        AppHost.idle();
        select(activity.findViewById(R.id.channelSpinner), 1);
        assertEquals(1, activity.mProject.getEditChannelIndex());

        Ui.click(activity, R.id.channelMenuImageButton);
        Ui.popupItem(activity, R.id.auto_fill);
        // Ticking fill with chords writes the chord's notes into channel 1's pattern straight
        // away.
        Ui.click(view(activity, "channel_auto_fill_dialog_fragment", R.id.autoFillWithChordsCheckBox));

        ProjectPattern pattern = activity.mProject.getPattern(0, 1, Project.FILL_MODE_NONE);
        // Root 60 plus the fifth's 7 gives 60 and 67, sorted by notesOn.
        assertEquals(List.of(60, 67), notesOn(pattern, tick));

        // As a bass line it follows the kicks of the drum channel, within the bass range.
        Ui.click(view(activity, "channel_auto_fill_dialog_fragment", R.id.typeBassRadioButton));
        // With no kicks yet on the drum channel, the bass line has nothing to follow and channel 1
        // ends up empty.
        assertEquals(0, activity.mProject.getNoteCount(1));
        ((DialogFragment) Ui.byTag(activity, "channel_auto_fill_dialog_fragment")).dismiss();
        select(activity.findViewById(R.id.channelSpinner), 9);
        // Channel 9 is selected first because fillDrumKicks fills the pattern of the edit channel.
        fillDrumKicks(activity, 4);
        select(activity.findViewById(R.id.channelSpinner), 1);
        Ui.click(activity, R.id.channelMenuImageButton);
        Ui.popupItem(activity, R.id.auto_fill);
        Ui.click(view(activity, "channel_auto_fill_dialog_fragment", R.id.fillButton));
        // Bass notes are placed on kick ticks; 0 and 24 are where the test expects the first two
        // kicks, each as note 36.
        assertEquals(List.of(36), notesOn(pattern, 0));
        assertEquals(List.of(36), notesOn(pattern, 24));
        Ui.click(activity, R.id.stopImageButton);
    }

    @Test
    public void sequencesModeLaunchesQueuesAndPlaysFill() {
        MainActivity activity = AppHost.start();
        // A fast tempo keeps the waits for bar and fill changes short.
        tapFastTempo(activity);
        // B becomes the edit sequence, so the fill set up below is B's.
        addSequence(activity, "B", 3, 0);
        // An end fill of kicks on the drum channel of sequence B.
        Ui.click(activity, R.id.fillButton);
        // The fill button opens B's fill settings; enabling the fill switches editing to its end
        // fill, which the kicks then go into.
        Ui.click(view(activity, "pattern_fill_settings_dialog_fragment", R.id.enableFillButton));
        fillDrumKicks(activity, 4);
        // Stop is tapped in case the fill steps left the clock running before playback starts from
        // the list.
        Ui.click(activity, R.id.stopImageButton);

        Ui.drawerItem(activity, R.id.nav_sequences);
        // Tapping a row's name starts sequences mode on that row.
        Ui.click(sequenceRow(activity, 0).findViewById(R.id.nameTextView));
        assertTrue(activity.getMidiClock().isRunning());
        assertEquals(0, activity.getPlayingSequenceIndex());
        Ui.click(sequenceRow(activity, 1).findViewById(R.id.nextImageButton));
        // The next button only queues B; the switch happens later, and -1 then marks an empty
        // queue.
        assertEquals(1, activity.getSequencesModeNextSequenceIndex());
        AppHost.waitFor(() -> activity.getPlayingSequenceIndex() == 1 && activity.getSequencesModeNextSequenceIndex() == -1);

        // The count of sent messages is taken before the fill, so only kicks sent after it count.
        int sent = AppHost.synth.getSentMessages().size();
        Ui.click(Ui.onScreen(activity).requireView().findViewById(R.id.fillButton));
        assertEquals(Project.FILL_MODE_END, activity.getPlayingFillType());
        // A kick sent after the tap proves B's end fill played, since B's own pattern is empty.
        AppHost.waitFor(() -> kickSentAfter(sent));
        // The fill ends by itself and play returns to no fill.
        AppHost.waitFor(() -> activity.getPlayingFillType() == Project.FILL_MODE_NONE);

        Ui.click(activity, R.id.stopImageButton);
        assertFalse(activity.getMidiClock().isRunning());
    }

    @Test
    public void simpleGridPlaysQueuesAndStops() {
        MainActivity activity = AppHost.start();
        tapFastTempo(activity);
        addSequence(activity, "B", 3, 0);
        Ui.drawerItem(activity, R.id.nav_sequences);
        // The simple menu item swaps the list for a grid of buttons, one per sequence plus break
        // and stop.
        shadowOf(activity).clickMenuItem(R.id.action_sequences_simple);
        AppHost.idle();
        ViewGroup grid = Ui.onScreen(activity).requireView().findViewById(R.id.sequencesLayout);
        // Sequence 1 is the first sequence's name from the start of the app.
        View first = gridButton(grid, "Sequence 1");
        View second = gridButton(grid, "B");

        Ui.click(first);
        assertTrue(activity.getMidiClock().isRunning());
        // The playing sequence's button is marked selected.
        assertTrue(first.isSelected());
        Ui.click(second);
        assertEquals(1, activity.getSequencesModeNextSequenceIndex());
        // A queued sequence shows its next background until its turn comes.
        assertEquals(View.VISIBLE, second.findViewById(R.id.nextBackground).getVisibility());
        AppHost.waitFor(() -> activity.getPlayingSequenceIndex() == 1);
        // The idle lets the grid refresh its selected state after the switch.
        AppHost.idle();
        assertTrue(second.isSelected());
        assertFalse(first.isSelected());

        // The break button sets the playing fill to a break.
        Ui.click(gridButton(grid, activity.getString(R.string.break_part)));
        assertEquals(Project.FILL_MODE_BREAK, activity.getPlayingFillType());
        Ui.click(gridButton(grid, activity.getString(R.string.stop)));
        assertFalse(activity.getMidiClock().isRunning());
    }

    @Test
    public void songModePlaysArrangementWithRepeatsAndFillsInOrder() {
        MainActivity activity = AppHost.start();
        tapFastTempo(activity);
        addSequence(activity, "B", 3, 0);
        Ui.drawerItem(activity, R.id.nav_sequencer);
        // Clearing the song first makes the arrangement below the only one.
        shadowOf(activity).clickMenuItem(R.id.action_clear_sequencer);
        AppHost.idle();
        assertEquals(0, activity.mProject.getSequencer().getSequencesCount());

        // B once, then the first sequence twice with a break in its first pass and an end fill.
        addToSong(activity, 1, 1, false);
        addToSong(activity, 0, 2, true);
        assertEquals(2, activity.mProject.getSequencer().getSequencesCount());
        shadowOf(activity).clickMenuItem(R.id.action_order);
        AppHost.idle();
        RecyclerView order = Ui.onScreen(activity).requireView().findViewById(R.id.sequencesRecyclerView);
        // Moving entry 0 down makes the first sequence's entry play first.
        drag(order, 0, 1);
        // The main looper clock is moved on a second so delayed work queued by the drag runs
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each order row reads position then name, so "1 Sequence 1" is the first sequence at
        // position 1.
        assertEquals("1 Sequence 1", orderRow(order, 0));
        assertEquals("2 B", orderRow(order, 1));
        activity.onBackPressed();
        AppHost.idle();
        int firstId = activity.mProject.getSequence(0).getId();
        // After going back, entry 0 of the song refers to the first sequence by id.
        assertEquals(firstId, activity.mProject.getSequencer().getSequence(0).getSequenceId());

        ListView rows = Ui.onScreen(activity).requireView().findViewById(R.id.sequencesListView);
        Ui.click(rows.getChildAt(0).findViewById(R.id.sequenceLayout));
        assertTrue(activity.getMidiClock().isRunning());
        // The first pass of entry 0 plays with the break fill.
        AppHost.waitFor(() -> activity.getPlayingSequenceIndex() == 0 && activity.getPlayingFillType() == Project.FILL_MODE_BREAK);
        // On the second pass, with the repeat counter at 1, the end fill plays.
        AppHost.waitFor(() -> activity.getSongModeRepeatCpt() == 1 && activity.getPlayingFillType() == Project.FILL_MODE_END);
        // Entry 1, B, plays next, its sequence index being 1.
        AppHost.waitFor(() -> activity.getSongModeSequencerSequenceIndex() == 1 && activity.getPlayingSequenceIndex() == 1);
        // After the last entry play wraps around to entry 0, so the song loops.
        AppHost.waitFor(() -> activity.getSongModeSequencerSequenceIndex() == 0 && activity.getPlayingSequenceIndex() == 0);

        Ui.click(activity, R.id.stopImageButton);
        assertFalse(activity.getMidiClock().isRunning());
    }

    @Test
    public void songEntryNeedsASequenceAndIsEditedInPlace() {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_sequencer);
        ListView rows = Ui.onScreen(activity).requireView().findViewById(R.id.sequencesListView);
        // The song starts with a single entry, one adapter row.
        assertEquals(1, rows.getAdapter().getCount());

        // Adding with no sequence ticked is refused and the dialog stays open.
        Ui.click(Ui.onScreen(activity).requireView().findViewById(R.id.addSequenceButton));
        ((CheckBox) ((ViewGroup) ((ViewGroup) view(activity, "sequencer_sequence_dialog_fragment", R.id.sequencesRowsView)).getChildAt(0)).getChildAt(0)).setChecked(false);
        Ui.click(view(activity, "sequencer_sequence_dialog_fragment", R.id.addButton));
        assertEquals(activity.getString(R.string.select_at_least_one_sequence), ShadowToast.getTextOfLatestToast());
        // The toast and a dialog still added show the add was refused without closing.
        assertTrue(Ui.byTag(activity, "sequencer_sequence_dialog_fragment").isAdded());
        ((DialogFragment) Ui.byTag(activity, "sequencer_sequence_dialog_fragment")).dismiss();
        AppHost.idle();
        // The refused add left the song at its one entry.
        assertEquals(1, activity.mProject.getSequencer().getSequencesCount());

        // The entry's settings apply at once.
        Ui.click(rows.getChildAt(0).findViewById(R.id.popup));
        Ui.popupItem(activity, R.id.settings);
        // One minus tap gives 3, so a new entry's repeat starts at 4; the switch turns its fill
        // off.
        Ui.click(view(activity, "sequencer_sequence_dialog_fragment", R.id.repeatMinusButton));
        Ui.click(view(activity, "sequencer_sequence_dialog_fragment", R.id.fillSwitch));
        assertEquals(3, activity.mProject.getSequencer().getSequence(0).getRepeat());
        assertFalse(activity.mProject.getSequencer().getSequence(0).getFill());
        // The row's repeat text follows at once, formatted by the same string resource.
        assertEquals(activity.getString(R.string.repeat_short_with_number, 3),
                ((TextView) rows.getChildAt(0).findViewById(R.id.repeat)).getText().toString());
        ((DialogFragment) Ui.byTag(activity, "sequencer_sequence_dialog_fragment")).dismiss();
        AppHost.idle();

        Ui.click(rows.getChildAt(0).findViewById(R.id.popup));
        Ui.popupItem(activity, R.id.delete);
        assertEquals(0, activity.mProject.getSequencer().getSequencesCount());
        // Deleting the entry empties both the model and the list adapter.
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void songPlaysOnAndStopsWhileItsOrderIsShown() {
        MainActivity activity = AppHost.start();
        tapFastTempo(activity);
        Ui.drawerItem(activity, R.id.nav_sequencer);
        ListView rows = Ui.onScreen(activity).requireView().findViewById(R.id.sequencesListView);
        // Tapping the entry starts the song, then the order screen is opened on top.
        Ui.click(rows.getChildAt(0).findViewById(R.id.sequenceLayout));
        shadowOf(activity).clickMenuItem(R.id.action_order);
        AppHost.idle();

        // Reaching repeat counter 1 proves play went on while the order screen showed.
        AppHost.waitFor(() -> activity.getSongModeRepeatCpt() == 1);
        Ui.click(activity, R.id.stopImageButton);
        assertFalse(activity.getMidiClock().isRunning());
        // Stop leaves the order screen in place.
        assertTrue(Ui.onScreen(activity) instanceof SequencerOrderFragment);
    }

    // ---------------------------------------------------------------------------------------------

    /** Adds a sequence through the sequence menu's add dialog. */
    private static void addSequence(MainActivity activity, String name, int numeratorPosition, int barsPosition) {
        // The add item of the sequence menu opens the same sequence dialog as settings, with an
        // add button.
        sequenceMenu(activity, R.id.add_sequence);
        ((EditText) view(activity, "sequence_dialog_fragment", R.id.sequenceNameEditText)).setText(name);
        select(view(activity, "sequence_dialog_fragment", R.id.timeSignatureNumeratorSpinner), numeratorPosition);
        select(view(activity, "sequence_dialog_fragment", R.id.barsCountSpinner), barsPosition);
        Ui.click(view(activity, "sequence_dialog_fragment", R.id.addButton));
    }

    /** Opens the chord track of the edit sequence and taps its timeline at a share of its width; returns the chord's tick. */
    private static int addChord(MainActivity activity, float share) {
        // The chords item opens the chord track of the edit sequence.
        sequenceMenu(activity, R.id.chords);
        View timeline = Ui.onScreen(activity).requireView().findViewById(R.id.chordsLayout);
        float labelWidth = activity.getResources().getDimension(R.dimen.pattern_note_label_width);
        // The tap skips the label column and a pixel on each side; for example with a width of
        // 1000 and labels of 100, share 0.5 gives 101 + 0.5 × 898 = 550.
        float x = labelWidth + 1 + share * (timeline.getWidth() - labelWidth - 2);
        // Only an up event is sent, at y 10, and the timeline reacts to it as a tap.
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        AppHost.idle();
        ProjectSequence sequence = activity.mProject.getSequence(activity.mProject.getEditSequenceIndex());
        // The scan returns the first tick holding a chord, so it finds the added one only while
        // the sequence had none before.
        for (int tick = 0; tick < sequence.getLenghtInTicks(); tick++) {
            if (sequence.getChord(tick, Project.FILL_MODE_NONE) != null) {
                return tick;
            }
        }
        throw new AssertionError("no chord added");
    }

    /** Fills the edit pattern with a kick every given number of steps, from the pads' fill menu. */
    private static void fillDrumKicks(MainActivity activity, int steps) {
        shadowOf(activity).clickMenuItem(R.id.action_fill_drum_pattern);
        AppHost.idle();
        // Plus is tapped steps minus 1 times, so the step value starts at 1; with 4 it is tapped
        // three times.
        for (int i = 1; i < steps; i++) {
            Ui.click(view(activity, "fill_pattern_dialog_fragment", R.id.stepPlusButton));
        }
        ViewGroup notes = (ViewGroup) view(activity, "fill_pattern_dialog_fragment", R.id.notesLayout);
        // The first note row is the note filled; the tests above expect note 36 from it.
        Ui.click(notes.getChildAt(0));
        ((DialogFragment) Ui.byTag(activity, "fill_pattern_dialog_fragment")).dismiss();
        AppHost.idle();
    }

    /** Adds one sequence to the song from the song screen's add dialog. */
    private static void addToSong(MainActivity activity, int sequenceIndex, int repeat, boolean breakInFirstPass) {
        Ui.click(Ui.onScreen(activity).requireView().findViewById(R.id.addSequenceButton));
        ViewGroup rows = (ViewGroup) view(activity, "sequencer_sequence_dialog_fragment", R.id.sequencesRowsView);
        // The first row of checkboxes lists the sequences in order; only the chosen index is left
        // ticked.
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            ((CheckBox) row.getChildAt(i)).setChecked(i == sequenceIndex);
        }
        TextView repeatText = (TextView) view(activity, "sequencer_sequence_dialog_fragment", R.id.repeatTextView);
        // Repeat is moved down or up one tap at a time until the shown number equals the wanted
        // count, whatever the start value.
        while (Integer.parseInt(repeatText.getText().toString()) > repeat) {
            Ui.click(view(activity, "sequencer_sequence_dialog_fragment", R.id.repeatMinusButton));
        }
        while (Integer.parseInt(repeatText.getText().toString()) < repeat) {
            Ui.click(view(activity, "sequencer_sequence_dialog_fragment", R.id.repeatPlusButton));
        }
        if (breakInFirstPass) {
            ViewGroup breaks = (ViewGroup) view(activity, "sequencer_sequence_dialog_fragment", R.id.fillBreakSequencesLayout);
            // The first child of the break layout marks a break in the first pass.
            Ui.click(breaks.getChildAt(0));
        }
        Ui.click(view(activity, "sequencer_sequence_dialog_fragment", R.id.addButton));
    }

    /** Taps the tempo on the BPM overlay five times, 0.2 s apart, for about 300 BPM (a bar lasts 0.8 s). */
    private static void tapFastTempo(MainActivity activity) {
        Ui.click(activity, R.id.bpmTextView);
        // Five taps give four intervals of 0.2 s, which is 300 BPM.
        for (int i = 0; i < 5; i++) {
            Ui.click(activity, R.id.bpmTapButton);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Ui.click(activity, R.id.bpmTextView);
        // The bound is loose so that sleep jitter between taps cannot fail the check.
        assertTrue(activity.mProject.getBpm() > 150);
    }

    private static void sequenceMenu(MainActivity activity, int itemId) {
        Ui.click(activity, R.id.sequenceMenuImageButton);
        Ui.popupItem(activity, itemId);
    }

    private static View view(MainActivity activity, String dialogTag, int id) {
        // Dialog views live in the dialog's window, not the fragment's view, so they are found
        // through getDialog.
        return ((DialogFragment) Ui.byTag(activity, dialogTag)).getDialog().findViewById(id);
    }

    private static View sequenceRow(MainActivity activity, int position) {
        ListView list = Ui.onScreen(activity).requireView().findViewById(R.id.listView);
        // getChildAt counts visible rows, so position matches the adapter only while the list is
        // not scrolled.
        return list.getChildAt(position);
    }

    private static void select(View spinner, int position) {
        ((Spinner) spinner).setSelection(position);
        AppHost.idle();
    }

    private static void assertPurchaseDialogShownAndClose(MainActivity activity) {
        // The purchase dialog is found by tag and dismissed so that the next step starts with no
        // dialog over the screen.
        DialogFragment purchase = (DialogFragment) Ui.byTag(activity, "purchase_dialog_fragment");
        assertNotNull(purchase);
        purchase.dismiss();
        AppHost.idle();
    }

    /** Drags a row of a reorder list by its handle onto another row's place. */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.handle);
        // The touch starts at the centre of the handle, in list coordinates.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // The drag goes 1.2 row heights per place moved; for rows of 100 pixels from 0 to 1 that
        // is 120 pixels.
        float distance = (to - from) * row.getHeight() * 1.2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 20 ms apart with an idle after each, let the drag helper see the motion
            // step by step rather than one jump.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, y + distance * step / 10, 0));
            AppHost.idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + distance, 0));
        AppHost.idle();
    }

    private static String orderRow(RecyclerView order, int position) {
        View row = order.findViewHolderForAdapterPosition(position).itemView;
        // Position and name are joined with one space, as the asserts above expect.
        return ((TextView) row.findViewById(R.id.position)).getText() + " " + ((TextView) row.findViewById(R.id.text)).getText();
    }

    private static View buttonWithText(ViewGroup layout, String text) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Only buttons are compared, by exact text; other children are skipped.
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) {
                return child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static View gridButton(ViewGroup grid, String name) {
        // The grid is rows of buttons, each with a name label, so both levels are searched; a
        // missing name fails the test.
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView label = row.getChildAt(i).findViewById(R.id.nameTextView);
                if (label.getText().toString().equals(name)) {
                    return row.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no grid button " + name);
    }

    private static List<Integer> notesOn(ProjectPattern pattern, int tick) {
        // The notes are sorted so that comparisons do not depend on the order in which they were
        // stored.
        return pattern.getTick(tick).getNotesOnEvents().stream().map(n -> n.getNoteValue()).sorted().collect(Collectors.toList());
    }

    private static boolean kickSentAfter(int index) {
        List<byte[]> sent = AppHost.synth.getSentMessages();
        // Only messages from the given index on are scanned, the earlier ones being sent before
        // the step under test.
        for (int i = index; i < sent.size(); i++) {
            byte[] m = sent.get(i);
            // Per MIDI, 0x99 is a note-on on channel index 9, note 36 is the kick, and a velocity
            // of 0 would act as a note-off, so it is excluded.
            if (m.length == 3 && (m[0] & 0xFF) == 0x99 && m[1] == 36 && m[2] > 0) {
                return true;
            }
        }
        return false;
    }
}

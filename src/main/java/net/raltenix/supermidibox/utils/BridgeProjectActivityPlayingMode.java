/*
 * Switches what the activity plays and keeps the MIDI clock and the sequence views in line.
 * setPlayingMode picks the sequence and fill type each mode starts with, through the two setters.
 * setPlayingSequenceIndex loads the chosen sequence's timing into the clock calculator before
 * making it the playing sequence, and setPlayingFillType stores the playing fill type. Both
 * setters refresh the sequences fragments through runOnUiThread, which runs at once on the UI
 * thread and otherwise posts there.
 */
package net.raltenix.supermidibox.utils;

import android.util.Log;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.SequencesFragment;
import net.raltenix.supermidibox.SequencesSimpleFragment;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectSequence;
import net.raltenix.supermidibox.project.ProjectSequencerSequence;

public class BridgeProjectActivityPlayingMode {

    public static void setPlayingMode(final MainActivity currentActivity, int playingMode) {
        if(currentActivity == null) {
            return;
        }

        Project  currentProject  = currentActivity.getProject();
        // Read before setPlayingMode so the SEQUENCES branch can tell a real mode change from
        // choosing the same mode again.
        int  previousPlayingMode  = currentActivity.getPlayingMode();

        currentActivity.setPlayingMode( playingMode );

        // Depending on playing mode, set corresponding project item (sequence index and/or etc...)
        if(playingMode == MainActivity.PLAYING_MODE_EDIT) {
            if(currentProject != null) {
                // Edit mode plays the sequence currently being edited.
                setPlayingSequenceIndex(currentActivity, currentProject.getEditSequenceIndex());
            }
        } else if(playingMode == MainActivity.PLAYING_MODE_SONG) {
            // Song mode always starts without fill and, when the sequencer has entries, at entry
            // 0.
            setPlayingFillType(currentActivity, Project.FILL_MODE_NONE);

            if( currentProject != null && currentProject.getSequencer().getSequencesCount() > 0) {
                BridgeProjectActivitySongMode.setSongModeSequencerSequenceIndex(currentActivity, 0);
                // The entry is read back through the activity's song index after it was set to 0,
                // and its sequence id is mapped to a position in the project's sequence list.
                ProjectSequencerSequence  sequencerSequence  = currentProject.getSequencer().getSequence(currentActivity.getSongModeSequencerSequenceIndex());
                if(sequencerSequence != null) {
                    setPlayingSequenceIndex(currentActivity, currentProject.getSequenceIndex( sequencerSequence.getSequenceId() ));
                }
            }
        } else if(playingMode == MainActivity.PLAYING_MODE_SEQUENCES) {
            // If we just switched from an other playing mode, set playingFillType to none
            if(playingMode != previousPlayingMode) {
                setPlayingFillType(currentActivity, Project.FILL_MODE_NONE);
            }
        }

    }


    public static void setPlayingSequenceIndex(final MainActivity currentActivity, int sequenceIndex) {
        if(currentActivity == null) {
            return;
        }

        Project  currentProject  = currentActivity.getProject();

        if( currentProject != null ) {
            if( sequenceIndex >= 0 ) {
                ProjectSequence prjSequence = currentProject.getSequence(sequenceIndex);
                if( prjSequence != null ) {
                    // Resolution comes from the project, while time signature and bar count come
                    // from the sequence, e.g. 96, 3/4 and 8 bars. The clock is set up before notes
                    // are silenced and before the activity switches its playing index.
                    currentActivity.getMidiClock().Calculator.setResolution(currentProject.getResolution());
                    currentActivity.getMidiClock().Calculator.setTimeSignatureNumerator(prjSequence.getTimeSignatureNumerator());
                    currentActivity.getMidiClock().Calculator.setTimeSignatureDenominator(prjSequence.getTimeSignatureDenominator());
                    currentActivity.getMidiClock().Calculator.setSequenceNumberOfBars(prjSequence.getNumberOfBars());

                    MainActivityMidiSendUtils.sendAllNotesOff(currentActivity, "BridgeProjectActivityPlayingMode::setPlayingSequenceIndex sequenceIndex: " + sequenceIndex);

                    currentActivity.setPlayingSequenceIndex2(sequenceIndex);
                }
            } else {
                // A negative index is logged and ignored; an index that finds no sequence is
                // ignored without a log.
                Log.e("Volcano", "Volcano Project::setPlayingSequenceIndex wrong sequenceIndex: " + sequenceIndex);
            }
        } else {
            Log.e("Volcano", "Volcano Project::setPlayingSequenceIndex mProject is NULL");
        }


        // Update Sequences Simple UI (to show currently playing sequence)
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This refresh is queued on every call, even when no sequence was switched or the
                // project is null.
                SequencesSimpleFragment sequencesSimpleFragment = (SequencesSimpleFragment) currentActivity.getSupportFragmentManager().findFragmentByTag("sequences_simple_fragment");
                if (sequencesSimpleFragment != null) {
                    sequencesSimpleFragment.refreshPlayingInfo();
                }
            }
        });
    }

    public static void setPlayingFillType(MainActivity currentActivity, int fillType) {
        // Delegates with a fixed caller label.
        setPlayingFillType(currentActivity, fillType, "Unknown...");
    }

    public static void setPlayingFillType(final MainActivity currentActivity, int fillType, String caller) {
        if(currentActivity == null) {
            return;
        }

        // With no project the fill type is not stored, but the views below are still refreshed.
        if (currentActivity.getProject() != null) {
            currentActivity.setPlayingFillType2(fillType);
        }


        // Update Sequences and Sequences Simple UI (to show currently playing fill)
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SequencesFragment sequencesFragment = (SequencesFragment) currentActivity.getSupportFragmentManager().findFragmentByTag(SequencesFragment.Companion.getTAG());
                if (sequencesFragment != null) {
                    sequencesFragment.refreshPlayingFillInfo();
                }
                SequencesSimpleFragment sequencesSimpleFragment = (SequencesSimpleFragment) currentActivity.getSupportFragmentManager().findFragmentByTag("sequences_simple_fragment");
                if (sequencesSimpleFragment != null) {
                    sequencesSimpleFragment.refreshPlayingFillInfo();
                }
            }
        });

    }







}

/*
 * Changes what is being edited (sequence, channel or fill type) in the project and then makes the
 * activity follow. In edit playing mode the playing sequence and playing fill type are kept equal
 * to the edited ones. When the edited sequence or channel changes, a fill type whose fill pattern
 * is disabled in the newly selected pattern drops back to none through setEditModeFillType, which
 * itself sends all notes off and refreshes fragments. Views are found by fragment tag and skipped
 * when absent.
 */
package net.raltenix.supermidibox.utils;

import android.widget.Button;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.PadsFragment;
import net.raltenix.supermidibox.PatternFragment;
import net.raltenix.supermidibox.SequenceChordsFragment;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectFillPattern;
import net.raltenix.supermidibox.project.ProjectPattern;

public class BridgeProjectActivityEditPattern {

    public static void setEditSequenceIndex(MainActivity currentActivity, int sequenceIndex, boolean updateSpinner, boolean triggerSpinner) {
        Project  currentProject  = currentActivity.getProject();

        currentProject.setEditSequenceIndex(sequenceIndex);
        // In edit playing mode the playing sequence is switched as well, which also loads that
        // sequence's timing into the MIDI clock calculator.
        if(currentActivity.getPlayingMode() == MainActivity.PLAYING_MODE_EDIT ) {
            BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(currentActivity, sequenceIndex);
        }


        // Reads the main pattern for the new sequence at the current edit channel, using the
        // indices stored back in the project rather than the parameter.
        ProjectPattern  prjPattern  = currentProject.getPattern( currentProject.getEditSequenceIndex(), currentProject.getEditChannelIndex(), Project.FILL_MODE_NONE );
        // Check if Fill and or Fill Break of this new pattern is enable...
        if( prjPattern != null ) {
            // Only the current fill type's own fill pattern is checked: edit fill END with a
            // disabled end fill drops to NONE, while a null fill pattern leaves the type
            // unchanged.
            if( currentProject.getEditModeFillType() == Project.FILL_MODE_END ) {
                ProjectFillPattern  prjFillPattern  = prjPattern.getFillPattern( Project.FILL_MODE_END );
                if(prjFillPattern != null) {
                    if(!prjFillPattern.isEnable()) {
                        setEditModeFillType(currentActivity, Project.FILL_MODE_NONE);
                    }
                }
            } else if( currentProject.getEditModeFillType() == Project.FILL_MODE_BREAK ) {
                ProjectFillPattern  prjFillBreakPattern  = prjPattern.getFillPattern( Project.FILL_MODE_BREAK );
                if(prjFillBreakPattern != null) {
                    if(!prjFillBreakPattern.isEnable()) {
                        setEditModeFillType(currentActivity, Project.FILL_MODE_NONE);
                    }
                }
            }
        }

        // Sent after any fill fallback, which may already have sent one of its own.
        MainActivityMidiSendUtils.sendAllNotesOff(currentActivity, "BridgeProjectActivityEditPattern::setEditSequenceIndex sequenceIndex: " + sequenceIndex);


        PatternFragment patternFragment  = (PatternFragment)currentActivity.getSupportFragmentManager().findFragmentByTag("pattern_fragment");
        if(patternFragment != null) {
            patternFragment.refreshAll();
        }
        SequenceChordsFragment sequenceChordsFragment  = (SequenceChordsFragment)currentActivity.getSupportFragmentManager().findFragmentByTag("sequence_chords_fragment");
        if(sequenceChordsFragment != null) {
            // The chords fragment is given the project's edit index and then rebuilds its chord
            // views.
            sequenceChordsFragment.setSequenceIndex(currentProject.getEditSequenceIndex());
            sequenceChordsFragment.initChordsViews();
        }

        // The spinner is only moved to an index it can show. The trigger flag is set before
        // setSelection, so it is already in place when the selection changes.
        if( updateSpinner ) {
            if( sequenceIndex >= 0 && sequenceIndex < currentActivity.getSequenceSpinner().getCount()) {
                currentActivity.setTriggerSequenceSpinner(triggerSpinner);
                currentActivity.getSequenceSpinner().setSelection(sequenceIndex);
            }
        }

    }


    public static void setEditChannel(MainActivity currentActivity, int channelIndex) {
        Project  currentProject  = currentActivity.getProject();

        // The channel spinner is then set from the index stored in the project, not from
        // channelIndex, and the clock's arpeggiator quantize is reloaded from the project.
        currentProject.setEditChannel( channelIndex );
        // Update Channel Spinner
        currentActivity.getChannelSpinner().setSelection( currentProject.getEditChannelIndex() );


        // Get current Arpeggiator Quantize and set it to its MIDI clock ticker object
        currentActivity.mMidiClock.Calculator.setArpeggiatorQuantize( currentProject.getQuantize() );


        // Same disabled-fill fallback as in setEditSequenceIndex, now applied to the pattern of
        // the new channel.
        ProjectPattern  prjPattern  = currentProject.getPattern( currentProject.getEditSequenceIndex(), currentProject.getEditChannelIndex(), Project.FILL_MODE_NONE );
        // Check if Fill and or Fill Break of this new pattern is enable...
        if( prjPattern != null ) {
            if( currentProject.getEditModeFillType() == Project.FILL_MODE_END ) {
                ProjectFillPattern prjFillPattern = prjPattern.getFillPattern(Project.FILL_MODE_END);
                if (prjFillPattern != null) {
                    if (!prjFillPattern.isEnable()) {
                        setEditModeFillType(currentActivity, Project.FILL_MODE_NONE);
                    }
                }
            } else if( currentProject.getEditModeFillType() == Project.FILL_MODE_BREAK ) {
                ProjectFillPattern prjFillBreakPattern = prjPattern.getFillPattern(Project.FILL_MODE_BREAK);
                if (prjFillBreakPattern != null) {
                    if (!prjFillBreakPattern.isEnable()) {
                        setEditModeFillType(currentActivity, Project.FILL_MODE_NONE);
                    }
                }
            }
        }
        
        // Reload pads
        PadsFragment padsFragment  = (PadsFragment)currentActivity.getSupportFragmentManager().findFragmentByTag("pads_fragment");
        if(padsFragment != null) {
            padsFragment.loadPadsLayout(true);
        }
        // Refresh pattern percussion/key rows
        PatternFragment patternFragment  = (PatternFragment)currentActivity.getSupportFragmentManager().findFragmentByTag("pattern_fragment");
        if(patternFragment != null) {
            patternFragment.refreshAll();
        }
    }


    /**
     * Unlike the other two methods, a null project is tolerated here and ends the call.
     */
    public static void setEditModeFillType(MainActivity currentActivity, int fillType) {
        Project  currentProject  = currentActivity.getProject();
        if( currentProject == null ) {
            return;
        }

        currentProject.setEditModeFillType( fillType );

        // The playing fill type follows the edit fill type only in edit playing mode.
        if(currentActivity.getPlayingMode() == MainActivity.PLAYING_MODE_EDIT ) {
            BridgeProjectActivityPlayingMode.setPlayingFillType(currentActivity, fillType);
        }

        MainActivityMidiSendUtils.sendAllNotesOff(currentActivity, "BridgeProjectActivityEditPattern::setEditModeFillType type: " + fillType);


        // Change Fill and Fill Break button aspects
        Button  fillButton  = currentActivity.getFillButton();
        Button  fillBreakButton  = currentActivity.getFillBreakButton();
        // Buttons reflect the stored fill type: NONE clears both, END selects the fill button,
        // BREAK selects the fill break button, and any other value leaves them as they are.
        if( fillButton != null ) {
            if( currentProject.getEditModeFillType() == Project.FILL_MODE_NONE ) {
                fillButton.setSelected( false );
                fillBreakButton.setSelected( false );
            } else if( currentProject.getEditModeFillType() == Project.FILL_MODE_END ) {
                fillButton.setSelected( true );
                fillBreakButton.setSelected( false );
            } else if( currentProject.getEditModeFillType() == Project.FILL_MODE_BREAK ) {
                fillButton.setSelected( false );
                fillBreakButton.setSelected( true );
            }
        }


        // Update some UI information
        PatternFragment patternFragment  = (PatternFragment)currentActivity.getSupportFragmentManager().findFragmentByTag("pattern_fragment");
        if(patternFragment != null) {
            patternFragment.refreshAll();
        }
        SequenceChordsFragment sequenceChordsFragment  = (SequenceChordsFragment)currentActivity.getSupportFragmentManager().findFragmentByTag("sequence_chords_fragment");
        if(sequenceChordsFragment != null) {
            // The chords fragment switches to the chords pattern of this fill type and rebuilds
            // its views.
            sequenceChordsFragment.setFillType(currentProject.getEditModeFillType());
            sequenceChordsFragment.initChordsViews();
        }

    }




}

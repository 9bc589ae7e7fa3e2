/*
 * Applies a new quantize value to the open project and pushes it out to everything that depends on
 * it: the project's stored value first, then the MIDI clock's arpeggiator, then the toolbar label,
 * then any pattern, chord-sequence or fill-pattern views that are currently attached. Nothing
 * happens when the activity or its project is null.
 */
package net.raltenix.supermidibox.utils;

import net.raltenix.supermidibox.FillDrumPatternDialogFragment;
import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.PatternFragment;
import net.raltenix.supermidibox.SequenceChordsFragment;
import net.raltenix.supermidibox.project.Project;

public class BridgeProjectActivityQuantize {

    public static void setQuantize(final MainActivity activity, final int quantize) {
        if (activity != null) {
            Project project = activity.getProject();
            if (project != null) {
                // Set quantize
                project.setQuantize(quantize);

                // Set midiClock arpeggiator quantize
                activity.getMidiClock().Calculator.setArpeggiatorQuantize(project.getQuantize());

                // Refresh activity toolbar quantize
                MainActivityLayoutUtils.INSTANCE.refreshQuantize(activity, activity.getQuantizeTextView());

                // Refresh pattern fragment quantize in notes/beats lines
                PatternFragment patternFragment = (PatternFragment) activity.getSupportFragmentManager().findFragmentByTag("pattern_fragment");
                if (patternFragment != null) patternFragment.refreshLinesLayout();
                SequenceChordsFragment sequenceChordsFragment = (SequenceChordsFragment) activity.getSupportFragmentManager().findFragmentByTag("sequence_chords_fragment");
                if (sequenceChordsFragment != null) sequenceChordsFragment.refreshLinesLayout();

                // Refresh quantize variables in Fill Drum Pattern
                FillDrumPatternDialogFragment fillPatternFragment = (FillDrumPatternDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fill_pattern_dialog_fragment");
                if (fillPatternFragment != null) fillPatternFragment.refreshVars();
            }
        }
    }

}

/*
 * Turns a position in the song-mode sequencer into the project sequence it plays. The position is
 * stored on the activity, and its sequence id is resolved to an index in the project's sequence
 * list and handed to the playing-mode bridge.
 */
package net.raltenix.supermidibox.utils;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectSequencerSequence;

public class BridgeProjectActivitySongMode {


    public static void setSongModeSequencerSequenceIndex(final MainActivity activity, final int sequencerSequenceIndex) {
        if (activity != null) {
            Project project = activity.getProject();
            activity.setSongModeSequencerSequenceIndex(sequencerSequenceIndex);

            // The sequencer entry holds a sequence id, not an index. For example, if position 2
            // holds id 17 and id 17 sits at index 4 in the project, playback switches to index 4.
            ProjectSequencerSequence projectSequencerSequence = project.getSequencer().getSequence(sequencerSequenceIndex);
            if (projectSequencerSequence != null) {
                int sequenceIndex = project.getSequenceIndex(projectSequencerSequence.getSequenceId());
                // A negative index means the id was not found, and playback is left unchanged.
                if (sequenceIndex >= 0)
                    BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(activity, sequenceIndex);
            }
        }
    }

}

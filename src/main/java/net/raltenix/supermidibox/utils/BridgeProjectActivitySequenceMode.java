/*
 * Bridges sequence-mode changes from the project to the activity's screens. Choosing the current
 * sequence goes through the shared playing-mode bridge. The list and simple sequence views are
 * then refreshed on the UI thread, and the MIDI clock is started when nothing is driving playback
 * yet. Choosing the next sequence only stores the index and refreshes the same two views.
 */
package net.raltenix.supermidibox.utils;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.SequencesFragment;
import net.raltenix.supermidibox.SequencesSimpleFragment;
import net.raltenix.supermidibox.project.Project;

public class BridgeProjectActivitySequenceMode {


    public static void setSequencesModeSequenceIndex(final MainActivity activity, final int sequenceIndex) {
        if (activity != null) {
            Project project = activity.getProject();
            if (project != null) {
                // The playing index is changed first, so the refresh posted below and the clock
                // start both see the new sequence.
                BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(activity, sequenceIndex);

                // The refresh is posted to the UI thread, so it may run after the clock start
                // below has already happened on the calling thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SequencesFragment sequencesFragment = (SequencesFragment) activity.getSupportFragmentManager().findFragmentByTag(SequencesFragment.Companion.getTAG());
                        if (sequencesFragment != null) sequencesFragment.notifyDataSetChanged();

                        SequencesSimpleFragment sequencesSimpleFragment = (SequencesSimpleFragment) activity.getSupportFragmentManager().findFragmentByTag("sequences_simple_fragment");
                        if (sequencesSimpleFragment != null) sequencesSimpleFragment.refreshPlayingInfo();
                    }
                });

                // Start the clock if neither the scheduler nor the slave clock is running
                if (!activity.getMidiClock().isSchedulerRunning() && !activity.getMidiClock().isSlaveStarted()) {
                    activity.getMidiClock().start(project.getBpm(), false);
                }
            }
        }
    }

    public static void setSequencesModeNextSequenceIndex(final MainActivity activity, final int nextSequenceIndex) {
        if (activity != null) {
            // Only the queued index is stored here, with no clock start. The simple view refreshes
            // its next-sequence display rather than its playing info.
            activity.setSequencesModeNextSequenceIndex2(nextSequenceIndex);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SequencesFragment sequencesFragment = (SequencesFragment) activity.getSupportFragmentManager().findFragmentByTag(SequencesFragment.Companion.getTAG());
                    if (sequencesFragment != null) sequencesFragment.notifyDataSetChanged();

                    SequencesSimpleFragment sequencesSimpleFragment = (SequencesSimpleFragment) activity.getSupportFragmentManager().findFragmentByTag("sequences_simple_fragment");
                    if (sequencesSimpleFragment != null) sequencesSimpleFragment.refreshNextSequence();
                }
            });

        }
    }

}

/*
 * Applies channel changes to the activity's project and then brings the affected views in line.
 * setChannelMute updates the channel model and each mixer fragment found by its tag;
 * setChannelProgram stores program and bank, can send them as a MIDI program message, and
 * refreshes the channel spinner. Both return early on a null activity or project.
 */
package net.raltenix.supermidibox.utils;

import android.util.Log;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.MixerFragment;
import net.raltenix.supermidibox.MixerPagerFragment;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectChannel;

public class BridgeProjectActivityChannels {

    public static void setChannelMute(MainActivity currentActivity, int channelIndex, boolean active) {
        if(currentActivity == null) {
            return;
        }

        Project  currentProject  = currentActivity.getProject();
        if(currentProject == null) {
            return;
        }

        // An unknown channel index gives null here; the mute is then only logged, and no view is
        // touched.
        ProjectChannel  thisChannel  = currentProject.getChannel( channelIndex );
        if(thisChannel != null) {
            thisChannel.setMute(active);

            MixerFragment mixerFragment   = (MixerFragment) currentActivity.getSupportFragmentManager().findFragmentByTag("mixer_fragment");
            if (mixerFragment != null) {
                mixerFragment.setChannelMute(channelIndex, active);
            }
            MixerPagerFragment mixerPagerFragment  = (MixerPagerFragment) currentActivity.getSupportFragmentManager().findFragmentByTag("mixer_pager_fragment");
            if (mixerPagerFragment != null) {
                mixerPagerFragment.setChannelMute(channelIndex, active);
            }
        } else {
            Log.d("Volcano", "Volcano BridgeProjectActivityChannels::setChannelMute channel is NULL channelIndex: " + channelIndex + ", mute: " + active);
        }
    }



    public static void setChannelProgram(MainActivity currentActivity, int channelIndex, String soundbankPath, int program, int bankMsb, int bankLsb, boolean send) {
        if(currentActivity == null) {
            return;
        }

        Project  currentProject  = currentActivity.getProject();
        if(currentProject == null) {
            return;
        }

        currentProject.setChannelProgram(channelIndex, soundbankPath, program, bankMsb, bankLsb);

        // With send false the project still changes and the spinner is still refreshed, but no
        // MIDI message goes out.
        if(send) {
            MainActivityMidiSendUtils.sendMidiProgramMessage(currentActivity, program, bankMsb, bankLsb, channelIndex);
        }

        // Refresh View of 'Channel' spinner (to show new soundbank)
        MainActivityLayoutUtils.INSTANCE.refreshChannelsSpinner(currentActivity, currentActivity.getChannelSpinner(), false, false);
    }

}

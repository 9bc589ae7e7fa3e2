package net.raltenix.supermidibox.utils;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.project.Project;

public class BridgeProjectActivityMetronome {

    /**
     * Does nothing without an activity or a project. The button state is updated only when
     * setImageButton is set.
     */
    public static void setMetronome(MainActivity currentActivity, boolean metronomeClick, boolean setImageButton) {
        if(currentActivity != null) {
            Project  currentProject  = currentActivity.getProject();
            if (currentProject != null) {
                currentProject.setMetronomeClick(metronomeClick);

                if(setImageButton) {
                    // Change icon to pressed state
                    if ( currentActivity.getMetronomeImageButton() != null) {
                        currentActivity.getMetronomeImageButton().setSelected(metronomeClick);
                    }
                }
            }
        }
    }
}

/*
 * Sets the project's arpeggiator flag through the current activity and, when setImageButton is
 * true, mirrors the flag in the arpeggiator button's selected state. A null activity or project
 * makes the call do nothing, and a missing button only skips the icon update.
 */
package net.raltenix.supermidibox.utils;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.project.Project;

public class BridgeProjectActivityArpeggiator {

    public static void setArpeggiatorEnable(MainActivity currentActivity, boolean arpeggiatorEnable, boolean setImageButton) {
        if(currentActivity != null) {
            Project  currentProject  = currentActivity.getProject();
            if (currentProject != null) {
                currentProject.setArpeggiatorEnable(arpeggiatorEnable);

                if(setImageButton) {
                    // Change icon to pressed state
                    if ( currentActivity.getArpeggiatorImageButton() != null) {
                        currentActivity.getArpeggiatorImageButton().setSelected(arpeggiatorEnable);
                    }
                }
            }
        }
    }
}

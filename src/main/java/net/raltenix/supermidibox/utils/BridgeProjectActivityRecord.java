/*
 * Sets the activity's record state and, when the caller asks, also shows that state on the record
 * button's selected flag.
 */
package net.raltenix.supermidibox.utils;

import net.raltenix.supermidibox.MainActivity;

public class BridgeProjectActivityRecord {


    public static void setRecord(final MainActivity activity, final boolean record, final boolean setRecordImageButtonSelected) {
        if (activity != null) {
            activity.setRecord2(record);
            if (setRecordImageButtonSelected) activity.getRecordImageButton().setSelected(record);
        }
    }

}

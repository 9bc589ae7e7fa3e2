/*
 * Dialog click listener that only dismisses the dialog, whichever button was pressed.
 */
package net.raltenix.supermidibox

import android.content.DialogInterface

internal object PatternFragmentOnOptionsItemSelectedListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

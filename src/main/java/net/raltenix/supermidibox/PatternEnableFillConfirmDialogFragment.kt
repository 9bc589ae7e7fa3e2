/*
 * Asks the user to confirm enabling the end fill of the pattern being edited, and names the edited
 * sequence and channel in the subtitle. Everything is read from the host activity's project
 * through its edit indices when the dialog is created. Confirming switches on the FILL_MODE_END
 * fill pattern, moves the editor to that fill type and closes the dialog.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.utils.BridgeProjectActivityEditPattern

class PatternEnableFillConfirmDialogFragment : AppCompatDialogFragment() {
    companion object {
        private var TAG = "pattern_enable_fill_confirm_dialog_fragment"
        fun getTAG(): String {
            return TAG
        }
        fun newInstance(): PatternEnableFillConfirmDialogFragment {
            return PatternEnableFillConfirmDialogFragment()
        }
    }
    internal var mActivity: MainActivity? = null
    internal var mRootView: ViewGroup? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_pattern_enable_fill_confirm, null) as ViewGroup
        builder.setView(mRootView)
        val dialog = builder.create()

        // The project's current edit indices select what to describe, and both lookups must return
        // non-null results because they are dereferenced below.
        val sequence = mActivity?.mProject?.getSequence(mActivity?.mProject?.editSequenceIndex ?: -1)
        val channel = mActivity?.mProject?.getChannel(mActivity?.mProject?.editChannelIndex ?: -1)

        val subTitle: TextView? = mRootView?.findViewById(R.id.subTitleTextView)
        // The numbered fallback labels use the edit index, or 1 when the project is absent.
        val sequenceName = sequence!!.getDisplayName(getString(R.string.sequence_with_number,
            mActivity?.mProject?.editSequenceIndex ?: 1))

        val channelName = channel!!.getDisplayName(getString(R.string.channel_with_number,
            mActivity?.mProject?.editChannelIndex ?: 1), getString(R.string.drums))

        val channelLabel = getString(R.string.channel_with_number_and_dot_and_string,
            mActivity?.mProject?.editChannelIndex ?: 1, channelName)
        subTitle?.text = getString(R.string.strings_dash_separator, sequenceName, channelLabel)

        val closeButton: Button? = mRootView?.findViewById(R.id.button_close)
        closeButton?.setOnClickListener {
            dismiss()
        }
        val enableButton: Button? = mRootView?.findViewById(R.id.enableButton)
        enableButton?.setOnClickListener {

            // The fill is reached through the pattern's normal FILL_MODE_NONE version. When that
            // version is missing, no fill is enabled, but the edit mode still switches to the end
            // fill.
            val pattern = mActivity?.mProject?.getPattern(mActivity?.mProject?.editPatternIndex ?: -1, Project.FILL_MODE_NONE)
            if (pattern != null) {
                pattern.getFillPattern(Project.FILL_MODE_END)!!.isEnable = true
            }
            BridgeProjectActivityEditPattern.setEditModeFillType(mActivity, Project.FILL_MODE_END)
            dismiss()
        }
        return dialog
    }
}

/*
 * Shows a full-width settings sheet at the bottom of the screen for the piano view of the channel
 * being edited. It lets the user step the octave start and end and toggle pitchbend and pan
 * display. onCreateDialog builds the dialog and inflates the root view; onStart then looks up the
 * controls in that view, fills them from MainActivity's project and attaches listeners. Each
 * listener writes its change straight into the project, updates the labels and asks the fragment
 * tagged "pads_fragment" to redraw. The octave handlers clamp to 0..9, and a start-plus or
 * end-minus press pulls the other bound along so start does not end up above end.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Meant to be created through newInstance, which gives it an empty arguments Bundle.
 */
class PianoSettingsDialogFragment : AppCompatDialogFragment() {

    /**
     * Host activity, cast once in onCreateDialog; every handler reads and writes the project
     * through it, so with no activity or no project the project writes are skipped.
     */
    private var mActivity: MainActivity? = null

    /**
     * Inflated in onCreateDialog and searched in onStart, which the fragment lifecycle calls
     * afterward, so the lookups find a built view.
     */
    private var mRootView: View? = null
    /**
     * Both labels are fields rather than locals because handlers for the opposite bound also
     * update them; mOctaveEndTextView is assigned after the start-plus listener is attached, which
     * works because that listener reads the field only when clicked.
     */
    private var mOctaveStartTextView: TextView? = null
    private var mOctaveEndTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast throws if the host activity is not a MainActivity, while a null activity simply
        // leaves the field null.
        mActivity = activity as MainActivity?

        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.DialogBottomTheme)
        val builder = AlertDialog.Builder(contextThemeWrapper)

        val inflater = context

        // Pass null as the parent view because its going in the dialog layout
        mRootView = View.inflate(inflater, R.layout.dialog_fragment_piano_bottom_sheet, null)

        builder.setView(mRootView)

        // Show the dialog as a full-width sheet at the bottom of the screen
        return builder.create().apply {
            window?.let { dialogWindow ->
                val params: WindowManager.LayoutParams? = dialogWindow.attributes
                params?.gravity = Gravity.BOTTOM
                dialogWindow.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    /**
     * Runs each time the dialog becomes visible, so labels and check states are re-read from the
     * project and every listener is attached again on each start.
     */
    override fun onStart() {
        super.onStart()

        mOctaveStartTextView = mRootView?.findViewById<TextView>(R.id.octaveStartTextView)
        mOctaveStartTextView?.text = String.format(
            getString(R.string.integer_to_string),
            mActivity?.mProject?.selectedChannel?.octaveStart ?: 0
        )

        val octaveStartMinusImageButton = mRootView?.findViewById<ImageButton>(R.id.octaveStartMinusImageButton)
        if (octaveStartMinusImageButton != null) {
            octaveStartMinusImageButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    // The value is read from the project on every click rather than cached, so
                    // changes made through the other buttons are taken into account.
                    var octaveStart = mActivity?.mProject?.selectedChannel?.octaveStart ?: 0
                    // Octave values are kept within 0..9. Here 0 stays 0 instead of going
                    // negative.
                    octaveStart = if (octaveStart > 0) octaveStart - 1 else 0
                    // Save to project
                    mActivity?.mProject?.selectedChannel?.octaveStart = octaveStart
                    // update UI
                    mOctaveStartTextView?.text = String.format(
                        getString(R.string.integer_to_string),
                        octaveStart
                    )
                    // Lowering the start cannot put it above the end, so the end is left alone
                    // here.
                    refreshPianoFragment()
                }
            })
        }

        val octaveStartPlusImageButton = mRootView?.findViewById<ImageButton>(R.id.octaveStartPlusImageButton)
        if (octaveStartPlusImageButton != null) {
            octaveStartPlusImageButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    var octaveStart = mActivity?.mProject?.selectedChannel?.octaveStart ?: 0
                    // The upper bound is 9, the highest octave end, so pressing plus at 9 leaves it at 9.
                    octaveStart = if (octaveStart < 9) octaveStart + 1 else 9
                    // Save to project
                    mActivity?.mProject?.selectedChannel?.octaveStart = octaveStart
                    // Keeps start at or below end: with start 4 and end 4, plus makes start 5, the
                    // end of 4 is now below it, so the end is raised to 5 through
                    // setChannelOctaveEnd for editChannelIndex.
                    if ((mActivity?.mProject?.channelOctaveEnd ?: 10) < octaveStart)
                        mActivity?.mProject?.setChannelOctaveEnd(mActivity?.mProject?.editChannelIndex ?: -1, octaveStart)
                    // update UI
                    mOctaveStartTextView?.text = String.format(
                        getString(R.string.integer_to_string),
                        mActivity?.mProject?.selectedChannel?.octaveStart
                    )
                    // The end label is rewritten too because the step above may have changed the
                    // end.
                    mOctaveEndTextView?.text = String.format(
                        getString(R.string.integer_to_string),
                        mActivity?.mProject?.channelOctaveEnd
                    )
                    refreshPianoFragment()
                }
            })
        }

        mOctaveEndTextView = mRootView?.findViewById<TextView>(R.id.octaveEndTextView)
        mOctaveEndTextView?.text = String.format(
            getString(R.string.integer_to_string),
            mActivity?.mProject?.channelOctaveEnd
        )

        val octaveEndMinusImageButton = mRootView?.findViewById<ImageButton>(R.id.octaveEndMinusImageButton)
        if (octaveEndMinusImageButton != null) {
            octaveEndMinusImageButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    var octaveEnd = mActivity?.mProject?.channelOctaveEnd ?: 10
                    octaveEnd = if (octaveEnd > 0) octaveEnd - 1 else 0
                    // Save to project
                    mActivity?.mProject?.setChannelOctaveEnd(
                        mActivity?.mProject?.editChannelIndex ?: -1,
                        octaveEnd)
                    // Mirror of the start-plus rule: with end 3 and start 3, minus makes end 2,
                    // and since start 3 is above it the start drops to 2; the start label is
                    // rewritten for that reason.
                    if ((mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) > octaveEnd)
                        mActivity?.mProject?.selectedChannel?.octaveStart = octaveEnd
                    // update UI
                    mOctaveStartTextView?.text = String.format(
                        getString(R.string.integer_to_string),
                        mActivity?.mProject?.selectedChannel?.octaveStart
                    )
                    mOctaveEndTextView?.text = String.format(
                        getString(R.string.integer_to_string),
                        octaveEnd
                    )
                    refreshPianoFragment()
                }
            })
        }

        val octaveEndPlusImageButton = mRootView?.findViewById<ImageButton>(R.id.octaveEndPlusImageButton)
        if (octaveEndPlusImageButton != null) {
            octaveEndPlusImageButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    var octaveEnd = mActivity?.mProject?.channelOctaveEnd ?: 10
                    // Raising the end only widens the range, so the start is not touched and only
                    // the end label changes.
                    octaveEnd = if (octaveEnd < 9) octaveEnd + 1 else 9
                    // Save to project
                    mActivity?.mProject?.setChannelOctaveEnd(
                        mActivity?.mProject?.editChannelIndex ?: -1,
                        octaveEnd)
                    // update UI
                    mOctaveEndTextView?.text = String.format(
                        getString(R.string.integer_to_string),
                        octaveEnd
                    )
                    refreshPianoFragment()
                }
            })
        }

        val pitchbendCheckBox =  mRootView?.findViewById<CheckBox>(R.id.pitchbendCheckBox)
        if (pitchbendCheckBox != null) {
            // The initial check state is set before the listener below is attached, so restoring
            // it on each start does not fire onCheckedChanged and write back to the project.
            pitchbendCheckBox.isChecked =
                if ((mActivity != null) && (mActivity!!.mProject?.channelDisplayPitchbend == true))
                    true
                else
                    false
        }

        if (pitchbendCheckBox != null) {
            // Hidden when there is no activity or no project.
            pitchbendCheckBox.visibility =
                if ((mActivity != null) && (mActivity!!.mProject != null))
                    View.VISIBLE
                else
                    View.GONE
        }

        if (pitchbendCheckBox != null) {
            pitchbendCheckBox.setOnCheckedChangeListener(
                object: CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        // Stores the flag for the channel at editChannelIndex, then redraws the
                        // pads view so the change shows.
                        mActivity?.mProject?.setChannelDisplayPitchbend(
                            mActivity?.mProject?.editChannelIndex ?: -1,
                            isChecked)
                        val padsFragment =  activity?.supportFragmentManager?.findFragmentByTag("pads_fragment") as PadsFragment?
                        refreshPianoFragment()
                    }
                }
            )
        }

        // Same restore, visibility and listener pattern as the pitchbend box, applied to the pan
        // display flag.
        val panCheckBox =  mRootView?.findViewById<CheckBox>(R.id.panCheckBox)
        if (panCheckBox != null) {
            panCheckBox.isChecked =
                if ((mActivity != null) && (mActivity!!.mProject?.channelDisplayPan == true))
                    true
                else
                    false
        }

        if (panCheckBox != null) {
            panCheckBox.visibility =
                if ((mActivity != null) && (mActivity!!.mProject != null))
                    View.VISIBLE
                else
                    View.GONE
        }

        // Attached only after isChecked is restored above, so the restore does not call
        // setChannelDisplayPan.
        if (panCheckBox != null) {
            panCheckBox.setOnCheckedChangeListener(
                object: CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        mActivity?.mProject?.setChannelDisplayPan(
                            mActivity?.mProject?.editChannelIndex ?: -1,
                            isChecked)
                        val padsFragment =  activity?.supportFragmentManager?.findFragmentByTag("pads_fragment") as PadsFragment?
                        refreshPianoFragment()
                    }
                }
            )
        }

    }

    /**
     * Looks up the pads fragment by tag in the activity's fragment manager; if the fragment is not
     * found or the dialog has no activity, nothing is refreshed.
     */
    private fun refreshPianoFragment() {
        val padsFragment =  activity?.supportFragmentManager?.findFragmentByTag("pads_fragment") as PadsFragment?
        padsFragment?.refreshLayout()
    }

    companion object {

        /**
         * Fixed tag string exposed on the class for callers that need one for this dialog.
         */
        const val TAG = "piano_settings_dialog_fragment"

        /**
         * Builds the dialog with an empty arguments Bundle.
         */
        fun newInstance() =
            PianoSettingsDialogFragment().apply {
                arguments = Bundle()
            }
    }

}

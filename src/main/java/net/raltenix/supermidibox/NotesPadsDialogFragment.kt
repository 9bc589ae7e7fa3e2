/*
 * Shows a dialog for one channel's note pads, where the user sets an octave range (start and end,
 * each from 0 to 10) and toggles slide mode, pitchbend display and pan display. Every control
 * reads from and writes straight to the project held by the host MainActivity, so nothing is saved
 * on close. After any octave change, the handlers keep start no greater than end where they move
 * the other bound, recompute the pad row count, and ask the pads fragment to redraw. The channel
 * argument only sets the dialog title.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Build it with newInstance so the channel number reaches onCreate through the arguments bundle.
 */
class NotesPadsDialogFragment : AppCompatDialogFragment() {
    /**
     * Zero-based channel index from the arguments; stays 0 when no bundle is set.
     */
    private var mChannel = 0
    private var mRootView: ViewGroup? = null
    private var mActivity: MainActivity? = null
    /**
     * Number of octave rows the range covers, end minus start plus one; for example start 3 and
     * end 5 gives 3 rows.
     */
    private var numPadsHeight = 0
    private var mOctaveStartTextView: TextView? = null
    private var mOctaveEndTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mChannel = requireArguments().getInt(CHANNEL_NUMBER)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Casts the host to MainActivity; a different host type throws here, while a missing host
        // leaves every project lookup below on its fallbacks.
        mActivity = activity as MainActivity?
        val end = mActivity?.mProject?.channelOctaveEnd ?: 10
        val start = mActivity?.mProject?.selectedChannel?.octaveStart ?: 0
        // With no project, the fallbacks of end 10 and start 0 give 11 rows.
        numPadsHeight = end - start + 1
        val builder = AlertDialog.Builder(
                activity
        )
        mRootView = View.inflate(
                activity, R.layout.dialog_fragment_notes_pads, null
        ) as ViewGroup
        builder.setView(mRootView)
        val dialog = builder.create()
        // The title shows the channel one-based, so index 0 appears as channel 1.
        val title = String.format(getString(R.string.channel_with_number), mChannel + 1)
        dialog.setTitle(title)
        mOctaveStartTextView = mRootView?.findViewById(R.id.octaveStartTextView)
        if (mOctaveStartTextView != null) {
            val text = String.format(getString(R.string.integer_to_string), mActivity?.mProject?.selectedChannel?.octaveStart
                ?: 0)
            mOctaveStartTextView?.text = text
        }
        val octaveStartMinusButton = mRootView?.findViewById<ImageButton>(R.id.octaveStartMinusImageButton)
        octaveStartMinusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Lowers start by one but never below 0; the end is not touched, because a lower
                // start cannot pass it.
                val octaveStart = if ((mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) > 0) (mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) - 1 else 0
                mActivity?.mProject?.selectedChannel?.octaveStart = octaveStart
                if (mOctaveStartTextView != null) {
                    val text = String.format(getString(R.string.integer_to_string), octaveStart)
                    mOctaveStartTextView?.text = text
                }
                val end = mActivity?.mProject?.channelOctaveEnd ?: 10
                // Uses the new start with the current end, so start 2 lowered to 1 with end 4
                // gives 4 rows.
                numPadsHeight = end - octaveStart + 1
                refreshPads()
            }
        })
        val octaveStartPlusButton = mRootView?.findViewById<ImageButton>(R.id.octaveStartPlusImageButton)
        octaveStartPlusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Raises start by one but never above 10.
                val octaveStart = if ((mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) < 10) (mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) + 1 else 10
                mActivity?.mProject?.selectedChannel?.octaveStart = octaveStart
                // Drags the end up with the start so the range never inverts; start 5 raised to 6
                // with end 5 also moves end to 6.
                if ((mActivity?.mProject?.channelOctaveEnd ?: 10) < octaveStart) {
                    mActivity?.mProject?.setChannelOctaveEnd(mActivity?.mProject?.editChannelIndex ?: -1, octaveStart)
                }
                if (mOctaveStartTextView != null) {
                    val text = String.format(getString(R.string.integer_to_string), mActivity?.mProject?.selectedChannel?.octaveStart)
                    mOctaveStartTextView?.text = text
                }
                if (mOctaveEndTextView != null) {
                    // The end label is rewritten because the step above may have moved the end.
                    val text = String.format(getString(R.string.integer_to_string), mActivity?.mProject?.channelOctaveEnd)
                    mOctaveEndTextView?.text = text
                }
                // Reads both bounds back from the project after the writes above, so the count
                // reflects any end adjustment.
                numPadsHeight = (mActivity?.mProject?.channelOctaveEnd ?: 10) - (mActivity?.mProject?.selectedChannel?.octaveStart
                        ?: 0) + 1
                refreshPads()
            }
        })
        mOctaveEndTextView = mRootView?.findViewById(R.id.octaveEndTextView)
        if (mOctaveEndTextView != null) {
            val text = String.format(getString(R.string.integer_to_string), mActivity?.mProject?.channelOctaveEnd)
            mOctaveEndTextView?.text = text
        }
        val octaveEndMinusButton = mRootView?.findViewById<ImageButton>(R.id.octaveEndMinusImageButton)
        if (octaveEndMinusButton != null) {
            octaveEndMinusButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Lowers end by one but never below 0.
                    val octaveEnd =
                            if ((mActivity?.mProject?.channelOctaveEnd ?: 10) > 0)
                                (mActivity?.mProject?.channelOctaveEnd ?: 10) - 1
                            else
                                0
                    mActivity?.mProject?.setChannelOctaveEnd(mActivity?.mProject?.editChannelIndex ?: -1, octaveEnd)
                    // Pulls start down to the new end so start never exceeds end; start 4 with end
                    // 4 lowered to 3 moves start to 3.
                    if ((mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) > octaveEnd) {
                        mActivity?.mProject?.selectedChannel?.octaveStart = octaveEnd
                    }
                    if (mOctaveStartTextView != null) {
                        val text = String.format(getString(R.string.integer_to_string), mActivity?.mProject?.selectedChannel?.octaveStart)
                        mOctaveStartTextView?.text = text
                    }
                    if (mOctaveEndTextView != null) {
                        val text = String.format(getString(R.string.integer_to_string), octaveEnd)
                        mOctaveEndTextView?.text = text
                    }
                    // Counted after any start adjustment, so the range never comes out empty.
                    numPadsHeight = octaveEnd - (mActivity?.mProject?.selectedChannel?.octaveStart
                            ?: 0) + 1
                    refreshPads()
                }
            })
        }
        val octaveEndPlusButton = mRootView?.findViewById<ImageButton>(R.id.octaveEndPlusImageButton)
        octaveEndPlusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Raises end by one but never above 10; start is left alone, since a higher end
                // cannot fall below it.
                val octaveEnd = if ((mActivity?.mProject?.channelOctaveEnd ?: 10) < 10)
                    (mActivity?.mProject?.channelOctaveEnd ?: 10) + 1
                else
                    10
                mActivity?.mProject?.setChannelOctaveEnd(mActivity?.mProject?.editChannelIndex ?: -1, octaveEnd)
                if (mOctaveEndTextView != null) {
                    val text = String.format(getString(R.string.integer_to_string), octaveEnd)
                    mOctaveEndTextView?.text = text
                }
                numPadsHeight = octaveEnd - (mActivity?.mProject?.selectedChannel?.octaveStart
                        ?: 0) + 1
                refreshPads()
            }
        })
        val slideModeCheckBox = mRootView?.findViewById<CheckBox>(R.id.slideModeCheckBox)
        if (slideModeCheckBox != null) {
            // The checked state is set before the listener is attached, so loading the current
            // value does not write it back to the project.
            slideModeCheckBox.isChecked = mActivity?.mProject?.channelSlideMode ?: false
        }
        // Each toggle writes at once for the channel under edit, with -1 passed when no project
        // exists.
        slideModeCheckBox?.setOnCheckedChangeListener { buttonView, isChecked -> mActivity?.mProject?.setChannelSlideMode(mActivity?.mProject?.editChannelIndex ?: -1, isChecked) }
        val pitchbendCheckBox = mRootView?.findViewById<CheckBox>(R.id.pitchbendCheckBox)
        if (pitchbendCheckBox != null) {
            pitchbendCheckBox.isChecked = mActivity?.mProject?.channelDisplayPitchbend ?: false
        }
        pitchbendCheckBox?.setOnCheckedChangeListener { buttonView, isChecked -> mActivity?.mProject?.setChannelDisplayPitchbend(mActivity?.mProject?.editChannelIndex ?: -1, isChecked) }
        val panCheckBox = mRootView?.findViewById<CheckBox>(R.id.panCheckBox)
        if (panCheckBox != null) {
            // Compared with true so that a missing project reads as unchecked.
            panCheckBox.isChecked = mActivity?.mProject?.channelDisplayPan == true
        }
        panCheckBox?.setOnCheckedChangeListener { buttonView, isChecked -> mActivity?.mProject?.setChannelDisplayPan(mActivity?.mProject?.editChannelIndex ?: -1, isChecked) }
        return dialog
    }

    /**
     * Finds the pads fragment by its "pads_fragment" tag and redraws it; does nothing if that
     * fragment is absent, but the dialog must still be attached to an activity.
     */
    private fun refreshPads() {
        val padsFragment = this@NotesPadsDialogFragment.activity!!.getSupportFragmentManager()
                .findFragmentByTag("pads_fragment") as PadsFragment?
        padsFragment?.refreshLayout()
    }

    companion object {
        /**
         * Tag under which the dialog can be shown and found again in the fragment manager.
         */
        const val TAG = "notes_pads_dialog_fragment"
        /**
         * Bundle key shared by newInstance and onCreate for the channel index.
         */
        const val CHANNEL_NUMBER = "channel_number"

        /**
         * Stores the channel in the arguments bundle, which the fragment manager restores on
         * re-creation.
         */
        fun newInstance(channel: Int): NotesPadsDialogFragment {
            val args = Bundle()
            args.putInt(CHANNEL_NUMBER, channel)
            val fragment = NotesPadsDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

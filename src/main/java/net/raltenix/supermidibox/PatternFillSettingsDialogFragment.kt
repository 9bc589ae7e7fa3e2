/*
 * Shows a bottom-anchored dialog where the user enables an end or break fill for the pattern being
 * edited and picks the beat the fill starts on. onCreate reads the fill type from the arguments
 * set by newInstance. onCreateDialog inflates the layout and caches its views. onStart then reads
 * the project's current edit sequence, channel and pattern from the activity to fill in the text,
 * switch and buttons. Finally it builds the beat buttons and marks which beats fall inside the
 * fill.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.utils.BridgeProjectActivityEditPattern

class PatternFillSettingsDialogFragment : AppCompatDialogFragment() {

    /**
     * Set in onCreateDialog. onStart looks up the subtitle, switch and title inside it, so it
     * relies on the dialog having been created first.
     */
    private var mRootView: View? = null

    private var mBeatsScrollView: ScrollView? = null
    private var mBeatsLayout: ViewGroup? = null
    private var mEnableFillButton: Button? = null
    private var mCancelButton: Button? = null
    private var mCloseButton: Button? = null

    private var mActivity: MainActivity? = null

    /**
     * Only FILL_MODE_END and FILL_MODE_BREAK change the title and buttons in onStart. Any other
     * value leaves them as the layout defines them.
     */
    private var mFillType: Int = Project.FILL_MODE_END
    /**
     * Beat buttons in beat order, so index i is beat i. refreshBeatsLayout rebuilds this list and
     * refreshBeatsSelection reads it.
     */
    private var mBeatsLayouts = ArrayList<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            mFillType = arguments?.getInt(ARG_FILL_TYPE, Project.FILL_MODE_END) ?: Project.FILL_MODE_END
        }

        // All project access goes through this reference, so if it is null the dialog shows only
        // the layout defaults.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.DialogBottomTheme)

        val builder = AlertDialog.Builder(contextThemeWrapper)

        mRootView = View.inflate(activity, R.layout.dialog_fragment_pattern_fill_settings, null)
        builder.setView(mRootView)

        mBeatsScrollView = mRootView?.findViewById(R.id.beatsScrollView)
        mBeatsLayout = mRootView?.findViewById(R.id.beatsLayout)
        mEnableFillButton = mRootView?.findViewById(R.id.enableFillButton)
        mCancelButton = mRootView?.findViewById(R.id.cancelButton)
        mCloseButton = mRootView?.findViewById(R.id.closeButton)

        // Drops any buttons from an earlier view so refreshBeatsSelection never touches views that
        // are no longer shown.
        mBeatsLayouts = ArrayList()

        val dialog = builder.create()

        if (dialog.window != null) {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }

        if (dialog.window != null) {
            val params = dialog.window?.attributes
            if (params != null) {
                // Changes the window's attributes object in place, which anchors the dialog to the
                // bottom of the screen.
                params.gravity = Gravity.BOTTOM
            }
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // The project is read again on every start, so a reshown dialog reflects the current edit
        // indices.
        val project = mActivity?.mProject

        val sequenceIndex = project?.editSequenceIndex ?: -1
        val channelIndex = project?.editChannelIndex ?: -1

        val sequence = project?.getSequence(sequenceIndex)
        val channel = project?.getChannel(channelIndex)

        if (sequence != null && channel != null) {
            var sequenceName: String? = sequence.name
            if (sequenceName == null || sequenceName.isEmpty()) {
                // The fallback number is 1-based, so sequenceIndex 0 is shown as number 1.
                sequenceName = getString(R.string.sequence_with_number, sequenceIndex + 1)
            }

            var channelName: String?
            channelName = channel.getDisplayName(
                    getString(R.string.channel_with_number, channelIndex + 1),
                    getString(R.string.drums))

            // Wraps the display name together with the channel's 1-based number.
            channelName = getString(R.string.channel_with_number_and_dot_and_string, channelIndex + 1, channelName)

            val subtitleTextView: TextView? = mRootView?.findViewById(R.id.subtitleTextView)
            subtitleTextView?.text = getString(R.string.strings_dash_separator, sequenceName, channelName)

            val editPatternIndex = project?.editPatternIndex ?: -1
            // Fetches the base pattern with FILL_MODE_NONE. The fill patterns are then reached
            // through it by type.
            val pattern = project?.getPattern(editPatternIndex, Project.FILL_MODE_NONE)

            if (pattern != null) {
                val switch: Switch? = mRootView?.findViewById(R.id.fillSwitch)

                // If the fill is enabled the switch starts checked. If it exists but is disabled,
                // the switch is hidden. If it is missing, the switch keeps its layout state.
                val fillPattern = pattern.getFillPattern(mFillType)
                if (fillPattern != null) {
                    if (fillPattern.isEnable) {
                        switch?.isChecked = true
                    } else {
                        switch?.visibility = View.GONE
                    }
                }

                // Toggling writes isEnable straight to the fill pattern. The title and buttons are
                // not recomputed until the next onStart.
                switch?.setOnCheckedChangeListener { _, isChecked: Boolean ->
                    fillPattern?.isEnable = isChecked
                }

                // Enables the fill matching mFillType, tells the activity to edit that fill type,
                // then closes the dialog.
                mEnableFillButton?.setOnClickListener {
                    if (mFillType == Project.FILL_MODE_END) {
                        pattern.getFillPattern(Project.FILL_MODE_END)?.isEnable = true
                    } else if (mFillType == Project.FILL_MODE_BREAK) {
                        pattern.getFillPattern(Project.FILL_MODE_BREAK)?.isEnable = true
                    }

                    BridgeProjectActivityEditPattern.setEditModeFillType(mActivity, mFillType)

                    dismiss()
                }

                val title: TextView? = if (mRootView != null) mRootView!!.findViewById(R.id.titleTextView) else null

                // An already-enabled fill gets only a Close button and its plain title. Otherwise
                // the dialog offers Enable and Cancel.
                if (mFillType == Project.FILL_MODE_END) {
                    mEnableFillButton?.setText(R.string.enable_end)
                    val endFillPattern = pattern.getFillPattern(Project.FILL_MODE_END)

                    if (endFillPattern != null && endFillPattern.isEnable) {
                        mEnableFillButton?.visibility = View.GONE
                        mCancelButton?.visibility = View.GONE
                        mCloseButton?.visibility = View.VISIBLE
                        if (title != null) {
                            title.text = getString(R.string.end)
                        }
                    } else {
                        mEnableFillButton?.visibility = View.VISIBLE
                        mCancelButton?.visibility = View.VISIBLE
                        mCloseButton?.visibility = View.GONE
                        if (title != null) {
                            title.text = getString(R.string.enable_end)
                        }
                    }
                } else if (mFillType == Project.FILL_MODE_BREAK) {
                    mEnableFillButton?.setText(R.string.enable_break)
                    val breakFillPattern = pattern.getFillPattern(Project.FILL_MODE_BREAK)

                    if (breakFillPattern != null && breakFillPattern.isEnable) {
                        mEnableFillButton?.visibility = View.GONE
                        mCancelButton?.visibility = View.GONE
                        mCloseButton?.visibility = View.VISIBLE
                        if (title != null) {
                            title.text = getString(R.string.fill_break)
                        }
                    } else {
                        mEnableFillButton?.visibility = View.VISIBLE
                        mCancelButton?.visibility = View.VISIBLE
                        mCloseButton?.visibility = View.GONE
                        if (title != null) {
                            title.text = getString(R.string.enable_break)
                        }
                    }
                }

                // The layout is built first because the selection pass reads the button list it
                // fills.
                refreshBeatsLayout()
                refreshBeatsSelection()
            }
        }

        // These handlers are set even when no pattern was found, so the dialog can always be
        // closed.
        mCancelButton?.setOnClickListener { dismiss() }

        mCloseButton?.setOnClickListener { dismiss() }
    }

    /**
     * Builds one row per bar with one button per beat, each mapped to a start tick. For example,
     * with 8 beats, numerator 4 and 384 ticks, the beats fall at ticks 0, 48, …, 336. That gives
     * two rows labelled bar 1 and bar 2, each with buttons 1 to 4.
     */
    private fun refreshBeatsLayout() {
        val project = mActivity?.mProject
        val editPatternIndex = project?.editPatternIndex ?: -1
        val pattern = project?.getPattern(editPatternIndex, Project.FILL_MODE_NONE)

        // Clears the old bar rows and button list so indices restart at beat 0.
        mBeatsLayout?.removeAllViews()
        mBeatsLayouts = ArrayList()

        var rowsLayout: LinearLayout? = null

        if (pattern != null) {
            val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            if (inflater != null) {
                var counter = 0
                for (i in 0 until pattern.numberOfBeats) {
                    // Multiplying before the integer division keeps the rounding small. For
                    // example, 100 ticks over 3 beats gives ticks 0, 33 and 66.
                    val beatTick: Int = pattern.ticksCount * i / pattern.numberOfBeats

                    // Each bar starts a new row
                    if (i % pattern.timeSignatureNumerator == 0) {
                        val row = inflater.inflate(R.layout.dialog_fragment_pattern_fill_settings_row, mBeatsLayout, false) as RelativeLayout
                        mBeatsLayout?.addView(row)

                        rowsLayout = row.findViewById(R.id.beatsLayout)

                        val rowNumber: TextView = row.findViewById(R.id.rowNumber)
                        // Bar numbers are 1-based: beat 4 with numerator 4 gives bar 2.
                        rowNumber.text = getString(R.string.bar_with_number, i / pattern.timeSignatureNumerator + 1)
                    }

                    val beatView = inflater.inflate(R.layout.dialog_fragment_pattern_fill_settings_beat, mBeatsLayout, false) as Button
                    beatView.setOnClickListener {
                        // beatTick is captured per button, so each click sets the fill's start to
                        // that beat's own tick.
                        pattern.getFillPattern(mFillType)?.startInTicks = beatTick

                        refreshBeatsSelection()

                        // The pattern fragment is found by its tag so its fill disable zone can
                        // redraw to match the new start.
                        val patternFragment = mActivity?.supportFragmentManager
                                ?.findFragmentByTag("pattern_fragment") as PatternFragment?

                        patternFragment?.refreshFillDisableZone()
                    }

                    counter += 1
                    beatView.text = getString(R.string.integer_to_string, counter)

                    // Resets the counter at the end of each bar so the labels restart at 1 in
                    // every bar.
                    if (counter >= pattern.timeSignatureNumerator) {
                        counter = 0
                    }

                    if (rowsLayout != null) {
                        rowsLayout.addView(beatView)
                        mBeatsLayouts.add(beatView)
                    }
                }
            }
        }

        // The downward scroll is posted so it runs after the newly added rows have been laid out.
        mBeatsScrollView?.fullScroll(ScrollView.FOCUS_RIGHT)
        mBeatsScrollView?.post { mBeatsScrollView?.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * Recomputes each beat's tick with the same formula as refreshBeatsLayout and selects every
     * beat at or after the fill start. With 48 ticks per beat and startInTicks 96, beats 0 and 1
     * are unselected and beats 2 onward are selected.
     */
    private fun refreshBeatsSelection() {
        val project = mActivity?.mProject
        val editPatternIndex = project?.editPatternIndex ?: -1
        val pattern = project?.getPattern(editPatternIndex, Project.FILL_MODE_NONE)

        if (pattern != null) {
            val fillPattern = pattern.getFillPattern(mFillType)

            if (fillPattern != null) {
                val startInTicks = fillPattern.startInTicks

                for (i in mBeatsLayouts.indices) {
                    val beatTick = pattern.ticksCount * i / pattern.numberOfBeats

                    val beatView = mBeatsLayouts[i]

                    beatView.isSelected = beatTick >= startInTicks
                }
            }
        }
    }

    companion object {
        const val TAG = "pattern_fill_settings_dialog_fragment"
        private const val ARG_FILL_TYPE = "fillType"

        /**
         * The fill type is stored in the arguments so it survives fragment recreation. onCreate
         * reads it back from there.
         */
        fun newInstance(fillType: Int): PatternFillSettingsDialogFragment {
            val fragment = PatternFillSettingsDialogFragment()
            val args = Bundle()
            args.putInt(ARG_FILL_TYPE, fillType)
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Edits one project channel's auto-fill-from-chords settings: pad velocity, on or off, chords or
 * bass type, and the bass note range. The channel is looked up in onCreate from the index that
 * newInstance stores in the arguments. onCreateDialog inflates the root view, and onStart binds
 * the controls to it. Each control writes straight into the channel object, then fill regenerates
 * every sequence of the project for this channel through BridgeProjectActivity and restarts the
 * MIDI clock at the project tempo.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.supermidibox.project.ProjectChannel
import net.raltenix.supermidibox.utils.BridgeProjectActivity

class ChannelAutoFillDialogFragment : AppCompatDialogFragment() {

    /**
     * Zero-based index into the project's channels; only the title adds one for display.
     */
    private var mChannelIndex: Int = 0
    /**
     * Left null when there are no arguments, yet most later code dereferences it with !!, so the
     * dialog is expected to be created through newInstance.
     */
    private var mChannel: ProjectChannel? = null
    private lateinit var mActivity: MainActivity
    private lateinit var mRootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity, since mProject and mMidiClock are read from it here and
        // in fill.
        mActivity = activity as MainActivity
        if (arguments != null) {
            mChannelIndex = arguments!!.getInt(CHANNEL_INDEX)
            mChannel = mActivity.mProject.getChannel(mChannelIndex)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_channel_auto_fill, null)
        builder.setView(mRootView)

        val dialog = builder.create()
        val titleFormat =
            getString(R.string.channel_settings_with_number)
        // For example, index 2 gives the title for channel 3.
        val title = String.format(titleFormat, mChannelIndex + 1)
        dialog.setTitle(title)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Views are bound here rather than in onCreateDialog, so every start reloads them from the
        // channel's current values.
        initViews()
    }

    private fun initViews() {
        initInputViews()
        val settingsScrollView = mRootView.findViewById<ScrollView>(R.id.settingsScrollView)
        settingsScrollView.visibility =
            if (mChannel!!.isAutoFillFromChords) View.VISIBLE else View.GONE

        // type 1 = bass, 0 = chords
        val isBass = mChannel!!.autoFillFromChordsType == 1
        showFillBassSettingsLayout(isBass)
    }

    private fun initInputViews() {

        // input pads velocity
        val velocitySeekBar = mRootView.findViewById<SeekBar>(R.id.velocitySeekBar)
        // The old listener is detached first so that setting the progress below does not write a
        // rescaled value back. For example, velocity 100 shows as progress 78, and writing that
        // back would give 78 * 127 / 100 = 99.
        velocitySeekBar.setOnSeekBarChangeListener(null)
        // Maps the 0 to 127 velocity onto the 0 to 100 bar with integer truncation.
        velocitySeekBar.progress = mChannel!!.padsVelocity * 100 / 127
        velocitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Written on every progress change, but the patterns are only refilled once the
                // drag ends in onStopTrackingTouch, to avoid refilling on each step.
                mChannel!!.padsVelocity = progress * 127 / 100 //0-127
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Runs one refill when the drag ends.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                fill()
            }
        })


        // auto fill with chords
        val autoFillWithChordsCheckBox =
            mRootView.findViewById<CheckBox>(R.id.autoFillWithChordsCheckBox)
        autoFillWithChordsCheckBox.isChecked = mChannel!!.isAutoFillFromChords
        // The listener is attached after isChecked is set, so loading the stored value does not
        // trigger a refill.
        autoFillWithChordsCheckBox.setOnCheckedChangeListener { _, isChecked ->
            mChannel!!.isAutoFillFromChords = isChecked
            val settingsScrollView = mRootView.findViewById<ScrollView>(R.id.settingsScrollView)
            settingsScrollView.visibility = if (isChecked) View.VISIBLE else View.GONE
            // Turning auto-fill off also refills, so the patterns follow the new setting.
            fill()
        }

        val typeRadioGroup = mRootView.findViewById<RadioGroup>(R.id.typeRadioGroup)
        // Only type 1 selects bass. Any other stored value shows the chords button.
        typeRadioGroup.check(
            if (mChannel!!.autoFillFromChordsType == 1)
                R.id.typeBassRadioButton else R.id.typeChordsRadioButton
        )
        typeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.typeChordsRadioButton) {
                mChannel!!.autoFillFromChordsType = 0
                showFillBassSettingsLayout(false)
            } else if (checkedId == R.id.typeBassRadioButton) {
                mChannel!!.autoFillFromChordsType = 1
                showFillBassSettingsLayout(true)
            }
            // This runs for any checked id, including one that matched neither button and changed
            // nothing.
            fill()
        }

        initBassInputViews()

    }

    /**
     * In each pair of buttons, a short press moves the range bound by 1 and a long press moves it
     * by 12. Each change updates the labels and then refills the patterns.
     */
    private fun initBassInputViews() {
        val fillBassNotesRangeStartPreviousButton =
            mRootView.findViewById<ImageButton>(R.id.fillBassNotesRangeStartPreviousButton)
        fillBassNotesRangeStartPreviousButton.setOnClickListener {
            mChannel!!.autoFillFromChordsBassNotesRangeStart =
                (mChannel?.autoFillFromChordsBassNotesRangeStart ?: 0) - 1
            refreshBassNotesRangeViewsValues()
            fill()
        }
        fillBassNotesRangeStartPreviousButton.setOnLongClickListener {
            mChannel!!.autoFillFromChordsBassNotesRangeStart =
                (mChannel?.autoFillFromChordsBassNotesRangeStart ?: 0) - 12
            refreshBassNotesRangeViewsValues()
            fill()
            // Returning true consumes the long press, so the click listener does not also fire and
            // apply the extra step of 1.
            true
        }
        val fillBassNotesRangeStartNextButton =
            mRootView.findViewById<ImageButton>(R.id.fillBassNotesRangeStartNextButton)
        fillBassNotesRangeStartNextButton.setOnClickListener {
            mChannel!!.autoFillFromChordsBassNotesRangeStart =
                (mChannel?.autoFillFromChordsBassNotesRangeStart ?: 0) + 1
            refreshBassNotesRangeViewsValues()
            fill()
        }
        fillBassNotesRangeStartNextButton.setOnLongClickListener {
            mChannel?.autoFillFromChordsBassNotesRangeStart =
                (mChannel?.autoFillFromChordsBassNotesRangeStart ?: 0) + 12
            refreshBassNotesRangeViewsValues()
            fill()
            true
        }

        val fillBassNotesRangeEndPreviousButton =
            mRootView.findViewById<ImageButton>(R.id.fillBassNotesRangeEndPreviousButton)
        fillBassNotesRangeEndPreviousButton.setOnClickListener {
            mChannel?.autoFillFromChordsBassNotesRangeEnd =
                (mChannel?.autoFillFromChordsBassNotesRangeEnd ?: 0x7F) - 1
            refreshBassNotesRangeViewsValues()
            fill()
        }
        fillBassNotesRangeEndPreviousButton.setOnLongClickListener {
            mChannel?.autoFillFromChordsBassNotesRangeEnd =
                (mChannel?.autoFillFromChordsBassNotesRangeEnd ?: 0x7F) - 12
            refreshBassNotesRangeViewsValues()
            fill()
            true
        }

        val fillBassNotesRangeEndNextButton =
            mRootView.findViewById<ImageButton>(R.id.fillBassNotesRangeEndNextButton)
        fillBassNotesRangeEndNextButton.setOnClickListener {
            mChannel?.autoFillFromChordsBassNotesRangeEnd =
                (mChannel?.autoFillFromChordsBassNotesRangeEnd ?: 0x7F) + 1
            refreshBassNotesRangeViewsValues()
            fill()
        }
        fillBassNotesRangeEndNextButton.setOnLongClickListener {
            mChannel?.autoFillFromChordsBassNotesRangeEnd =
                (mChannel?.autoFillFromChordsBassNotesRangeEnd ?: 0x7F) + 12
            refreshBassNotesRangeViewsValues()
            fill()
            true
        }

        val fillButton = mRootView.findViewById<Button>(R.id.fillButton)
        // Refills the patterns with the current settings unchanged.
        fillButton.setOnClickListener { fill() }

        // Loads the stored range into the labels when the views are first bound.
        refreshBassNotesRangeViewsValues()
    }

    private fun showFillBassSettingsLayout(show: Boolean) {
        val layout = mRootView.findViewById<View>(R.id.fillBassSettingsLayout)
        // GONE removes the bass settings from the layout entirely instead of only hiding them.
        layout.visibility = if (show) View.VISIBLE else View.GONE

    }

    private fun refreshBassNotesRangeViewsValues() {
        // Without a channel, the labels keep whatever text the layout gives them.
        if (mChannel != null) {
            val textView =
                mRootView.findViewById<TextView>(R.id.fillBassNotesRangeStartTextView)
            textView.text = mChannel!!.autoFillFromChordsBassNotesRangeStart.toString()

            val textView2 =
                mRootView.findViewById<TextView>(R.id.fillBassNotesRangeEndTextView)
            textView2.text = mChannel!!.autoFillFromChordsBassNotesRangeEnd.toString()
        }
    }

    private fun fill() {
        // Each sequence index from 0 to sequencesCount - 1 is refilled for this channel only. With
        // zero sequences nothing is filled, but the clock is still started.
        val patternsCount = mActivity.mProject.sequencesCount
        for (i in 0 until patternsCount) {
            BridgeProjectActivity.autoFillPatterns(mActivity.mProject, i, mChannelIndex)
        }
        mActivity.mMidiClock.start(mActivity.mProject.bpm, false)
    }

    companion object {
        const val TAG = "channel_auto_fill_dialog_fragment"
        /**
         * Argument key shared by newInstance, which writes it, and onCreate, which reads it.
         */
        private const val CHANNEL_INDEX = "channel_index"

        /**
         * Putting the index in the arguments bundle lets the framework hand it back when the
         * fragment is recreated, and onCreate then reads it again.
         */
        fun newInstance(channelIndex: Int) = ChannelAutoFillDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(CHANNEL_INDEX, channelIndex)
            }
        }
    }
}

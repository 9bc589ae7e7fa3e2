/*
 * A bottom-anchored dialog that writes a repeating drum hit into the pattern currently being
 * edited. The user sets a 1-based start step and a spacing in steps, then ticks the bars to fill,
 * and each bar row shows which step cells will be hit. Tapping a drum button adds that drum on the
 * matching steps, and a long press clears that drum from the pattern. refreshVars reads the edited
 * sequence, the channel and the quantize setting, and derives the tick and step counts that the
 * preview rows and fill() both depend on, so it must run before any bar row is built. After every
 * edit, the pattern fragment redraws that drum's row and the MIDI clock is restarted.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import java.util.ArrayList

import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.project.ProjectChannel
import net.raltenix.supermidibox.project.ProjectSequence
import net.raltenix.supermidibox.utils.FragmentUtils

/**
 * Keeps all of its state in fields. The step fields drive both the preview cells and fill(), so
 * the two always agree on which steps are hit.
 */
class FillDrumPatternDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var mRootView: ViewGroup? = null

    private var mSequence: ProjectSequence? = null
    private var mChannel: ProjectChannel? = null
    /**
     * Zero-based offset, in quantize steps, from the start of each bar to the first hit. It has no
     * upper bound, and once it reaches the bar's step count no cell is selected and fill() adds
     * nothing.
     */
    private var mStepStart = 0
    /**
     * Spacing between hits, in quantize steps. The minus button never lets it drop below 1, so the
     * modulo tests in the preview and in fill() never divide by zero.
     */
    private var mSteps = 0
    private var mQuantize = 0
    private var mQuantizeStepTicksCount = 0
    /**
     * One flag per sequence bar, indexed like the bar rows. refreshVars rebuilds it with every bar
     * ticked.
     */
    private var mBarsToFill = ArrayList<Boolean>()
    /**
     * Quantize steps per bar, kept as a float. A fraction here means the bar does not split evenly
     * into steps.
     */
    private var mBarQuantizeBeatsCount = 0f
    private var mBarTicksCount = 0
    private var mTimeSignatureBeatQuantizeBeatsCount = 0f
    private var mQuantizeCompatible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contextThemeWrapper: Context = ContextThemeWrapper(
            activity, R.style.DialogBottomTheme
        )
        val builder = AlertDialog.Builder(contextThemeWrapper)
        mRootView = View.inflate(
            activity,
            R.layout.dialog_fragment_fill_drum_pattern,
            null
        ) as ViewGroup
        builder.setView(mRootView)
        val dialog: AlertDialog = builder.create()
        // Pins the dialog window to the bottom of the screen.
        if (dialog.window != null) {
            val window = dialog.window
            val params = window?.attributes
            if (params != null) {
                params.gravity = Gravity.BOTTOM
            }
        }
        // Each time the dialog is created, the controls start at step 1 with every step hit.
        mStepStart = 0
        mSteps = 1
        val closeButton = mRootView?.findViewById<View>(R.id.closeButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
        refreshTextViewsTexts()
        val stepStartMinusButton = mRootView?.findViewById<ImageButton>(R.id.stepStartMinusButton)
        stepStartMinusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mStepStart > 0) {
                    mStepStart--
                }
                // Each change refreshes the counter labels and reselects the preview cells in
                // place, without rebuilding the rows.
                refreshTextViewsTexts()
                refreshBarsBeatsInfo()
            }
        })
        val stepStartPlusButton = mRootView?.findViewById<ImageButton>(R.id.stepStartPlusButton)
        stepStartPlusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mStepStart++
                refreshTextViewsTexts()
                refreshBarsBeatsInfo()
            }
        })
        val stepMinusButton = mRootView?.findViewById<ImageButton>(R.id.stepMinusButton)
        stepMinusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mSteps > 1) {
                    mSteps--
                }
                refreshTextViewsTexts()
                refreshBarsBeatsInfo()
            }
        })
        val stepPlusButton = mRootView?.findViewById<ImageButton>(R.id.stepPlusButton)
        stepPlusButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mSteps++
                refreshTextViewsTexts()
                refreshBarsBeatsInfo()
            }
        })
        val quantizeButton = mRootView?.findViewById<Button?>(R.id.quantizeButton)
        if (quantizeButton != null) {
            quantizeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    FragmentUtils.showQuantizeDialogFragment(mActivity)
                }
            })
        }
        // The drum buttons need only the activity, but the bar rows need the counts that
        // refreshVars computes, so refreshVars also builds those rows.
        createNotesViews()
        refreshVars()
        return dialog
    }

    /**
     * Builds one button per EnumMidiDrum value, in enum order, and tints each one with the drum's
     * colour. A tap fills that drum and a long press clears it.
     */
    private fun createNotesViews() {
        val layout = mRootView?.findViewById<LinearLayout?>(R.id.notesLayout)
        layout?.removeAllViews()
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (midiEnum in EnumMidiDrum.values()) {
            val button = inflater.inflate(
                R.layout.dialog_fragment_fill_drum_pattern_note,
                layout,
                false
            ) as Button
            // Puts the drum icon above the button text.
            button.setCompoundDrawablesWithIntrinsicBounds(null, mActivity!!.getDrawable(midiEnum.IconRessId), null, null)
            button.setText(midiEnum.DrumTitleShort)
            // SRC mode replaces the background's own colours with the drum colour.
            button.getBackground().setColorFilter(
                Color.parseColor(midiEnum.Color),
                PorterDuff.Mode.SRC
            )
            layout?.addView(button)
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    fill(midiEnum)
                }
            })
            button.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    clearPatternNote(midiEnum)
                    return true
                }
            })
        }
    }

    /**
     * Public, so it can be run again. Each run resets every bar to ticked and rebuilds all bar
     * rows. For example, with resolution 96, 4/4 and quantize 16, a bar is 96*4/4 = 96 ticks, a
     * step is 96/16 = 6 ticks, a bar has 96/6 = 16 steps and each beat has 16/4 = 4 steps.
     */
    fun refreshVars() {
        if (mActivity != null) {
            val project = mActivity?.mProject
            mSequence =
                project?.getSequence(if (mActivity != null && project != null) project!!.editSequenceIndex else -1)
            mChannel =
                project?.getChannel(if (mActivity != null && project != null) project!!.editChannelIndex else -1)
        }
        mBarsToFill = ArrayList<Boolean>()
        if (mSequence != null) {
            while (mBarsToFill.size > mSequence!!.numberOfBars) {
                mBarsToFill.removeAt(mBarsToFill.size - 1)
            }
            while (mBarsToFill.size < mSequence!!.numberOfBars) {
                mBarsToFill.add(true)
            }
            // Integer arithmetic that scales the project resolution by numerator/denominator: 3/4
            // and 6/8 both give 72 ticks at resolution 96. Any remainder is dropped.
            mBarTicksCount =
                mActivity!!.mProject.resolution * mSequence!!.timeSignatureNumerator / mSequence!!.timeSignatureDenominator
            mQuantize = mActivity!!.mProject.quantize
            mQuantizeStepTicksCount = mActivity!!.mProject.resolution / mQuantize
            mBarQuantizeBeatsCount = mBarTicksCount / mQuantizeStepTicksCount.toFloat()
            mTimeSignatureBeatQuantizeBeatsCount =
                mBarQuantizeBeatsCount / mSequence!!.timeSignatureNumerator
            // The setting is compatible only when both the steps per bar and the steps per beat
            // are whole numbers. With resolution 96, 4/4 and quantize 3, a step is 32 ticks, a bar
            // has 3 steps and a beat has 0.75 steps, so it is not compatible.
            mQuantizeCompatible =
                mBarQuantizeBeatsCount % 1 == 0f && mTimeSignatureBeatQuantizeBeatsCount % 1 == 0f
        }

        // Set dialog title
        if (mSequence != null) {
            val project = mActivity?.mProject
            var sequenceName = mSequence!!.name
            // An unnamed sequence falls back to its 1-based index.
            if (sequenceName == null || sequenceName.length == 0) sequenceName = getString(
                R.string.sequence_with_number,
                (if (mActivity != null && project != null) project!!.editSequenceIndex else -1) + 1
            )
            var channelName: String? = null
            if (mChannel != null) channelName = mChannel!!.getDisplayName(
                getString(
                    R.string.channel_with_number,
                    (if (mActivity != null && project != null) project!!.editChannelIndex else -1) + 1
                ),
                getString(R.string.drums)
            )
            // Overwrites the display name with a version prefixed by the 1-based channel number.
            channelName = getString(
                R.string.channel_with_number_and_dot_and_string,
                (if (mActivity != null && project != null) project!!.editChannelIndex else -1) + 1,
                channelName
            )
            val timeSignatureName = getString(
                R.string.time_signature_with_separator,
                mSequence!!.timeSignatureNumerator,
                mSequence!!.timeSignatureDenominator
            )
            // The subtitle joins the sequence, channel and time signature in that order, using the
            // dash-separator string.
            var title = getString(R.string.strings_dash_separator, sequenceName, channelName)
            title = getString(R.string.strings_dash_separator, title, timeSignatureName)
            val subtitleTextView = mRootView?.findViewById<TextView?>(R.id.subtitleTextView)
            subtitleTextView?.text = title
        }

        // Quantize Button
        val quantizeButton = mRootView?.findViewById<TextView?>(R.id.quantizeButton)
        quantizeButton?.text = getString(R.string.quantize_with_number, mQuantize)
        checkQuantizeIsCompatible()
        createBarsViews()
    }

    /**
     * Rebuilds one row per sequence bar. The rows are added in bar order because later lookups
     * find a bar's row by its child index.
     */
    private fun createBarsViews() {
        val layout = mRootView?.findViewById<LinearLayout?>(R.id.barsRowsLayout)
        layout?.removeAllViews()
        var barsCount = 0
        if (mSequence != null) barsCount = mSequence!!.numberOfBars
        for (barIndex in 0..<barsCount) {
            createBarLayout(barIndex)
        }
    }

    private fun createBarLayout(barIndex: Int) {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = mRootView?.findViewById<LinearLayout?>(R.id.barsRowsLayout)
        val barLayout = inflater.inflate(
            R.layout.dialog_fragment_fill_drum_pattern_bar_row,
            layout,
            false
        ) as LinearLayout
        layout?.addView(barLayout)
        val enableCheckBox = barLayout.findViewById<View>(R.id.enableCheckBox) as CheckBox
        // The box is checked before the listener is attached, so the initial state does not
        // trigger a refresh.
        if (mBarsToFill[barIndex]) enableCheckBox.isChecked = true
        enableCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mBarsToFill[barIndex] = isChecked
                refreshBarBeatsInfo(barIndex)
            }
        })
        // The row must already be attached here, because createBarBeatsViews looks it up through
        // the parent by index.
        createBarBeatsViews(barIndex)
    }

    /**
     * Creates one cell per quantize step. When the step count is fractional, the loop compares an
     * int against a float, so 14.5 steps give 15 cells.
     */
    private fun createBarBeatsViews(barIndex: Int) {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val barIndexLayout = mRootView?.findViewById<LinearLayout>(R.id.barsRowsLayout)
        val barLayout = barIndexLayout?.getChildAt(barIndex) as LinearLayout
        val beatsLayout = barLayout.findViewById<ViewGroup>(R.id.beatsRowLayout)
        beatsLayout.removeAllViews()

        // Number margin start
        val scale = resources.displayMetrics.density
        // A 5 dp gap, converted to pixels with the screen density.
        val dpMarginStart = (5 * scale).toInt()
        var beatIndex = 0
        var beatNumber = 0
        while (beatIndex < mBarQuantizeBeatsCount) {
            val b = inflater.inflate(
                R.layout.dialog_fragment_fill_drum_pattern_beat,
                beatsLayout,
                false
            ) as TextView
            beatsLayout.addView(b)
            // Kotlin's % keeps the sign of the dividend, so steps before the start can give 0 as
            // well. The second test excludes them. With mStepStart 2 and mSteps 3 in a 16-step
            // bar, cells 2, 5, 8, 11 and 14 are hit.
            if (((beatIndex - mStepStart) % mSteps == 0) && (beatIndex >= mStepStart)) {
                if (mBarsToFill[barIndex]) b.setSelected(true)
            }
            // Only when the setting is compatible, the first cell of each beat gets the 1-based
            // beat number. Every numbered cell except the first also gets the start margin, which
            // visually groups the beats.
            if (beatIndex % mTimeSignatureBeatQuantizeBeatsCount == 0f && mQuantizeCompatible) {
                b.setText(getString(R.string.integer_to_string, ++beatNumber))
                if (beatIndex > 0) {
                    val params = b.getLayoutParams() as LinearLayout.LayoutParams
                    params.setMarginStart(dpMarginStart)
                    b.setLayoutParams(params)
                }
            }
            beatIndex++
        }
        // Recomputes the selection right away, which overrides the selection set while the cells
        // were created.
        refreshBarBeatsInfo(barIndex)
    }

    private fun refreshBarsBeatsInfo() {
        var barsCount = 0
        if (mSequence != null) barsCount = mSequence!!.numberOfBars
        for (barIndex in 0..<barsCount) {
            refreshBarBeatsInfo(barIndex)
        }
    }

    /**
     * Updates only the selection of existing cells, using the same rule as fill(). In an unticked
     * bar every cell is cleared. The safe calls let it pass over a missing row or cell.
     */
    private fun refreshBarBeatsInfo(barIndex: Int) {
        val barIndexLayout = mRootView?.findViewById<LinearLayout>(R.id.barsRowsLayout)
        val barLayout = barIndexLayout?.getChildAt(barIndex) as LinearLayout?
        val beatsLayout = barLayout?.findViewById<ViewGroup>(R.id.beatsRowLayout)
        var beatIndex = 0
        while (beatIndex < mBarQuantizeBeatsCount) {
            val beatTextView = beatsLayout?.getChildAt(beatIndex)
            var isSelected = false
            if (((beatIndex - mStepStart) % mSteps == 0) && (beatIndex >= mStepStart)) {
                isSelected = mBarsToFill[barIndex]
            }
            beatTextView?.setSelected(isSelected)
            beatIndex++
        }
    }

    private fun refreshTextViewsTexts() {
        // Step start TextView
        var textView = mRootView?.findViewById<TextView?>(R.id.stepStartTextView)
        if (textView != null) {
            // The start step is shown 1-based, so mStepStart 0 displays as 1.
            textView.text = String.format(getString(R.string.integer_to_string), mStepStart + 1)
        }

        // Step TextView
        textView = mRootView?.findViewById<TextView?>(R.id.stepTextView)
        if (textView != null) {
            textView.text = String.format(getString(R.string.integer_to_string), mSteps)
        }
    }

    /**
     * Fills the warning text with the quantize value and the time signature, and shows it only
     * when mQuantizeCompatible is false. A hidden warning is GONE, so it takes up no space.
     */
    private fun checkQuantizeIsCompatible() {
        // Quantize is not compatible TextView
        val textView = this.mRootView?.findViewById<TextView?>(R.id.quantizeNotCompatibleTextView)
        if (textView != null) {
            textView.text = getString(
                R.string.quantize_not_compatible_with_time_signature,
                mQuantize,
                mSequence!!.timeSignatureNumerator,
                mSequence!!.timeSignatureDenominator
            )
        }
        if (!mQuantizeCompatible) {
            textView?.setVisibility(View.VISIBLE)
        } else {
            textView?.setVisibility(View.GONE)
        }
    }

    /**
     * Adds notes to the pattern selected by the project's edit sequence, edit channel and fill
     * mode. The walk goes tick by tick, tracks the bar from the pattern's own tick count, and acts
     * only on quantize step boundaries inside ticked bars.
     */
    private fun fill(midiEnum: EnumMidiDrum) {
        val project = mActivity?.mProject
        val pattern = if (mActivity != null && project != null) project!!.getPattern(
            if (mActivity != null && project != null) project!!.editSequenceIndex else -1,
            if (mActivity != null && project != null) project!!.editChannelIndex else -1,
            if (mActivity != null && project != null) project!!.editModeFillType else Project.FILL_MODE_NONE
        ) else null
        if (pattern != null) {
            // Ticks per bar come from the pattern itself, not from mBarTicksCount, and integer
            // division drops any remainder.
            val barTicksCount = pattern.ticksCount / pattern.numberOfBars
            var barIndex = 0
            // The tick offset inside the current bar. It resets at every bar boundary, so step
            // numbers restart at 0 in each bar.
            var beatTicks = 0
            for (i in 0..<pattern.ticksCount) {
                if (i > 0 && i % barTicksCount == 0) {
                    barIndex++
                    beatTicks = 0
                }
                if (mBarsToFill[barIndex]) {
                    if (i % mQuantizeStepTicksCount == 0) {
                        val barStart = beatTicks / mQuantizeStepTicksCount
                        // barStart is the step offset inside the current bar; the gate and the
                        // spacing test both count from the bar's start, as the preview does. With
                        // 16 steps per bar, mStepStart 1 and mSteps 4, this hits steps 1, 5, 9 and
                        // 13 of every bar.
                        if (barStart >= mStepStart && (barStart - mStepStart) % mSteps == 0) {
                            // Each note starts on the step tick, uses the channel's pad velocity
                            // (0 when there is no channel), and ends exactly one quantize step
                            // later.
                            pattern.addNote(
                                i, midiEnum.MidiNote,
                                (if (mChannel != null) mChannel!!.padsVelocity else 0),
                                mQuantizeStepTicksCount + i
                            )
                        }
                    }
                }
                beatTicks++
            }
            // Refresh Pattern
            val patternFragment =
                if (mActivity != null) mActivity!!.supportFragmentManager.findFragmentByTag("pattern_fragment") as PatternFragment? else null
            // Only the row for this drum's MIDI note is redrawn, and nothing happens if no pattern
            // fragment is found by that tag.
            patternFragment?.refreshRowNotes(midiEnum.MidiNote)
            val toast = Toast.makeText(
                activity,
                getString(R.string.note_added_to_pattern),
                Toast.LENGTH_SHORT
            )
            // The confirmation toast is anchored to the top-start corner.
            toast.setGravity(Gravity.TOP or Gravity.START, 0, 0)
            toast.show()
        }

        // Restart MidiClock
        if (mActivity != null && mActivity!!.mMidiClock != null) mActivity!!.mMidiClock?.start(
            (if (mActivity != null && project != null) project!!.bpm else 60f),
            false
        )
    }

    /**
     * Removes every note of this drum's MIDI note from the pattern selected by the same edit
     * indexes and fill mode that fill() uses. The selected steps and bars are ignored.
     */
    private fun clearPatternNote(midiEnum: EnumMidiDrum) {
        val project = mActivity?.mProject
        val pattern = if (mActivity != null && project != null) project!!.getPattern(
            if (mActivity != null && project != null) project!!.editSequenceIndex else -1,
            if (mActivity != null && project != null) project!!.editChannelIndex else -1,
            if (mActivity != null && project != null) project!!.editModeFillType else Project.FILL_MODE_NONE
        ) else null
        if (pattern != null) {
            pattern.clearNote(midiEnum.MidiNote)

            // Refresh Pattern
            val patternFragment =
                if (mActivity != null) mActivity!!.supportFragmentManager.findFragmentByTag("pattern_fragment") as PatternFragment? else null
            patternFragment?.refreshRowNotes(midiEnum.MidiNote)
            val toast = Toast.makeText(
                activity,
                getString(R.string.note_removed_from_pattern),
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.TOP or Gravity.START, 0, 0)
            toast.show()
        }

        // Restart MidiClock
        if (mActivity != null && mActivity!!.mMidiClock != null) mActivity!!.mMidiClock?.start(
            (if (mActivity != null && project != null) project!!.bpm else 60f),
            false
        )
    }

    companion object {
        /**
         * The tag to use when showing this dialog.
         */
        const val TAG: String = "fill_pattern_dialog_fragment"
        fun newInstance(): FillDrumPatternDialogFragment {
            val fragment = FillDrumPatternDialogFragment()
            return fragment
        }
    }
}

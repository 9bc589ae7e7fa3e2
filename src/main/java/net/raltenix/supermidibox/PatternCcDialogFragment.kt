/*
 * Shows a bottom-anchored dialog for viewing and drawing MIDI control change values over a window
 * of ticks in one pattern. The creation arguments fix the sequence, channel, pattern, fill type,
 * selected CC type and tick window. The onStart hook builds the title, the subtitle, one type
 * button per CC type in use plus an "all" button, and the bar layout. A one-shot layout listener
 * redraws the bars once the container has a real width. Touch drags are turned into tick and value
 * pairs, written into the pattern, and the matching bars are moved and resized in place.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.graphics.ColorUtils

import net.raltenix.androidmusicscaletool.MusicScaleToolEnumModes
import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.project.ProjectCc
import net.raltenix.supermidibox.project.ProjectPattern
import net.raltenix.supermidibox.utils.MyColorUtils

/**
 * Build instances with newInstance, since onCreate reads every setting from the fragment
 * arguments.
 */
class PatternCcDialogFragment : AppCompatDialogFragment() {
    internal var mActivity: MainActivity? = null
    internal var mRootView: View? = null
    /**
     * The sequence and channel indices are used only to find display names and for log output.
     */
    private var mSequenceIndex = 0
    private var mChannelIndex = 0
    /**
     * The pattern index and fill type are passed together to Project.getPattern to find the edited
     * pattern.
     */
    private var mPatternIndex = -1
    private var mPatternFillType = Project.FILL_MODE_NONE
    private var mPattern: ProjectPattern? = null
    /**
     * Inclusive window of pattern ticks shown; display index 0 is pattern tick mDisplayStartTick.
     */
    private var mDisplayStartTick = 0
    private var mDisplayEndTick = 0
    private var mCcMainLayout: RelativeLayout? = null
    /**
     * Pixel width of one displayed tick, equal to container width divided by mDisplayTicksCount;
     * it stays 1 until the first layout pass gives the container a width.
     */
    private var mTickWidth = 0f
    /**
     * Set to 2 in initViews; the global layout listener acts only while it is 2.
     */
    private var mObserverType = 0
    /**
     * Equals end minus start plus one, so start 16 and end 31 give 16 columns.
     */
    private var mDisplayTicksCount = 0
    private var mCcType = 0//-1...all, 0...127
    /**
     * Distinct CC types found in the shown tick window, in first-seen order; each one gets its own
     * type button after the "all" button.
     */
    private var patternUsedCcTypes: MutableList<Int> = ArrayList()

    //display tick index, ccType 0..127
    private var ccViews: Array<Array<RelativeLayout?>> = arrayOf()

    /**
     * Drag state, reset on ACTION_DOWN, so one gesture never joins up with the previous one.
     */
    private var mLastSlideX = -1f
    /**
     * slide fills every tick between this value and the current tick, so a fast drag leaves no
     * gaps.
     */
    private var mLastSlideTick = -1//last tick reached by the slide, -1 when none
    private var mLastSlideValue = 127
    /**
     * Restores the settings from the arguments and sizes ccViews for the window before any view is
     * built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the arguments are absent, the field defaults apply: pattern -1, start and end 0.
        if (arguments != null) {
            mSequenceIndex = arguments?.getInt(SEQUENCE_INDEX) ?: -1
            mChannelIndex = arguments?.getInt(CHANNEL_INDEX) ?: -1
            mPatternIndex = arguments?.getInt(PATTERN_INDEX) ?: -1
            mPatternFillType = arguments?.getInt(PATTERN_FILL_TYPE) ?: Project.FILL_MODE_NONE
            mCcType = arguments?.getInt(CC_TYPE) ?: -1
            mDisplayStartTick = arguments?.getInt(DISPLAY_START_TICK) ?: 0
            mDisplayEndTick = arguments?.getInt(DISPLAY_END_TICK) ?: 0
        }


        // With end 0 and start 0 this gives one column; the count must be positive for the ccViews
        // allocation.
        mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
        // Holds one slot per displayed tick and per CC type 0..127, so a CC type above 127 cannot
        // be stored here.
        ccViews = Array(mDisplayTicksCount) { arrayOfNulls<RelativeLayout>(128) }

    }

    /**
     * Builds the dialog shell and looks up the pattern; the content views are filled later in
     * onStart.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mActivity = activity as MainActivity?

        mTickWidth = 1f
        // The dialog uses the DialogBottomTheme style, and its window is pinned to the bottom at
        // full width with wrap-content height.
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.DialogBottomTheme)
        val builder = AlertDialog.Builder(contextThemeWrapper)
        // Can be null if the activity or project is missing; later methods check for that and log
        // it.
        mPattern = mActivity?.mProject?.getPattern(mPatternIndex, mPatternFillType)
        mRootView = View.inflate(context, R.layout.dialog_fragment_pattern_cc, null)
        builder.setView(mRootView)
        val result = builder.create()
        if (result.window != null) {
            result.window?.attributes?.gravity = Gravity.BOTTOM
            result.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return result
    }

    /**
     * Runs the builders in this order because the type buttons need patternUsedCcTypes, and
     * initViews needs the root view that onCreateDialog inflated.
     */
    override fun onStart() {
        super.onStart()
        initUsedCcTypes()
        initCcInfoViews()
        initPatternInfoViews()
        initTypeSelectViews()
        initViews()
    }

    /**
     * Scans every tick in the window and collects each CC type once; it leaves the list unchanged
     * when the pattern is null.
     */
    private fun initUsedCcTypes() {
        if (mPattern != null) {
            patternUsedCcTypes = ArrayList()
            var i = mDisplayStartTick
            while (i <= mDisplayEndTick) {
                val tick = mPattern?.getTick(i)
                if (tick != null) {
                    for (n in 0 until tick.ccEvents.size) {
                        val cc = tick.ccEvents[n] as ProjectCc
                        if (!patternUsedCcTypes.contains(cc.type)) {
                            patternUsedCcTypes.add(cc.type)
                        }
                    }
                }
                // This break ends the loop on the last tick; the while condition alone would end
                // it as well.
                if (i == mDisplayEndTick){
                    break
                }
                i++
            }
        } else {
            Log.e("Northwind", "Northwind PatternCcDialogFragment::initUsedCcTypes mPattern is null mPatternIndex: $mPatternIndex, mPatternFillType: $mPatternFillType")
        }
    }

    /**
     * Binds the CC container, fills it, and defers the sizing until the container has been laid
     * out.
     */
    private fun initViews() {
        mCcMainLayout = mRootView?.findViewById<View>(R.id.ccLayout) as RelativeLayout?
        initCcLayout()
        // Arms the one-shot listener below.
        mObserverType = 2
        if (mCcMainLayout != null) {
            val vto = mCcMainLayout?.viewTreeObserver
            // On the first layout pass the width is known, so the listener removes itself and
            // calls refreshCcLayout to size and place every bar.
            vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (mObserverType == 2) {
                        Log.d("Northwind", "Northwind PatternCcDialogFragment::onGlobalLayout " + mObserverType
                                + ", width: " + (mCcMainLayout?.width ?: 0) + ", height "
                                + (mCcMainLayout?.height ?: 0))
                        if (mCcMainLayout != null) {
                            mCcMainLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        }
                        refreshCcLayout()
                    } else {
                        Log.d("Northwind", "Northwind PatternCcDialogFragment::onGlobalLayout already ended mObserverType: " + mObserverType
                                + ", width: " + (mCcMainLayout?.width ?: 0) + ", height: " + (mCcMainLayout?.height ?: 0))
                    }
                }
            })
        }
        // Every touch event, including ACTION_DOWN, goes to slide with coordinates local to the
        // container, and the listener consumes it by returning true.
        mCcMainLayout?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> v.performClick()
                // A new gesture forgets the last tick, so the down event only records a start
                // point and writes no value.
                MotionEvent.ACTION_DOWN -> {
                    mLastSlideTick = -1
                    mLastSlideX = -1f
                }
            }
            slide(event.x, event.y)
            true
        }
        mRootView?.findViewById<View>(R.id.okButton)?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * The title is the "control change messages" string for the "all" type (-1), the GM controller
     * name when the array covers the type, and otherwise the bare number.
     */
    private fun initCcInfoViews() {
        var ccName = "" + mCcType
        ccName = if (mCcType < 0) {
            getString(R.string.control_change_messages)
        } else {
            val cts = resources.getStringArray(R.array.gm_controllers)
            if (mCcType < cts.size) {
                cts[mCcType]
            } else {
                "" + mCcType//just the number
            }
        }
        val textView = mRootView?.findViewById<View>(R.id.titleTextView) as TextView?
        textView?.text = ccName
    }

    /**
     * Builds the subtitle as "sequence - n. channel", adding a drum title when one matches the
     * current CC type.
     */
    private fun initPatternInfoViews() {
        var sequenceName = ""
        var channelName = ""
        var patternName = ""

        val sequence = mActivity?.mProject?.getSequence(mSequenceIndex)
        if (sequence != null) {
            // The fallback name is numbered from the project's edit sequence index plus one, not
            // from mSequenceIndex.
            sequenceName = sequence.getDisplayName(getString(R.string.sequence_with_number, (mActivity?.mProject?.editSequenceIndex
                    ?: -1) + 1))
        }

        val channel = mActivity?.mProject?.getChannel(mChannelIndex)
        if (channel != null) {
            channelName = channel.getDisplayName(getString(R.string.channel_with_number, (mActivity?.mProject?.editChannelIndex ?: -1) + 1),
                    getString(R.string.drums))
            // Prefixes the channel name with the one-based edit channel number.
            channelName = getString(R.string.integer_with_dot_and_string, (mActivity?.mProject?.editChannelIndex
                    ?: -1) + 1, channelName)
        }

        patternName = sequenceName + " - " + channelName

        if (mCcType >= 0) {
            // The CC type number is used as a MIDI note to look up a drum; the subtitle is
            // extended only when a drum matches.
            val drum = EnumMidiDrum.getEnumMidiByMidiNote(mCcType)
            if (drum != null) {
                patternName += " - " + drum.DrumTitle
            }
        }


        val textView = mRootView?.findViewById<View>(R.id.subTitleTextView) as TextView?
        textView?.text = patternName
    }

    /**
     * Rebuilds the type button row from scratch, with button 0 for "all" and button i+1 for
     * patternUsedCcTypes[i].
     */
    private fun initTypeSelectViews() {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val ccs = resources.getStringArray(R.array.gm_controllers)
        val ccTypesLayout = mRootView?.findViewById<View>(R.id.ccTypesLayout) as ViewGroup?
        ccTypesLayout?.removeAllViews()
        // Starting at -1 adds the "all" button ahead of the used types.
        for (i in -1 until patternUsedCcTypes.size) {
            val fCcType = if (i >= 0) patternUsedCcTypes[i] else -1
            val ccButton = inflater.inflate(R.layout.dialog_fragment_pattern_cc_type, ccTypesLayout, false) as Button
            // A tap selects the type, then refreshes the title, the bars and the button selection.
            ccButton.setOnClickListener {
                mCcType = fCcType
                initCcInfoViews()
                refreshCcLayout()
                refreshTypeSelectViewsInfo()
            }
            // A long press clears the events of that type, or all CC events for "all", and
            // rebuilds the bars; the button row and patternUsedCcTypes are left unchanged.
            ccButton.setOnLongClickListener {
                if (fCcType < 0) mPattern?.clearCcEvents() else mPattern?.clearCcEvents(fCcType)
                Log.d("Northwind", "Northwind PatternCcDialogFragment::initTypeSelectViews clear events fCcType: $fCcType")
                initCcLayout()
                refreshCcLayout()
                true
            }

            // A type with a controller name is shown as, for example, "7." followed by the name,
            // through integer_with_dot_and_string.
            var ccTypeLabel = "" + if (fCcType >= 0) fCcType else getString(R.string.all)
            if (fCcType >= 0 && fCcType < ccs.size) {
                ccTypeLabel = getString(R.string.integer_with_dot_and_string, fCcType, ccs[fCcType])
            }


            ccButton.text = ccTypeLabel

            ccTypesLayout?.addView(ccButton)
        }

        refreshTypeSelectViewsInfo()
    }

    /**
     * Marks as selected only the button whose type equals mCcType, using the same i+1 child
     * mapping as initTypeSelectViews.
     */
    private fun refreshTypeSelectViewsInfo() {
        val ccTypesLayout = mRootView?.findViewById<View>(R.id.ccTypesLayout) as ViewGroup?
        for (i in -1 until patternUsedCcTypes.size) {
            val ccButtonIndex = i + 1
            val fCcType = if (i >= 0) patternUsedCcTypes[i] else -1
            // Guards against the button row holding fewer children than the list.
            if (ccButtonIndex < (ccTypesLayout?.childCount ?: 0)) {
                ccTypesLayout?.getChildAt(ccButtonIndex)?.let { it.isSelected = fCcType == mCcType }
            }
        }
    }

    /**
     * Drops all bar views and creates bars only for the events that the current type filter shows.
     */
    private fun initCcLayout() {
        mCcMainLayout?.removeAllViews()
        // A new table is needed, because refreshCcLayout creates a bar wherever a slot is null.
        ccViews = Array(mDisplayTicksCount) { arrayOfNulls<RelativeLayout>(128) }
        val patternTicksCount = mPattern?.ticksCount ?: 0

        if (mPattern != null) {
            // The loop runs from mDisplayStartTick to mDisplayEndTick, stopping early at the
            // pattern's last tick. Display indices are shifted by the same start.
            for (patternTickIndex in mDisplayStartTick..minOf(mDisplayEndTick, patternTicksCount - 1)) {
                val tick = mPattern?.getTick(patternTickIndex)
                if (tick != null) {
                    for (ccEventListIndex in 0 until tick.ccEvents.size) {
                        val cc = tick.ccEvents[ccEventListIndex] as ProjectCc
                        // A type of -1 matches every CC event.
                        if (cc.type == mCcType || mCcType == -1) {
                            addCcLayout(patternTickIndex - mDisplayStartTick, cc.type)
                            refreshCcLayout(patternTickIndex, patternTickIndex - mDisplayStartTick, cc.type, cc.value)
                        }
                    }
                } else {
                    Log.d("Northwind", "Northwind PatternCcDialogFragment::refreshNotesLayout tick is null mSequenceIndex: $mSequenceIndex, mChannelIndex: $mChannelIndex, tickIndex: $patternTickIndex, patternTicksCount(): ${mPattern?.ticksCount ?: 0} ")
                }
            }
        } else {
            Log.e("Northwind", "Northwind PatternCcDialogFragment::initCcLayout mPattern is null mPatternIndex: $mPatternIndex, mPatternFillType: $mPatternFillType")
        }
    }

    /**
     * Inflates one bar for a display tick and CC type, records it in ccViews and adds it to the
     * container.
     */
    private fun addCcLayout(tickIndex: Int, ccType: Int) {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val valueLayout = inflater.inflate(R.layout.dialog_fragment_pattern_cc_cc, mCcMainLayout, false) as RelativeLayout
        ccViews[tickIndex][ccType] = valueLayout
        val coloredView = valueLayout.findViewById<RelativeLayout>(R.id.valueLayout)

        // The bar colour is picked from the scale-mode colours by CC type modulo their count, so
        // types that many steps apart share a colour.
        val color2 = Color.parseColor(MusicScaleToolEnumModes.values()[ccType%MusicScaleToolEnumModes.values().size].color)
        val color = ColorUtils.setAlphaComponent(color2, 255)
        // The vertical gradient runs base, then base lightened by 0.25, then base.
        val color3 = MyColorUtils.lighten(color, 0.25f)
        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(color, color3, color))
        coloredView.background = gradientDrawable
        gradientDrawable.cornerRadius = 2f
        // Draws a 1dp stroke, rounded to whole pixels, in half-transparent black.
        gradientDrawable.setStroke((1f * resources.displayMetrics.density + 0.5f).toInt(),
                MyColorUtils.setAlpha(Color.BLACK, 0.5f))
        mCcMainLayout?.addView(valueLayout)
    }

    /**
     * Recomputes the tick width from the current container width, then repositions every CC bar in
     * the window and shows the empty-state text when no events were found.
     */
    private fun refreshCcLayout() {
        if (activity == null || mPattern == null) {
            return
        }
        // For example, a width of 960 with 96 columns gives 10 pixels per tick.
        mTickWidth = (mCcMainLayout?.width?.toFloat() ?: 0f) / mDisplayTicksCount//mDisplayEndTick - mDisplayStartTick + 1
        val sequenceIndex = mActivity?.mProject?.editSequenceIndex ?: -1

        var ccCount = 0
        // Returns early, leaving the bars unchanged, when the project's edit sequence cannot be
        // found.
        if (mActivity?.mProject == null || mActivity?.mProject?.getSequence(sequenceIndex) == null) {
            return
        }

        for (patternTickIndex in mDisplayStartTick..minOf(mDisplayEndTick, (mPattern?.ticksCount ?: 0) - 1)) {
            val tick = mPattern?.getTick(patternTickIndex)
            if (tick != null) {

                for (ccEventListIndex in 0 until tick.ccEvents.size) {
                    val cc = tick.ccEvents[ccEventListIndex] as ProjectCc
                    // Refreshes events of every type and creates missing bars; the visibility rule
                    // in the overload hides the types that are not selected.
                    refreshCcLayout(patternTickIndex, patternTickIndex - mDisplayStartTick, cc.type, cc.value)
                    ccCount++
                }
            } else {
                Log.d("Northwind", "Northwind PatternCcDialogFragment::refreshNotesLayout tick is null sequenceIndex $sequenceIndex, channelIndex: \$channelIndex, tickIndex: $patternTickIndex, patternTicksCount(): ${mPattern?.ticksCount ?: 0}")
            }
        }



        // The count includes hidden types, so the empty text shows only when the window holds no
        // CC events at all.
        val noNoteTextView: TextView? = mRootView?.findViewById<View>(R.id.noNoteTextView) as TextView?
        noNoteTextView?.visibility = if (ccCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Creates the bar if needed, then sets its visibility, left margin, width and top padding from
     * the value.
     */
    private fun refreshCcLayout(patternTickIndex: Int, displayTickIndex: Int, ccType: Int, ccValue: Int) {
        val tickIndex = patternTickIndex - mDisplayStartTick
        // Lazily creates bars for events added by slide.
        if (ccViews[displayTickIndex][ccType] == null) {
            addCcLayout(displayTickIndex, ccType)
        }
        val ccLayout = ccViews[displayTickIndex][ccType]
        // Shown when the type is selected or when "all" (-1) is active.
        ccLayout?.visibility = if (ccType == mCcType || mCcType < 0) View.VISIBLE else View.GONE
        val layoutParams = ccLayout?.layoutParams as RelativeLayout.LayoutParams?
        if (layoutParams != null) {
            // Each visible tick shifts right by one tick width, so the bar's left edge marks where
            // the tick starts. The offset comes from patternTickIndex minus mDisplayStartTick, so
            // display index 0, which is pattern tick start, lands at the left edge.
            layoutParams.setMargins((tickIndex * mTickWidth).toInt(), 0, 0, 0)
            // Each bar spans twelve tick widths, so neighbouring bars overlap; with a 10-pixel
            // tick it is 120 pixels wide.
            layoutParams.width = (12 * mTickWidth).toInt()
            if (layoutParams.width.toFloat() < 3f * mTickWidth) {
                layoutParams.width = (3 * mTickWidth.toInt())
            }
            ccLayout?.layoutParams = layoutParams
            ccLayout?.minimumWidth = layoutParams.width
        }
        // Top padding grows as the value falls: with a height of 254, value 127 gives 0, value 63
        // gives 128 and value 0 gives 254.
        val paddingTop = (mCcMainLayout?.height ?: 0) * (127 - ccValue) / 127
        ccLayout?.setPadding(0, paddingTop, 0, 0)
    }

    /**
     * Converts a touch point to a tick and a 0..127 value and writes that value over the ticks
     * from the last drag position to this one.
     */
    fun slide(x: Float, y: Float) {
        var x = x
        // Snaps touches near the left edge to x = 0, so the first tick is easy to reach; the width
        // divided by 25 is integer division, so 960 gives 38.
        if (x < (mCcMainLayout?.width ?: 0) / 25) {
            x = 0f
        }
        // Maps y from the top (127) to the bottom (0) and clamps it; with a height of 254, y = 127
        // gives 63.
        var ccValue = (127.0 - y * 127.0 / (mCcMainLayout?.height ?: 0)).toInt()
        if (ccValue < 0) {
            ccValue = 0
        }
        if (ccValue > 127) {
            ccValue = 127
        }
        // x is divided by mTickWidth and offset by mDisplayStartTick, which gives a pattern tick
        // index. For example, with width 960, 96 display ticks and start 0, x = 150 gives tick 15.
        // A drag past the right edge stops at the last displayed tick.
        val slidePosTick = minOf((x / mTickWidth).toInt() + mDisplayStartTick, mDisplayEndTick)

        // Needs a previous point in the same gesture, so nothing is written on ACTION_DOWN.
        if (mLastSlideTick >= 0) {
            // Equal ticks take this branch and write only that tick.
            if (mLastSlideTick <= slidePosTick) {
                var slidei = mLastSlideTick
                while (slidei <= slidePosTick) {
                    setTickValue(slidei, mCcType, ccValue)
                    slidei++
                }
            } else if (mLastSlideTick >= slidePosTick) {
                var slidei = mLastSlideTick
                while (slidei >= slidePosTick) {
                    setTickValue(slidei, mCcType, ccValue)
                    slidei--
                }
            }
        }
        // The current point becomes the start of the next segment.
        mLastSlideTick = slidePosTick
        mLastSlideValue = ccValue
        mLastSlideX = x
    }

    /**
     * Writes one CC value into the pattern and moves its bar; it does nothing while "all" is
     * selected, because a concrete type is required.
     */
    private fun setTickValue(tickIndex: Int, ccType: Int, ccValue: Int) {
        if (ccType < 0 || mPattern == null) {
            return
        }
        val tick = mPattern?.getTick(tickIndex)
        if (tick != null) {
            // What addCc does when the tick already holds this CC type is decided in ProjectTick.
            tick.addCc(ccType, ccValue)
            // The display index is the pattern tick index shifted by mDisplayStartTick, as in the
            // overload's other callers.
            refreshCcLayout(tickIndex, tickIndex - mDisplayStartTick, ccType, ccValue)
        }
    }

    /**
     * The argument keys are shared by newInstance and onCreate; TAG is the public fragment tag.
     */
    companion object {
        const val TAG = "pattern_cc_dialog_fragment"
        private const val SEQUENCE_INDEX = "sequenceIndex"
        private const val CHANNEL_INDEX = "channelIndex"
        private const val PATTERN_INDEX = "patternIndex"
        private const val PATTERN_FILL_TYPE = "patternFillType"
        private const val CC_TYPE = "ccType"
        private const val DISPLAY_START_TICK = "displayStartTick"
        private const val DISPLAY_END_TICK = "displayEndTick"


        /**
         * Packs all settings into the argument bundle, so they come back when the fragment is
         * recreated.
         */
        fun newInstance(sequenceIndex: Int, channelIndex: Int, patternIndex: Int,
                        fillType: Int, ccType: Int, displayStartTick: Int,
                        displayEndTick: Int): PatternCcDialogFragment {
            val fragment = PatternCcDialogFragment()
            val args = Bundle()
            args.putInt(SEQUENCE_INDEX, sequenceIndex)
            args.putInt(CHANNEL_INDEX, channelIndex)
            args.putInt(PATTERN_INDEX, patternIndex)
            args.putInt(PATTERN_FILL_TYPE, fillType)
            args.putInt(CC_TYPE, ccType)
            args.putInt(DISPLAY_START_TICK, displayStartTick)
            args.putInt(DISPLAY_END_TICK, displayEndTick)
            fragment.arguments = args
            return fragment
        }
    }
}

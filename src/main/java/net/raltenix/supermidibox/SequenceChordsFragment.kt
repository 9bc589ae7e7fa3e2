/*
 * Shows the chords of one project sequence on a horizontal tick timeline and lets the user add,
 * select and delete chords there. Creating the view builds the bar selector first, which fixes the
 * displayed tick range. After that, a chain of global-layout callbacks, tracked by mObserverType,
 * sizes the chord row from the measured width and draws the beat and quantize lines. Tapping the
 * row snaps the touch to the quantize grid, adds a chord and re-fills every channel's pattern.
 * Selecting a chord marks its button and swaps a SequenceChordFragment for that tick into
 * chordFragmentContainer.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.raltenix.androidmusicscaletool.MusicScaleTool
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.project.ProjectSequence
import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class SequenceChordsFragment : Fragment() {

    private var mActivity: MainActivity? = null

    private var mChordsMainLayout: RelativeLayout? = null
    private var mChordsLayout: RelativeLayout? = null
    private var mTimeLinesLayout: RelativeLayout? = null
    private var mTimeSignatureLayout: RelativeLayout? = null
    private var mTickProgressBar: ProgressBar? = null
    private var mBarsLayout: LinearLayout? = null
    /**
     * Left offset in whole pixels reserved for the label column; every x position and tick
     * calculation adds or subtracts it.
     */
    private var mNoteLabelWidth: Float = 0f

    private var mNoNoteFoundButton : TextView? = null

    private var mSequenceIndex = -1

    private var mFillType = Project.FILL_MODE_NONE

    private var selectedBar = 0
    /**
     * Index of the bar shown on its own, or -1 when the whole pattern is displayed.
     */
    private var mSelectedBarIndex = -1
    /**
     * Tick window drawn by the chord row; calculateTickToDisplay sets it, and loops run from the
     * start tick up to, but not including, the end tick.
     */
    private var mDisplayStartTick = 0
    private var mDisplayEndTick = 0
    private var mDisplayTicksCount = 0
    private var mRowsLabelsLayouts = arrayOf<TextView?>()
    /**
     * Child index in mChordsLayout of the selected chord button; child 0 is the empty label, so a
     * chord's position is its order in the window plus one, and -1 means none.
     */
    private var mSelectedChordLayoutPosition = -1
    private var mSelectedChordTick = -1

    /**
     * Pixels per tick; this is 1 until the first layout pass gives a real width.
     */
    private var mTickWidth = 0f

    /**
     * Share of the progress bar, in percent, that one displayed tick covers.
     */
    private var mTickPercent = 0f

    private var mMenu: Menu? = null

    private var mSequence: ProjectSequence? = null

    /**
     * Number of chord buttons built by the last initChordsViews; zero decides whether the no-note
     * button shows.
     */
    private var mTotalChordsCpt = 0

    /**
     * Layout-listener state: 2 waits for the first layout to run initChordsMainLayout, 1 waits for
     * the next to draw the lines, and the line listener then lowers it to -1; any other value only
     * logs.
     */
    private var mObserverType = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast needs a MainActivity host; mActivity stays null until onCreate.
        mActivity = activity as MainActivity?

        arguments?.let {
            mSequenceIndex = it.getInt(ARG_SEQUENCE_INDEX)
            mFillType = it.getInt(ARG_FILL_TYPE)
            // Resolves the sequence from the host's project, so mSequence stays null if the
            // project is missing at this point.
            mSequence = mActivity?.mProject?.getSequence(mSequenceIndex)
        }

        // The dimension is truncated to whole pixels, so the chord margins and touch maths use the
        // same integer offset.
        mNoteLabelWidth = resources.getDimension(R.dimen.pattern_note_label_width).toInt().toFloat()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        setHasOptionsMenu(true)

        mActivity = activity as MainActivity?

        selectedBar = -1
        // Placeholder scales that are kept until initChordsMainLayout divides the measured width
        // by the tick count.
        mTickWidth = 1f;
        mTickPercent = 1f
        mRowsLabelsLayouts = arrayOfNulls(128)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_sequence_chords, container, false)

        mChordsMainLayout = view.findViewById(R.id.chordsMainLayout)
        mChordsLayout = view.findViewById(R.id.chordsLayout)
        mTimeLinesLayout = view.findViewById(R.id.timeLinesLayout)
        mTimeSignatureLayout = view.findViewById(R.id.timeSignatureLayout)
        mTickProgressBar = view.findViewById(R.id.tickProgressBar)
        mBarsLayout = view.findViewById(R.id.barsLayout)
        mNoNoteFoundButton = view.findViewById(R.id.noNoteFoundButton)

        // For a channel whose type is 1, the button opens the add-notes dialog; otherwise it pops
        // the back stack and leaves this screen.
        mNoNoteFoundButton?.setOnClickListener (object: View.OnClickListener {
            override fun onClick(view: View) {

                val channel = if ((mActivity != null) && (mActivity?.mProject != null)) {
                    mActivity?.mProject!!.getChannel(mActivity!!.mProject.editChannelIndex)
                } else {
                    null
                }

                if ((channel != null) && (channel.type == 1)) {

                    val fragmentManager  =  mActivity?.supportFragmentManager
                    val patternAddNotesDialogFragment = PatternAddNotesDialogFragment.newInstance()
                    // The dialog is only shown when the activity's fragment manager exists;
                    // otherwise the click handler returns.
                    patternAddNotesDialogFragment.show(fragmentManager ?: return, "pattern_add_notes_dialog_fragment")

                } else {

                    if (mActivity != null) {

                        val fragmentManager = mActivity?.supportFragmentManager
                        fragmentManager?.popBackStack()

                    }

                }

            }
        })

        // Width is 0 until the layout is measured, so building the chord row waits for the first
        // global layout.
        mObserverType = 2
        if (mChordsMainLayout != null) {
            mChordsMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (mObserverType == 2) {
                        if (mChordsMainLayout != null) {
                            if (mChordsMainLayout!!.viewTreeObserver != null) {
                                // The listener removes itself before building, so later layouts do
                                // not rebuild the row.
                                mChordsMainLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            }
                        }
                        initChordsMainLayout()
                    } else {
                        Log.d("Volcano", "Volcano SequenceChordsFragment::onGlobalLayout already ended " + mObserverType
                                + ", width: " + (mChordsMainLayout?.width ?: 0)
                                + ", height: " + (mChordsMainLayout?.height ?: 0))
                    }
                }
            })
        }

        // Runs before the layout callback and, through setSelectedBar, sets mDisplayTicksCount,
        // which initChordsMainLayout divides by.
        refreshBarsLayout()


        return view
    }

    override fun onStart() {
        super.onStart()

        // Asks the activity layout helper to show the pattern selector while this fragment is
        // started.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, true)

    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequence_chords, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
        // Sets delete visibility at once, because the selection may exist before the menu is
        // inflated.
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_delete_selected_chord -> {
                // Removes the chord at the selected tick, clears the selection, re-fills the
                // channel patterns and rebuilds the buttons, in that order, so no button keeps
                // pointing at the deleted chord.
                mSequence?.removeChord(mSelectedChordTick, mFillType)
                setSelectedChord(-1, -1, mFillType)
                chordsUpdated()
                initChordsViews()
            }

        }

        return super.onOptionsItemSelected(item)
    }

    private fun refreshMenu() {

        if (mMenu != null) {

            val deleteChordMenu = mMenu?.findItem(R.id.action_delete_selected_chord)
            // Delete is offered only while a chord tick is selected, since -1 means no selection.
            deleteChordMenu?.isVisible = mSelectedChordTick >= 0

        }

    }

    /**
     * Rebuilds everything for the current project state; the tick window is recalculated first
     * because the chord views and bar markers read it.
     */
    fun refreshAll() {

        calculateTickToDisplay()
        initChordsViews()
        refreshMenu()

        refreshBarsLayout()

    }

    /**
     * Reads the project's edit sequence and channel, falling back to -1 when there is no activity
     * or project, and delegates.
     */
    private fun initChordsMainLayout() {

        val sequenceIndex = if (mActivity != null) {

            mActivity?.mProject?.editSequenceIndex ?: -1

        } else {

            -1

        }

        val channelIndex = if (mActivity != null) {

            mActivity?.mProject?.editChannelIndex ?: -1

        } else {

            -1

        }

        initChordsMainLayout(sequenceIndex, channelIndex)


    }

    /**
     * Builds the chord row once the main layout has a width. It returns early when the activity,
     * sequence or pattern is missing, and then tick sizes, chord buttons, the touch handler,
     * no-note button visibility and the second layout listener are left as they were.
     */
    private fun initChordsMainLayout(sequenceIndex: Int, channelIndex: Int) {

        val channel = if ((mActivity != null) && (mActivity?.mProject != null)) {

            mActivity!!.mProject.getChannel(mActivity!!.mProject.editChannelIndex)

        } else {

            null

        }

        // A null channel counts as a note channel.
        val isNoteChannel = ((channel == null) || (channel.type != 1))


        if (mActivity == null) {
            return
        }

        if (mChordsLayout == null) {
            return
        }

        mChordsLayout?.removeAllViews()
        // Reset along with the chord views so no label reference outlives the removed children.
        mRowsLabelsLayouts = arrayOfNulls(128)

        if ((mActivity == null) || (mActivity?.mProject == null) ||
            (mActivity?.mProject?.getSequence(sequenceIndex) == null) ||
            (mActivity?.mProject?.getPattern(sequenceIndex, channelIndex, mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE) == null)) {
            return
        }

        // Example: width 1080, label 80 and a 96-tick window give about 10.42 px per tick and 1.04
        // percent per tick.
        mTickWidth = ((mChordsMainLayout?.width?.toFloat() ?: 0f) - mNoteLabelWidth) / mDisplayTicksCount
        mTickPercent = 100f / mDisplayTicksCount

        initChordsViews()


        // Returns true for every event so the row keeps receiving the gesture until ACTION_UP,
        // which is the only action that adds a chord.
        mChordsLayout?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {

                    addChord(event.x.toInt())

                    view.performClick()
                    return true
                }

                return true
            }
        })


        if (!isNoteChannel) {

            // When the channel is not a note channel, a non-empty drumNotesToDisplay list hides
            // the button even if no chords are shown.
            if (mActivity!!.mProject.drumNotesToDisplay.size > 0) {
                mNoNoteFoundButton?.visibility = View.GONE
            } else {
                mNoNoteFoundButton?.visibility = if (mTotalChordsCpt == 0) View.VISIBLE else View.GONE
            }

        } else {

            mNoNoteFoundButton?.visibility = if (mTotalChordsCpt == 0) View.VISIBLE else View.GONE

        }

        // The lines need the chord row height from the next layout pass, so a second one-shot
        // listener is registered.
        mObserverType = 1
        if (mChordsMainLayout != null) {
            if (mChordsMainLayout!!.viewTreeObserver != null) {
                mChordsMainLayout!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (mObserverType == 1) {
                            // The state is lowered before the redraw and again after it, so a
                            // layout raised during the redraw takes the logging branch.
                            mObserverType--
                            if (mChordsMainLayout != null) {
                                if (mChordsMainLayout!!.viewTreeObserver != null) {
                                    mChordsMainLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                }
                            }
                            refreshLinesLayout()
                            refreshTickLayout()
                            mObserverType--
                        } else {
                            Log.d("Volcano", "Volcano SequenceChordsFragment::onGlobalLayout already ended " + mObserverType
                                    + ", width: " + (mChordsMainLayout?.width ?: 0)
                                    + ", height: " + (mChordsMainLayout?.height ?: 0))
                        }
                    }
                })
            }
        }

    }

    /**
     * Rebuilds the chord row from scratch: one empty label at child 0, then one button per chord
     * in tick order, placed by left margin. It needs mActivity and an inflater; the selection is
     * re-applied at the end, which also replaces the chord detail fragment.
     */
    fun initChordsViews() {
        val activity = mActivity ?: return
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        if (inflater != null) {

            mChordsLayout?.removeAllViews()

            mTotalChordsCpt = 0

            var firstChordTick = -1

            // Add empty left label
            val labelView = inflater.inflate(R.layout.fragment_pattern_row_label, mChordsLayout, false) as TextView
            mChordsLayout?.addView(labelView)

            var tick = mDisplayStartTick

            // Scans every tick in the window and asks the sequence for a chord, so the cost grows
            // with the window length.
            while (tick < mDisplayEndTick) {

                val chord = mSequence?.getChord(tick, mFillType)

                if (chord != null) {

                    val rowLabelView = inflater.inflate(R.layout.fragment_sequence_chords_chord, mChordsLayout, false) as Button
                    if (firstChordTick == -1) {
                        firstChordTick = tick
                    }

                    val deltaTick = tick - mDisplayStartTick

                    val layoutParams = rowLabelView.layoutParams as (RelativeLayout.LayoutParams)
                    // Example: with 10 px per tick, an 80 px label and a chord 24 ticks after the
                    // window start, the button's left margin is 320 px.
                    layoutParams.setMargins((deltaTick * mTickWidth + mNoteLabelWidth).toInt(), 0, 0, 0)
                    rowLabelView.layoutParams = layoutParams
                    // Temporary text; refreshChordsViewsInfo replaces it with the note and scale
                    // label.
                    rowLabelView.text = getString(R.string.strings_space_separator, tick.toString(), chord.root.toString())

                    mChordsLayout?.addView(rowLabelView)

                    // Copied into vals so each click listener keeps its own position and tick
                    // instead of the changing loop values.
                    val chordIndex = mTotalChordsCpt
                    val tickIndex = tick
                    rowLabelView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Adds one so the position skips the label at child 0.
                            setSelectedChord(chordIndex + 1, tickIndex, mFillType)
                        }
                    })

                    mTotalChordsCpt++

                }

                tick++

            }


            refreshChordsViewsInfo()
            setSelectedChord(mSelectedChordLayoutPosition, mSelectedChordTick, mFillType)

        }

    }

    /**
     * Relabels the chord buttons by walking the window in the same tick order as initChordsViews,
     * so the nth chord found is child n+1.
     */
    fun refreshChordsViewsInfo() {

        if (mActivity == null) {
            return
        }

        var chordIndex = 0
        var tick = mDisplayStartTick

        while (tick < mDisplayEndTick) {

            val chord = mSequence?.getChord(tick, mFillType)

            if (chord != null) {
                val button = mChordsLayout?.getChildAt(chordIndex + 1 /* + 1 to ignore label */) as Button?

                if (button != null) {
                    // Fallback label is the root's note title plus "?"; root % 12 selects the
                    // pitch class, so roots 2, 14 and 62 get the same title.
                    var label = MusicScaleToolEnumNote.values()[chord.root % 12].title + "?"
                    val scales = MusicScaleTool.getScales(chord.intervalsBoolean)
                    if (scales.size > 0) {
                        // When any scale matches the chord's interval set, the first one's short
                        // template is formatted with the note title.
                        label = String.format(scales[0].templateLabelShort, MusicScaleToolEnumNote.values()[chord.root % 12].title)
                    }
                    button.text = label
                }

                chordIndex++
            }

            tick++

        }


    }

    /**
     * Moves the selected state from the old child to the new one, only when each index is inside
     * the current child count, then refreshes the menu. It always replaces the chord detail
     * fragment for the given tick, including -1.
     */
    private fun setSelectedChord(layoutPosition: Int, tick: Int, fillType: Int) {

        // The old index may point past a rebuilt row, hence the bounds check before clearing it.
        if ((mSelectedChordLayoutPosition >= 0) && (mSelectedChordLayoutPosition < (mChordsLayout?.childCount ?: 0))) {
            val childView = mChordsLayout?.getChildAt(mSelectedChordLayoutPosition)
            childView?.isSelected = false
        }

        mSelectedChordLayoutPosition = layoutPosition
        mSelectedChordTick = tick

        if ((mSelectedChordLayoutPosition >= 0) && (mSelectedChordLayoutPosition < (mChordsLayout?.childCount ?: 0))) {
            val childView = mChordsLayout?.getChildAt(mSelectedChordLayoutPosition)
            childView?.isSelected = true
        }

        refreshMenu()


        val fragmentTransaction = mActivity?.supportFragmentManager?.beginTransaction()
        // Fade in on enter and fade out on pop; no animation is set for exit or pop-enter.
        fragmentTransaction?.setCustomAnimations(R.anim.fade_in, 0, 0, R.anim.fade_out)

        fragmentTransaction?.replace(
            R.id.chordFragmentContainer,
            SequenceChordFragment.newInstance(mSequenceIndex, mSelectedChordTick, fillType),
            "sequence_chord_fragment"
        )?.commit()



    }



    /**
     * Clears the time lines and redraws the beat markers and the quantize grid from the current
     * width.
     */
    fun refreshLinesLayout() {
        mTimeLinesLayout?.removeAllViews()
        refreshDenominatorLinesLayout()
        refreshQuantizeLayout()
    }

    /**
     * Draws one marker per beat across the chord width, marking the first beat of each bar as
     * selected. It returns and logs when the sequence or the channel-0 pattern is missing.
     */
    private fun refreshDenominatorLinesLayout() {

        if (mActivity == null) {
            return
        }

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        if (inflater == null) {
            return
        }

        val sequenceIndex = mActivity?.mProject?.editSequenceIndex ?: -1
        val channelIndex = if (mActivity?.mProject != null) {
            mActivity?.mProject?.editChannelIndex ?: -1
        } else {
            -1
        }
        val sequence = mActivity?.mProject?.getSequence(sequenceIndex)

        mTimeSignatureLayout?.removeAllViews()

        if (sequence == null) {
            Log.d("Volcano", "Volcano SequenceChordsFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=" + sequenceIndex + " channel=" + channelIndex)
            return
        }

        val pattern = if (mActivity?.mProject != null) {
            mActivity?.mProject?.getPattern(sequenceIndex, 0, mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE)
        } else {
            null
        }

        if (pattern == null) {
            Log.d("Volcano", "Volcano SequenceChordsFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=" + sequenceIndex + " channel=" + channelIndex)
            return
        }

        // Integer maths that yields the numerator, the beats in one bar; across all bars it is
        // multiplied by the bar count, so 3/4 over 4 bars draws 12 markers.
        var denominatorCount = sequence.timeSignatureDenominator * sequence.timeSignatureNumerator / sequence.timeSignatureDenominator

        if (mSelectedBarIndex < 0) {
            denominatorCount *= sequence.numberOfBars
        }

        val denominatorQuantize = sequence.timeSignatureNumerator

        val denominatorWidth = (mChordsMainLayout!!.width - mNoteLabelWidth) / denominatorCount

        // Convert dip to pixels
        val dip = mActivity!!.resources.getDimension(R.dimen.pattern_denominator_margin_start)
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            mActivity!!.resources.displayMetrics
        )

        for (cpt in 0 until denominatorCount) {

            val denominatorView = inflater.inflate(R.layout.fragment_pattern_denominator, mTimeSignatureLayout, false)
            val layoutParams = denominatorView.layoutParams as (RelativeLayout.LayoutParams)
            layoutParams.setMargins((cpt * denominatorWidth + mNoteLabelWidth + margin).toInt(), 0, 0, 0)
            denominatorView.layoutParams = layoutParams
            // With 3 beats per bar, markers 0, 3, 6 and 9 are selected, one at each bar start.
            if (cpt % denominatorQuantize == 0) {
                denominatorView.isSelected = true
            }
            mTimeSignatureLayout?.addView(denominatorView)

        }

    }

    /**
     * Draws the quantize grid as thin 2 px lines, widening to 5 px at each bar start, each as tall
     * as the chord row.
     */
    private fun refreshQuantizeLayout() {

        if (activity == null) {
            return
        }

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        if (inflater == null) {
            return
        }


        val sequenceIndex = mActivity?.mProject?.editSequenceIndex ?: -1
        val channelIndex = if (mActivity?.mProject != null) {
            mActivity?.mProject?.editChannelIndex ?: -1
        } else {
            -1
        }
        val sequence = mActivity?.mProject?.getSequence(sequenceIndex)
        val channel = mActivity?.mProject?.getChannel(channelIndex)

        if ((sequence == null) || (channel == null)) {
            Log.d("Volcano", "Volcano SequenceChordsFragment::refreshQuantizeLayout sequence is null sequenceIndex=" + sequenceIndex + " channel=" + channel)
            return
        }

        val pattern = if (mActivity?.mProject != null) {
            mActivity?.mProject?.getPattern(sequenceIndex, 0, mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE)
        } else {
            null
        }

        if (pattern == null) {
            Log.d("Volcano", "Volcano SequenceChordsFragment::refreshNotesLayout pattern is null sequenceIndex=" + sequenceIndex + " channel=" + channel)
            return
        }

        // Lines per bar are quantize × numerator / denominator; quantize 16 in 3/4 gives 12 per
        // bar, or 48 over four bars.
        var quantizeCount = mActivity!!.mProject.quantize * sequence.timeSignatureNumerator / sequence.timeSignatureDenominator

        if (mSelectedBarIndex < 0) {
            quantizeCount *= sequence.numberOfBars
        }

        val quantizeWidth = (mChordsMainLayout!!.width - mNoteLabelWidth) / quantizeCount

        for (cpt in 0 until quantizeCount) {

            val quantizeView = inflater.inflate(R.layout.fragment_pattern_quantize_line, mTimeLinesLayout, false)
            val layoutParams = quantizeView.layoutParams as (RelativeLayout.LayoutParams)
            layoutParams.setMargins((cpt * quantizeWidth + mNoteLabelWidth).toInt(), 0, 0, 0)
            layoutParams.width = 2

            // Uses the per-bar count, not quantizeCount, so the wide lines fall at bar starts even
            // when all bars are shown.
            if (cpt % (mActivity!!.mProject.quantize * sequence.timeSignatureNumerator / sequence.timeSignatureDenominator) == 0) {
                layoutParams.width = 5
            }

            // Takes the chord row height, which is only non-zero after layout, so this runs from
            // the layout callback or later.
            layoutParams.height = mChordsLayout?.height ?: 0

            quantizeView.layoutParams = layoutParams
            mTimeLinesLayout?.addView(quantizeView)

        }

    }


    /**
     * Converts a playback tick to progress-bar percent within the window; e.g. a 96-tick window
     * starting at 0 puts tick 48 at 50.
     */
    fun refreshTickLayoutPosition(tick: Int) {
        val x = Math.round((tick - mDisplayStartTick) * mTickPercent)
        if (mTickProgressBar != null) {
            if (mTickProgressBar != null) {
                mTickProgressBar?.progress = x
            }
        }
    }

    private fun refreshTickLayout() {
    }


    /**
     * Builds the bar selector: child 0 is "ALL", followed by one view per bar numbered from 1. It
     * returns without building when the activity, inflater or pattern is missing.
     */
    private fun refreshBarsLayout() {

        if (activity == null) {
            return
        }

        if (mBarsLayout == null) {
            return
        }

        mBarsLayout?.removeAllViews()

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        val sequenceIndex = mActivity?.mProject?.editSequenceIndex ?: -1
        val channelIndex = if (mActivity?.mProject != null) {
            mActivity?.mProject?.editChannelIndex ?: -1
        } else {
            -1
        }
        val pattern = if (mActivity?.mProject != null) {
            mActivity?.mProject?.getPattern(sequenceIndex, channelIndex, mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE)
        } else {
            null
        }

        if (inflater == null) {
            return
        }

        if (pattern == null) {
            return
        }

        // Add "ALL" view
        var barView = inflater.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false) as ViewGroup
        barView.findViewById<TextView>(R.id.text).text = getString(R.string.all)
        mBarsLayout?.addView(barView)

        for (barIndex in 0 until pattern.numberOfBars) {

            barView = inflater.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false) as ViewGroup
            barView.findViewById<TextView>(R.id.text).text = getString(R.string.integer_to_string, barIndex + 1)
            mBarsLayout?.addView(barView)

        }

        for (cpt in 0 until mBarsLayout!!.childCount) {

            // Child cpt maps to bar cpt-1, so the "ALL" child selects -1, meaning the whole
            // pattern.
            val barIndex = cpt - 1

            mBarsLayout?.getChildAt(cpt)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    setSelectedBar(barIndex, true)
                }
            })

        }

        // Re-applies the stored bar without redrawing the chord row, because that waits for the
        // layout pass.
        setSelectedBar(mSelectedBarIndex, false)


    }

    /**
     * Clears every bar marker, marks child barIndex+1 (child 0 for -1), stores the index and
     * recalculates the tick window. Chords and lines are rebuilt only when refreshNotesLayout is
     * true.
     */
    private fun setSelectedBar(barIndex: Int, refreshNotesLayout: Boolean) {

        var cpt: Int
        val childCount: Int

        childCount = mBarsLayout?.childCount ?: 0
        cpt = 0

        while (cpt < childCount) {
            val barView = mBarsLayout!!.getChildAt(cpt) as ViewGroup?
            barView?.findViewById<View>(R.id.floatingActionButton)?.isSelected = false
            cpt++
        }

        if (barIndex < (mBarsLayout?.childCount ?: 0)) {
            val barView = mBarsLayout?.getChildAt(barIndex + 1) as ViewGroup?
            barView?.findViewById<View>(R.id.floatingActionButton)?.isSelected = true
        }

        val pattern = if (mActivity?.mProject != null) {
            mActivity?.mProject?.getPattern(mActivity?.mProject?.editSequenceIndex ?: -1, mActivity?.mProject?.editChannelIndex ?: -1, mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE)
        } else {
            null
        }

        if (pattern != null) {
            mSelectedBarIndex = barIndex
            // Indices above the bar count fall back to all bars; calculateTickToDisplay also
            // resets an index equal to the count.
            if (mSelectedBarIndex > pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }

            calculateTickToDisplay()
            if (refreshNotesLayout) {
                mTickWidth = ((mChordsMainLayout?.width?.toFloat() ?: 0f) - mNoteLabelWidth) / mDisplayTicksCount
                mTickPercent = 100f / mDisplayTicksCount
                initChordsViews()
                refreshLinesLayout()
                refreshQuantizeLayout()
            }
        }

    }

    /**
     * Needs mActivity, so it only resolves a sequence after onCreate; the views are not rebuilt
     * here.
     */
    fun setSequenceIndex(sequenceIndex: Int) {
        mSequenceIndex = sequenceIndex
        mSequence = mActivity?.mProject?.getSequence(mSequenceIndex)
    }

    /**
     * Only stores the type; chords are read with it on the next rebuild, such as refreshAll.
     */
    fun setFillType(type: Int) {
        mFillType = type
    }


    /**
     * Sets the tick window from the edit pattern: the whole pattern for bar -1, or one bar's
     * ticks. Example: 96 ticks per bar with bar 2 gives start 192, end 287 and a count of 96.
     * Without a pattern the previous window stays.
     */
    private fun calculateTickToDisplay() {

        if (mActivity == null) {
            return
        }

        val pattern = if (mActivity?.mProject != null) {
            mActivity?.mProject?.getPattern(mActivity?.mProject?.editSequenceIndex ?: -1, mActivity?.mProject?.editChannelIndex ?: -1, mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE)
        } else {
            null
        }

        if (pattern != null) {

            if (mSelectedBarIndex >= pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }

            if (mSelectedBarIndex == -1) {
                mDisplayStartTick = 0
                mDisplayEndTick = pattern.ticksCount - 1
            } else {
                mDisplayStartTick = mSelectedBarIndex * pattern.barTicksCount
                mDisplayEndTick = mDisplayStartTick + pattern.barTicksCount - 1
            }

            mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1

        }


    }


    /**
     * Touches inside the label column are ignored; otherwise x becomes a tick, snapped down to the
     * quantize step, and a chord is added there and selected.
     */
    private fun addChord(x: Int) {

        if (x < mNoteLabelWidth) {
            return
        }

        val sequence = mSequence
        if (sequence == null) {
            Log.e("Volcano", "Volcano SequenceChordsFragment::addChord Sequence is null")
        } else {

            // Example: x 180 with an 80 px label and 10 px per tick is 10 ticks into the window,
            // plus its start tick.
            val tick = ((x - mNoteLabelWidth) / mTickWidth).toInt() + mDisplayStartTick
            // Length of one bar in ticks; 384 ticks in 4/4 over 4 bars gives 96.
            val barLength = mSequence!!.lenghtInTicks.toFloat() * mSequence!!.timeSignatureDenominator / mSequence!!.timeSignatureNumerator / mSequence!!.numberOfBars
            // Snaps down to the quantize step: a 96-tick bar at quantize 16 has a step of 6, so
            // tick 100 becomes 96.
            val newTick = tick -  tick % (barLength / mActivity!!.mProject.quantize).toInt()


            // The new chord's root is the project's scale tonic plus 60, with intervals 0 and 7.
            mSequence?.addChord(newTick, mActivity!!.mProject.scaleTonic + 60, listOf(0, 7), mFillType)
            // The chord's position in the sequence plus one gives its child index after the
            // rebuild below.
            setSelectedChord((mSequence?.getChordPosition(newTick, mFillType) ?: -1) + 1 /* + 1 to ignore label */, newTick, mFillType)

        }

        initChordsViews()
        chordsUpdated()


    }

    /**
     * Re-runs the pattern auto-fill for every channel of this sequence after its chords change,
     * using the current fill type.
     */
    fun chordsUpdated() {

        if (mSequence != null) {

            for (cpt in 0 until (mActivity?.mProject?.channelsCount ?: 0)) {
                BridgeProjectActivity.autoFillPattern(mActivity?.mProject, mSequenceIndex, cpt, mFillType)
            }

        }

    }


    companion object {

        /**
         * Tag for locating this fragment in the fragment manager.
         */
        const val TAG = "sequence_chords_fragment"

        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_FILL_TYPE = "fillType"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param sequenceIndex Sequence index.
         * @return A new instance of fragment SequenceChordsFragment.
         */
        fun newInstance(sequenceIndex: Int, fillType: Int): SequenceChordsFragment =
            SequenceChordsFragment().apply {
                // The index and fill type go into the arguments bundle, which onCreate reads back
                // to resolve the sequence.
                arguments = Bundle().apply {
                    putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
                    putInt(ARG_FILL_TYPE, fillType)
                }
            }
    }
}

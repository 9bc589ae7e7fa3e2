/*
 * Edits one chord of a sequence at a given tick. onCreate reads the sequence index, tick and fill
 * type from the arguments and fetches the chord from the project. Each onStart rebuilds the button
 * rows for root pitch class, octave, the twelve intervals and the chords that fit the project
 * scale. The chord's root is a single number where root/12 is the octave and root%12 the pitch
 * class. Every click writes straight into the shared ProjectChord, refreshes this fragment's rows,
 * then tells the fragment tagged "sequence_chords_fragment" that chords changed.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment

import net.raltenix.androidmusicscaletool.MusicScaleTool
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumModes
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.androidmusicscaletool.MusicScaleToolTunedScale
import net.raltenix.supermidibox.project.ProjectChord

class SequenceChordFragment : Fragment() {

    /**
     * Stays -1 when the fragment has no arguments bundle.
     */
    internal var mSequenceIndex: Int = -1
    /**
     * A negative tick hides the whole view in initViews.
     */
    private var mTick: Int = -1

    internal lateinit var mActivity: MainActivity
    internal var mRootView: View? = null
    /**
     * The chord being edited. It stays null when there are no arguments or getSequence returns
     * null, and every row builder and click handler is then skipped.
     */
    private var mChord: ProjectChord? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is not a MainActivity.
        mActivity = activity as MainActivity
        arguments?.let {
            // Bundle.getInt gives 0 for a missing key, so a bundle built outside newInstance would
            // silently select sequence 0 and tick 0.
            mSequenceIndex = it.getInt(ARG_SEQUENCE_INDEX)
            mTick = it.getInt(ARG_TICK)

            // The fill type is only passed to getChord and is not kept.
            mActivity.mProject.getSequence(mSequenceIndex)?.let { sequence ->
                mChord = sequence.getChord(mTick, it.getInt(ARG_FILL_TYPE))
            }
        }
    }

    override fun onCreateView( inflater: LayoutInflater,
                               container: ViewGroup?,
                               savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_sequence_chord, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so each builder first clears its layout to avoid stacking duplicate
        // buttons.
        initViews()
    }


    private fun initViews() {
        // Hiding does not stop the builders below; they still run against the hidden view.
        mRootView?.visibility = if ( mTick>=0 ) View.VISIBLE else View.GONE

        /* Init Inputs views*/
        initInputsViews()

        /* Init Root Note views */
        initRootNoteViews()

        /* Init Intervals views */
        initIntervalsViews()

        /* Init Project Scale Chords views */
        initProjectScaleChordsViews()
    }


    private fun initInputsViews() {
        requireView().findViewById<AppCompatImageButton>(R.id.rootNoteOctaveMinusButton)?.setOnClickListener {
            // Edits need a chord; without one, the click does nothing.
            if ( mChord!=null ) {
                // Moves root down one octave, only when the result stays at zero or above.
                mChord?.root = if ( mChord!!.root >= 12 ) mChord!!.root - 12 else mChord!!.root
                refreshRootNoteOctaveView()

                // If no fragment carries that tag, the lookup yields null and no one is notified.
                // This handler calls only chordsUpdated, not refreshChordsViewsInfo.
                val sequenceChordsFragment = mActivity.supportFragmentManager.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                sequenceChordsFragment?.chordsUpdated()
            }
        }

        requireView().findViewById<AppCompatImageButton>(R.id.rootNoteOctavePlusButton)?.setOnClickListener {
            if ( mChord!=null ) {
                // No upper bound is applied; for example, root 60 becomes 72.
                mChord?.root = mChord!!.root + 12
                refreshRootNoteOctaveView()

                val sequenceChordsFragment = mActivity.supportFragmentManager.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                sequenceChordsFragment?.chordsUpdated()
            }
        }


        refreshRootNoteOctaveView()
    }


    private fun refreshRootNoteOctaveView() {
        mChord?.let {
            // Integer division gives the octave; for example, root 26 shows "2".
            requireView().findViewById<TextView>(R.id.rootNoteOctaveTextView)?.text = (it.root/12).toString()
        }
    }


    private fun initRootNoteViews() {
        requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout)?.removeAllViews()

        val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mChord?.let {
            // One button per pitch class. The loop index is copied into buttonIndex so each click
            // lambda keeps its own value.
            for ( i in 0..11 ) {
                val button: View = inflater.inflate(R.layout.fragment_sequence_chord_note, requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout), false)
                requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout)?.addView(button)
                val buttonIndex = i
                button.setOnClickListener {
                    // Keeps the octave and swaps the pitch class; for example, root 26 clicked at
                    // index 7 becomes 24 + 7 = 31.
                    mChord?.root = (mChord!!.root - (mChord!!.root % 12)) + buttonIndex
                    refreshRootNoteViews()
                    refreshRootNoteOctaveView()

                    val sequenceChordsFragment = mActivity.supportFragmentManager.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                    sequenceChordsFragment?.refreshChordsViewsInfo()
                    sequenceChordsFragment?.chordsUpdated()
                }
            }

            refreshRootNoteViews()
        }
    }


    private fun refreshRootNoteViews() {
        mChord?.let {
            for ( i in 0..11 ) {
                // Skips indexes past the number of inflated buttons.
                if ( i < requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout).childCount ) {
                    val button : Button? = requireView().findViewById<LinearLayout>(R.id.rootNoteNotesLayout)?.getChildAt(i) as Button
                    button?.text = MusicScaleToolEnumNote.values()[i%12].title
                    // The button for the root's pitch class is marked selected; the rest are
                    // unselected.
                    button?.isSelected = ( i%12 == it.root % 12 )
                }
            }
        }
    }


    private fun initIntervalsViews() {
        requireView().findViewById<LinearLayout>(R.id.intervalsLayout)?.removeAllViews()

        val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mChord?.let{
            // Twelve toggle buttons, one per interval index 0 to 11.
            for ( i in 0..11  ) {
                val button: View = inflater.inflate(R.layout.fragment_sequence_chord_interval, requireView().findViewById<LinearLayout>(R.id.intervalsLayout), false)
                requireView().findViewById<LinearLayout>(R.id.intervalsLayout)?.addView(button)
                val buttonIndex = i
                button.setOnClickListener {
                    mChord?.toggleInterval(buttonIndex)
                    refreshIntervalsViews()

                    val sequenceChordsFragment = mActivity.supportFragmentManager.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                    sequenceChordsFragment?.refreshChordsViewsInfo()
                    sequenceChordsFragment?.chordsUpdated()
                }
            }

            refreshIntervalsViews()
        }
    }


    private fun refreshIntervalsViews() {
        mChord?.let{
            for ( i in 0..11  ) {
                if ( i < requireView().findViewById<LinearLayout>(R.id.intervalsLayout).childCount ) {
                    val buttonIndex = i
                    val button : Button? = requireView().findViewById<LinearLayout>(R.id.intervalsLayout)?.getChildAt(i) as Button
                    // Indexes the modes enum by position, so it needs at least twelve values.
                    button?.text = MusicScaleToolEnumModes.values()[i].titleRoman
                    // Selected state mirrors whether the chord's interval list holds this index.
                    button?.isSelected = it.intervals.contains(buttonIndex)
                }
            }
        }
    }


    private fun initProjectScaleChordsViews() {
        // Get Project Scale Chords
        val projectScaleTonic = mActivity.mProject.scaleTonic
        // copyOf gives a new array, so adding the tonic leaves the project's scale untouched; for
        // example, tonic 2 with intervals 0, 4, 7 gives 2, 6, 9.
        val projectScaleIntervals = mActivity.mProject.scaleIntervals.copyOf()
        for ( i in projectScaleIntervals.indices ) {
            projectScaleIntervals[i] = projectScaleIntervals[i] + projectScaleTonic
        }
        // The absolute notes become a 12-slot pitch-class mask, and the library returns the tuned
        // scales whose notes fit inside it.
        val projectScalesContainedInNotes = MusicScaleTool.getScalesContainedInNotes(getIntervalsBoolean(projectScaleIntervals))
        // Clear Views
        requireView().findViewById<LinearLayout>(R.id.projectScaleChordsLayout)?.removeAllViews()

        // Create Views
        val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mChord?.let{
            for ( j in projectScalesContainedInNotes.indices ) {
                val tunedScale : MusicScaleToolTunedScale = projectScalesContainedInNotes[j]
                // Only tuned scales flagged as chords get a button.
                if ( tunedScale.isChord ) {
                    val button: Button = inflater.inflate(R.layout.fragment_sequence_chord_scale_chord, requireView().findViewById<LinearLayout>(R.id.projectScaleChordsLayout), false) as Button
                    requireView().findViewById<LinearLayout>(R.id.projectScaleChordsLayout)?.addView(button)

                    val rootNote = MusicScaleToolEnumNote.values()[tunedScale.rootNote.toInt()%12].title
                    // The short label template is filled with the root note name.
                    button.text = String.format(tunedScale.templateLabelShort, rootNote)
                    // The tuned scale's root note is taken modulo 12 and kept as a pitch class for
                    // the click handler.
                    val rootNoteIndex = tunedScale.rootNote.toInt() % 12
                    val chordIntervals = tunedScale.intervals
                    button.setOnClickListener {
                        // Uses the same octave-keeping root change as the note buttons, then
                        // replaces the chord's intervals with the scale's intervals.
                        mChord?.root = (mChord!!.root - (mChord!!.root % 12)) + rootNoteIndex
                        mChord?.setIntervals(chordIntervals)
                        // Root, octave and interval rows are all refreshed, since both the root
                        // and the intervals changed.
                        refreshRootNoteViews()
                        refreshRootNoteOctaveView()
                        refreshIntervalsViews()

                        val sequenceChordsFragment = mActivity.supportFragmentManager.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                        sequenceChordsFragment?.refreshChordsViewsInfo()
                        sequenceChordsFragment?.chordsUpdated()
                    }
                }
            }

            refreshProjectScaleChordsViews()
        }
    }


    /**
     * Builds a pitch-class mask from semitone numbers. Negatives are raised by 12 until
     * non-negative and then taken modulo 12; for example, -3 maps to slot 9 and 14 to slot 2.
     * Duplicates set the same slot again.
     */
    private fun getIntervalsBoolean(intervals: IntArray) : BooleanArray {
        val result = BooleanArray(12)
        for ( interval in intervals ) {
            var modInterval = interval
            while ( modInterval < 0) {
                modInterval += 12
            }
            result[modInterval % 12] = true
        }
        return result
    }


    private fun refreshProjectScaleChordsViews() {
    }


    companion object {
        const val TAG = "sequence_chord_fragment"

        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"

        private const val ARG_TICK = "tick"

        private const val ARG_FILL_TYPE = "fillType"

        /**
         * Packs the three values into the arguments bundle that onCreate reads back.
         */
        fun newInstance(sequenceIndex: Int, tick: Int, fillType: Int) =
            SequenceChordFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
                    putInt(ARG_TICK, tick)
                    putInt(ARG_FILL_TYPE, fillType)
                }
            }
    }
}

/*
 * Shows a grid of note pads, with one row per octave of the selected channel and one pad per scale
 * interval, and turns touches into MIDI note on and off messages through
 * MainActivityMidiSendUtils. Optional pitch-bend and pan seek bars send pitch bend and controller
 * 10 messages on the edited channel. onCreate caches the activity, onCreateView inflates the
 * layout and sizes the grid, and onStart wires the seek bars and then builds the pads with
 * refreshPads. In slide mode one listener on the whole pad area tracks the sounding note in
 * slideNote instead of giving each pad its own listener.
 */
package net.raltenix.supermidibox

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import net.raltenix.supermidibox.enums.EnumNote
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils

class NotesPadsFragment : Fragment() {
    companion object {
        fun newInstance() =
            NotesPadsFragment().apply {
                arguments = Bundle()
            }

        const val TAG = "notes_pads_fragment"
    }

    /**
     * Set once in onCreate from a nullable cast, so every project lookup below goes through it
     * with a fallback value.
     */
    private var mActivity: MainActivity? = null
    private var mRootView: ViewGroup? = null
    private var mPitchSeekBar: VerticalSeekBar? = null
    private var mPanSeekbar: SeekBar? = null
    private var mPadsLayout: LinearLayout? = null

    /**
     * Columns per row, one per semitone step; a pad is only drawn where the column index is in
     * scaleIntervals.
     */
    private val numPadsWith = 12
    /**
     * Recomputed in onCreateView and refreshPads; the slide listener divides the layout height by
     * it to find the touched row.
     */
    private var numPadsHeight = 1

    /**
     * Holds the note currently sounding in slide mode, or -1 when no finger is down, so a move can
     * switch the old note off before the new one starts.
     */
    private var slideNote = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        setHasOptionsMenu(true)

        mActivity?.supportActionBar?.title = ""
        mActivity?.supportActionBar?.subtitle = ""

        // For example, channelOctaveEnd 5 and octaveStart 3 give 3 rows; with no project the
        // defaults give 11.
        val numOctaves = (mActivity?.mProject?.channelOctaveEnd ?: 10) - (mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) + 1
        numPadsHeight = numOctaves

        mRootView = inflater.inflate(R.layout.fragment_notes_pads, container, false) as ViewGroup
        return mRootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.notespads, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_arpeggiator -> FragmentUtils.showArpeggiatorDialogFragment(mActivity)
            R.id.action_clear -> FragmentUtils.showClearPatternDialogFragment(mActivity)
            R.id.action_pattern -> FragmentUtils.showPatternFragment(mActivity)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, true)

        showPitchSeekBar(mActivity?.mProject?.channelDisplayPitchbend ?: false)
        showPanSeekBar(mActivity?.mProject?.channelDisplayPan ?: false)

        mPitchSeekBar = mRootView?.findViewById(R.id.pitchSeekBar)
        // Centre value 50 means no bend; it is set before the listener is attached, so nothing is
        // sent at start.
        mPitchSeekBar?.progress = 50
        mPitchSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The listener ignores fromUser, so the snap back to 50 in onStopTrackingTouch
                // also sends the centred value.
                MainActivityMidiSendUtils.sendPitchBendEventPercent(mActivity, 0, 0, mActivity?.mProject?.editChannelIndex ?: -1, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mPitchSeekBar?.progress = 50
            }

        })

        mPadsLayout = mRootView?.findViewById(R.id.padsLayout)

        mPanSeekbar = mRootView?.findViewById(R.id.panSeekbar)
        mPanSeekbar?.progress = 50
        mPanSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, value: Int, b: Boolean) {
                // Integer math maps 0..100 to 0..127, evaluated left to right: 50 gives 6350/100 =
                // 63, and 100 gives 127.
                MainActivityMidiSendUtils.sendMidiControllerMessage(mActivity, mActivity?.mProject?.editChannelIndex ?: -1, 10, value * 127/100, false)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })

        refreshPads()
    }

    private fun refreshPads() {
        // Does nothing if the layout has no pads view.
        val padsLayout = mPadsLayout ?: return

        // Clears earlier rows so that repeated onStart calls do not stack grids.
        padsLayout.removeAllViews()

        val numOctaves = (mActivity?.mProject?.channelOctaveEnd ?: 10) - (mActivity?.mProject?.selectedChannel?.octaveStart
            ?: 0) + 1
        numPadsHeight = numOctaves

        if (mActivity?.mProject?.channelSlideMode == true) {
            // In slide mode the whole pad area maps the touch position to a note
            mPadsLayout?.setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    val padOffsetX = event.getX().toInt()
                    // Row height is an integer division; with height 600 and 3 rows each row is
                    // 200 px, so y 450 gives row 2. Row 0 is the top row, which refreshPads fills
                    // with the lowest octave. A touch at the bottom edge is clamped to the last
                    // row.
                    var padRow = event.getY().toInt() / (mPadsLayout!!.getHeight() / numPadsHeight)
                    if (padRow >= numPadsHeight) {
                        padRow = numPadsHeight - 1
                    }
                    // Columns are split evenly by the number of scale intervals; with 7 intervals
                    // and width 700, x 350 gives index 3. The index is clamped at both ends
                    // because a drag can leave the view.
                    var padIndex = padOffsetX / (mPadsLayout!!.getWidth() / (mActivity?.mProject?.scaleIntervals?.size ?: 1))
                    if (padIndex >= (mActivity?.mProject?.scaleIntervals?.size ?: 1)) {
                        padIndex = (mActivity?.mProject?.scaleIntervals?.size ?: 1) - 1
                    }
                    if (padIndex < 0) {
                        padIndex = 0
                    }

                    // The note is the octave (row plus octaveStart) times the number of EnumNote
                    // entries, plus the tonic, plus the interval of the touched column.
                    val selectedPadNote = (padRow + (mActivity?.mProject?.selectedChannel?.octaveStart ?: 0)) * EnumNote.values().size + (mActivity?.mProject?.scaleTonic?:0) + (mActivity?.mProject?.scaleIntervals?.get(padIndex)?:0)

                    // The project's arpeggiator flag is forced off when a MIDI clock exists but
                    // its scheduler is not running; without a clock the flag is used as is.
                    var arpeggiatorEnable = if(mActivity?.mProject?.arpeggiatorEnable == true) true else false
                    if (mActivity != null && mActivity?.mMidiClock != null && !mActivity!!.mMidiClock!!.isSchedulerRunning()) {
                        arpeggiatorEnable = false
                    }

                    // Returning true on down keeps the following move and up events coming to this
                    // listener.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        slideNote = selectedPadNote
                        MainActivityMidiSendUtils.sendMidiNoteOnMessage(mActivity, slideNote, mActivity?.mProject?.editChannelIndex ?: -1, 127, false, arpeggiatorEnable, true)

                        return true
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE && slideNote != selectedPadNote) {
                        MainActivityMidiSendUtils.sendMidiNoteOffMessage(mActivity, slideNote, mActivity?.mProject?.editChannelIndex ?: -1, arpeggiatorEnable, true)
                        slideNote = selectedPadNote
                        MainActivityMidiSendUtils.sendMidiNoteOnMessage(mActivity, slideNote, mActivity?.mProject?.editChannelIndex ?: -1, 127, false, arpeggiatorEnable, true)
                    }

                    // Up or cancel stops whichever note is sounding and resets the tracker.
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        MainActivityMidiSendUtils.sendMidiNoteOffMessage(mActivity, slideNote, mActivity?.mProject?.editChannelIndex ?: -1, arpeggiatorEnable, true)
                        slideNote = -1
                        return true
                    }

                    return false
                }
            })
        }

        val inflater =
            mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // n starts at the tonic of the lowest octave and advances once per column, whether or not
        // a pad is drawn, so each pad's note is the base plus the row times numPadsWith plus the
        // column.
        var n =
            (mActivity?.mProject?.selectedChannel?.octaveStart
                ?: 0) * EnumNote.values().size + (mActivity?.mProject?.scaleTonic ?: 0)
        for (j in 0 until numPadsHeight) {
            val sequencerPadsRowView = inflater.inflate(
                R.layout.fragment_drum_pads_row,
                mPadsLayout,
                false
            ) as LinearLayout
            mPadsLayout?.addView(
                sequencerPadsRowView,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            )
            for (i in 0 until numPadsWith) {
                // A null interval array draws no pads at all.
                if (intArrayContains(mActivity?.mProject?.scaleIntervals, i)) {
                    val padView = inflater.inflate(
                        R.layout.fragment_notes_pads_pad,
                        sequencerPadsRowView,
                        false
                    ) as ViewGroup
                    val imageTextView = padView.findViewById<TextView>(R.id.iconImageView)
                    // The label wraps around EnumNote, so only the pitch class is shown and not
                    // the octave.
                    imageTextView.text =
                        EnumNote.values()[n % EnumNote.values().size].titleBoth
                    sequencerPadsRowView.addView(padView)
                    if (mActivity?.mProject?.channelSlideMode == false) {
                        // Copies the current n, because n keeps increasing after the listener is
                        // created.
                        val fNote = n
                        padView.setOnTouchListener(object: View.OnTouchListener {
                            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                                var arpeggiatorEnable = if(mActivity?.mProject?.arpeggiatorEnable == true) true else false
                                if (mActivity != null && mActivity?.mMidiClock != null && !mActivity!!.mMidiClock!!.isSchedulerRunning()) {
                                    arpeggiatorEnable = false
                                }

                                // Down sends note on at velocity 127 and up or cancel sends note
                                // off for the same note; both are consumed so that the pad gets
                                // the whole gesture.
                                if(event!!.getAction() == MotionEvent.ACTION_DOWN) {
                                    MainActivityMidiSendUtils.sendMidiNoteOnMessage(mActivity, fNote, mActivity?.mProject?.editChannelIndex ?: -1, 127, false, arpeggiatorEnable, true)
                                    return true
                                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    MainActivityMidiSendUtils.sendMidiNoteOffMessage(mActivity, fNote, mActivity?.mProject?.editChannelIndex ?: -1, arpeggiatorEnable, true)
                                    return true
                                }

                                return false
                            }
                        })
                    } else {
                        // Without a listener and not clickable, the pad does not consume touches,
                        // so they reach the layout's slide listener.
                        padView.isClickable = false
                    }
                }
                n++
            }
        }
    }

    private fun showPitchSeekBar(show: Boolean) {
        // The wrapper is toggled rather than the bar itself; GONE also frees its space in the
        // layout.
        val pitchSeekBarWrapper = mRootView?.findViewById<View>(R.id.pitchSeekBarWrapper)
        if (show == true)
            pitchSeekBarWrapper?.visibility = View.VISIBLE
        else
            pitchSeekBarWrapper?.visibility = View.GONE
    }

    private fun showPanSeekBar(show: Boolean) {
        val panSeekbar = mRootView?.findViewById<View>(R.id.panSeekbar)
        if (show == true)
            panSeekbar?.visibility = View.VISIBLE
        else
            panSeekbar?.visibility = View.GONE
    }

    /**
     * Linear search; a null array counts as containing nothing.
     */
    private fun intArrayContains(array: IntArray?, key: Int): Boolean {
        if (array == null)
            return false

        for (item in array) {
            if (item == key) {
                return true
            }
        }

        return false
    }
}

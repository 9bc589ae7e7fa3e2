/*
 * Builds an on-screen piano keyboard for one channel, with one row per octave, plus a pitch-bend
 * slider and a pan slider that send MIDI through MainActivityMidiSendUtils. loadLayout inflates
 * the root view and wires the sliders. It waits to build the key rows until the octaves container
 * has been laid out, because the key widths come from its measured width. loadPianoLayout then
 * creates the rows, gives each key a note number and a touch handler, and records one key view per
 * note in a 128-entry table. setSelectedNote reads that table to highlight keys for the channel
 * being edited.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import net.raltenix.supermidibox.enums.EnumNote
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils

@Suppress(
    "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS",
    "unused",
    "unused_parameter",
    "DUPLICATED_CODE",
    "LocalVariableName",
    "NAME_SHADOWING"
)
class PadsFragmentLayoutPiano(activity: MainActivity?, container: ViewGroup?, sequenceIndex: Int, channelIndex: Int) : PadsFragmentLayout(activity, container, sequenceIndex, channelIndex) {

    private var mOctavesLayout: LinearLayout? = null
    private var mPitchSeekBar: VerticalSeekBar? = null
    private var mPanSeekbar: SeekBar? = null
    /**
     * Indexed by MIDI note number 0..127. Each entry is the first key view built for that note, or
     * null when the current rows have no key for it.
     */
    private val mPadsLayouts = arrayOfNulls<ViewGroup>(128)
    private var mRootView: ViewGroup? = null
    private var numOctaves = 2
    /**
     * Makes sure the rows are built only once per loadLayout call; loadLayout sets it back to
     * false.
     */
    private var mOctavesLayoutRefreshed = false

    override fun loadLayout(sequenceIndex: Int, channelIndex: Int): View? {
        super.loadLayout(sequenceIndex, channelIndex)
        var view: View? = null
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mOctavesLayoutRefreshed = false
        view = inflater.inflate(R.layout.fragment_piano, mContainer, false)
        mRootView = view as ViewGroup
        // These run after mRootView is assigned because they look up views inside it; called
        // earlier they would change nothing.
        showPitchSeekBar(mActivity?.mProject?.channelDisplayPitchbend == true)
        showPanSeekBar(mActivity?.mProject?.channelDisplayPan == true)
        mPitchSeekBar = mRootView?.findViewById(R.id.pitchSeekBar) as VerticalSeekBar?
        mPitchSeekBar?.progress = 50
        // The slider rests at 50, the centre of its range, and each change sends its progress as a
        // percent; -1 is the channel when there is no project.
        mPitchSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                MainActivityMidiSendUtils.sendPitchBendEventPercent(
                    mActivity, 0, 0,
                    mActivity?.mProject?.editChannelIndex ?: -1, progress
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Snapping back to 50 on release moves the progress, so onProgressChanged fires again
            // and sends the centre value.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mPitchSeekBar?.progress = 50
            }
        })
        mOctavesLayout = mRootView?.findViewById(R.id.padsLayout) as LinearLayout?
        mPanSeekbar = mRootView?.findViewById(R.id.panSeekbar)
        mPanSeekbar?.progress = 50
        mPanSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                // Scales the 0..100 slider to 0..127 with integer division; for example 50 gives
                // 6350/100 = 63, and 100 gives 127.
                val ccValue = 127 * value / 100
                MainActivityMidiSendUtils.sendMidiControllerMessage(
                    mActivity,
                    mActivity?.mProject?.editChannelIndex ?: -1,
                    10,
                    ccValue,
                    false)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // When mOctavesLayout is laid out, populate it with the piano rows
        mOctavesLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val viewTreeObserver = mOctavesLayout?.viewTreeObserver
                // The listener removes itself on its first call, so later layout passes do not
                // rebuild the rows and lose key state.
                viewTreeObserver?.removeOnGlobalLayoutListener(this)
                if (!mOctavesLayoutRefreshed) {
                    loadPianoLayout()
                    mOctavesLayoutRefreshed = true
                }
            }
        })
        return mRootView
    }

    private fun loadPianoLayout() {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var rowLayoutParams: LinearLayout.LayoutParams? = null
        if (mOctavesLayout == null)
            return
        if (mActivity == null)
            return
        // The octave end comes from the project and the start from the selected channel; for
        // example an end of 4 and a start of 2 give 3 rows.
        numOctaves = (mActivity?.mProject?.channelOctaveEnd ?: 10) - (mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) + 1
        // The lowest key's note number; for example an octave start of 2 gives 24.
        val octaveMod = (mActivity?.mProject?.selectedChannel?.octaveStart ?: 0) * 12
        mOctavesLayout?.removeAllViews()
        // Clears the note table so notes from an earlier set of rows do not stay mapped.
        mPadsLayouts.fill(null)
        for (octaveIndex in 0 until numOctaves) {
            val row = inflater.inflate(R.layout.fragment_piano_row, mOctavesLayout, false) as RelativeLayout
            // A height of 0 with weight 1 gives every octave row an equal share of the container's
            // height.
            rowLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            mOctavesLayout?.addView(row, rowLayoutParams) // divide in no of octaves
            // The container has been laid out by now; a width of 0 would give zero-width keys.
            val width = mOctavesLayout?.width?.toFloat() ?: 0f
            val whiteKeyWidth = width / 7

            // Add white keys to row    (7 keys to add)
            for (key in 0..6) {
                val button = inflater.inflate(R.layout.fragment_piano_white_key, row, false) as ViewGroup
                val layoutParams = button.layoutParams as RelativeLayout.LayoutParams
                val widthActual = mOctavesLayout?.width?.toFloat() ?: 0f
                // Places white key n at n sevenths of the width; for example a width of 700 gives
                // margins 0, 100, … 600.
                layoutParams.setMargins((widthActual * key / 7).toInt(), 0, 0, 0)
                layoutParams.width = whiteKeyWidth.toInt()
                button.layoutParams = layoutParams
                button.minimumWidth = layoutParams.width
                row.addView(button)
            }

            // With a white key width of 100, each black key is about 57 wide.
            val blackKeyWidth = whiteKeyWidth / 1.75f
            // Add black keys to row (5 keys to add)
            for (key in 0..4) {
                val button = inflater.inflate(R.layout.fragment_piano_black_key, row, false) as ViewGroup
                val layoutParams = button.layoutParams as RelativeLayout.LayoutParams
                // Each black key is centred on a boundary between white keys. Keys 2 to 4 move one
                // extra white key to the right, because there is no black key between the third
                // and fourth white keys. This gives boundaries 1, 2, 4, 5 and 6; for example key 2
                // with a white width of 100 gets a margin of 400 minus 28, about 371.
                var marginleft = whiteKeyWidth * (key + 1)
                if (key == 2) marginleft += whiteKeyWidth
                if (key == 3) marginleft += whiteKeyWidth
                if (key == 4) marginleft += whiteKeyWidth
                layoutParams.setMargins((marginleft - blackKeyWidth / 2).toInt(), 0, 0, 0)
                layoutParams.width = blackKeyWidth.toInt()
                button.layoutParams = layoutParams
                button.minimumWidth = layoutParams.width
                row.addView(button)
            }

            // The children are the 7 white keys (indexes 0..6) followed by the 5 black keys
            // (indexes 7..11), so the offsets below are their semitone steps above the row's first
            // note.
            val childcount = row.childCount
            for (i in 0 until childcount) {
                val view = row.getChildAt(i) as ViewGroup
                val clickableLayout = view.findViewById(R.id.clickableLayout) as ViewGroup
                // For example octaveIndex 1, octaveMod 24 and child 9 give 36 + 6 = 42.
                var note = octaveIndex * 12 + octaveMod
                when (i) // adjust note number according to key
                {
                    1 -> note += 2
                    2 -> note += 4
                    3 -> note += 5
                    4 -> note += 7
                    5 -> note += 9
                    6 -> note += 11
                    7 -> note += 1
                    8 -> note += 3
                    9 -> note += 6
                    10 -> note += 8
                    11 -> note += 10
                }
                // Notes above 127 get no table entry and so cannot be highlighted, but they still
                // get a label and a touch handler.
                if (note < mPadsLayouts.size && mPadsLayouts[note] == null)
                    mPadsLayouts[note] = view
                val noteNameTextViews = view.findViewById(R.id.noteNameTextView) as TextView
                // The name is picked by the note modulo the number of EnumNote entries.
                val noteName = EnumNote.values()[note % EnumNote.values().size].titleBoth // convert numerical note to symbolic
                noteNameTextViews.text = "$note\n$noteName"
                val capturedNote = note
                clickableLayout.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                        // Whether the note is sustained is read from arpeggiatorEnable on each
                        // touch, not when the key is built.
                        val sustain = mActivity?.mProject?.arpeggiatorEnable == true
                        // Only down, and up or cancel, are consumed; a cancelled touch sends its
                        // note off as up does, and moves fall through and return false.
                        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                            val channel =
                                if (mActivity?.mProject != null)
                                    // Velocity comes from the edit channel's padsVelocity, or 0
                                    // when there is no project or no channel.
                                    mActivity?.mProject?.getChannel(mActivity?.mProject?.editChannelIndex ?: -1)
                                else
                                    null
                            MainActivityMidiSendUtils.sendMidiNoteOnMessage(
                                mActivity, capturedNote, mActivity?.mProject?.editChannelIndex ?: -1,
                                channel?.padsVelocity ?: 0,
                                false,
                                sustain,
                                true
                            )
                            // The pressed state is set on the touched clickable area, not on the
                            // key view stored in the table.
                            view.isPressed = true
                            return true
                        }
                        if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                            MainActivityMidiSendUtils.sendMidiNoteOffMessage(
                                mActivity, capturedNote, mActivity?.mProject?.editChannelIndex ?: -1,
                                sustain,
                                true)
                            view.isPressed = false
                            return true
                        }
                        return false
                    }
                })
            }
        }
    }

    override fun setSelectedNote(channel: Int, note: Int, enable: Boolean) {
        // Only the edit channel's notes are shown; notes outside the table's range, or with no
        // key, are ignored.
        if (channel != (mActivity?.mProject?.editChannelIndex ?: -1))
            return
        if (note < 0)
            return
        if (note >= mPadsLayouts.size)
            return
        if (mPadsLayouts[note] == null)
            return

        mPadsLayouts[note]?.isSelected = enable
    }

    private fun showPitchSeekBar(show: Boolean) {
        // GONE also frees the space the wrapper would take in the layout.
        mRootView?.findViewById<View>(R.id.pitchSeekBarWrapper)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showPanSeekBar(show: Boolean) {
        mRootView?.findViewById<View>(R.id.panSeekbar)?.visibility = if (show) View.VISIBLE else View.GONE
    }
}

/*
 * Shows a dialog pinned to the bottom of the screen where the user edits note-on velocities of the
 * project's current edit pattern for a window of ticks, either for one MIDI note or for all notes
 * when the note value is -1. The fragment arguments set the note and the tick window, and the
 * pattern itself comes from the activity's project. After the first layout pass,
 * refreshNotesLayout pairs note-ons with note-offs and draws one bar per note, with the bar's
 * filled height following its velocity. Each touch event goes to slide, which writes a velocity
 * through setTickValue into the pattern objects and then rebuilds every bar.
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
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.androidmusicscaletool.MusicScaleToolEnumModes
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.project.ProjectChannel
import net.raltenix.supermidibox.project.ProjectNoteOff
import net.raltenix.supermidibox.project.ProjectNoteOn
import net.raltenix.supermidibox.project.ProjectPattern
import net.raltenix.supermidibox.project.ProjectPatternTick
import net.raltenix.supermidibox.utils.MyColorUtils

/**
 * Reads and writes the project owned by MainActivity, so a velocity change takes effect on the
 * pattern at once, with no separate save step here.
 */
class PatternVelocityDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var mPattern: ProjectPattern? = null

    private var mRootView: View? = null
    private var mNotesMainLayout: RelativeLayout? = null
    /**
     * A value of -1 selects every pitch, while 0..127 selects one pitch; the bar code uses it to
     * index 128-entry lists.
     */
    private var mNoteValue = 0
    /**
     * The layout listener only acts while this is 2, and the shown code never sets any other
     * value.
     */
    private var mObserverType = 0

    /**
     * Keeps a note-on together with the tick it was read from, which is needed later to place the
     * bar's left edge.
     */
    inner class MyNoteOn(
        var noteOn: ProjectNoteOn, var tick: Int
    )

    /**
     * Pixels per tick, reset to 1 until the layout has a real width.
     */
    private var mTickWidth = 0f

    private var mDisplayStartTick = 0
    private var mDisplayEndTick = 0
    private var mDisplayTicksCount = 0

    /**
     * The last tick touched in the current gesture, or -1 right after ACTION_DOWN, in which case
     * slide changes nothing and only records the tick.
     */
    private var mLastSlideX = -1f
    private var mLastSlideTick = -1
    private var mLastSlideValue = 127

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            mNoteValue = getInt(ARG_NOTE_VALUE)
            mDisplayStartTick = getInt(ARG_DISPLAY_START_TICK)
            mDisplayEndTick = getInt(ARG_DISPLAY_END_TICK)
        }
        // The window is inclusive at both ends, so ticks 16..31 give a count of 16.
        mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        mTickWidth = 1f

        val contextThemeWrapper: Context = ContextThemeWrapper(activity, R.style.DialogBottomTheme)
        val builder = AlertDialog.Builder(contextThemeWrapper)

        // Returns null when no activity or project is available; refreshNotesLayout then returns
        // without drawing anything.
        mPattern = mActivity?.mProject?.let { it.getPattern(it.editPatternIndex, it.editModeFillType) }

        mRootView = View.inflate(context, R.layout.dialog_fragment_pattern_velocity, null)
        builder.setView(mRootView)
        val dialog = builder.create()
        // Gravity BOTTOM with MATCH_PARENT width makes the dialog a full-width panel along the
        // bottom edge.
        dialog.window?.let { window ->
            window.attributes?.gravity = Gravity.BOTTOM
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val subTitleTextView = mRootView?.findViewById<TextView?>(R.id.subTitleTextView)
        val project = mActivity?.mProject
        val sequence = project?.let { it.getSequence(it.editSequenceIndex)}
        val sequenceTitle = sequence?.let { it.getDisplayName(getString(R.string.sequence_with_number, (mActivity!!.mProject.editSequenceIndex + 1))) } ?: ""
        val channel = project?.let { it.getChannel(it.editChannelIndex)}
        val channelTitle = channel?.let { it.getDisplayName(getString(R.string.channel_with_number, ((mActivity?.mProject?.editChannelIndex ?: -1 ) +1)), getString(R.string.drums)) }
        // Produces text of the form "sequence - N. channel", where N is the 1-based edit channel
        // index.
        var subtitle = sequenceTitle + " - " + getString(R.string.integer_with_dot_and_string, ((mActivity!!.mProject.editChannelIndex + 1)), channelTitle)
        // A drum name is appended only for a single pitch that matches a known drum, never in
        // all-notes mode.
        if (mNoteValue >= 0) {
            val midiDrum: EnumMidiDrum? = EnumMidiDrum.getEnumMidiByMidiNote(mNoteValue)
            midiDrum?.let{
                subtitle += " - " + it.DrumTitle
            }
        }
        subTitleTextView?.text = subtitle

        mNotesMainLayout = mRootView?.findViewById(R.id.notesMainLayout)
        mObserverType = 2
        // The bars need the layout's measured width and height, which are zero until layout has
        // happened, so the first draw waits for this callback and the listener then removes
        // itself.
        mNotesMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (mObserverType == 2) {
                    Log.d("Volcano", "Volcano PatternVelocityDialogFragment::onGlobalLayout $mObserverType width=${mNotesMainLayout!!.width}, height${mNotesMainLayout!!.height}")
                    mNotesMainLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    refreshNotesLayout()
                } else {
                    Log.d("Volcano", "Volcano PatternVelocityDialogFragment::onGlobalLayout already ended $mObserverType width=${mNotesMainLayout!!.width}, height${mNotesMainLayout!!.height}")
                }
            }
        })

        mNotesMainLayout?.setOnTouchListener(object :View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // reset last coords
                        mLastSlideTick = -1
                        mLastSlideX = -1f
                    }
                    // Every action, including DOWN and UP, falls through to slide below, so a tap
                    // alone (a DOWN followed by an UP on the same tick) still sets that tick's
                    // velocity.
                    MotionEvent.ACTION_UP -> v.performClick()
                    else -> {
                    }
                }
                slide(event.x, event.y)
                // Returning true keeps the MOVE and UP events of the gesture coming to this view.
                return true
            }
        })

        // Close button
        mRootView?.findViewById<View>(R.id.closeImageView)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })

        return dialog
    }

    private fun refreshNotesLayout() {
        if (activity == null) {
            return
        }

        if (mPattern == null) {
            return
        }

        // For example, a width of 640 px across a 64-tick window gives 10 px per tick.
        mTickWidth = mNotesMainLayout!!.width / mDisplayTicksCount.toFloat()

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val sequenceIndex = mActivity?.mProject?.editSequenceIndex ?: -1
        val channelIndex = mActivity?.mProject?.editChannelIndex ?: -1
        val channel: ProjectChannel? = mActivity?.mProject?.getChannel(channelIndex)
        // One FIFO list per MIDI pitch, holding in tick order the window's note-ons that are still
        // waiting for a note-off.
        val notesOnList = ArrayList<ArrayList<MyNoteOn>>()

        for (i in 0..127) {
            notesOnList.add(ArrayList())
        }

        mNotesMainLayout!!.removeAllViews()

        val patternTicksCount = mPattern?.ticksCount ?: 0

        for (i in mDisplayStartTick..mDisplayEndTick) {
            val tick: ProjectPatternTick? = mPattern?.getTick(i)
            tick?.apply {
                for (j in notesOnEvents.indices) {
                    val noteOnEvent = notesOnEvents[j] as ProjectNoteOn
                    val n = noteOnEvent.noteValue
                    if (n == mNoteValue || mNoteValue == -1) {
                        notesOnList[n].add(MyNoteOn(noteOnEvent, i))
                    }
                }
            }
        }

        // Notes that start before the window and are still open at its start take the first
        // note-offs of their pitch, so those note-offs do not close a note-on in the window.
        val openBeforeWindow = IntArray(128)
        // The loop runs through the start tick inclusive so that note-offs at the start tick close
        // earlier notes, but note-ons at the start tick are skipped because they belong to the
        // window.
        for (i in 0..mDisplayStartTick) {
            mPattern?.getTick(i)?.apply {
                for (j in notesOffEvents.indices) {
                    val n = (notesOffEvents[j] as ProjectNoteOff).noteValue
                    if (openBeforeWindow[n] > 0) openBeforeWindow[n]--
                }
                if (i < mDisplayStartTick) {
                    for (j in notesOnEvents.indices) {
                        openBeforeWindow[(notesOnEvents[j] as ProjectNoteOn).noteValue]++
                    }
                }
            }
        }

        var drawedNotesCount = 0
        // Note-offs are searched to the end of the pattern, so a note that begins in the window
        // but ends after it still gets a bar.
        for (i in mDisplayStartTick+1 until patternTicksCount) {
            val tick: ProjectPatternTick? = mPattern?.getTick(i)
            tick?.apply {
                for (j in notesOffEvents.indices) {
                    val noteOffEvent = notesOffEvents[j] as ProjectNoteOff
                    val n = noteOffEvent.noteValue
                    // An open count above zero means this note-off closes a note that began before
                    // the window, so it pairs with no bar.
                    if ((n == mNoteValue || mNoteValue == -1) && openBeforeWindow[n] > 0) {
                        openBeforeWindow[n]--
                    } else if ((n == mNoteValue || mNoteValue == -1) && notesOnList[n].size > 0) {
                        val firstNoteOnX = notesOnList[n][0].tick
                        val noteOn = notesOnList[n][0].noteOn
                        drawedNotesCount++
                        val noteMarginLeft = firstNoteOnX - mDisplayStartTick
                        val noteWidth = i - firstNoteOnX
                        val noteView: View = inflater.inflate(R.layout.dialog_fragment_pattern_velocity_note, mNotesMainLayout as ViewGroup?, false)
                        val linearLayout = noteView as RelativeLayout
                        val lp = linearLayout.layoutParams as RelativeLayout.LayoutParams

                        lp.setMargins((noteMarginLeft * mTickWidth).toInt(), 0, 0, 0)
                        lp.width = (noteWidth * mTickWidth).toInt()

                        // Short notes are widened to three ticks. The tick width is truncated
                        // before it is tripled, so 2.5 px per tick gives 6 px, not 7.
                        if (lp.width < (3 * mTickWidth)) { // 3 ticks width minimum
                            lp.width = (1 * mTickWidth).toInt() * 3
                        }

                        linearLayout.layoutParams = lp
                        linearLayout.minimumWidth = lp.width

                        // This uses integer math: with a height of 254 and a velocity of 64,
                        // 254*63/127 gives 126 px of top padding, leaving the lower half filled.
                        val paddingTop = mNotesMainLayout!!.height * (127 - noteOn.velocity) / 127
                        linearLayout.setPadding(0, paddingTop, 0, 0)

                        val noteBackgroundView = linearLayout.findViewById<RelativeLayout>(R.id.velocityLayout)

                        val noteColor = if (channel!!.type == ProjectChannel.TYPE_DRUMS) {
                            val midiDrum: EnumMidiDrum? = EnumMidiDrum.getEnumMidiByMidiNote(n)
                            midiDrum?.let {
                                (Color.parseColor(it.Color) or -0x1000000)
                            } ?: run {
                                Log.d("Volcano", "Volcano PatternVelocityDialogFragment::refreshNotesLayout enum drum midi not found noteValue: $n, patternTicksCount: ${mPattern!!.ticksCount}")
                                0
                            }
                        } else {
                            val musicTonicObjects = MusicScaleToolEnumModes.values()
                            val musicToneNoteObjects = MusicScaleToolEnumNote.values()
                            // Adding ten times the note count keeps the sum non-negative before
                            // the modulo when the tonic is subtracted, and the result is taken
                            // modulo the mode count so that it indexes the mode colors.
                            val modeId  = ((n + musicToneNoteObjects.size * 10) - mActivity!!.mProject.scaleTonic ) % musicTonicObjects.size
                            (Color.parseColor(musicTonicObjects[modeId].color) or -0x1000000)
                        }
                        val lower = MyColorUtils.lighten(noteColor,0.25f)

                        val scale = resources.displayMetrics.density
                        // One dp is rounded to whole pixels, so a density of 2.75 gives 3 px.
                        val strokeWidth = (1 * scale + 0.5f).toInt()
                        val drawableStart = GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(noteColor, lower, noteColor)
                        )
                        drawableStart.cornerRadius = 2f
                        drawableStart.setStroke(
                            strokeWidth,
                            MyColorUtils.setAlpha(Color.BLACK, 0.5F)
                        )

                        noteBackgroundView.background = drawableStart
                        mNotesMainLayout?.addView(linearLayout)

                        notesOnList[n].removeAt(0)
                    }
                }
            } ?: run {
                Log.d("Volcano", "Volcano PatternVelocityDialogFragment::refreshNotesLayout tick is null sequenceIndex=$sequenceIndex channelIndex=$channelIndex tickIndex=$i, patternTicksCount(): ${mPattern!!.ticksCount}")
            }
        }

        // When no bar was drawn, the area is hidden and the "no note" text is shown instead.
        mNotesMainLayout?.visibility = if (drawedNotesCount == 0) View.GONE else View.VISIBLE
        mRootView?.findViewById<TextView>(R.id.noNoteTextView)?.visibility = if (drawedNotesCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Maps a touch point to a tick and a velocity, writes that velocity to every tick between the
     * previous touch and this one, and then redraws everything.
     */
    fun slide(x: Float, y: Float) {
        var sx = x
        // Touches in the leftmost 1/25 of the width snap to x = 0, and so does a negative x, which
        // keeps the tick at or above the window start; the width is divided as an integer, so 1000
        // px gives a 40 px margin.
        if (sx < mNotesMainLayout!!.width / 25) {
            sx = 0f
        }
        // The top of the view maps to 127 and the bottom to 0, and the result is clamped; y = 127
        // in a 254 px view gives 63.5, truncated to 63.
        var value = (127 - (y * 127.0 / mNotesMainLayout!!.height)).toInt()
        if (value < 0) {
            value = 0
        }
        if (value > 127) {
            value = 127
        }

        // The tick is capped at the window end when the finger moves past the right edge.
        val tick = minOf((sx / mTickWidth).toInt() + mDisplayStartTick, mDisplayEndTick)
        val minTick: Int
        val maxTick: Int
        // Filling the whole range from the last tick to this one means a fast drag that skips
        // ticks still sets every tick it passed over; the loop direction does not change the
        // result.
        if (mLastSlideTick >= 0) {
            if (mLastSlideTick <= tick) {
                minTick = mLastSlideTick
                maxTick = tick
                for (i in minTick..maxTick) {
                    setTickValue(i, value)
                }
            } else if (mLastSlideTick >= tick) {
                minTick = tick
                maxTick = mLastSlideTick
                for (i in maxTick downTo minTick) {
                    setTickValue(i, value)
                }
            }
        }
        mLastSlideTick = tick
        mLastSlideValue = value
        // The whole view tree is rebuilt on every touch event so that the bars show the new
        // velocities.
        refreshNotesLayout()
        mLastSlideX = sx
    }

    /**
     * Sets the velocity of every matching note-on at the tick and does nothing if the pattern or
     * the tick is missing.
     */
    private fun setTickValue(tick: Int, dstValue: Int) {
        val pattern = mPattern ?: return
        val patternTick = pattern.getTick(tick) ?: return
        for (j in patternTick.notesOnEvents.indices) {
            val noteOnEvent = patternTick.notesOnEvents[j] as ProjectNoteOn
            val n = noteOnEvent.noteValue
            if (n == mNoteValue || mNoteValue == -1) {
                noteOnEvent.velocity = dstValue
            }
        }
    }


    companion object {
        const val TAG = "pattern_velocity_dialog_fragment"
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_CHANNEL_INDEX = "channelIndex"
        private const val ARG_NOTE_VALUE = "noteValue"
        private const val ARG_DISPLAY_START_TICK = "displayStartTick"
        private const val ARG_DISPLAY_END_TICK = "displayEndTick"

        /**
         * Packs all five values into the fragment arguments; onCreate reads back only the note
         * value and the two window ticks.
         */
        fun newInstance(
            sequenceIndex: Int,
            channelIndex: Int,
            noteValue: Int,
            displayStartTick: Int,
            displayEndTick: Int
        ): PatternVelocityDialogFragment {
            val fragment = PatternVelocityDialogFragment()
            val args = Bundle()
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            args.putInt(ARG_CHANNEL_INDEX, channelIndex)
            args.putInt(ARG_NOTE_VALUE, noteValue)
            args.putInt(ARG_DISPLAY_START_TICK, displayStartTick)
            args.putInt(ARG_DISPLAY_END_TICK, displayEndTick)
            fragment.arguments = args
            return fragment
        }
    }
}

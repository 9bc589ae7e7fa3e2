/*
 * Shows one pattern of the current project as a piano-roll grid: one row per note or drum, note
 * bars placed by tick, beat and quantize lines, a bar selector, a playback progress bar and a zone
 * covering ticks before a fill's start. The edit position (sequence, channel, fill mode) is read
 * from the hosting MainActivity's project on each refresh. calculateTickToDisplay sets the visible
 * tick window, refreshNotesLayout builds the rows and has refreshRowNotes draw each one, and
 * refreshLinesLayout draws the grid once layout is done. All pixel sizes come from the measured
 * width of the notes layout, so the first build waits for a global layout pass. Tapping a row adds
 * a quantized note, tapping a note deletes it, and the row is redrawn after each edit.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

import kotlin.math.roundToInt

import net.raltenix.androidmusicscaletool.MusicScaleToolEnumModes
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.project.ProjectNoteOff
import net.raltenix.supermidibox.project.ProjectNoteOn
import net.raltenix.supermidibox.project.ProjectPattern
import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils
import net.raltenix.supermidibox.utils.MyColorUtils

/*
 * A simple [Fragment] subclass.
 * Use the [PatternFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PatternFragment : Fragment() {
    /**
     * Its measured width sets the pixel scale for notes, lines and the fill zone, so it is read
     * only after layout.
     */
    private var mNotesMainLayout: RelativeLayout? = null
    private var mNotesRowsLayout: LinearLayout? = null
    private var mTimeLinesLayout: RelativeLayout? = null
    private var mTimeSignatureLayout: RelativeLayout? = null
    private var mTickProgressBar: ProgressBar? = null
    private var mFillDisableZoneView: View? = null
    private var mBarsLayout: LinearLayout? = null
    private var mNoNoteFoundButton: TextView? = null
    /**
     * -1 shows the whole pattern; any other value is a zero-based bar index, and the bar buttons
     * map their position to it.
     */
    private var mSelectedBarIndex = -1
    /**
     * Pixels per tick in the current window, set in refreshNotesLayout; the value 1 set in
     * onCreateView holds only until the first build.
     */
    private var mTickWidth = 0f
    /**
     * Progress-bar percent per visible tick, so the window spans 0 to 100.
     */
    private var mTickPercent = 0f
    /**
     * Width in pixels of the row label column; note bars and grid lines are all offset by it.
     */
    private var mNoteLabelWidth = 0f
    /**
     * State shared by the global layout listeners: 2 while the first build waits, 1 while line
     * drawing waits, then 0 and -1 after it has run; a listener that sees any other value only
     * logs.
     */
    private var mObserverType = 0
    internal var mActivity: MainActivity? = null
    /**
     * Note-ons found in the visible window, summed across rows by refreshRowNotes and read to show
     * or hide the no-note button.
     */
    private var mTotalNotesCpt = 0
    /**
     * First visible tick, inclusive; note bar positions and the fill zone width are measured from
     * it.
     */
    private var mDisplayStartTick = 0
    /**
     * Last visible tick, inclusive.
     */
    private var mDisplayEndTick = 0
    private var mDisplayTicksCount = 0
    /**
     * One slot per MIDI note 0 to 127, or on a drum channel one per drum position; only filled
     * slots become rows, and slot order is row order.
     */
    private var mRowsLayouts = arrayOfNulls<ViewGroup>(128)
    internal var mMenu: Menu? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converting to Int and back drops the fractional pixel so label width matches whole-pixel
        // margins.
        mNoteLabelWidth = resources.getDimension(R.dimen.pattern_note_label_width).toInt().toFloat()
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
        mTickWidth = 1f
        mTickPercent = 1f
        // Rows belong to the view just inflated, so slots pointing at rows of an earlier view are
        // dropped.
        mRowsLayouts = arrayOfNulls(128)
        val view = inflater.inflate(R.layout.fragment_pattern, container, false)
        mNotesMainLayout = view.findViewById(R.id.notesMainLayout)
        mNotesRowsLayout = view.findViewById(R.id.notesRowsLayout)
        mTimeLinesLayout = view.findViewById(R.id.timeLinesLayout)
        mTimeSignatureLayout = view.findViewById(R.id.timeSignatureLayout)
        mTickProgressBar = view.findViewById(R.id.tickProgressBar)
        mFillDisableZoneView = view.findViewById(R.id.fillDisableZoneView)
        mBarsLayout = view.findViewById(R.id.barsLayout)
        mNoNoteFoundButton = view.findViewById(R.id.noNoteFoundButton)
        // With no notes shown, the button opens the add-notes dialog on a drum channel and
        // otherwise leaves this screen by popping the back stack.
        mNoNoteFoundButton?.setOnClickListener {
            val channel = mActivity?.mProject?.let { it.getChannel(it.editChannelIndex) }
            // type 1 is the drum channel
            if (channel != null && channel.type == 1) {
                val supportFragmentManager = mActivity?.supportFragmentManager
                val dialogFragment = PatternAddNotesDialogFragment.newInstance()
                if (supportFragmentManager != null) dialogFragment.show(supportFragmentManager, "pattern_add_notes_dialog_fragment")
            } else {
                mActivity?.supportFragmentManager?.popBackStack()
            }
        }
        // The notes layout has no width yet, and refreshNotesLayout divides that width into ticks,
        // so the first build runs from a one-shot layout listener.
        mObserverType = 2
        if (mNotesMainLayout != null) {
            val vto = mNotesMainLayout!!.viewTreeObserver
            vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (mObserverType == 2) {
                        val obs = mNotesMainLayout?.viewTreeObserver
                        // Removing itself first keeps later layout passes from rebuilding every
                        // row.
                        obs?.removeOnGlobalLayoutListener(this)
                        refreshNotesLayout()
                    } else Log.d(
                        "Tidepool",
                        "Tidepool PatternFragment::onGlobalLayout already ended mObserverType: " + mObserverType + ", width: " + (mNotesMainLayout?.width ?: 0) + ", height: " + (mNotesMainLayout?.height ?: 0)
                    )
                }
            })
        }
        // The zone covers the part of the grid before the fill starts; tapping it opens the fill
        // settings with the current fill mode.
        mFillDisableZoneView?.setOnClickListener(View.OnClickListener {
            val fillMode = mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE
            val dialogFragment = PatternFillSettingsDialogFragment.newInstance(fillMode)
            val supportFragmentManager = mActivity?.supportFragmentManager ?: return@OnClickListener
            dialogFragment.show(supportFragmentManager, "pattern_fill_settings_dialog_fragment")
        })
        // refreshBarsLayout ends in setSelectedBar, which runs calculateTickToDisplay, so the tick
        // window is set before the layout listener builds the rows.
        refreshBarsLayout()
        initFillDisableZone()
        return view
    }

    override fun onStart() {
        super.onStart()
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, true)
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.pattern, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so refreshMenu can change item visibility later, when refreshAll runs.
        mMenu = menu
        refreshMenu()
    }

    /**
     * {@inheritDoc}
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_notes -> {
                if (mActivity != null) {
                    val fm = mActivity!!.supportFragmentManager

                    // Create and show the dialog.
                    val newFragment = PatternAddNotesDialogFragment.newInstance()
                    newFragment.show(fm, "pattern_add_notes_dialog_fragment")
                }
            }
            R.id.action_clear -> FragmentUtils.showClearPatternDialogFragment(mActivity)
            R.id.action_import -> if (mActivity != null) {
                FragmentUtils.showImportMidiFragment(mActivity!!)
            }
            R.id.action_info -> {
                if (mActivity != null) {
                    // This branch looks the pattern up by editPatternIndex and fill mode, not by
                    // sequence and channel as the rest of the fragment does.
                    var pattern: ProjectPattern? = null
                    val project = mActivity!!.mProject
                    if (project != null) {
                        val patternIndex = mActivity?.mProject?.editPatternIndex ?: -1
                        val fillMode = mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE
                        pattern = project.getPattern(patternIndex, fillMode)
                    }
                    val builder = AlertDialog.Builder(mActivity!!)
                    builder.setTitle("info")
                    // With no pattern the dialog still opens, with a title and no message.
                    if (pattern != null) builder.setMessage(pattern.actionsLogs)
                    builder.setNegativeButton(getString(android.R.string.cancel)) { dialog, _ -> dialog.cancel() }

                    // create alert dialog
                    val alertDialog = builder.create()

                    // show it
                    alertDialog.show()
                }
            }
            R.id.action_velocity -> if (mActivity != null) {
                val sequenceIndex = mActivity?.mProject?.editSequenceIndex ?: -1
                val channelIndex = mActivity?.mProject?.editChannelIndex ?: -1

                // Create and show the dialog.
                val newFragment = PatternVelocityDialogFragment.newInstance(
                    sequenceIndex,
                    channelIndex,
                    -1,
                    mDisplayStartTick,
                    mDisplayEndTick
                )
                newFragment.show(mActivity!!.supportFragmentManager, "pattern_velocity_dialog_fragment")
            }
            R.id.pattern_action_fill_drum_pattern -> {
                run { if (mActivity != null) FragmentUtils.showFillPatternDialogFragment(mActivity!!) }
            }
            else -> {
            }
        }
        // Every item falls through to the superclass result, so handled items do not return true
        // here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Add-notes and drum-fill items are shown only for a channel of type 1 and hidden otherwise,
     * including when no channel is found.
     */
    private fun refreshMenu() {
        if (mMenu != null) {
            val channel = mActivity?.mProject?.let { it.getChannel(it.editChannelIndex) }
            // type 1 is the drum channel
            val isDrumChannel = channel != null && channel.type == 1
            val actionAddNotes = mMenu!!.findItem(R.id.action_add_notes)
            val actionFillDrum = mMenu!!.findItem(R.id.pattern_action_fill_drum_pattern)
            if (isDrumChannel) {
                actionAddNotes?.isVisible = true
                actionFillDrum?.isVisible = true
            } else {
                actionAddNotes?.isVisible = false
                actionFillDrum?.isVisible = false
            }
        }
    }

    /**
     * The tick window is computed first because the note layout, bars and fill zone all size
     * themselves from it.
     */
    fun refreshAll() {
        calculateTickToDisplay()
        refreshNotesLayout()
        refreshMenu()
        refreshBarsLayout()
        refreshFillDisableZone()
    }

    internal fun refreshNotesLayout() {
        if (mActivity != null) {
            val sequenceIndex = mActivity?.mProject?.editSequenceIndex ?: -1
            val channelIndex = mActivity?.mProject?.editChannelIndex ?: -1
            refreshNotesLayout(sequenceIndex, channelIndex)
        }
    }

    /**
     * The drum check reads the channel at editChannelIndex, while the pattern is looked up with
     * the given indices.
     */
    private fun refreshNotesLayout(sequenceIndex: Int, channelIndex: Int) {
        val channel = mActivity?.mProject?.let { it.getChannel(it.editChannelIndex) }
        // type 1 is the drum channel
        val isDrumChannel = channel != null && channel.type == 1

        val activity = mActivity
        if (activity == null) return
        if (mNotesRowsLayout == null) return
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) return

        mNotesRowsLayout!!.removeAllViews()
        // A fresh array means slots from the last build never leave stale rows.
        mRowsLayouts = arrayOfNulls(128)
        val project = activity.mProject
        if (project != null && project.getSequence(sequenceIndex) != null) {

            // select the good fill
            val fillMode = project.editModeFillType
            val pattern = project.getPattern(sequenceIndex, channelIndex, fillMode)
            if (pattern != null) {

                // On a drum channel every drum listed for display gets a row even when it has no
                // notes, so rows stay fixed while editing.
                if (isDrumChannel) {
                    val drumNotes = project.drumNotesToDisplay
                    val notesCount = drumNotes?.size ?: 0
                    for (noteIndex in 0 until notesCount) {
                        val note = project.drumNotesToDisplay?.get(noteIndex) ?: -1

                        // ---------------------------------------------------- add row layout
                        val view = inflater.inflate(R.layout.fragment_pattern_row, mNotesRowsLayout, false)
                        val layout = view as ViewGroup

                        // get position
                        val notePosition: Int = if (channel != null && channel.type == 1) EnumMidiDrum.getEnumMidiPositionByMidiNote(note) else note
                        mRowsLayouts[notePosition] = layout
                    }
                }

                // Drums assigned to pads also get rows; a slot already filled is kept, so a drum
                // on several pads yields one row.
                if (isDrumChannel) if (project.drumPadsMap != null) {
                    val padsHeight = project.drumPadsMap?.padsHeight ?: 0
                    for (padsVerticalIndex in 0 until padsHeight) {
                        val padsWidth = project.drumPadsMap?.padsWidth ?: 0
                        for (padsHorizontalIndex in 0 until padsWidth) {
                            val padsEntry = project.drumPadsMap!!.getEntry(padsVerticalIndex, padsHorizontalIndex)
                            val padsEntryNotesCount = padsEntry?.notesCount ?: 0
                            for (padsEntryRowNoteIndex in 0 until padsEntryNotesCount) {
                                val note = padsEntry?.getNote(padsEntryRowNoteIndex)?.NoteValue ?: -1
                                // Only MIDI values 0 to 127 are used, matching the 128 slots.
                                if (note >= 0 && note < mRowsLayouts.size) {

                                    // ---------------------------------------------------- add row layout
                                    val view = inflater.inflate(R.layout.fragment_pattern_row, mNotesRowsLayout, false)
                                    val layout = view as ViewGroup

                                    // get position
                                    val notePosition = EnumMidiDrum.getEnumMidiPositionByMidiNote(note)
                                    if (notePosition >= 0 && notePosition < mRowsLayouts.size && mRowsLayouts[notePosition] == null) {
                                        mRowsLayouts[notePosition] = layout
                                    }
                                }
                            }
                        }
                    }
                }

                // calculate tick width
                val displayWidth = mNotesMainLayout!!.width
                // Example: a 1080 px layout with a 120 px label column leaves 960 px; over a
                // 384-tick window that is 2.5 px per tick and about 0.26 percent per tick.
                val pixelsOnTicks = displayWidth - mNoteLabelWidth
                // mDisplayTicksCount must already hold the current window from
                // calculateTickToDisplay.
                mTickWidth = pixelsOnTicks / mDisplayTicksCount
                mTickPercent = 100f / mDisplayTicksCount

                // ---------------------------------------------------- create rows layouts
                val ticksCount = pattern.ticksCount
                // Adds a row for each note value that has a note-on anywhere in the pattern, not
                // only in the window; getTick results that are null are skipped.
                for (tickIndex in 0..ticksCount) {
                    val tick = pattern.getTick(tickIndex) ?: continue
                    val tickNotesCount = tick.notesOnEvents.size
                    for (noteIndex in 0 until tickNotesCount) {
                        val event = tick.notesOnEvents[noteIndex] as ProjectNoteOn
                        var rowIndex = event.noteValue

                        // drum rows are indexed by drum position
                        val notePosition: Int = if (channel != null && channel.type == 1) EnumMidiDrum.getEnumMidiPositionByMidiNote(rowIndex) else rowIndex
                        rowIndex = notePosition
                        if (rowIndex < 0 || rowIndex >= mRowsLayouts.size) continue
                        // A row already created for this value is kept, so each value gets a
                        // single row however many notes it has.
                        if (mRowsLayouts[rowIndex] != null) continue

                        // ---------------------------------------------------- add row layout
                        val view = inflater.inflate(R.layout.fragment_pattern_row, mNotesRowsLayout, false)
                        val layout = view as ViewGroup

                        // save it for late
                        mRowsLayouts[rowIndex] = layout
                    }
                }
                // Reset here because each refreshRowNotes call below adds its row's count.
                mTotalNotesCpt = 0

                // ---------------------------------------------------- add rows layouts
                for (rowLayoutIndex in mRowsLayouts.indices) {
                    var midiNote = rowLayoutIndex

                    // drum rows map back to their midi note
                    if (channel != null && channel.type == 1) if (rowLayoutIndex < EnumMidiDrum.values().size) midiNote =
                        EnumMidiDrum.values()[rowLayoutIndex].MidiNote
                    val layout = mRowsLayouts[rowLayoutIndex] ?: continue
                    mNotesRowsLayout?.addView(layout)
                    // The touch point's x, relative to the row, is what addNote turns into a tick;
                    // the listener returns true for every event, so the row consumes the whole
                    // gesture.
                    layout.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(view: View, event: MotionEvent): Boolean {
                            if (event.action == MotionEvent.ACTION_UP) {
                                val x = event.x.toInt()
                                addNote(midiNote, x)

                                // Call extra accessibility event
                                view.performClick()
                            }

                            // return true if the listener has consumed the event, false otherwise
                            return true
                        }
                    })

                    // Draws the label and the note bars for this row and adds its count to
                    // mTotalNotesCpt.
                    refreshRowNotes(midiNote)
                }

                if (isDrumChannel) {
                    val drumNotes = project.drumNotesToDisplay
                    val notesCount = drumNotes?.size ?: 0

                    // On a drum channel with drums listed for display the rows already invite
                    // input, so the button is hidden even with no notes.
                    if (notesCount > 0) mNoNoteFoundButton?.visibility = View.GONE else mNoNoteFoundButton?.visibility = if (mTotalNotesCpt != 0) View.GONE else View.VISIBLE
                } else {
                    mNoNoteFoundButton?.visibility = if (mTotalNotesCpt != 0) View.GONE else View.VISIBLE
                }

                // wait until the main layout is completely rendered
                mObserverType = 1
                // Grid lines need the rows' measured height, so they wait for the next layout
                // pass.
                if (mNotesMainLayout != null) {
                    val vto = mNotesMainLayout!!.viewTreeObserver
                    vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (mObserverType == 1) {
                                // The value leaves 1 before the work, so a layout pass that the
                                // work itself causes only logs.
                                mObserverType--
                                val obs = mNotesMainLayout?.viewTreeObserver
                                obs?.removeOnGlobalLayoutListener(this)

                                // refresh lines
                                refreshLinesLayout()

                                // refresh
                                refreshFillDisableZone()
                                // Ends at -1, so this listener and the first-build listener both
                                // only log from now on.
                                mObserverType--
                            } else Log.d(
                                "Tidepool",
                                "Tidepool PatternFragment::onGlobalLayout already ended mObserverType: " + mObserverType + ", width: " + (mNotesMainLayout?.width ?: 0) + ", height: " + (mNotesMainLayout?.height ?: 0)
                            )
                        }
                    })
                }
            }
        }
    }

    /**
     * Draws one row: rebuilds its label, pairs each note-on in the window with a later note-off of
     * the same value in first-in first-out order, and adds a bar for each pair.
     */
    fun refreshRowNotes(noteValue: Int) {
        val activity = mActivity ?: return
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) return

        val sequenceIndex = activity.mProject?.editSequenceIndex ?: -1
        val sequence = activity.mProject?.getSequence(sequenceIndex)
        if (sequence == null) return
        // mProject is known to be non-null here, since the sequence lookup through it succeeded.
        val channel = activity.mProject!!.getChannel(activity.mProject!!.editChannelIndex)
        // type 1 is the drum channel
        val isDrumChannel = channel != null && channel.type == 1

        val channelIndex = activity.mProject?.editChannelIndex ?: -1
        val fillMode = activity.mProject?.editModeFillType ?: -1
        val pattern = activity.mProject?.getPattern(sequenceIndex, channelIndex, fillMode)
            ?: return

        // Only the list at index noteValue is filled; it queues note-on ticks in time order,
        // oldest first.
        val tickOnTemp = ArrayList<ArrayList<Int>>()
        for (y in 0..127) tickOnTemp.add(ArrayList())

        // drum rows are indexed by drum position, other rows by note value
        var rowIndex = noteValue
        if (isDrumChannel) {
            rowIndex = EnumMidiDrum.getEnumMidiPositionByMidiNote(noteValue)
        }
        if (rowIndex < 0) return
        val layout = mRowsLayouts[rowIndex]
        // No row exists for this value, as for a note just added on a new pitch, so every row is
        // rebuilt and this call ends.
        if (layout == null) {
            refreshNotesLayout()
            return
        }
        // Removing all children drops the label and every bar, so the row is rebuilt from the
        // pattern alone.
        layout.removeAllViews()

        val labelView =
            inflater.inflate(R.layout.fragment_pattern_row_label, layout, false) as TextView

        var color = 0
        if (isDrumChannel) {
            val drum = EnumMidiDrum.getEnumMidiByMidiNote(noteValue)
            if (drum != null) {
                labelView.text = drum.DrumTitleShortVertical
                color = ColorUtils.setAlphaComponent(Color.parseColor(drum.Color), 255)
            }
        } else {
            // The note name repeats by the size of MusicScaleToolEnumNote and the octave is the
            // quotient; with 12 entries, note 61 gives the second entry and octave 5.
            val note =
                MusicScaleToolEnumNote.values()[noteValue % MusicScaleToolEnumNote.values().size]
            labelView.text =
                activity.getString(R.string.note_with_octave_number, note.title, noteValue / MusicScaleToolEnumNote.values().size)
            // ten octaves are added so the index stays positive below the tonic
            val mode = MusicScaleToolEnumModes.values()[(MusicScaleToolEnumNote.values().size * 10 + noteValue - activity.mProject!!.scaleTonic) % MusicScaleToolEnumModes.values().size]
            // The row color follows the note's place in the mode relative to the project's scale
            // tonic.
            color = ColorUtils.setAlphaComponent(Color.parseColor(mode.color), 255)
        }
        if (color != 0) {
            // The gradient runs color, lighter color, color from top to bottom, giving a raised
            // look.
            val color2 = MyColorUtils.lighten(color, 0.25f)
            val density = activity.resources.displayMetrics.density
            // One density-independent pixel rounded to pixels; density 2.625 gives 3 px.
            val stroke = (1 * density + 0.5f).toInt()
            val shape = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(color, color2, color))
            shape.cornerRadius = 2f
            shape.setStroke(stroke, MyColorUtils.setAlpha(Color.BLACK, 0.5f))
            labelView.background = shape
        }
        // Opens the velocity dialog for this row's note value and the visible tick range.
        labelView.setOnClickListener {
            val sequenceIndex = mActivity?.mProject?.editSequenceIndex ?: -1
            val channelIndex = mActivity?.mProject?.editChannelIndex ?: -1

            // Create and show the dialog.
            val newFragment =
                PatternVelocityDialogFragment.newInstance(sequenceIndex, channelIndex, noteValue, mDisplayStartTick, mDisplayEndTick)
            if (mActivity != null) newFragment.show(mActivity!!.supportFragmentManager, "pattern_velocity_dialog_fragment")
        }
        layout.addView(labelView)
        var firstFindIndex = -1
        var startTickIndex = mDisplayStartTick
        // Pass one scans the window, from its first tick up to but not including its last, queuing
        // this row's note-on ticks and counting them.
        while (startTickIndex < mDisplayEndTick) {
            val tick = pattern.getTick(startTickIndex)
            if (tick == null) {
                startTickIndex++
                continue
            }

            // search note on with selected note
            val tickNotesCount = tick.notesOnEvents.size
            for (noteIndex in 0 until tickNotesCount) {
                val event = tick.notesOnEvents[noteIndex] as ProjectNoteOn

                // the noteValue of this row?
                if (event.noteValue != noteValue) continue

                // save this tick on index it in list ticks on
                tickOnTemp[event.noteValue].add(startTickIndex)

                // save first find for efficiency
                if (firstFindIndex == -1) firstFindIndex = startTickIndex
                mTotalNotesCpt++
            }
            startTickIndex++
        }

        // Notes of this value that start before the window and are still open at its start take
        // the first note-offs, so those note-offs do not close a note-on in the window. The ticks
        // up to the first note-on in the window are counted here, as the second pass skips them.
        var openBeforeWindow = 0
        // Note-offs are counted before the note-ons of the same tick. Example: window starting at
        // 96, a note on at 90 and off at 100, first note-on in the window at 110; the count goes
        // to 1 at 90 and back to 0 at 100.
        for (i in 0..maxOf(mDisplayStartTick, firstFindIndex)) {
            val tick = pattern.getTick(i) ?: continue
            for (e in tick.notesOffEvents) if ((e as ProjectNoteOff?)?.noteValue == noteValue && openBeforeWindow > 0) openBeforeWindow--
            if (i < mDisplayStartTick) for (e in tick.notesOnEvents) if ((e as ProjectNoteOn).noteValue == noteValue) openBeforeWindow++
        }

        val ticksCount = pattern.ticksCount
        // Pass two runs to the end of the pattern, so a note that starts in the window and ends
        // after it is still drawn.
        var tickIndex = mDisplayStartTick + 1
        while (tickIndex < ticksCount) {

            // no search for notes on here
            if (tickIndex <= firstFindIndex) {
                tickIndex++
                continue
            }
            val tick = pattern.getTick(tickIndex)
            if (tick == null) {
                Log.d("Tidepool", "Tidepool PatternFragment::refreshNotesLayout tick is null sequenceIndex=$sequenceIndex getEditChannelIndex=${activity.mProject!!.editChannelIndex} tickIndex=$tickIndex")
                tickIndex++
                continue
            }
            val tickNotesCount = tick.notesOffEvents.size
            for (noteOffIndex in 0 until tickNotesCount) {
                val noteOff = tick.notesOffEvents[noteOffIndex] as ProjectNoteOff?

                // the noteValue of this row?
                val noteOffValue = noteOff?.noteValue ?: -1
                if (noteOffValue != noteValue) continue

                // ignore values outside the note range
                if (noteOffValue < 0 || noteOffValue >= tickOnTemp.size) continue

                // This note-off closes a note started before the window and is used up without
                // drawing.
                if (openBeforeWindow > 0) {
                    openBeforeWindow--
                    continue
                }

                // search for back tick index of on note
                if (tickOnTemp[noteOffValue].size > 0) {
                    // The oldest queued note-on is paired with this note-off. Example: note-ons at
                    // 100 and 120 with offs at 110 and 130 give bars of 10 ticks each.
                    val startTick = tickOnTemp[noteOffValue][0]
                    // Offset from the window's first tick, so the bar lines up with the visible
                    // ticks.
                    val startPixels = (startTick - mDisplayStartTick) * mTickWidth

                    val noteOnView =
                        inflater.inflate(R.layout.fragment_pattern_note_on, layout, false) as RelativeLayout
                    val color: Int
                    if (isDrumChannel) {
                        val drum = EnumMidiDrum.getEnumMidiByMidiNote(noteOffValue)
                        if (drum != null) {
                            color = ColorUtils.setAlphaComponent(Color.parseColor(drum.Color), 255)
                        } else {
                            color = ContextCompat.getColor(activity, R.color.text_color)
                            Log.d("Tidepool", "Tidepool PatternFragment::refreshNotesLayout enum drum midi not found noteOffValue=$noteOffValue")
                        }
                    } else {
                        val mode = MusicScaleToolEnumModes.values()[(MusicScaleToolEnumNote.values().size * 10 + noteOffValue - activity.mProject!!.scaleTonic) % MusicScaleToolEnumModes.values().size]
                        color = ColorUtils.setAlphaComponent(Color.parseColor(mode.color), 255)
                    }

                    val color2 = MyColorUtils.lighten(color, 0.25f)
                    val density = activity.resources.displayMetrics.density
                    val stroke = (1 * density + 0.5f).toInt()
                    val shape = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(color, color2, color))
                    shape.cornerRadius = 2f
                    shape.setStroke(stroke, MyColorUtils.setAlpha(Color.BLACK, 0.5f))
                    noteOnView.background = shape

                    val tickDuration = tickIndex - startTick

                    val layoutParams = noteOnView.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.setMargins((startPixels + mNoteLabelWidth).toInt(), 0, 0, 0)

                    layoutParams.width = (tickDuration * mTickWidth).toInt()
                    // Bars shorter than three ticks are widened. Example: at 2.5 px per tick a
                    // 1-tick note gives 2 px, below 7.5, so the width becomes 2 times 3 = 6 px.
                    if (layoutParams.width < mTickWidth * 3) layoutParams.width = mTickWidth.toInt() * 3
                    noteOnView.layoutParams = layoutParams
                    noteOnView.minimumWidth = layoutParams.width

                    layout.addView(noteOnView)

                    // Removing the paired note-on keeps the next note-off from pairing with it
                    // again.
                    tickOnTemp[noteOffValue].removeAt(0)

                    // description
                    noteOnView.contentDescription = this.activity?.getString(R.string.note)

                    // onClick listener
                    val noteOnTickIndex = startTick
                    val noteOnValue = noteOffValue
                    noteOnView.setOnClickListener(View.OnClickListener {
                        // Deletes the note-on at its start tick, then redraws only this row.
                        pattern.deleteNoteOn(noteOnTickIndex, noteOnValue)

                        // refresh
                        refreshRowNotes(noteOnValue)

                        // bass
                        if (mActivity?.mProject?.editChannelIndex ?: -1 == 9) {
                            BridgeProjectActivity.autoFillSequencePatternsBass(mActivity?.mProject, mActivity?.mProject?.editSequenceIndex ?: -1, mActivity?.mProject?.editModeFillType ?: -1)
                        }
                    })

                    // long click listener
                    val noteOnEvent = pattern.getTick(startTick)?.getNoteOnEventByNoteValue(noteOffValue)
                    run {
                        // The message is built when the row is drawn, so it shows the note as it
                        // was at that time.
                        val message = "tick on: $startTick\n" + "value: " + (noteOff?.noteValue ?: -1) + "\n" + "velocity: " + (noteOnEvent?.velocity ?: "---") + "\n\n" + "tick off: $tickIndex\n\n" + "duration: $tickDuration ticks\n"
                        noteOnView.setOnLongClickListener {
                            val builder = AlertDialog.Builder(mActivity!!)
                            builder.setTitle("AppCompatDialog")
                            builder.setTitle("desc")
                            builder.setMessage(message)
                            builder.setNegativeButton("Ok", null)
                            builder.show()
                            true
                        }
                    }
                }
            }
            tickIndex++
        }
    }

    /**
     * Clears the quantize lines and redraws both grid layers; the beat layer clears itself.
     */
    fun refreshLinesLayout() {
        mTimeLinesLayout?.removeAllViews()

        refreshDenominatorLinesLayout()
        refreshQuantizeLayout()
    }

    private fun refreshDenominatorLinesLayout() {
        val activity = mActivity ?: return
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) return
        val sequenceIndex = activity.mProject?.editSequenceIndex ?: -1
        val channelIndex = activity.mProject?.editChannelIndex ?: -1
        var sequence = activity.mProject?.getSequence(sequenceIndex)
        mTimeSignatureLayout?.removeAllViews()
        if (sequence != null) {

            // select the good fill
            val fillMode = activity.mProject?.editModeFillType ?: Project.FILL_MODE_NONE
            // The pattern of channel 0 is looked up only to check one exists; the counts come from
            // the sequence.
            val pattern = activity.mProject?.getPattern(sequenceIndex, 0, fillMode)
            if (pattern != null) {
                // In integer arithmetic this equals the numerator, one marker per beat in a bar;
                // when all bars show it is multiplied by the bar count.
                var denominatorCount = sequence.timeSignatureDenominator * sequence.timeSignatureNumerator / sequence.timeSignatureDenominator
                if (mSelectedBarIndex < 0) denominatorCount *= sequence.numberOfBars

                // denominator timeline
                val time = sequence.timeSignatureNumerator
                val width = mNotesMainLayout?.width ?: 0
                val pixelsOnTicks = width - mNoteLabelWidth
                // Pixels per beat. Example: 4/4 over 2 bars gives 8 beats; 960 px gives 120 px per
                // beat.
                val pixelsByTick = pixelsOnTicks / denominatorCount

                // resources
                val marginStart = activity.resources.getDimension(R.dimen.pattern_denominator_margin_start)

                // The margin from getDimension is passed through a dip-to-pixel conversion before
                // being added to each marker's offset.
                val marginStartPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginStart, activity.resources.displayMetrics)
                for (denominatorIndex in 0 until denominatorCount) {
                    val beatLayout = inflater.inflate(R.layout.fragment_pattern_denominator, mTimeSignatureLayout, false)
                    val layoutParams = beatLayout.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.setMargins((denominatorIndex * pixelsByTick + mNoteLabelWidth + marginStartPixels).toInt(), 0, 0, 0)
                    beatLayout.layoutParams = layoutParams

                    // mark the first beat of each bar
                    if (denominatorIndex % time == 0) {
                        beatLayout.isSelected = true
                    }
                    mTimeSignatureLayout?.addView(beatLayout)
                }
            } else Log.d("Tidepool", "Tidepool PatternFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=" + sequenceIndex + " channel=" + channelIndex)
        } else Log.d("Tidepool", "Tidepool PatternFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=" + sequenceIndex + " channel=" + channelIndex)
    }

    private fun refreshQuantizeLayout() {
        if (activity == null) return
        val activity = mActivity ?: return
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) return
        val sequenceIndex = activity.mProject?.editSequenceIndex ?: -1
        val channelIndex = activity.mProject?.editChannelIndex ?: -1
        var sequence = activity.mProject?.getSequence(sequenceIndex)
        var channel = activity.mProject?.getChannel(channelIndex)
        if (sequence != null && channel != null) {

            // select the good fill
            val fillMode = activity.mProject?.editModeFillType ?: Project.FILL_MODE_NONE
            val pattern = activity.mProject?.getPattern(sequenceIndex, 0, fillMode)
            if (pattern != null) {
                val barsCount = sequence.numberOfBars
                // Quantize steps per bar scaled by the time signature: quantize 16 gives 16 steps
                // in 4/4 and 12 in 3/4.
                val quantizeCount = activity.mProject!!.quantize * sequence.timeSignatureNumerator / sequence.timeSignatureDenominator
                var quantizesCount = barsCount * quantizeCount
                // With one bar selected only that bar's steps are drawn across the full width.
                if (mSelectedBarIndex >= 0) quantizesCount = quantizeCount

                val width = mNotesMainLayout!!.width
                val pixelsOnTicks = width - mNoteLabelWidth
                val pixelsByTick = pixelsOnTicks / quantizesCount
                for (quantizeIndex in 0 until quantizesCount) {
                    val lineView = inflater.inflate(R.layout.fragment_pattern_quantize_line, mTimeLinesLayout, false)
                    val layoutParams = lineView.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.setMargins((quantizeIndex * pixelsByTick + mNoteLabelWidth).toInt(), 0, 0, 0)
                    layoutParams.width = 2
                    // Lines are 2 px wide, and 5 px at each bar start.
                    if (quantizeIndex % quantizeCount == 0) layoutParams.width = 5
                    // Lines span the rows' height, which is why this runs after layout.
                    layoutParams.height = mNotesRowsLayout?.height ?: 0
                    lineView.layoutParams = layoutParams
                    mTimeLinesLayout?.addView(lineView)
                }
            } else Log.d("Tidepool", "Tidepool PatternFragment::refreshNotesLayout pattern is null sequenceIndex=" + sequenceIndex + " channel=" + channel)
        } else Log.d("Tidepool", "Tidepool PatternFragment::refreshQuantizeLayout sequence is null sequenceIndex=" + sequenceIndex + " channel=" + channel)
    }

    /**
     * Moves the playback bar; example: in a 384-tick window at 0.26 percent per tick, tick 192
     * gives progress 50.
     */
    fun refreshTickLayoutPosition(tick: Int) {
        val progress = ((tick - mDisplayStartTick) * mTickPercent).roundToInt()
        mTickProgressBar?.progress = progress
    }

    /**
     * Builds an "all" button followed by one button per bar, then applies the stored selection
     * without redrawing notes.
     */
    private fun refreshBarsLayout() {
        if (activity == null) return
        val layout = mBarsLayout ?: return
        layout.removeAllViews()
        val activity = mActivity ?: return
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) return

        val project = activity.mProject ?: return
        val sequenceIndex = project.editSequenceIndex
        val channelIndex = project.editChannelIndex
        val fillMode = project.editModeFillType

        val pattern = project.getPattern(sequenceIndex, channelIndex, fillMode)

        if (pattern != null) {

            // add all
            val view = inflater.inflate(R.layout.fragment_pattern_bar, layout, false)
            val labelLayout = view as ViewGroup
            val labelText = labelLayout.findViewById<View>(R.id.text) as TextView
            labelText.text = getString(R.string.all)
            layout.addView(labelLayout)

            // ---------------------------------------------------- add bars buttons
            for (barIndex in 0 until pattern.numberOfBars) {
                val view = inflater.inflate(R.layout.fragment_pattern_bar, layout, false)
                val barLayout = view as ViewGroup
                val label = barLayout.findViewById<View>(R.id.text) as TextView
                label.text = getString(R.string.integer_to_string, barIndex + 1)
                layout.addView(barLayout)
            }
            for (i in 0 until layout.childCount) {
                // the first child is "all", so it selects bar -1
                val barIndex = i - 1

                // selectable bar button
                val barView = layout.getChildAt(i)
                // Each button passes its child index minus one, so the first child selects -1, the
                // whole pattern.
                barView?.setOnClickListener { setSelectedBar(barIndex, true) }
            }
            setSelectedBar(mSelectedBarIndex, false)
        }
    }

    /**
     * Marks the chosen button, stores the bar, recomputes the tick window and, when asked, redraws
     * notes and grid lines.
     */
    private fun setSelectedBar(barIndex: Int, refreshReadOnlyData: Boolean) {
        run {
            var i = 0
            val length = mBarsLayout?.childCount ?: 0
            while (i < length) {
                val layout = mBarsLayout?.getChildAt(i) as ViewGroup?
                val actionButton = layout?.findViewById<View>(R.id.floatingActionButton)
                actionButton?.isSelected = false
                i++
            }
        }
        // Child barIndex + 1 is selected because child 0 is the "all" button; -1 selects it.
        if (barIndex < (mBarsLayout?.childCount ?: 0)) {
            val layout = mBarsLayout?.getChildAt(barIndex + 1) as ViewGroup?
            val actionButton = layout?.findViewById<View>(R.id.floatingActionButton)
            actionButton?.isSelected = true
        }
        val project = mActivity?.mProject
        val pattern =
            project?.getPattern(project.editSequenceIndex, project.editChannelIndex, project.editModeFillType)
        if (pattern != null) {
            mSelectedBarIndex = barIndex
            // A bar index equal to the bar count passes here; calculateTickToDisplay resets it to
            // -1.
            if (mSelectedBarIndex > pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }

            // calculate ticks to display
            calculateTickToDisplay()

            if (refreshReadOnlyData) {
                refreshNotesLayout()
                refreshLinesLayout()
                refreshQuantizeLayout()
            }
        }
    }

    private fun initFillDisableZone() {
        refreshFillDisableZone()
    }

    /**
     * Sizes the zone to cover the grid from the window start up to the fill's start tick, or
     * shrinks it to 0 when no fill is being edited or none exists.
     */
    internal fun refreshFillDisableZone() {
        val marginLeft =
            (mActivity?.resources?.getDimensionPixelSize(R.dimen.pattern_note_label_width) ?: 0).toFloat()
        val fillMode = mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_ERROR
        var displayWidth = 0
        var displayHeight = 0
        if (fillMode != Project.FILL_MODE_NONE) {
            val pattern = mActivity?.mProject?.getPattern(mActivity?.mProject?.editPatternIndex ?: -1)
            if (pattern != null) {
                val displayMode = mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_ERROR
                val patternFill = pattern.getFillPattern(displayMode)
                if (patternFill != null) {
                    val fillTick = patternFill.startInTicks
                    // Example: a 1080 px layout less a 120 px label gives 960 px over 384 ticks,
                    // 2.5 px per tick; a fill starting at tick 192 with the window at 0 gives 480
                    // px.
                    displayWidth = (((mNotesMainLayout!!.width - marginLeft.toInt()) * 1f / mDisplayTicksCount) * (fillTick - mDisplayStartTick)).toInt()
                    // Bottom padding is left out so the zone stays above it.
                    displayHeight = mNotesMainLayout!!.height - mNotesMainLayout!!.paddingBottom
                }
            }
        }
        val layoutParams = mFillDisableZoneView?.layoutParams as RelativeLayout.LayoutParams?
        layoutParams?.width = displayWidth
        layoutParams?.height = displayHeight
        mFillDisableZoneView?.layoutParams = layoutParams
    }

    /**
     * Turns a tap at x in a row into a note snapped down to the quantize grid, one quantize step
     * long, with the channel's pad velocity, then redraws the row.
     */
    private fun addNote(noteValue: Int, x: Int) {
        val activity = mActivity
        val sequence =
            activity?.mProject?.getSequence(activity.mProject?.editSequenceIndex ?: -1)
        val channel = activity?.mProject?.getChannel(activity.mProject?.editChannelIndex ?: -1)
        if (sequence != null && channel != null) {
            val pattern = activity.mProject?.getPattern(
                activity.mProject?.editSequenceIndex ?: -1,
                activity.mProject?.editChannelIndex ?: -1,
                activity.mProject?.editModeFillType ?: Project.FILL_MODE_ERROR
            )
            if (pattern != null) {
                // Example: x 500 with a 120 px label at 2.5 px per tick gives tick 152 in a window
                // starting at 0.
                var tickValue = (((x - mNoteLabelWidth) / mTickWidth).toInt()) + mDisplayStartTick
                // Ticks per bar scaled by denominator over numerator; example: 384 ticks, 4/4, one
                // bar gives 384.
                val barTicks = pattern.ticks.size.toFloat() * pattern.timeSignatureDenominator / pattern.timeSignatureNumerator / pattern.numberOfBars
                // Example: 384 at quantize 16 gives 24 ticks per step, so tick 152 snaps to 144
                // and the note ends at 168.
                val quantizeTicksCount = (barTicks / mActivity!!.mProject!!.quantize).toInt()
                var quantizeTick = tickValue - tickValue % quantizeTicksCount
                pattern.addNote(quantizeTick, noteValue, channel.padsVelocity, quantizeTick + quantizeTicksCount)

                // bass
                if (mActivity?.mProject?.editChannelIndex ?: -1 == 9) {
                    BridgeProjectActivity.autoFillSequencePatternsBass(mActivity?.mProject, mActivity?.mProject?.editSequenceIndex ?: -1, mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_ERROR)
                }
            }
        }

        // Runs whether or not a note was added; for a note on a pitch with no row, it rebuilds all
        // rows.
        refreshRowNotes(noteValue)
    }

    /**
     * Sets the visible window and its size from the selected bar; a bar index that is no longer
     * valid falls back to -1, the whole pattern.
     */
    private fun calculateTickToDisplay() {
        val activity = mActivity ?: return
        val pattern =
            activity.mProject?.getPattern(activity.mProject?.editSequenceIndex ?: -1, activity.mProject?.editChannelIndex ?: -1, activity.mProject?.editModeFillType ?: Project.FILL_MODE_ERROR)
        if (pattern != null) {
            if (mSelectedBarIndex >= pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }
            if (mSelectedBarIndex == -1) {
                mDisplayStartTick = 0
                mDisplayEndTick = pattern.ticksCount - 1
            } else {
                // Example: 384 ticks per bar and bar 1 give ticks 384 to 767, a count of 384.
                mDisplayStartTick = pattern.barTicksCount * mSelectedBarIndex
                mDisplayEndTick = mDisplayStartTick + pattern.barTicksCount - 1
            }
            mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
        }
    }

    companion object {
        const val TAG = "pattern_fragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment PatternFragment.
         */
        fun newInstance(): PatternFragment {
            // The arguments bundle is empty; all state is read from the activity's project.
            val fragment = PatternFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}

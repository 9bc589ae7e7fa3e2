/*
 * Shows a dialog for editing the list of notes tied to one drum pad, picked by a row and column
 * passed as fragment arguments, and lets the user test-play those notes. onCreateDialog inflates
 * the view, and onStart wires the test and add buttons, then calls refreshMapEntries to build one
 * editor row per note. Edits write straight into the project's drum pad map entry, reached through
 * the hosting MainActivity, and the entry is looked up again on each event rather than kept. Note,
 * add and delete changes then call refreshPads so the fragment tagged "pads_fragment" redraws.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.project.ProjectDrumPadsMap
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils

class DrumPadDialogFragment: AppCompatDialogFragment() {
    /**
     * Row and column of the edited pad; both stay 0 when no arguments were set.
     */
    private var mRow: Int = 0
    private var mColumn: Int = 0
    /**
     * Kept from onCreateDialog so onStart and refreshMapEntries can find child views in it.
     */
    private var mRootView: ViewGroup? = null
    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mRow = arguments!!.getInt(ARG_ROW)
            mColumn = arguments!!.getInt(ARG_COLUMN)
        }
        // The "as" cast throws if the host is not a MainActivity; a null activity just leaves this
        // null.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_drum_pad, null) as ViewGroup
        builder.setView(mRootView)
        val dialog: AlertDialog = builder.create()
        return dialog
    }

    /**
     * onStart runs each time the dialog becomes visible, so listeners are set again and the note
     * rows rebuilt from the current entry.
     */
    override fun onStart() {
        super.onStart()

        val testButton = mRootView?.findViewById<ImageButton>(R.id.testButton)
        testButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                // Fetched on every touch so notes added or changed after onStart are the ones
                // played.
                val drumPadEntry: ProjectDrumPadsMap.ProjectDrumPadsMapEntry? =
                    if (mActivity != null && mActivity!!.mProject != null && mActivity!!.mProject!!.drumPadsMap != null) {
                        mActivity!!.mProject!!.drumPadsMap!!.getEntry(mRow, mColumn)
                    } else {
                        null
                    }

                val drumPadNotes: List<ProjectDrumPadsMap.ProjectDrumPadsMapEntryNote> =
                    drumPadEntry?.notes ?: listOf()

                // DOWN, and UP or CANCEL, are consumed; a cancelled touch sends its note-off as
                // UP does, and moves are left unhandled.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    for (i in 0 until drumPadNotes.size) {
                        // One note-on per note, on the project's edit channel, or -1 when there is
                        // no project.
                        MainActivityMidiSendUtils.sendMidiNoteOnMessage(
                            mActivity,
                            drumPadNotes[i]?.NoteValue ?: -1,
                            if (mActivity != null && mActivity!!.mProject != null) mActivity!!.mProject!!.editChannelIndex else -1,
                            drumPadNotes[i]?.Velocity ?: 0,false,false,
                            false
                        )
                        // Set inside the loop, so the button shows as pressed only when the pad
                        // has at least one note.
                        v.isPressed = true
                    }
                    return true
                }
                else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    for (i in 0 until drumPadNotes.size) {
                        // Releases every note that DOWN started, using the same channel choice.
                        MainActivityMidiSendUtils.sendMidiNoteOffMessage(
                            mActivity,
                            drumPadNotes[i].NoteValue,
                            if (mActivity != null && mActivity!!.mProject != null) mActivity!!.mProject!!.editChannelIndex else -1,
                            false,false
                        )
                        v.isPressed = false
                    }
                    return true
                }
                // Other actions, such as ACTION_MOVE, are not consumed.
                return false
            }
        })

        val addNoteButton = mRootView?.findViewById<ImageButton>(R.id.addNoteButton)
        addNoteButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val drumPadEntry: ProjectDrumPadsMap.ProjectDrumPadsMapEntry? =
                    if (mActivity != null && mActivity!!.mProject != null && mActivity!!.mProject!!.drumPadsMap != null) {
                        mActivity!!.mProject!!.drumPadsMap!!.getEntry(mRow, mColumn)
                    } else {
                        null
                    }
                // A new note gets 36 at velocity 127; rebuilding the rows shows it, and refreshing
                // the pads shows the change on the grid.
                drumPadEntry?.addNote(36, 127)
                refreshMapEntries()
                refreshPads()
            }
        })

        // Builds the initial note rows.
        refreshMapEntries()
    }

    /**
     * Clears the note container and inflates one row per note, each with a drum spinner, a
     * velocity seek bar and a delete button, all bound to that row's index i.
     */
    private fun refreshMapEntries() {
        val midiDrumNotesTitles = resources.getStringArray(R.array.gm_drum_notes)
        val inflater: LayoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val drumPadsLayout = mRootView?.findViewById<ViewGroup>(R.id.dialog_fragment_drum_pad_layout)
        drumPadsLayout?.removeAllViews()
        val drumPadNotesMapEntry: ProjectDrumPadsMap.ProjectDrumPadsMapEntry? =
            if (mActivity != null && mActivity!!.mProject != null && mActivity!!.mProject!!.drumPadsMap != null) {
                mActivity!!.mProject!!.drumPadsMap!!.getEntry(mRow, mColumn)
            } else {
                null
            }
        val drumPadNotes: List<ProjectDrumPadsMap.ProjectDrumPadsMapEntryNote>? =
            if (drumPadNotesMapEntry != null) {
                drumPadNotesMapEntry.notes
            } else {
                null
            }

        // An entry with no notes gets note 36 at velocity 100, so an existing entry always shows
        // at least one row.
        if (drumPadNotesMapEntry != null && drumPadNotesMapEntry.notesCount == 0) {
            drumPadNotesMapEntry.addNote(36, 100)
        }

        for (i in 0 until (drumPadNotesMapEntry?.notesCount ?: 0)) {
            val drumPadNote = drumPadNotes?.get(i)
            val drumPadDialogLayout = inflater.inflate(R.layout.dialog_fragment_drum_pad_note, drumPadsLayout, false) as ViewGroup
            drumPadsLayout?.addView(drumPadDialogLayout)
            val drumPadNoteKeySpinner = drumPadDialogLayout.findViewById<Spinner>(R.id.keySpinner)
            val mSpinnerList = ArrayList<String>()
            // Spinner items follow EnumMidiDrum order; the title comes from the gm_drum_notes
            // array at the index equal to the MIDI note when that index exists, e.g. note 36 uses
            // element 36 only if the array has 37 or more items.
            for (i in 0 until EnumMidiDrum.values().size) {
                var title = EnumMidiDrum.values()[i].DrumTitle
                val note = EnumMidiDrum.values()[i].MidiNote
                if (note < midiDrumNotesTitles.size) {
                    title = midiDrumNotesTitles[note]
                }
                mSpinnerList.add(getString(R.string.integer_with_dot_and_string, note, title))
            }
            val spinnerArrayAdapter = ArrayAdapter(this@DrumPadDialogFragment.mActivity!!, android.R.layout.simple_spinner_item, mSpinnerList)
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            drumPadNoteKeySpinner.adapter = spinnerArrayAdapter
            // The spinner position comes from the note value, which is the reverse of the
            // position-to-note lookup used on selection.
            drumPadNoteKeySpinner.setSelection(EnumMidiDrum.getEnumMidiPositionByMidiNote(drumPadNote?.NoteValue ?: 0))
            // Once the adapter and selection are set, the spinner may call onItemSelected for the
            // initial selection, which writes the same value back and refreshes the pads.
            drumPadNoteKeySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The spinner position is mapped back through EnumMidiDrum to a MIDI note for
                    // note index i.
                    drumPadNotesMapEntry?.setNoteValue(i, EnumMidiDrum.values()[position].MidiNote)
                    refreshPads()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                    // nothing to do
                }
            }

            val drumPadNoteVelocitySeekBar = drumPadDialogLayout.findViewById<SeekBar>(R.id.velocitySeekBar)
            // Velocity 0..127 is scaled to progress 0..100 before the listener is attached, so
            // this first value is not written back; e.g. 100 gives 10000/127 = 78.
            drumPadNoteVelocitySeekBar.progress = ((drumPadNote?.Velocity ?: 0) * 100) / 127
            drumPadNoteVelocitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress is scaled back, e.g. 78*127/100 = 99, so integer division can shift
                    // a stored velocity by one when the user moves the bar; the pads are not
                    // refreshed here.
                    drumPadNotesMapEntry?.setNoteVelocity(i, progress*127/100)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // nothing to do
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // nothing to do
                }
            })

            val deleteButton = drumPadDialogLayout.findViewById<ImageButton>(R.id.deleteButton)
            deleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // After removal, all rows are rebuilt so every remaining row is bound to its
                    // new index; removing the last note makes the rebuild add the default note
                    // again.
                    drumPadNotesMapEntry?.removeNote(i)
                    refreshMapEntries()
                    refreshPads()
                }
            })
        }
    }

    private fun refreshPads() {
        // Does nothing when no fragment carries the "pads_fragment" tag.
        val padsFragment = mActivity?.supportFragmentManager?.findFragmentByTag("pads_fragment") as PadsFragment?
        padsFragment?.refreshLayout()
    }

    companion object {
        /**
         * Tag the caller can use when showing this dialog.
         */
        const val TAG: String = "drum_pad_dialog_fragment"
        const val ARG_ROW = "row"
        const val ARG_COLUMN = "column"

        /**
         * Row and column go into the arguments Bundle, which the fragment framework restores after
         * recreation, so onCreate can read them back.
         */
        fun newInstance(row: Int, column: Int): DrumPadDialogFragment {
            val fragment = DrumPadDialogFragment()
            val args = Bundle()
            args.putInt(ARG_ROW, row)
            args.putInt(ARG_COLUMN, column)
            fragment.arguments = args
            return fragment
        }
    }
}

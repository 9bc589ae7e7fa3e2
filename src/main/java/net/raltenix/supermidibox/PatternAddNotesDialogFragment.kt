/*
 * Builds a dialog of checkboxes, one per EnumMidiDrum entry, grouped under headings from the
 * gm_drum_groups arrays, that choose which drum notes the project displays. onCreateDialog
 * inflates the content into mRootView, and onStart later fills its drumGroupsLayout, so that order
 * is required. Each group view is appended before its checkboxes are built, and loadDrumNotesGroup
 * finds it again by child index. Each toggle updates the project and redraws the fragment tagged
 * pattern_fragment.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.supermidibox.enums.EnumMidiDrum

class PatternAddNotesDialogFragment : AppCompatDialogFragment() {
    companion object {
        const val TAG = "pattern_add_notes_dialog_fragment"
        fun newInstance() : PatternAddNotesDialogFragment {
            val fragment = PatternAddNotesDialogFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
    internal var mActivity: MainActivity? = null
    internal var mRootView: ViewGroup? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Without an activity the builder gets no view and mRootView stays null, so the later
        // lookups under it find nothing.
        if (mActivity != null) {
            mRootView = View.inflate(activity, R.layout.dialog_fragment_pattern_add_notes, null) as ViewGroup
            builder.setView(mRootView)
            val closeButton: View? = mRootView?.findViewById(R.id.button_close)
            closeButton?.setOnClickListener {
                dismiss()
            }
        }
        return builder.create()
    }
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Runs on every start, so the list is rebuilt from the current project state each time the
        // dialog becomes visible.
        loadDrumNotes()
    }
    private fun loadDrumNotes() {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: LinearLayout? = mRootView?.findViewById(R.id.drumGroupsLayout)
        // Clearing first keeps a restart from appending a second copy of every group.
        layout?.removeAllViews()
        val groupsLabels = resources.getStringArray(R.array.gm_drum_groups_labels)
        // Labels and ids are parallel arrays read by the same index, so the ids array needs at
        // least as many entries as the labels array.
        val groupsIds = resources.getIntArray(R.array.gm_drum_groups_ids)
        groupsLabels.indices.forEach { i ->
            val view: ViewGroup = inflater.inflate(R.layout.dialog_fragment_pattern_add_notes_group, layout, false) as ViewGroup
            val groupTextView = view.findViewById<TextView>(R.id.groupTextView)
            groupTextView.text = groupsLabels[i]
            layout?.addView(view)
            // The group view was just appended, so childCount minus one is its index; for example,
            // the third group added gives 2.
            loadDrumNotesGroup(groupsIds[i], (layout?.childCount ?: 0) - 1)
        }
    }
    private fun loadDrumNotesGroup(groupId: Int, viewIndex: Int) {
        if (activity == null) {
            return
        }
        val drums = resources.getStringArray(R.array.gm_drum_notes)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: LinearLayout? = mRootView?.findViewById(R.id.drumGroupsLayout)
        val linearLayoutGroup = layout?.getChildAt(viewIndex)
        val layoutRows: LinearLayout? = linearLayoutGroup?.findViewById(R.id.layoutRows)
        // drumIndex counts only the drums of this group, so a new row starts at every third
        // matching drum: a group of five gets rows at 0 and 3, holding three and two checkboxes.
        var drumIndex = 0
        var layoutRow: LinearLayout? = null
        EnumMidiDrum.values().indices.forEach { i ->
            val drum = EnumMidiDrum.values()[i]
            if (drum.Group != groupId) {
                return@forEach
            }
            val note = drum.MidiNote
            // Three checkboxes per row
            if (drumIndex % 3 == 0) {
                layoutRow = inflater.inflate(R.layout.dialog_fragment_pattern_add_notes_row, layoutRows, false) as LinearLayout
                layoutRows?.addView(layoutRow)
            }
            val checkBox = inflater.inflate(R.layout.dialog_fragment_pattern_add_notes_note, layoutRow, false) as CheckBox
            // The initial state mirrors the project and is set before the listener is attached, so
            // it does not trigger an add or remove.
            checkBox.isChecked = mActivity?.mProject?.drumNotesToDisplay?.contains(note) ?: false
            var drumName = drum.DrumTitle
            // Notes past the end of the name array fall back to the enum's own DrumTitle.
            if (note < drums.size) {
                drumName = drums[note]
            }
            checkBox.text = getString(
                R.string.integer_with_dot_and_string,
                note, drumName
            )
            checkBox.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    mActivity?.mProject?.addDrumNoteToDisplay(note)
                } else {
                    mActivity?.mProject?.removeDrumNoteToDisplay(note)
                }
                (activity?.supportFragmentManager?.findFragmentByTag("pattern_fragment") as PatternFragment?)?.refreshNotesLayout()
            }
            layoutRow?.addView(checkBox)
            drumIndex++
        }
    }
}

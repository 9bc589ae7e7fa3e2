/*
 * Builds a grid of drum pads from the project's drum pad map and turns touches on each pad into
 * MIDI note-on and note-off messages, or, in edit mode, opens a dialog for that pad instead.
 * loadLayout inflates the root view, then one row per map row and one pad per column, and gives
 * each pad a label and icon taken from its notes. It also records one pad per MIDI note in a
 * 128-slot table, which setSelectedNote later uses to highlight pads. setEditMode only stores a
 * flag, so the mode applies from the next loadLayout call.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.collections.emptyList

import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.project.ProjectDrumPadsMap
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils

class PadsFragmentLayoutDrum(
    activity: MainActivity?,
    container: ViewGroup?,
    sequenceIndex: Int,
    channelIndex: Int
) : PadsFragmentLayout(activity, container, sequenceIndex, channelIndex) {
    internal var mRootView: View? = null
    /**
     * Indexed by MIDI note number 0 to 127; each slot holds the first pad built whose first note
     * is that number, or null.
     */
    private val mPadsLayouts = arrayOfNulls<ViewGroup>(128)
    /**
     * Read only while pads are built, so changing it does not rewire pads that already exist.
     */
    private var mEditMode = false
    override fun loadLayout(sequenceIndex: Int, channelIndex: Int): View? {
        super.loadLayout(sequenceIndex, channelIndex)
        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // first we create the entire layout (for the selected rows/cols)
        mRootView = layoutInflater.inflate(R.layout.fragment_drum_pads, mContainer, false)
        val drumPadsLayout = mRootView?.findViewById<LinearLayout>(R.id.drumPadsLayout)
        // With no project or map, the grid falls back to 2 rows by 4 columns.
        val padsHeight = mActivity?.mProject?.drumPadsMap?.padsHeight ?: 2
        val padsWidth = mActivity?.mProject?.drumPadsMap?.padsWidth ?: 4
        drumPadsLayout?.removeAllViews()
        // Cleared so that the note table refers only to pads from this inflation, not to pads from
        // a previous layout.
        mPadsLayouts.fill(null)
        for (r in 0 until padsHeight) {
            val rowLayoutView = layoutInflater.inflate(
                R.layout.fragment_drum_pads_row,
                drumPadsLayout,
                false
            )
            val rowLayout = rowLayoutView as LinearLayout
            // Height 0 with weight 1.0 gives every row an equal share of the parent's height; with
            // 3 rows, each row takes a third.
            val rowLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
            )
            drumPadsLayout?.addView(rowLayout, rowLayoutParams)
            for (c in 0 until padsWidth) {
                val padLayoutView = layoutInflater.inflate(
                    R.layout.fragment_drum_pads_pad,
                    rowLayout,
                    false
                )
                val padLayout = padLayoutView as ViewGroup
                val view_icon = padLayout.findViewById<ImageView>(R.id.iconImageView)
                val view_label = padLayout.findViewById<TextView>(R.id.labelTextView)
                val view_edit = padLayout.findViewById<ImageView>(R.id.editImageView)
                val entry = mActivity?.mProject?.drumPadsMap?.getEntry(r, c)
                val notes: List<ProjectDrumPadsMap.ProjectDrumPadsMapEntryNote> = entry?.notes ?:
                        emptyList<ProjectDrumPadsMap.ProjectDrumPadsMapEntryNote>()
                var label = ""
                var noteForPad = -1
                // Row and column are kept so the edit-mode click listener can open the dialog for
                // this pad.
                val rIndex = r
                val cIndex = c
                // Only notes known to EnumMidiDrum add their short title to the label.
                for (i in notes.indices) {
                    val note = notes[i]
                    val midi = EnumMidiDrum.getEnumMidiByMidiNote(note?.NoteValue ?: -1)
                    if (midi != null) {
                        if (i > 0) label += ", "
                        label += midi.DrumTitleShort
                    }
                    // Takes the first note's value whether or not EnumMidiDrum knows it; it stays
                    // -1 for a pad with no notes.
                    if (noteForPad == -1) noteForPad = notes[i]?.NoteValue ?: -1
                }
                view_label.text = label
                // If several pads share the same first note, only the first pad built keeps the
                // slot, so only that pad is highlighted.
                if (noteForPad >= 0 && mPadsLayouts[noteForPad] == null) mPadsLayouts[noteForPad] = padLayout

                // add it to the row
                rowLayout.addView(padLayout)
                // The icon comes only from the pad's first note; a pad with no notes or an unknown
                // first note keeps the layout's default image.
                if (notes.size > 0) {
                    val midi = EnumMidiDrum.getEnumMidiByMidiNote(notes[0].NoteValue)
                    if (midi != null && mActivity != null) {
                        view_icon.setImageDrawable(mActivity!!.getDrawable(midi.IconRessId))
                    }
                }
                // In edit mode, tapping a pad opens its dialog and sends no MIDI.
                if (mEditMode) {
                    view_edit.visibility = View.VISIBLE
                    padLayout.setOnClickListener({
                        FragmentUtils.showDrumPadDialogFragment(mActivity, rIndex, cIndex)
                    })
                } else {
                    val padNotes = notes
                    padLayout.setOnTouchListener { v, motionEvent ->
                        val arpeggiatorEnabled = mActivity?.mProject?.arpeggiatorEnable == true
                        // Returning true on ACTION_DOWN is what makes the view receive the later
                        // ACTION_UP or ACTION_CANCEL; moves are left unconsumed.
                        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                            for (i in padNotes.indices) {
                                MainActivityMidiSendUtils.sendMidiNoteOnMessage(
                                    mActivity, padNotes[i].NoteValue, mChannelIndex, padNotes[i].Velocity,
                                    false, arpeggiatorEnabled, true
                                )
                                v.isPressed = true
                            }
                            true
                        } else if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                            for (i in padNotes.indices) {
                                MainActivityMidiSendUtils.sendMidiNoteOffMessage(
                                    mActivity, padNotes[i].NoteValue, mChannelIndex,
                                    arpeggiatorEnabled, true
                                )
                                v.isPressed = false
                            }
                            true
                        } else false
                    }
                }
            }
        }
        return mRootView
    }

    override fun setSelectedNote(channel: Int, note: Int, enable: Boolean) {
        val editChannelIndex = mActivity?.mProject?.editChannelIndex ?: -1
        // Highlights a pad only for the project's edit channel, for a note inside the table range,
        // and where a pad is registered; other calls change nothing.
        if (channel == editChannelIndex && note >= 0) if (note < mPadsLayouts.size && mPadsLayouts[note] != null) mPadsLayouts[note]?.isSelected =
            enable
    }

    /**
     * Only stores the flag; the pads follow the new mode once loadLayout builds them again.
     */
    internal fun setEditMode(editMode: Boolean) {
        mEditMode = editMode
    }
}

/*
 * A dialog that empties the pattern being edited, either in full, one drum note at a time, or one
 * CC type at a time. onCreateDialog inflates the layout into mRootView, and onStart then fills it.
 * onStart builds the title from the project's edit indexes, caches the pattern in mPattern, wires
 * the cancel and clear-all buttons, and rebuilds the note and CC button lists. Each clear action
 * changes the pattern, asks the fragment tagged "pattern_fragment" to redraw, and rebuilds or
 * dismisses the dialog.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.project.ProjectCc
import net.raltenix.supermidibox.project.ProjectPattern
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils

class ClearPatternDialogFragment : AppCompatDialogFragment() {
    private var mRootView: View? = null

    private var mActivity: MainActivity? = null
    private var mPattern: ProjectPattern? = null
    /**
     * Distinct CC types found in mPattern, in order of first appearance; initUsedCcTypes replaces
     * it on every createCcViews call.
     */
    private var mPatternUsedCcTypes: MutableList<Int> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The nullable cast accepts a null activity but throws if the host is some other activity
        // type. All later project access goes through this reference.
        mActivity = activity as MainActivity?

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_clear_pattern, null)
        builder.setView(mRootView)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        val project = mActivity?.mProject

        // When project is null the safe call yields null before any argument is used, so the -1
        // fallback never reaches getSequence.
        val sequence = project?.getSequence(if (project != null) project.editSequenceIndex else -1)
        val channel = project?.getChannel(if (project != null) project.editChannelIndex else -1)

        if (sequence != null) {

            val tv = mRootView?.findViewById<TextView>(R.id.subTitleTextView)

            // Numbers shown to the user are 1-based: an edit index of 2 is passed to the format
            // string as 3.
            val text1 = sequence.getDisplayName(getString(R.string.sequence_with_number, if (mActivity?.mProject != null) mActivity?.mProject?.editSequenceIndex!! + 1 else 0))
            val text2 = channel?.getDisplayName(getString(R.string.channel_with_number, if (mActivity?.mProject != null) mActivity?.mProject?.editChannelIndex!! + 1 else 0), getString(R.string.drums))
            val title = getString(R.string.strings_dash_separator, text1, getString(R.string.integer_with_dot_and_string, if (mActivity?.mProject != null) mActivity?.mProject?.editChannelIndex!! + 1 else 0, text2))

            tv?.text = title
        }

        // Cached for the CC list. The clear actions instead fetch the pattern again at click time
        // from the current edit indexes.
        mPattern = project?.getPattern(if (project != null) project.editPatternIndex else -1, if (project != null) project.editModeFillType else null)

        val cancelButton = mRootView?.findViewById<Button>(R.id.cancelButton)
        cancelButton?.setOnClickListener {
            dismiss()
        }

        val clearPatternButton = mRootView?.findViewById<Button>(R.id.clearPatternButton)
        clearPatternButton?.setOnClickListener {
            val projectTmp = mActivity?.mProject

            // Fetched again here, so the clear applies to whatever pattern the project's edit
            // indexes select when the button is pressed.
            val pattern = projectTmp?.getPattern(if (projectTmp != null) projectTmp.editPatternIndex else -1, if (projectTmp != null) projectTmp.editModeFillType else null)
            pattern?.clear()
            //Notify UI of current pattern change
            val frag = mActivity?.supportFragmentManager?.findFragmentByTag("pattern_fragment") as PatternFragment?
            frag?.refreshNotesLayout()

            // Sends all-notes-off after the pattern is wiped.
            MainActivityMidiSendUtils.sendAllNotesOff(mActivity, "ClearPatternDialogFragment::onStart clearPatternButton::OnClickListener")

            Toast.makeText(activity, getString(R.string.pattern_cleared), Toast.LENGTH_LONG).show()
            dismiss()
        }

        // Both lists are rebuilt each time the dialog starts, so they match the pattern's current
        // contents.
        createNotesView()
        createCcViews()
    }

    private fun createNotesView() {
        val notesView = mRootView?.findViewById<ViewGroup>(R.id.notesView)
        // Old buttons are removed because this method also runs again after each single-note
        // clear.
        notesView?.removeAllViews()
        // This cast is non-null, so a null activity throws here rather than returning quietly.
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val channel = mActivity?.mProject?.getChannel(if (mActivity?.mProject != null) mActivity?.mProject?.editChannelIndex!! else -1)
                ?: return

        val pattern = mActivity?.mProject?.getPattern(if (mActivity?.mProject != null) mActivity?.mProject?.editPatternIndex!! else -1, if (mActivity?.mProject != null) mActivity?.mProject?.editModeFillType else null)
                ?: return

        // notesOnCount is the pattern's total; notesOnCounts is indexed by MIDI note number.
        val notesOnCount = pattern.notesOnCount
        val notesOnCounts = pattern.notesOnCounts

        val notesMainView = mRootView?.findViewById<ViewGroup>(R.id.notesMainView)

        when (channel.type) {
            // For type 1 the whole notes section is hidden when the pattern holds no notes at all.
            1 -> {
                //Drum Channel

                notesMainView?.visibility = if (notesOnCount > 0) View.VISIBLE else View.GONE

                for (midiEnum in EnumMidiDrum.values()) {
                    val midiNoteIndex = midiEnum.MidiNote

                    // Only drums that actually occur get a button. For example, a drum with 4
                    // notes gets a button whose label carries the count 4.
                    if (notesOnCounts[midiNoteIndex] > 0) {
                        val button = inflater.inflate(R.layout.dialog_fragment_clear_pattern_note, notesView, false) as Button
                        button.text = getString(R.string.drum_note_short_with_amount, midiEnum.DrumTitleShort, notesOnCounts[midiNoteIndex])
                        button.setCompoundDrawablesWithIntrinsicBounds(null, mActivity?.getDrawable(midiEnum.IconRessId), null, null)
                        button.background.setColorFilter(Color.parseColor(midiEnum.Color), PorterDuff.Mode.SRC)
                        notesView?.addView(button)
                        button.setOnClickListener { view ->
                            clearPatternNote(midiEnum)
                            // Hides the pressed button at once. clearPatternNote rebuilds the list
                            // right after, and that rebuild leaves the button out anyway.
                            view.visibility = View.GONE
                        }
                    }
                }
            }
            else ->

                //Non Drum Channel
                notesMainView?.visibility = View.GONE
        }
    }

    private fun initUsedCcTypes() {
        mPatternUsedCcTypes = ArrayList()

        // A null mPattern counts as 0 ticks, which leaves the list empty and the CC section
        // hidden.
        val ticksCount = mPattern?.ticksCount ?: 0
        for (i in 0 until ticksCount) {
            val tick = mPattern?.getTick(i)
            if (tick != null) {
                for (j in tick.ccEvents.indices) {
                    val cc = tick.ccEvents[j] as ProjectCc
                    val ccType = cc.type
                    // The contains check keeps each type once, however many ticks use it.
                    if (!mPatternUsedCcTypes.contains(ccType)) {
                        mPatternUsedCcTypes.add(ccType)
                    }
                }
            }
        }
    }

    private fun createCcViews() {
        initUsedCcTypes()

        val ccMainView = mRootView?.findViewById<ViewGroup>(R.id.ccMainView)
        ccMainView?.visibility = if (mPatternUsedCcTypes.size > 0) View.VISIBLE else View.GONE

        val ccTypesLayout = mRootView?.findViewById<ViewGroup>(R.id.ccTypesLayout)
        ccTypesLayout?.removeAllViews()
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val controllerTitles = resources.getStringArray(R.array.gm_controllers)

        for (i in 0 until mPatternUsedCcTypes.size) {
            val ccType = mPatternUsedCcTypes[i]

            val button = inflater.inflate(R.layout.dialog_fragment_pattern_cc_type, ccTypesLayout, false) as Button
            // Clears that type from the cached pattern and rebuilds the list, so the button
            // vanishes once no events of that type remain.
            button.setOnClickListener {
                mPattern?.clearCcEvents(ccType)
                createCcViews()
            }

            // Negative types are labelled "All CC". Types inside the gm_controllers array use its
            // title, and other types show just the number. For example, with a 128-entry array,
            // type 7 gets entry 7, while type 130 shows "130".
            var controllerTitle = if (ccType >= 0) ccType.toString() else "All CC"
            if (0 <= ccType && ccType < controllerTitles.size) {
                controllerTitle = controllerTitles[ccType]
            }

            // The label always starts with the raw type number, even when a title was found.
            button.text = getString(R.string.strings_dash_separator, ccType.toString(), controllerTitle)

            ccTypesLayout?.addView(button)
        }
    }

    /**
     * Removes one drum note from the currently selected pattern and refreshes only that row in the
     * pattern view. It does nothing when no pattern is selected.
     */
    private fun clearPatternNote(midiEnum: EnumMidiDrum) {
        val projectTmp = mActivity?.mProject

        val pattern = projectTmp?.getPattern(if (projectTmp != null) projectTmp.editPatternIndex else -1, if (projectTmp != null) projectTmp.editModeFillType else null)

        if (pattern != null) {
            pattern.clearNote(midiEnum.MidiNote)
            //Notify UI of current pattern change
            val frag = mActivity?.supportFragmentManager?.findFragmentByTag("pattern_fragment") as PatternFragment?
            frag?.refreshRowNotes(midiEnum.MidiNote)

            val toast = Toast.makeText(activity, getString(R.string.note_removed_from_pattern), Toast.LENGTH_SHORT)
            // The toast is centred on screen, unlike the default position of the clear-all toast.
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()

            // Rebuilding the list drops this drum's button, and it hides the notes section if
            // nothing is left.
            createNotesView()
        }
    }

    companion object {
        const val TAG = "clear_pattern_dialog_fragment"

        /**
         * Takes no arguments: all data is read from the host activity's project when the dialog
         * starts.
         */
        fun newInstance(): ClearPatternDialogFragment {
            return ClearPatternDialogFragment()
        }
    }
}

/*
 * Shows a dialog that either edits one song-mode entry of the project's sequencer or adds new
 * entries for one or more project sequences. The index argument picks the mode: a negative value
 * means add mode. In edit mode every control writes straight into the project's sequencer entry
 * and asks the sequencer fragment to refresh. In add mode the choices are held in this fragment's
 * fields and the checkbox list, and they become new entries only when Add is pressed. The repeat
 * count and the checked sequence ids are saved in the default shared preferences so the next add
 * dialog starts with them.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatButton
import androidx.preference.PreferenceManager

import net.raltenix.supermidibox.project.ProjectSequencerSequence

class SequencerSequenceDialogFragment : AppCompatDialogFragment() {

    /**
     * Position in project.sequencer.sequences of the entry being edited; stays 0 when no arguments
     * were supplied.
     */
    private var mSequencerSequenceIndex: Int = 0
    /**
     * Edited entry, null in add mode; loadFillBreakSequencesLayout checks for null to decide
     * whether fill-break toggles go to this entry or to mFillBreakNumbers.
     */
    private var mSequencerSequence: ProjectSequencerSequence? = null
    private var mNewSequence: Boolean = false
    /**
     * Repeat count shown in the dialog; the plus and minus buttons keep their changes within
     * 1..16.
     */
    private var mRepeat: Int = 1
    private var mFill: Boolean = true
    /**
     * Zero-based repeat positions marked as fill breaks in add mode; the same list instance is
     * handed to every entry built by one Add press.
     */
    private var mFillBreakNumbers: MutableList<Int>? = null
    private lateinit var mActivity: MainActivity
    private var mRootView: View? = null
    private var mFillBreakSequencesLayout: ViewGroup? = null
    /**
     * One checkbox per non-null project sequence, in ascending sequence index order; filled only
     * in add mode.
     */
    private var mSequencesCheckboxes: MutableList<CheckBox>? = null
    private var mRepeatTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            mSequencerSequenceIndex = it.getInt(ARG_SEQUENCER_SEQUENCE_INDEX)
        }
        mFillBreakNumbers = ArrayList()
        // Any negative index, such as the -1 from newInstance, selects add mode.
        mNewSequence = mSequencerSequenceIndex < 0
        mActivity = activity as MainActivity
        if (!mNewSequence) {
            val project = mActivity.mProject
            // Throws if the project, sequencer or list is null, or if the index is out of range.
            mSequencerSequence = project!!.sequencer!!.sequences!![mSequencerSequenceIndex]
            mRepeat = mSequencerSequence!!.repeat
            mFill = mSequencerSequence!!.fill
        } else {
            // Default to the repeat count previously used
            val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
            // Falls back to 1 when no repeat count has been saved yet.
            mRepeat = preferences.getInt(getString(R.string.prefs_last_repeat_count_used), 1)
            mFill = true
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Passes a null parent because the AlertDialog hosts the view; the layout's own Cancel and
        // Add buttons close it, so no builder buttons are set.
        mRootView = View.inflate(activity, R.layout.dialog_fragment_sequencer_sequence, null)
        builder.setView(mRootView)

        // Cached here because loadFillBreakSequencesLayout does nothing while this is null.
        mFillBreakSequencesLayout = mRootView!!.findViewById(R.id.fillBreakSequencesLayout)

        val dialog = builder.create()
        if (mNewSequence) {
            dialog.setTitle(getString(R.string.strings_dash_separator, getString(R.string.song_mode), getString(R.string.add_sequences)))
        } else {
            dialog.setTitle(getString(R.string.strings_dash_separator, getString(R.string.song_mode), getString(R.string.sequence_settings)))
        }

        // Multiple sequences can be added
        if (mNewSequence) {
            // Builds the checkbox grid and mSequencesCheckboxes, which the all-sequences and Add
            // listeners set up in loadView read when clicked.
            loadSequencesView()
        }
        loadView()

        return dialog
    }

    private fun loadView() {
        // Read from the project again rather than from mSequencerSequence; both refer to the same
        // list slot.
        val sequence: ProjectSequencerSequence? =
                if(!mNewSequence) mActivity.mProject!!.sequencer!!.sequences!![mSequencerSequenceIndex]
                else null

        // Edit mode shows the single-sequence picker, and add mode shows the checkbox grid
        // instead.
        mRootView!!.findViewById<View>(R.id.sequenceView).visibility = if (mNewSequence) View.GONE else View.VISIBLE
        mRootView!!.findViewById<View>(R.id.sequencesView).visibility = if (mNewSequence) View.VISIBLE else View.GONE

        val sequenceSpinner = mRootView!!.findViewById<Spinner>(R.id.sequenceSpinner)
        val spinnerArray = ArrayList<String>()
        val sequencesCount = mActivity.mProject!!.sequencesCount
        for (i in 0 until sequencesCount) {
            val fSequence = mActivity.mProject!!.getSequence(i)
            if (fSequence != null) {
                // Fallback label with a 1-based number, so an unnamed sequence at index 2 is
                // labelled with 3.
                val defaultSequenceName = String.format(resources.getString(R.string.sequence_with_number), i + 1)
                val sequenceName =
                        if (!TextUtils.isEmpty(fSequence.name)) fSequence.name!!
                        else defaultSequenceName
                spinnerArray.add(sequenceName)
            }
        }
        val sequenceSpinnerArrayAdapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, spinnerArray)
        sequenceSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sequenceSpinner.adapter = sequenceSpinnerArrayAdapter
        // In add mode the spinner is filled but its container is hidden, and no listener is
        // attached.
        if (mNewSequence) {
            // Default to first item
            sequenceSpinner.setSelection(0)
        } else {
            // Select the sequence if it's already set
            if (sequence != null) {
                val sequenceId = sequence.sequenceId
                if (sequenceId >= 0) {
                    // Converts the stored sequence id to a project index; a negative result or one
                    // beyond the spinner's item count leaves the default selection in place.
                    val sequenceIndex = mActivity.mProject!!.getSequenceIndex(sequenceId)
                    if (sequenceIndex >= 0 && sequenceIndex < sequenceSpinner.count)
                        sequenceSpinner.setSelection(sequenceIndex)
                }
            }
            // Each selection writes that project sequence's id into the edited entry and refreshes
            // the sequencer fragment's list.
            sequenceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                    val sequence = mActivity.mProject!!.getSequence(position)
                    val sequencerSequence = mActivity.mProject!!.sequencer!!.sequences!![mSequencerSequenceIndex]
                    if (sequence != null && sequencerSequence != null) {
                        sequencerSequence.sequenceId = sequence.id
                    }
                    refreshFragmentsUI()
                }

                override fun onNothingSelected(parentView: AdapterView<*>) {
                }
            }
        }

        val allSequencesCheckBox = mRootView!!.findViewById<CheckBox>(R.id.allSequencesCheckBox)
        // Sequence checkboxes are only loaded when adding sequences
        if (mNewSequence) {
            // Checks or clears every checkbox in every row; each box's own listener also saves the
            // ids, and the call at the end saves the final state once more.
            allSequencesCheckBox.setOnCheckedChangeListener { _, isChecked ->
                val sequencesRowsView = mRootView!!.findViewById<ViewGroup>(R.id.sequencesRowsView)
                val sequencesRowsViewCount = sequencesRowsView.childCount
                for (i in 0 until sequencesRowsViewCount) {
                    val sequencesRowView = sequencesRowsView.getChildAt(i) as ViewGroup
                    val sequencesRowViewCount = sequencesRowView.childCount
                    for (i1 in 0 until sequencesRowViewCount) {
                        val sequenceView = sequencesRowView.getChildAt(i1) as CheckBox?
                        sequenceView?.isChecked = isChecked
                    }
                }
                saveSelectedSequencesIds()
            }
        } else {
            allSequencesCheckBox.visibility = View.GONE
        }

        mRepeatTextView = mRootView!!.findViewById(R.id.repeatTextView)
        if(mNewSequence){
            // In add mode shows mRepeat, which may come from preferences; edit mode shows the
            // entry's own count, which onCreate also copied into mRepeat.
            mRepeatTextView!!.text = String.format(getString(R.string.integer_to_string), mRepeat)
        } else {
            if(sequence != null) {
                mRepeatTextView!!.text = String.format(getString(R.string.integer_to_string), sequence.repeat)
            }
        }

        val repeatMinusButton = mRootView!!.findViewById<ImageButton>(R.id.repeatMinusButton)
        // At 1 the count stays 1, yet the preference is still written and the fill-break buttons
        // are rebuilt.
        repeatMinusButton.setOnClickListener {
            if (mRepeat > 1) {
                mRepeat--
            }
            mRepeatTextView!!.text = String.format(getString(R.string.integer_to_string), mRepeat)

            // Save repeat count. It will be the default one
            val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
            preferences.edit().putInt(getString(R.string.prefs_last_repeat_count_used), mRepeat).apply()

            // Only edit mode changes the project immediately; add mode keeps the value until Add.
            if (!mNewSequence) {
                mActivity.mProject!!.sequencer!!.sequences!![mSequencerSequenceIndex].repeat = mRepeat
                refreshFragmentsUI()
            }
            // Rebuilds the fill-break buttons so there is one per repeat, for example five after
            // going from 6 to 5.
            loadFillBreakSequencesLayout()
        }
        val repeatPlusButton = mRootView!!.findViewById<ImageButton>(R.id.repeatPlusButton)
        repeatPlusButton.setOnClickListener {
            // Upper limit: at 16 a press leaves the count unchanged.
            if (mRepeat < 16) {
                mRepeat++
            }
            mRepeatTextView!!.text = String.format(getString(R.string.integer_to_string), mRepeat)

            // Save repeat count. It will be the default one
            val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
            preferences.edit().putInt(getString(R.string.prefs_last_repeat_count_used), mRepeat).apply()

            if (!mNewSequence) {
                mActivity.mProject!!.sequencer!!.sequences!![mSequencerSequenceIndex].repeat = mRepeat
                refreshFragmentsUI()
            }
            loadFillBreakSequencesLayout()
        }

        val fillSwitch = mRootView!!.findViewById<Switch>(R.id.fillSwitch)
        fillSwitch.isChecked = mFill
        // Edit mode writes the flag into the entry at once; add mode keeps it for the entries Add
        // will create.
        fillSwitch.setOnCheckedChangeListener { _, fChecked ->
            mFill = fChecked
            if (!mNewSequence) {
                mActivity.mProject!!.sequencer!!.sequences!![mSequencerSequenceIndex].fill = fChecked
                refreshFragmentsUI()
            }
        }

        val addSequenceButtonsLayout = mRootView!!.findViewById<ViewGroup>(R.id.addSequenceButtonsLayout)
        if (!mNewSequence) {
            // Add and Cancel are hidden in edit mode because the changes have already been applied
            // to the project.
            addSequenceButtonsLayout.visibility = View.GONE
        }

        val cancelButton = mRootView!!.findViewById<Button>(R.id.cancelButton)
        cancelButton.setOnClickListener {
            dismiss()
        }

        val addButton = mRootView!!.findViewById<Button>(R.id.addButton)
        // index advances for every checkbox, checked or not, so each checkbox position is used as
        // a project sequence index. For example, with boxes 0 and 2 checked, two entries are
        // appended in that order, each with the current repeat, fill-break list, fill flag and
        // channel count.
        addButton.setOnClickListener {
            var addCount = 0
            var index = 0
            for (checkbox in mSequencesCheckboxes!!) {
                if (!checkbox.isChecked) {
                    index++
                    continue
                }

                val sequence = mActivity.mProject!!.getSequence(index)
                if (mActivity.mProject!!.sequencer != null && sequence != null) {
                    val newSequencerSequence = ProjectSequencerSequence(
                        sequence.id,
                        mRepeat,
                        mFillBreakNumbers,
                        mFill,
                        mActivity.mProject!!.channelsCount
                    )
                    mActivity.mProject!!.sequencer!!.addSequence(newSequencerSequence)
                    // After each added entry, the sequencer fragment, if it is attached under this
                    // tag, rebuilds its sequence layout.
                    val fragment = mActivity.supportFragmentManager.findFragmentByTag("sequencer_fragment") as SequencerFragment?
                    fragment?.createSequencesLayout()
                }
                addCount++

                index++
            }

            // When no box is checked, a toast is shown and the dialog stays open.
            if (addCount > 0) {
                dismiss()
            } else {
                Toast.makeText(mActivity, getString(R.string.select_at_least_one_sequence), Toast.LENGTH_LONG).show()
            }
        }

        loadFillBreakSequencesLayout()
    }

    private fun loadSequencesView() {
        // Lays out one checkbox per sequence, three to a row, and checks the ones whose ids were
        // saved the last time.
        val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val sequencesRowsView = mRootView!!.findViewById<ViewGroup>(R.id.sequencesRowsView)
        var sequencesRowView: ViewGroup? = null

        // Clears earlier rows and starts a new checkbox list, so calling this again does not
        // duplicate entries.
        sequencesRowsView.removeAllViews()
        mSequencesCheckboxes = ArrayList()

        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
        // The saved value is ids joined by ";". For example, "3;7" becomes [3, 7], and trailing
        // empty parts are dropped; a non-numeric part would make Integer.valueOf throw.
        val sequencesIdsLastSelected: String? = preferences.getString(getString(R.string.prefs_song_mode_last_selected_sequences_ids), null)
        val selectedSequencesIds = ArrayList<Int>()
        if (!sequencesIdsLastSelected.isNullOrEmpty()) {
            val splittedString = sequencesIdsLastSelected.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s in splittedString) {
                selectedSequencesIds.add(Integer.valueOf(s))
            }
        }

        val sequencesCount = mActivity.mProject!!.sequencesCount
        for (i in 0 until sequencesCount) {
            val sequence = mActivity.mProject!!.getSequence(i)
            if (sequence != null) {

                // Add row items
                if (i % 3 == 0) {
                    sequencesRowView = inflater.inflate(R.layout.dialog_fragment_sequencer_sequence_sequences_row, sequencesRowsView, false) as LinearLayout
                    sequencesRowsView.addView(sequencesRowView)
                }

                if (sequencesRowView != null) {
                    val sequenceCheckbox = inflater.inflate(R.layout.dialog_fragment_sequencer_sequence_sequence_checkbox, sequencesRowView, false) as CheckBox
                    // Uses the sequence's display name, with "sequence n" (1-based) passed as the
                    // fallback.
                    sequenceCheckbox.text = sequence.getDisplayName(getString(R.string.sequence_with_number, (i + 1)))
                    if (selectedSequencesIds.contains(sequence.id)) {
                        sequenceCheckbox.isChecked = true
                    }
                    sequencesRowView.addView(sequenceCheckbox)
                    mSequencesCheckboxes!!.add(sequenceCheckbox)
                    // Attached after the saved check state is restored, so restoring the boxes
                    // does not rewrite the preference.
                    sequenceCheckbox.setOnCheckedChangeListener { _, _ -> saveSelectedSequencesIds() }
                }
            }
        }
    }

    /**
     * Rebuilds the fill-break buttons, one per repeat, labelled 1..mRepeat but keyed by zero-based
     * position.
     */
    private fun loadFillBreakSequencesLayout() {
        // Returns when the dialog view has not been inflated yet.
        if (mFillBreakSequencesLayout == null) return
        mFillBreakSequencesLayout!!.removeAllViews()
        val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Generate one button for each repeat count
        for (i in 0 until mRepeat) {
            if (mFillBreakSequencesLayout!!.childCount > i) continue

            val button = inflater
                    .inflate(R.layout.dialog_fragment_sequencer_sequence_fill_break_sequence, mFillBreakSequencesLayout, false) as AppCompatButton

            // With mRepeat = 4 this creates buttons labelled "1" to "4" for positions 0 to 3.
            button.text = (i + 1).toString()
            // The selected state comes from the edited entry in edit mode, or from the local list
            // in add mode.
            if (mSequencerSequence != null) {
                button.isSelected = mSequencerSequence!!.containsFillBreakNumber(i)
            } else {
                button.isSelected = mFillBreakNumbers!!.contains(i)
            }
            // Copied into a val so each click handler keeps its own position.
            val fSequenceIndex = i
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(arg0: View) {
                    Log.d("Volcano", "Volcano SequencerSequenceDialogFragment::loadFillBreakSequencesLayout onCheckedChanged fSequenceIndex: $fSequenceIndex");
                    // Buttons are added in position order, so the child at this index is the
                    // button that was clicked.
                    val button = mFillBreakSequencesLayout!!.getChildAt(fSequenceIndex) as AppCompatButton
                    if (mSequencerSequence != null) {
                        // Edit mode toggles the position on the entry itself, then reads the state
                        // back to update the button.
                        mSequencerSequence!!.toggleFillBreakNumber(fSequenceIndex)
                        button.isSelected = mSequencerSequence!!.containsFillBreakNumber(fSequenceIndex)
                    } else {
                        if (mFillBreakNumbers!!.contains(fSequenceIndex))
                            // Boxing the value makes this remove the number itself rather than the
                            // element at that index.
                            mFillBreakNumbers!!.remove(Integer.valueOf(fSequenceIndex))
                        else
                            mFillBreakNumbers!!.add(fSequenceIndex)

                        button.isSelected = mFillBreakNumbers!!.contains(fSequenceIndex)
                    }
                }
            })
            mFillBreakSequencesLayout!!.addView(button)
        }
    }

    /**
     * Saves the ids of all checked sequences, joined by ";" (for example "3;7"), in the form
     * loadSequencesView parses.
     */
    private fun saveSelectedSequencesIds() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
        val sequencesIds = ArrayList<String>()
        for (i in 0 until mSequencesCheckboxes!!.size) {
            val sequenceCheckBox = mSequencesCheckboxes!![i]
            if (sequenceCheckBox.isChecked) {
                // Maps checkbox position i to project sequence index i, the same mapping the Add
                // button uses.
                val sequence = mActivity.mProject!!.getSequence(i)
                if (sequence != null) {
                    sequencesIds.add(getString(R.string.integer_to_string, sequence.id))
                }
            }
        }
        preferences.edit().putString(getString(R.string.prefs_song_mode_last_selected_sequences_ids), TextUtils.join(";", sequencesIds)).apply()
    }

    /**
     * Does nothing when no sequencer fragment is attached under this tag.
     */
    private fun refreshFragmentsUI(){
        val fragment = mActivity.supportFragmentManager.findFragmentByTag("sequencer_fragment") as SequencerFragment?
        fragment?.refreshList()
    }

    companion object {

        private const val ARG_SEQUENCER_SEQUENCE_INDEX = "sequencer_sequence_index"

        /**
         * Tag for showing this dialog through a fragment manager.
         */
        const val TAG = "sequencer_sequence_dialog_fragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param sequencerSequenceIndex Index of song sequence to be edited. -1 to add a new
         * sequencer sequence.
         * @return A new instance of fragment SequencerSequenceDialogFragment.
         */
        fun newInstance(sequencerSequenceIndex: Int): SequencerSequenceDialogFragment {
            val fragment = SequencerSequenceDialogFragment()
            val args = Bundle()
            args.putInt(ARG_SEQUENCER_SEQUENCE_INDEX, sequencerSequenceIndex)
            fragment.arguments = args
            return fragment
        }
    }
}

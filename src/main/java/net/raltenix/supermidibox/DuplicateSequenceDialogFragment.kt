/*
 * Builds a dialog that copies one sequence of the project held by MainActivity into a chosen
 * position under a new name. The source index comes from the fragment arguments in onCreate.
 * onCreateDialog then fills the title, the name field and the position spinner, and builds one
 * checkbox per channel whose state is mirrored into a BooleanArray. The patterns checkbox shows or
 * hides the channel list and, when cleared, unchecks every channel, while the check-all box sets
 * every channel box at once. Pressing add passes the index, position, name and array to
 * duplicateSequence, then refreshes the sequence list and spinner before dismissing.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class DuplicateSequenceDialogFragment : AppCompatDialogFragment() {

    companion object {
        const val TAG = "duplicate_sequence_dialog_fragment"

        const val ARGS_SEQUENCE_ID = "sequenceId"

        /**
         * Stores the index in the arguments bundle so it is restored when the fragment is
         * recreated.
         */
        fun newInstance(_sequenceIndex: Int): DuplicateSequenceDialogFragment {
            val instance = DuplicateSequenceDialogFragment()
            val args = Bundle()
            args.putInt(ARGS_SEQUENCE_ID, _sequenceIndex)
            instance.arguments = args
            return instance
        }
    }

    private var mRootView: View? = null

    private var mActivity: MainActivity? = null

    private var mSequenceIndex = 0
    private var mReferencesSequencesCheckAllCheckBox: CheckBox? = null
    private var mReferencesChannelsLayout: ViewGroup? = null
    private var mReferencesPatternsCheckBox: CheckBox? = null
    /**
     * Holds one entry per project channel, indexed like the checkboxes in
     * mReferencesChannelsLayout, and is handed unchanged to duplicateSequence.
     */
    private var mCheckedReferencesChannels: BooleanArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle yields -1, and the default spinner selection below then works out to
        // position 0.
        mSequenceIndex = arguments?.getInt(ARGS_SEQUENCE_ID) ?: -1

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Sized to the channel count when the dialog is created, so it lines up with the
        // checkboxes built in refreshReferencesSequencesLayout; with no project it is empty.
        mCheckedReferencesChannels = BooleanArray(mActivity?.mProject?.getChannelsCount() ?: 0)
        mCheckedReferencesChannels!!.fill(false)
        val builder = AlertDialog.Builder(activity as Context?)
        mRootView = View.inflate(activity as Context?, R.layout.dialog_fragment_duplicate_sequence, null) as ViewGroup
        builder.setView(mRootView)
        val dialog = builder.create()

        // `let` runs even for a null sequence, so the null case only logs and leaves the title and
        // name field at their layout defaults.
        mActivity?.mProject?.getSequence(mSequenceIndex).let { sequence ->
            if (sequence == null) Log.d(
                "LYDE",
                "LYDE DuplicateSequenceDialogFragment::onCreateDialog sequence is null mSequenceIndex=$mSequenceIndex"
            )
            else {
                // The fallback name uses the one-based number, so index 2 passes 3 to
                // R.string.sequence_with_number.
                mRootView?.findViewById<TextView>(R.id.subTitleTextView)?.text =
                    sequence.getDisplayName(
                        getString(
                            R.string.sequence_with_number,
                            mSequenceIndex + 1
                        )
                    )
                mRootView?.findViewById<EditText>(R.id.sequenceNameEditText)?.setText(sequence.name)
            }
        }
        val positionSpinner = mRootView?.findViewById<Spinner>(R.id.positionSpinner)
        val spinnerEntries = mutableListOf<String>()
        // Spinner entries map one to one onto sequence positions, and the "end" entry added after
        // the loop sits at index sequencesCount, so with 4 sequences it is position 4.
        for (sequencePosition in 0 until (mActivity?.mProject?.sequencesCount ?: 0)) {
            var sequenceName = mActivity?.mProject?.getSequence(sequencePosition)?.name
            // Unnamed sequences are listed by their one-based number instead.
            if (sequenceName.isNullOrEmpty()) sequenceName =
                getString(R.string.sequence_with_number, sequencePosition + 1)
            spinnerEntries.add(sequenceName)
        }
        spinnerEntries.add(getString(R.string.end))
        val spinnerAdapter = ArrayAdapter(
            mActivity as Context,
            android.R.layout.simple_spinner_item,
            spinnerEntries
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        positionSpinner?.adapter = spinnerAdapter
        // By default the copy is placed right after the source sequence
        positionSpinner?.setSelection(mSequenceIndex + 1)

        mReferencesChannelsLayout =
            mRootView?.findViewById(R.id.referencesSequencesLayout)
        mReferencesPatternsCheckBox =
            mRootView?.findViewById(R.id.referencesPatternsCheckBox)
        // The check-all field is still unassigned when this listener is registered, but it is set
        // a few lines below, before the user can toggle this box.
        mReferencesPatternsCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            val visibility = if (isChecked) View.VISIBLE else View.GONE
            mReferencesChannelsLayout?.visibility = visibility
            mReferencesSequencesCheckAllCheckBox?.visibility = visibility
            // Clearing the channel boxes fires their own listeners, so mCheckedReferencesChannels
            // is also reset to all false.
            if (!isChecked) {
                checkAllReferencesChannels(false)
                mReferencesSequencesCheckAllCheckBox?.isChecked = false
            }
        }
        mReferencesSequencesCheckAllCheckBox =
            mRootView?.findViewById(R.id.referencesSequencesCheckAllCheckBox)
        // Setting every channel box through their listeners keeps the array in step with the
        // boxes.
        mReferencesSequencesCheckAllCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            checkAllReferencesChannels(isChecked)
        }
        // Must run after mReferencesChannelsLayout is assigned, because it fills that container.
        refreshReferencesSequencesLayout()

        mRootView?.findViewById<Button>(R.id.addButton)?.setOnClickListener {
            // The selected spinner index is the insertion position, and choosing "end" gives
            // sequencesCount. The same value is passed on to refreshSequencesSpinner.
            val position = mRootView?.findViewById<Spinner>(R.id.positionSpinner)?.selectedItemPosition ?: 0
            val sequenceName: String = mRootView?.findViewById<EditText>(R.id.sequenceNameEditText)?.text.toString()
            mActivity?.mProject?.duplicateSequence(mSequenceIndex, position, sequenceName, mCheckedReferencesChannels)
            // The sequence list is refreshed only when a SequencesFragment with that tag is
            // currently attached.
            val fragment = activity?.supportFragmentManager?.findFragmentByTag(SequencesFragment.TAG)
            (fragment as SequencesFragment?)?.refreshSequences()
            MainActivityLayoutUtils.refreshSequencesSpinner(mActivity, mActivity?.sequenceSpinner, position, false, true)
            dismiss()
        }
        mRootView?.findViewById<Button>(R.id.cancelButton)?.setOnClickListener {
            dismiss()
        }
        return dialog
    }

    /**
     * Rebuilds the list with one checkbox per channel. Inflating without attaching and then
     * calling addView keeps each child's index equal to its channel index, which
     * checkAllReferencesChannels relies on.
     */
    private fun refreshReferencesSequencesLayout() {
        mReferencesChannelsLayout?.removeAllViews()
        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (channelIndex in 0 until (mActivity?.mProject?.getChannelsCount() ?: 0)) {
            val checkBox = layoutInflater.inflate(
                R.layout.dialog_fragment_duplicate_sequence_reference_channel,
                mReferencesChannelsLayout,
                false
            ) as CheckBox
            mReferencesChannelsLayout?.addView(checkBox)

            val channelName =
                mActivity?.mProject?.getChannel(channelIndex)?.getDisplayName(
                    getString(
                        R.string.channel_with_number,
                        channelIndex + 1
                    ),
                    getString(R.string.drums)
                )

            // The label joins the one-based number and the display name, so channel index 9 shows
            // 10. getDisplayName receives both a numbered fallback and the drums string.
            checkBox.text = getString(
                R.string.integer_with_dot_and_string,
                channelIndex + 1,
                channelName
            )
            // Each listener captures its own channelIndex and writes into the shared array.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                mCheckedReferencesChannels?.set(channelIndex, isChecked)
            }
        }
    }

    /**
     * Walks the children by channel index, expecting exactly one CheckBox per channel in the same
     * order.
     */
    private fun checkAllReferencesChannels(checked: Boolean) {
        for (channelIndex in 0 until (mActivity?.mProject?.getChannelsCount() ?: 0)) {
            (mReferencesChannelsLayout?.getChildAt(channelIndex) as CheckBox).isChecked = checked
        }
    }
}

/*
 * A dialog that either adds a new sequence to the activity's project or edits an existing one,
 * chosen by the index passed through newInstance. onCreate reads that index, where a negative
 * value means add mode, and otherwise fetches the sequence from the host MainActivity's project.
 * onCreateDialog builds the name field and the numerator, denominator and bar-count spinners. In
 * edit mode every change is written to the project at once and pushed out through
 * refreshSequenceInfo. In add mode nothing is written until the Add button collects all the
 * spinner positions and creates the sequence in one call.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import java.util.Arrays

import net.raltenix.supermidibox.project.ProjectSequence
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class SequenceDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var mRootView: View? = null

    private var mSequence: ProjectSequence? = null
    /**
     * Stays -1 when no usable index arrives, which puts the dialog in add mode.
     */
    private var mSequenceIndex = -1
    private var mNewSequence: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Bundle.getInt yields 0 for a missing key, so a bundle without "sequence_index" opens
            // sequence 0 for editing; only a null bundle keeps -1.
            mSequenceIndex = arguments?.getInt("sequence_index") ?: -1
        }

        // The mode is fixed once here, and every branch in onCreateDialog reads this flag instead
        // of re-checking the index.
        mNewSequence = mSequenceIndex < 0

        // The cast throws if the host is any other activity type; it yields null only when the
        // fragment has no activity.
        mActivity = activity as MainActivity?

        if (mSequenceIndex >= 0) {
            if (mActivity != null) {
                val project = mActivity!!.mProject
                // If the project is null, mSequence stays null and the edit widgets keep their
                // adapter defaults.
                mSequence = project?.getSequence(mSequenceIndex)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as Context)
        // The parent is null because the AlertDialog supplies the container through setView.
        mRootView = View.inflate(activity as Context, R.layout.dialog_fragment_sequence, null)

        builder.setView(mRootView)
        val dialog = builder.create()

        if (mNewSequence) {
            dialog.setTitle(R.string.add_sequence)
        } else {
            dialog.setTitle(R.string.edit_sequence)
        }

        val tvSubTitle = mRootView?.findViewById<TextView>(R.id.subTitleTextView)

        if (mNewSequence) {
            tvSubTitle?.visibility = View.GONE
        } else {
            if (mSequence != null) {
                // The fallback label uses the one-based position, so index 2 is formatted with the
                // number 3.
                val sequenceDisplayName = mSequence?.getDisplayName(this.getString(R.string.sequence_with_number, mSequenceIndex + 1))
                tvSubTitle?.text = sequenceDisplayName
            }
        }

        // name edit text
        if (!mNewSequence) {
            val etSequenceName = mRootView?.findViewById<EditText>(R.id.sequenceNameEditText)

            if (mSequence != null && etSequenceName != null) {
                etSequenceName.setText(mSequence?.name)
            }

            // The watcher is attached after setText, so filling in the current name does not
            // trigger a rename or a refresh.
            etSequenceName?.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    if (mSequence != null) {
                        // Every keystroke renames the sequence in place, so no save step is needed
                        // when the dialog closes.
                        mSequence?.name = editable.toString()
                    }
                    val seqFragment = mActivity?.supportFragmentManager?.findFragmentByTag(SequencesFragment.TAG) as SequencesFragment?
                    seqFragment?.refreshSequenceInfo(mSequenceIndex)

                    // The main sequence spinner is redrawn so the new name shows, keeping the
                    // project's editSequenceIndex selected, or -1 when there is no project.
                    MainActivityLayoutUtils.refreshSequencesSpinner(mActivity, mActivity?.sequenceSpinner,
                        mActivity?.mProject?.editSequenceIndex ?: -1, false, false)
                }

                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }

        // time signature numerator spinner
        val timeSignatureNumeratorSpinner = mRootView?.findViewById<Spinner>(R.id.timeSignatureNumeratorSpinner)
        val mNumerators = resources.getStringArray(R.array.numerators_array)

        val adapterNumerator: ArrayAdapter<String> = ArrayAdapter(mActivity!!, android.R.layout.simple_spinner_item, mNumerators)
        adapterNumerator.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        timeSignatureNumeratorSpinner?.adapter = adapterNumerator

        if (!mNewSequence) {
            if (mSequence != null && timeSignatureNumeratorSpinner != null) {
                // The spinner position is the numerator minus one, so a numerator of 7 selects
                // position 6; this assumes numerators_array lists 1, 2, 3 and so on in order.
                timeSignatureNumeratorSpinner.setSelection((mSequence?.timeSignatureNumerator ?: 4) - 1);
            }

            timeSignatureNumeratorSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (mActivity != null) {
                        // This reverses the mapping from position to numerator, so position 6
                        // stores 7.
                        mActivity!!.mProject?.setSequenceTimeSignatureNumerator(mSequenceIndex, position + 1)
                    }
                    refreshSequenceInfo()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        } else {
            // Under the same mapping, position 3 gives a new sequence the default numerator of 4.
            timeSignatureNumeratorSpinner?.setSelection(3);
        }

        // time signature denominator spinner

        val timeSignatureDenominatorSpinner = mRootView!!.findViewById<Spinner>(R.id.timeSignatureDenominatorSpinner)
        // Positions in this int array match the spinner positions, so one index converts either
        // way. For an array of 1, 2, 4, 8 the derived labels are "1", "2", "4", "8". An empty
        // array leaves no element at index 1 after the bracket split.
        val timeSignatureDenominatorIntegerArray = resources.getIntArray(R.array.denominators_array)
        // labels are taken from the "[a, b, c]" string form of the int array
        val mDenominators =
            Arrays.toString(timeSignatureDenominatorIntegerArray).split("[\\[\\]]".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()[1].split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val adapterDenominator: ArrayAdapter<String> = ArrayAdapter(mActivity!!, android.R.layout.simple_spinner_item, mDenominators)
        adapterDenominator.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        timeSignatureDenominatorSpinner.adapter = adapterDenominator

        if (!mNewSequence) {
            if (mSequence != null) {
                // Denominator values are not consecutive, so their position is found by search
                // rather than by subtracting one; getIndexOf returns -1 when the stored value is
                // not in the array.
                timeSignatureDenominatorSpinner.setSelection(getIndexOf(timeSignatureDenominatorIntegerArray, mSequence!!.timeSignatureDenominator))
            }

            timeSignatureDenominatorSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The selected position indexes straight back into the int array to get the
                    // real denominator.
                    val timeSignature = timeSignatureDenominatorIntegerArray[position]
                    mActivity!!.mProject.setSequenceTimeSignatureDenominator(mSequenceIndex, timeSignature)
                    refreshSequenceInfo()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        } else {
            // A new sequence starts on the third entry of denominators_array, and the Add button
            // reads it back by the same position.
            timeSignatureDenominatorSpinner.setSelection(2)
        }

        // bars count spinner

        val barsCountSpinner = mRootView!!.findViewById<Spinner>(R.id.barsCountSpinner)
        val mNumberOfBars: MutableList<String> = ArrayList()
        // Labels run from "1" up to sequence_max_number_of_bar, so position p always means p + 1
        // bars.
        for (i in 0 until resources.getInteger(R.integer.sequence_max_number_of_bar)) {
            mNumberOfBars.add((i + 1).toString() + "")
        }

        val adapterBarsCount: ArrayAdapter<String> = ArrayAdapter(mActivity!!, android.R.layout.simple_spinner_item, mNumberOfBars)
        adapterBarsCount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        barsCountSpinner.adapter = adapterBarsCount

        if (!mNewSequence) {
            if (mSequence != null) {
                // For example, a sequence with 8 bars selects position 7.
                barsCountSpinner.setSelection(mSequence!!.numberOfBars - 1)
            }

            barsCountSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    mActivity!!.mProject.setSequenceNumberOfBars(mSequenceIndex, position + 1)
                    refreshSequenceInfo()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        } else {
            // apply default number of bars to new sequence
            barsCountSpinner.setSelection(mActivity!!.mProject.defaultNumberOfBars - 1)
        }

        // close button
        val closeButton = mRootView!!.findViewById<Button>(R.id.closeButton)
        // Close is shown only in add mode, since edit mode applies each change as it happens.
        if (!mNewSequence) {
            closeButton.visibility = View.GONE
        }

        closeButton.setOnClickListener {
            this@SequenceDialogFragment.dismiss()
        }

        // add button
        val addButton = mRootView?.findViewById<Button>(R.id.addButton)
        if (!mNewSequence) {
            addButton?.visibility = View.GONE
        }

        addButton?.setOnClickListener {

            // Despite the variable name, this is the time signature numerator: the selected
            // position plus one, with a null spinner counting as position 0.
            val selectedSequenceNumber = (timeSignatureNumeratorSpinner?.selectedItemPosition ?: 0) + 1
            val signatureDenominator = timeSignatureDenominatorIntegerArray[timeSignatureDenominatorSpinner.selectedItemPosition]
            val numberOfBars = barsCountSpinner.selectedItemPosition + 1

            val etSequenceName = mRootView?.findViewById<EditText>(R.id.sequenceNameEditText)

            // In add mode the name field has no watcher, so its text is read only here and passed
            // with the three spinner values.
            mActivity?.mProject?.addSequence(selectedSequenceNumber, signatureDenominator, numberOfBars, etSequenceName?.text.toString())

            val seqFragment = mActivity?.supportFragmentManager?.findFragmentByTag(SequencesFragment.TAG) as SequencesFragment?
            seqFragment?.refreshSequences()

            // Selects the last index, sequencesCount - 1, in the main spinner once the sequence is
            // added.
            MainActivityLayoutUtils.refreshSequencesSpinner(mActivity, mActivity?.sequenceSpinner,
                mActivity!!.mProject.sequencesCount - 1, false, true)

            this@SequenceDialogFragment.dismiss()
        }

        return dialog
    }

    /**
     * Only when this dialog's index equals the activity's playingSequenceIndex does it push
     * numerator, denominator and bar count into the MIDI clock's Calculator, falling back to 4, 4
     * and 2. The SequencesFragment row is refreshed in every case. The first line throws if the
     * fragment is detached.
     */
    fun refreshSequenceInfo() {
        val editSequenceIndex = mActivity!!.playingSequenceIndex
        if (mSequenceIndex == editSequenceIndex) {
            if (mSequence != null) {
                if (mActivity != null && mActivity!!.mMidiClock != null && mActivity!!.mMidiClock!!.Calculator != null) {
                    mActivity!!.mMidiClock!!.Calculator!!.setTimeSignatureNumerator(mSequence?.timeSignatureNumerator ?: 4)
                }
                if (mActivity != null && mActivity!!.mMidiClock != null && mActivity!!.mMidiClock!!.Calculator != null) {
                    mActivity!!.mMidiClock!!.Calculator!!.setTimeSignatureDenominator(mSequence?.timeSignatureDenominator ?: 4)
                }
                if (mActivity != null && mActivity!!.mMidiClock != null && mActivity!!.mMidiClock!!.Calculator != null) {
                    mActivity!!.mMidiClock!!.Calculator!!.setSequenceNumberOfBars(mSequence?.numberOfBars ?: 2)
                }
            }
        }


        val seqFragment = mActivity!!.supportFragmentManager.findFragmentByTag(SequencesFragment.TAG) as SequencesFragment?
        seqFragment?.refreshSequenceInfo(mSequenceIndex)
    }

    /**
     * A linear scan that returns the first matching position, or -1 when the value is absent.
     */
    private fun getIndexOf(arr: IntArray, value: Int): Int {
        val length = arr.size
        for (i in 0 until length) {
            if (arr[i] == value) {
                return i
            }
        }
        return -1
    }

    companion object {
        const val TAG = "sequence_dialog_fragment"

        /**
         * Pass a negative index to open the dialog in add mode, or an existing sequence index to
         * edit that sequence.
         */
        fun newInstance(sequenceIndex: Int): SequenceDialogFragment {
            val fragment = SequenceDialogFragment()
            val args = Bundle()
            args.putInt("sequence_index", sequenceIndex)
            fragment.arguments = args
            return fragment
        }
    }
}

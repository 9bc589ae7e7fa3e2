/*
 * Shows a dialog for editing one pattern of the project held by MainActivity: its name and the
 * pattern it references. newInstance stores the sequence, channel and pattern indices in the
 * arguments bundle, and onCreate reads them back. onCreateDialog inflates the layout into an
 * AlertDialog, and onStart fills the views and attaches listeners that write each edit straight
 * into the Pattern object. When the pattern cannot be found, onStart sends diagnostic keys and a
 * non-fatal exception to Crashlytics instead.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import net.raltenix.supermidibox.project.Project

/**
 * {@link Fragment} subclass for pattern settings.
 *
 */
class PatternSettingsDialogFragment : AppCompatDialogFragment() {

    private var mSequenceIndex: Int = 0
    private var mChannelIndex: Int = 0
    private var mPatternIndex: Int = 0
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    /**
     * Runs parallel to the spinner's item list, so a spinner position maps directly to a pattern
     * id. Position 0 holds -1 for the "----" entry. onStart rebuilds it each time.
     */
    private var referencePatternsIds = arrayListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // getInt returns 0 for a missing key, so an absent argument falls back to index 0.
            mSequenceIndex = arguments!!.getInt(ARG_SEQUENCE_INDEX)
            mChannelIndex = arguments!!.getInt(ARG_CHANNEL_INDEX)
            mPatternIndex = arguments!!.getInt(ARG_PATTERN_INDEX)
        }
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog = AlertDialog.Builder(activity!!)
        mRootView =
            View.inflate(activity, R.layout.dialog_fragment_pattern_settings, null)
        alertDialog.setView(mRootView)
        return alertDialog.create().apply {
            // Keeps the soft keyboard hidden when the dialog opens, even though it contains an
            // EditText.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }
    }

    override fun onStart() {
        super.onStart()

        // Set subtitle
        val sequence = mActivity?.mProject?.getSequence(mSequenceIndex)
        val channel = mActivity?.mProject?.getChannel(mChannelIndex)
        if (sequence != null && channel != null) {
            // A blank name falls back to a 1-based label, so index 0 is shown as sequence number
            // 1.
            val sequenceName = if (sequence.name.isNullOrEmpty()) getString(
                R.string.sequence_with_number, mSequenceIndex + 1
            ) else sequence.name
            val channelName = channel.getDisplayName(
                getString(R.string.channel_with_number, mChannelIndex + 1),
                getString(R.string.drums)
            )
            val channelAndNumber = getString(
                R.string.channel_with_number_and_dot_and_string,
                mChannelIndex + 1,
                channelName
            )
            mRootView?.findViewById<TextView>(R.id.subtitleTextView)?.text =
                getString(R.string.strings_dash_separator, sequenceName, channelAndNumber)
        }


        // The ?: run branch below runs only when this lookup returns null. The let block ends in
        // an assignment, so it yields Unit, which is non-null.
        mActivity!!.mProject.getPattern(mPatternIndex, Project.FILL_MODE_NONE)?.let { pattern ->
            mRootView?.findViewById<EditText>(R.id.patternEditText)?.let {
                it.setText(pattern.name)
                it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // Each keystroke updates the pattern immediately. There is no separate
                        // save or cancel step.
                        pattern.name = s.toString()
                    }

                    override fun beforeTextChanged(
                        s: CharSequence, start: Int,
                        count: Int, after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence, start: Int,
                        before: Int, count: Int
                    ) {
                    }
                })
            }

            // Reference pattern
            val referencePatternSpinner = mRootView?.findViewById<Spinner>(R.id.referencePatternSpinner)
            referencePatternsIds = arrayListOf<Int>()
            val referencePatternItems = arrayListOf<String>(
                "----"
            ).apply {
                // Adds the -1 sentinel together with the "----" label, which keeps both lists the
                // same length from the start.
                referencePatternsIds.add(-1)
            }

            for (s in 0 until mActivity!!.mProject.sequencesCount) {
                val sequence = mActivity!!.mProject.getSequence(s)
                for (c in 0 until mActivity!!.mProject.channelsCount) {
                    // Only patterns on this channel in other sequences are offered as references.
                    // For example, with three sequences, current sequence 1 and channel 2, the
                    // candidates are (0,2) and (2,2). The items become "----", name0, name2 and
                    // the ids become -1, id0, id2.
                    if (c == mChannelIndex && s != mSequenceIndex) {
                        val sequenceName = if (sequence!!.name.isNullOrEmpty()) getString(
                            R.string.sequence_with_number, s + 1
                        ) else sequence.name
                        // An empty slot adds nothing to either list, which keeps the labels and
                        // ids aligned.
                        mActivity!!.mProject.getPattern(s, c, Project.FILL_MODE_NONE)?.let {
                            referencePatternItems.add(sequenceName)
                            referencePatternsIds.add(it.id)
                        }
                    }
                }
            }

            ArrayAdapter<String>(
                mActivity!!,
                android.R.layout.simple_spinner_item,
                referencePatternItems
            )
                .also { adapter ->
                    // Specify the layout to use when the list of choices appears
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    // Apply the adapter to the spinner
                    referencePatternSpinner?.adapter = adapter
                }

            // indexOf gives -1 when the stored reference id is not among the candidates. The
            // bounds check then falls back to position 0, the "----" entry.
            var spinnerItemIndex = referencePatternsIds.indexOf(pattern.referencePatternId)
            if(spinnerItemIndex < 0 || spinnerItemIndex >= (referencePatternSpinner?.count ?: 0)) {
                spinnerItemIndex = 0
            }
            referencePatternSpinner?.setSelection(spinnerItemIndex)

            referencePatternSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Ignore
                }

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Choosing "----" stores -1 as the reference id.
                    val patternId = referencePatternsIds[position]
                    pattern.referencePatternId = patternId
                }
            }

        }  ?: run {

            // Runs when no pattern exists at mPatternIndex. The dialog stays open with its fields
            // left unfilled.
            FirebaseCrashlytics.getInstance().run {
                setCustomKey("pattern index", mPatternIndex)
                setCustomKey("number of patterns", mActivity!!.mProject.patternsCount)
                setCustomKey("sequence index", mSequenceIndex)
                // Reuses the subtitle lookups so the report shows whether the sequence and channel
                // indices also failed to resolve.
                setCustomKey("sequence found", sequence != null)
                setCustomKey("channel index", mChannelIndex)
                setCustomKey("channel found", channel != null)
                log("W/TAG: PatternSettingsDialogFragment::onCreateDialog pattern not found")
            }

            FirebaseCrashlytics.getInstance().run {
                // Records a non-fatal exception, which carries the keys and log line set above.
                // The app keeps running.
                recordException(Throwable("Warning"))
            }
        }
    }

    companion object {
        const val TAG = "pattern_settings_dialog_fragment"

        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_CHANNEL_INDEX = "channelIndex"
        private const val ARG_PATTERN_INDEX = "patternIndex"

        /**
         * Passes the indices through the arguments bundle rather than constructor parameters, so
         * they are restored when the system recreates the fragment.
         */
        fun newInstance(sequenceIndex: Int, channelIndex: Int, patternIndex: Int) =
            PatternSettingsDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
                    putInt(ARG_CHANNEL_INDEX, channelIndex)
                    putInt(ARG_PATTERN_INDEX, patternIndex)
                }
            }
    }
}

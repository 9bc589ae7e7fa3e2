/*
 * Shows an alert dialog whose spinner picks how many octaves, one to four, the arpeggiator spans.
 * The project on the host MainActivity holds that count. newInstance stores a channel number in
 * the fragment arguments, and onCreate reads it back. onCreateDialog inflates the layout and then
 * calls initInputsViews. That call needs mRootView and mActivity to be set first. The spinner
 * listener writes every choice straight into the project, so there is no separate save step.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Dialog for choosing the number of octaves the arpeggiator spans.
 */
class ArpeggiatorDialogFragment : AppCompatDialogFragment() {
    /**
     * Set in onCreateDialog; initInputsViews and the spinner listener read the project through it.
     */
    internal lateinit var mActivity: MainActivity
    private var mChannel = 0
    internal lateinit var mRootView: ViewGroup

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, so a fragment built without
            // newInstance gets channel 0.
            mChannel = args.getInt(CHANNEL_NUMBER)
        }
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast throws ClassCastException if the hosting activity is not a MainActivity.
        mActivity = activity as MainActivity

        val builder = AlertDialog.Builder(activity)

        // inflate the dialog content
        mRootView = View.inflate(
                activity, R.layout.dialog_fragment_arpeggiator, null) as ViewGroup
        builder.setView(mRootView)
        val alertDialog = builder.create()
        alertDialog.setTitle(getString(R.string.arpeggiator))

        // This must run after the inflation above, because it looks up views in mRootView.
        initInputsViews()

        return alertDialog
    }

    /**
     * Inits the octaves spinner and the close button.
     */
    fun initInputsViews() {

        val octavesSpinner = mRootView.findViewById<Spinner>(R.id.octavesSpinner)

        // setup octaves spinner
        val octaveStrs = ArrayList<String>()
        // Positions 0 to 3 hold labels for octave counts 1 to 4, so position equals count minus
        // one.
        for (i in 0..3) {
            octaveStrs.add(String.format(getString(R.string.integer_to_string), i + 1))
        }
        val octavesAdapter = ArrayAdapter(mActivity,
                android.R.layout.simple_spinner_item, octaveStrs)
        octavesAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item)

        octavesSpinner.adapter = octavesAdapter

        val project = mActivity.mProject
        // Turns the stored count into a position: 2 octaves selects position 1.
        octavesSpinner.setSelection(project.arpeggiatorOctaves - 1)

        octavesSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {

                val p = mActivity.mProject
                // This is the inverse of the mapping above: position 3 stores 4 octaves.
                p.arpeggiatorOctaves = position + 1
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })

        // setup close button listener
        val button = mRootView.findViewById<Button>(R.id.close_button)
        // Choices are already saved by the listener, so closing only dismisses the dialog.
        button.setOnClickListener { dismiss() }
    }

    companion object {

        const val TAG = "arpeggiator_dialog_fragment"
        private const val CHANNEL_NUMBER = "channel_number"

        /**
         * Creates the dialog with the given channel passed as an argument.
         */
        fun newInstance(channel: Int)
                : ArpeggiatorDialogFragment {

            val fragment = ArpeggiatorDialogFragment()

            val args = Bundle()
            // Uses the same key that onCreate reads.
            args.putInt(CHANNEL_NUMBER, channel)
            fragment.arguments = args
            return fragment
        }
    }
}

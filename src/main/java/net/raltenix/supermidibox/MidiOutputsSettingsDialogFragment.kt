/*
 * Builds a settings dialog with three checkboxes that show and change the current project's MIDI
 * output options held by MainActivity. Each box is first set from mProject, falling back to
 * unchecked when the activity or project is missing, and only then gets its listener. The note and
 * control toggles write the project flags directly. The local synth toggle goes through
 * BridgeProjectActivity.setLocalSynthEnable instead.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils

class MidiOutputsSettingsDialogFragment : AppCompatDialogFragment() {
    companion object {
        // Used to tag and identify a DialogFragment of this class
        const val TAG = "midi_settings_dialog_fragment"

        fun newInstance(): MidiOutputsSettingsDialogFragment {
            val args = Bundle()
            // The arguments bundle stays empty; every value the dialog shows is read from the
            // activity's project.
            return MidiOutputsSettingsDialogFragment().apply { arguments = args }
        }
    }

    /**
     * Host activity, cast in onCreate; a host that is not a MainActivity makes that cast throw,
     * while a null host makes every project read and write below fall through.
     */
    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val dialogView = View.inflate(activity, R.layout.dialog_fragment_midi_outputs_settings, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.setTitle(getString(R.string.midi_outputs))

        // MIDI NOTE EVENTS
        val sendMidiNoteEventsCheckBox = dialogView.findViewById<CheckBox>(R.id.sendMidiNoteEventsCheckBox)
        val sendMidiNoteEvents = mActivity?.mProject?.sendMidiNoteEvents ?: false
        // The checked state is set before the listener is attached, so opening the dialog never
        // runs the handler or writes back to the project.
        sendMidiNoteEventsCheckBox.isChecked = sendMidiNoteEvents
        sendMidiNoteEventsCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            // Turning note output off also sends all-notes-off, so notes already sounding are not
            // left hanging. It goes first: the flag also holds controllers back from the outputs.
            if (!isChecked) {
                MainActivityMidiSendUtils.sendAllNotesOff(mActivity, "MidiOutputsSettingsDialogFragment::onCreateDialog sendMidiNoteEventsCheckBox::setOnCheckedChangeListener()")
            }
            mActivity?.mProject?.sendMidiNoteEvents = isChecked
        }

        // MIDI CONTROL EVENTS
        val sendMidiControlEventsCheckBox = dialogView.findViewById<CheckBox>(R.id.sendMidiControlEventsCheckBox)
        val sendMidiControlEvents = mActivity?.mProject?.sendMidiControlEvents ?: false
        sendMidiControlEventsCheckBox.isChecked = sendMidiControlEvents
        sendMidiControlEventsCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            mActivity?.mProject?.sendMidiControlEvents = isChecked
        }

        // MIDI TO LOCAL SYNTH
        val sendMidiEventsToLocalSynthCheckBox = dialogView.findViewById<CheckBox>(R.id.sendMidiEventsToLocalSynthCheckBox)
        val sendMidiEventsToLocalSynth = mActivity?.mProject?.sendMidiEventsToLocalSynth ?: false
        sendMidiEventsToLocalSynthCheckBox.isChecked = sendMidiEventsToLocalSynth
        // Unlike the other two boxes, this one does not write mProject here; the change is left to
        // setLocalSynthEnable, which may receive a null activity.
        sendMidiEventsToLocalSynthCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            BridgeProjectActivity.setLocalSynthEnable(mActivity, isChecked)
        }

        return alertDialog
    }
}

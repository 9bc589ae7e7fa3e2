/*
 * Builds a dialog with a switch that edits the project's mapMidiChannelInputsToEditChannel flag
 * and a cancel button. The switch starts from the project's current value and writes every toggle
 * straight back, so there is no separate apply step.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import androidx.appcompat.app.AppCompatDialogFragment

class MidiInputsSettingsDialogFragment : AppCompatDialogFragment() {

    companion object {
        const val TAG = "midi_inputs_settings_dialog_fragment"

        fun newInstance(): MidiInputsSettingsDialogFragment {
            val frag = MidiInputsSettingsDialogFragment()
            // An empty arguments bundle is attached; nothing reads it here.
            frag.arguments = Bundle()
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }


    private var mActivity: MainActivity? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val rootView = View.inflate(activity, R.layout.dialog_fragment_midi_inputs_settings, null)
        builder.setView(rootView)

        // Create the dialog object
        val dialog = builder.create()
        dialog.setTitle(getString(R.string.midi_inputs))

        // Setup the channel mapping switch
        val mapChannelToEditChannelSwitch = rootView.findViewById(R.id.mapChannelToEditChannelSwitch) as Switch
        // Falls back to false when the activity or project is not available.
        val mapMidiChannelInputsToEditChannel = mActivity?.mProject?.mapMidiChannelInputsToEditChannel ?: false
        mapChannelToEditChannelSwitch.isChecked = mapMidiChannelInputsToEditChannel
        // The write is silently skipped when the activity or project is null.
        mapChannelToEditChannelSwitch.setOnCheckedChangeListener { _, isChecked ->
            mActivity?.mProject?.mapMidiChannelInputsToEditChannel = isChecked

        }


        val cancelDialogButton = rootView?.findViewById(R.id.cancelDialogButton) as Button
        // Closing does not undo toggles; they are already in the project.
        cancelDialogButton.setOnClickListener {
            dismiss()
        }

        return dialog
    }


}

/*
 * Shows the last MIDI event received and lets the user map an incoming controller number to an app
 * action. Raw event bytes come into refreshMidiEventTextView, are parsed into a MidiEvent, and
 * shown as text. A Controller event also records its controller number in mLastInputControllerType
 * and opens a settings panel of spinners and a switch. Those widgets read from and write to the
 * project's midiInputsMapping entry for that number. Because every widget listener keys its write
 * on mLastInputControllerType, that field must be set before the panel is refreshed, and a value
 * of -1 marks "no controller shown".
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import com.leff.smb_midi.event.ChannelEvent
import com.leff.smb_midi.event.Controller
import com.leff.smb_midi.event.MidiEvent
import com.leff.smb_midi.event.NoteOff
import com.leff.smb_midi.event.NoteOn
import com.leff.smb_midi.event.PitchBend
import com.leff.smb_midi.event.ProgramChange
import com.leff.smb_midi.util.VariableLengthInt

import java.io.ByteArrayInputStream
import java.io.IOException

import net.raltenix.supermidibox.enums.EnumMidiController
import net.raltenix.supermidibox.utils.MidiTools
import net.raltenix.supermidibox.utils.PermissionsUtils

/**
 * Dialog fragment that turns incoming MIDI bytes into a readable description and edits the mapping
 * of the controller currently shown.
 */
class MidiMappingDialogFragment : AppCompatDialogFragment() {

    private var mRootView: View? = null
    /**
     * Host activity cached in onCreate; it provides the project whose midiInputsMapping every
     * listener reads and writes.
     */
    private var mActivity: MainActivity? = null

    private var mMidiEventTypeTextView: TextView? = null
    private var mMidiEventTextView: TextView? = null
    private var mChannelEventTextView: TextView? = null
    private var mControllerEventTypeTextView: TextView? = null

    /**
     * Container for the type, channel, sequence and toggle widgets; it is shown only while a
     * Controller event is displayed.
     */
    private var mControllerEventSettingsLayout: LinearLayout? = null
    private var mControllerEventTypeSpinner: Spinner? = null
    private var mControllerEventChannelLayout: ViewGroup? = null
    private var mControllerEventChannelSpinner: Spinner? = null
    private var mControllerEventSequenceLayout: ViewGroup? = null
    private var mControllerEventSequenceSpinner: Spinner? = null
    private var mToggleSwitch: Switch? = null

    /**
     * Controller number of the Controller event currently shown, used as the key into
     * midiInputsMapping, or -1 when the last event was not a controller.
     */
    private var mLastInputControllerType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast yields null only when no activity is attached; a host of another activity
        // type makes it throw.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        
        // Reset on every dialog creation so the first controller event counts as a change from
        // "none" and makes the settings panel visible.
        mLastInputControllerType = -1
        
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_midi_mapping, null)
        builder.setView(mRootView)
        val alertDialog = builder.create()
        alertDialog.setTitle(R.string.midi_inputs_mapping)
        
        val loadMidiMappingButton = mRootView?.findViewById<Button>(R.id.loadMidiMappingButton)
        val saveMidiMappingButton = mRootView?.findViewById<Button>(R.id.saveMidiMappingButton)

        mToggleSwitch = mRootView?.findViewById<Switch>(R.id.toggleSwitch)
        
        mMidiEventTypeTextView = mRootView?.findViewById<TextView>(R.id.midiEventTypeTextView)
        mMidiEventTextView = mRootView?.findViewById<TextView>(R.id.midiEventTextView)
        mChannelEventTextView = mRootView?.findViewById<TextView>(R.id.channelEventTextView)
        mControllerEventTypeTextView = mRootView?.findViewById<TextView>(R.id.controllerEventTypeTextView)
        
        mControllerEventSettingsLayout = mRootView?.findViewById<LinearLayout>(R.id.controllerEventSettingsLayout)

        loadMidiMappingButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the mappings list only when the permission check returns true; the request
                // code is the one specific to loading.
                if (PermissionsUtils.isStoragePermissionGranted(mActivity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_LOAD_MIDI_MAPPING, true)) {
                    val fragmentManager = mActivity?.getSupportFragmentManager()
                    val dialogFragment = MidiInputsMappingsDialogFragment.newInstance()
                    if (fragmentManager != null) {
                        dialogFragment.show(fragmentManager, "midi_inputs_mappings_dialog_fragment")
                    }
                }
            }
        })

        saveMidiMappingButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Same permission gate as loading, but with the save request code, so the activity
                // can tell the two requests apart.
                if (PermissionsUtils.isStoragePermissionGranted(mActivity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_SAVE_MIDI_MAPPING, true)) {
                    val fragmentManager = mActivity?.getSupportFragmentManager()
                    val dialogFragment = SaveMidiInputsMappingDialogFragment.newInstance()
                    if (fragmentManager != null) {
                        dialogFragment.show(fragmentManager, "save_midi_mapping_dialog_fragment")
                    }
                }
            }
        })

        mToggleSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Stores the switch state on the mapping of the controller currently shown; with no
            // mapping for that key the change is not saved.
            override fun onCheckedChanged(button: CompoundButton, toggleable: Boolean) {
                val controllerType = mLastInputControllerType
                val controllerMapping = mActivity?.mProject?.midiInputsMapping?.getControllersMapping(controllerType)
                if (controllerMapping != null) {
                    controllerMapping.toggle = toggleable
                }
            }
        })

        // Standard controller names; where the array has an entry for an enum position it replaces
        // that enum's own title in the spinner.
        val gmControllersNames = resources.getStringArray(R.array.gm_controllers)
        
        mControllerEventTypeSpinner = mRootView?.findViewById<Spinner>(R.id.controllerEventTypeSpinner)
        // Two parallel lists: labels shown in the spinner and, at the same position, the mapping
        // type value to store; position 0 is the "----" placeholder paired with -1.
        val controllerEventsTypesList = ArrayList<String>()
        val controllerEventsTypesList2 = ArrayList<Int>()
        controllerEventsTypesList.add("----")
        controllerEventsTypesList2.add(-1)
        for (i in EnumMidiController.values().indices) {
            // Only enum entries flagged for display get a row, so spinner positions do not line up
            // with enum ordinals; the parallel list keeps that translation.
            if (EnumMidiController.values()[i].display) {
                var name = EnumMidiController.values()[i].title
                if (i < gmControllersNames.size) {
                    name = gmControllersNames[i]
                }
                // Label is the enum position followed by the name, e.g. position 7 with its name
                // from the array, formatted through the string resource.
                controllerEventsTypesList.add(getString(R.string.integer_with_dot_and_string, i, name))
                controllerEventsTypesList2.add(EnumMidiController.values()[i].index)
            }
        }
        val controllerEventTypeAdapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item, controllerEventsTypesList)
        controllerEventTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mControllerEventTypeSpinner?.setAdapter(controllerEventTypeAdapter)
        mControllerEventTypeSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                
                var selectedType = -1
                if (position > 0)
                    // Example: position 0 keeps -1 (no action); position 3 stores the index of the
                    // third displayed enum entry.
                    selectedType = controllerEventsTypesList2.get(position).toInt()
                
                // Nothing is written while no controller is shown. A programmatic setSelection in
                // refreshControllerTypeSettings can also reach this listener, so it rereads the
                // mapping it has just written.
                if (mLastInputControllerType >= 0 && mActivity?.mProject?.midiInputsMapping != null) {
                    val controllerMapping = mActivity?.mProject?.midiInputsMapping?.getControllersMapping(mLastInputControllerType)
                    if (controllerMapping != null) {
                        controllerMapping.type = selectedType
                    }
                    // Reloads the panel so the channel, sequence and toggle rows match the newly
                    // chosen type.
                    refreshControllerTypeSettings(mLastInputControllerType)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                
            }
        })

        mControllerEventChannelLayout = mRootView?.findViewById<ViewGroup>(R.id.controllerEventChannelLayout)
        mControllerEventChannelSpinner = mRootView?.findViewById<Spinner>(R.id.controllerEventChannelSpinner)
        
        val channelEventChannelsList = ArrayList<String>()
        channelEventChannelsList.add("----")
        // Sixteen MIDI channels, labelled 1 to 16 after a "----" entry.
        for (i in 0..15) {
            channelEventChannelsList.add(String.format(getString(R.string.channel_with_number), i + 1))
        }
        val channelEventChannelAdapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item, channelEventChannelsList)
        channelEventChannelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mControllerEventChannelSpinner?.setAdapter(channelEventChannelAdapter)
        mControllerEventChannelSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                
                var selectedChannel = -1
                if (position > 0)
                    // Spinner position p maps to channel p - 1, e.g. position 1, "channel 1",
                    // stores channel 0; "----" stores -1.
                    selectedChannel = position - 1
                
                if (mLastInputControllerType >= 0 && mActivity?.mProject?.midiInputsMapping != null) {
                    val controllerMapping = mActivity?.mProject?.midiInputsMapping?.getControllersMapping(mLastInputControllerType)
                    if (controllerMapping != null) {
                        controllerMapping.channel = selectedChannel
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                
            }
        })

        mControllerEventSequenceLayout = mRootView?.findViewById<ViewGroup>(R.id.controllerEventSequenceLayout)
        mControllerEventSequenceSpinner = mRootView?.findViewById<Spinner>(R.id.controllerEventSequenceSpinner)
        
        val sequenceEventSequencesList = ArrayList<String>()
        sequenceEventSequencesList.add("----")
        // Sixteen sequence slots behind a "----" entry, stored with the same position minus one
        // rule as the channel spinner.
        for (i in 0..15) {
            sequenceEventSequencesList.add(getString(R.string.sequence_with_number, i + 1))
        }
        val sequenceEventSequenceAdapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item, sequenceEventSequencesList)
        sequenceEventSequenceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mControllerEventSequenceSpinner?.setAdapter(sequenceEventSequenceAdapter)
        mControllerEventSequenceSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                var selectedSequenceIndex = -1
                if (position > 0)
                    selectedSequenceIndex = position - 1
                if (mLastInputControllerType >= 0 && mActivity?.mProject?.midiInputsMapping != null) {
                    val controllerMapping = mActivity?.mProject?.midiInputsMapping?.getControllersMapping(mLastInputControllerType)
                    if (controllerMapping != null) {
                        controllerMapping.sequenceIndex = selectedSequenceIndex
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })

        // Builds a sample controller event and sends its bytes through the same public parse path
        // incoming events use. When they parse back into a Controller, the dialog opens with the
        // controller panel already filled in.
        val event = Controller(0, 0, 7, 50)
        val midiEventBytesBuffer = MidiTools.getEventBytesBuffer(event)
        // The double-bang asserts the helper returned a buffer; a null result would throw here and
        // the dialog would not be created.
        refreshMidiEventTextView(midiEventBytesBuffer!!.buffer, midiEventBytesBuffer.offset, midiEventBytesBuffer.size, 0)
        
        return alertDialog
    }

    override fun onStart() {
        super.onStart()
        
        // Runs after onCreateDialog, so mRootView is already inflated when the cancel button is
        // looked up.
        val cancelButton = this.mRootView?.findViewById<Button>(R.id.cancel_button)
        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
    }

    /**
     * Entry point for raw event bytes. It reads a variable-length delta time from the start of the
     * array, then parses the event that follows. On an IOException the event stays null and is
     * displayed as "is null", which also hides the controller panel.
     */
    fun refreshMidiEventTextView(bytes: ByteArray, offset: Int, count: Int, timestamp: Long) {
        var midiEvent: MidiEvent? = null
        try {
            val inputStream = ByteArrayInputStream(bytes)
            val deltaTime = VariableLengthInt(inputStream)
            // The delta time is passed both as the event's tick and as its delta.
            midiEvent = MidiEvent.parseEvent(deltaTime.getValue() + 0L, deltaTime.getValue(), inputStream)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Offset, count and timestamp are passed through unchanged to the rendering overload.
        refreshMidiEventTextView(midiEvent, bytes, offset, count, timestamp)
    }

    /**
     * Builds a type label and a detail string for the event. It also keeps
     * mLastInputControllerType and the controller panel in step with whether the event is a
     * controller.
     */
    private fun refreshMidiEventTextView(midiEvent: MidiEvent?, bytes: ByteArray, offset: Int, count: Int, timestamp: Long) {

        var eventTypeStr = ""
        var eventStr = ""

        val isController = midiEvent is Controller
        // Any non-controller event closes the panel and clears the key, so the widget listeners
        // stop writing to a mapping.
        if (!isController) {
            refreshControllerSettings(null, mLastInputControllerType)
            mLastInputControllerType = -1
        }

        if (midiEvent is ChannelEvent) {
            val channelEvent = midiEvent as ChannelEvent
            // Channels are stored from 0, so channel 0 is shown as channel 1.
            val channelEventStr = "" + getString(R.string.channel_with_number, channelEvent.channel + 1)
            if (isController) {
                val controllerEvent = midiEvent as Controller
                eventStr = channelEventStr + ", value " + controllerEvent.value
                val controllerType = controllerEvent.controllerType
                eventStr += "\nType " + controllerType
                // Bounds check before indexing enum titles; a controller number outside the enum
                // range shows only its number.
                if (controllerType >= 0 && controllerType < EnumMidiController.values().size)
                    eventStr += " (" + EnumMidiController.values()[controllerType].title + ")"
                eventTypeStr = "" + "CONTROLLER"
                // The previous key is captured before the new one is stored, so
                // refreshControllerSettings can tell whether the panel was hidden until now.
                val previousControllerType = mLastInputControllerType
                mLastInputControllerType = controllerEvent.controllerType
                refreshControllerSettings(controllerEvent, previousControllerType)
            } else if (midiEvent is PitchBend) {
                val pitchBend = midiEvent as PitchBend
                eventTypeStr = "" + "PITCHBEND"
                eventStr = channelEventStr + ", BendAmount " + pitchBend.bendAmount
            } else if (midiEvent is NoteOn) {
                val noteOn = midiEvent as NoteOn
                eventTypeStr = "" + "NOTE ON"
                eventStr = channelEventStr + ", Note value " + noteOn.noteValue + ", " +
                        String.format(getString(R.string.velocity_with_number), noteOn.velocity)
            } else if (midiEvent is NoteOff) {
                val noteOff = midiEvent as NoteOff
                eventTypeStr = "" + "NOTE OFF"
                eventStr = channelEventStr + ", Note value " + noteOff.noteValue + ", " +
                        String.format(getString(R.string.velocity_with_number), noteOff.velocity)
            } else if (midiEvent is ProgramChange) {
                val programChangeEvent = midiEvent as ProgramChange
                eventTypeStr = "" + "PROGRAM CHANGE"
                eventStr = channelEventStr + ", Program number " + programChangeEvent.getProgramNumber()
            } else {
                eventTypeStr = "" + "CHANNEL EVENT"
                eventStr = channelEventStr + ", " + channelEvent.javaClass.toString()
            }
        } else {
            eventTypeStr = "" + "EVENT"
            if (midiEvent != null) {
                eventStr = "" + midiEvent.javaClass
            } else {
                eventStr = "is null"
            }
        }

        mMidiEventTypeTextView?.setText(eventTypeStr)
        // The channel and controller-type views are always cleared; all detail text goes into the
        // event text view.
        mChannelEventTextView?.setText("")
        mControllerEventTypeTextView?.setText("")
        mMidiEventTextView?.setText(eventStr)
    }

    /**
     * Changes panel visibility only on a transition: it hides the panel when a non-controller
     * follows a controller and shows it when a controller follows none. For a controller event it
     * always reloads the widgets from that controller's mapping.
     */
    private fun refreshControllerSettings(controllerEvent: Controller?, previousControllerType: Int) {
        if (controllerEvent == null) {
            if (previousControllerType >= 0) {
                mControllerEventSettingsLayout?.setVisibility(View.GONE)
            }
        } else {
            if (previousControllerType < 0) {
                mControllerEventSettingsLayout?.setVisibility(View.VISIBLE)
            }
            refreshControllerTypeSettings(controllerEvent.controllerType)
        }
    }

    /**
     * Loads the mapping for the given controller number into the widgets, falling back to -1 and
     * false when no mapping exists. It then shows only the rows the mapped type needs.
     */
    private fun refreshControllerTypeSettings(controllerType: Int) {
        
        var selectedControllerType = -1
        var selectedChannel = -1
        var selectedSequenceIndex = -1
        var isToggle = false
        val controllerMapping = mActivity?.mProject?.midiInputsMapping?.getControllersMapping(controllerType)
        if (controllerMapping != null) {
            selectedControllerType = controllerMapping.type
            selectedChannel = controllerMapping.channel
            selectedSequenceIndex = controllerMapping.sequenceIndex
            isToggle = controllerMapping.toggle
        }
        var selectedTypeIndex = EnumMidiController.findIndexInDisplayedEnums(selectedControllerType)
        // The +1 skips the placeholder row, so the first displayed enum entry is position 1.
        mControllerEventTypeSpinner?.setSelection(1 + selectedTypeIndex)
        if (selectedControllerType >= 0) {
            // Indexes the enum by the stored type value, which is only reached when that value is
            // non-negative.
            val selectedType = EnumMidiController.values()[selectedControllerType]
            
            if (selectedType.HasChannel) {
                mControllerEventChannelLayout?.setVisibility(View.VISIBLE)
                // Shifts back to spinner positions: stored channel 2 selects position 3, labelled
                // channel 3, and -1 selects the "----" row.
                selectedChannel += 1
                mControllerEventChannelSpinner?.setSelection(selectedChannel)
            } else {
                mControllerEventChannelLayout?.setVisibility(View.GONE)
            }
            
            if (selectedType.HasSequence) {
                mControllerEventSequenceLayout?.setVisibility(View.VISIBLE)
                // Same shift as the channel: stored sequence index 0 selects "sequence 1" at
                // position 1.
                selectedSequenceIndex += 1
                mControllerEventSequenceSpinner?.setSelection(selectedSequenceIndex)
            } else {
                mControllerEventSequenceLayout?.setVisibility(View.GONE)
            }
            
            if (selectedType.Toggleable) {
                mToggleSwitch?.setVisibility(View.VISIBLE)
                // Setting the checked state also fires the switch listener, which writes the same
                // value back to the current mapping.
                mToggleSwitch?.isChecked = isToggle
            } else {
                mToggleSwitch?.setVisibility(View.GONE)
            }
        } else {
            mControllerEventChannelLayout?.setVisibility(View.GONE)
            mControllerEventSequenceLayout?.setVisibility(View.GONE)
            mToggleSwitch?.setVisibility(View.GONE)
        }
    }

    companion object {
        /**
         * Tag for showing or finding this fragment in a fragment manager.
         */
        const val TAG = "midi_mapping_dialog_fragment"


        fun newInstance(): MidiMappingDialogFragment {
            // Arguments bundle is empty; the fragment reads all its state from the host activity.
            val args = Bundle()
            val fragment = MidiMappingDialogFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}

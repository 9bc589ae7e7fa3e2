/*
 * Builds two checkbox lists, one for the MIDI input ports and one for the output ports that the
 * host activity's `mMidiConnectorService` reports, and lets the user connect or disconnect each
 * port. Every checkbox toggle first calls the service and then adds or removes that port's id in a
 * "|"-separated string stored in the activity's private preferences, one string for inputs and one
 * for outputs. `onStart` wires three image buttons to settings and mapping dialog fragments and
 * rebuilds both lists each time. The options menu opens an inputs viewer, starts a Bluetooth scan
 * activity, or clears both stored id strings. Most methods dereference `mActivity` with `!!`, so
 * they need `onCreate` to have run while the fragment is attached to a `MainActivity`.
 */
package net.raltenix.supermidibox

import android.app.Activity
import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.media.midi.MidiDeviceInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import net.raltenix.midiconnector.DeviceScanActivity
import net.raltenix.midiconnector.miditools.MidiPortWrapper
import net.raltenix.supermidibox.midi_devices_service.MidiDeviceService
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils
import java.util.StringTokenizer

class MidiConnectionsFragment : Fragment() {

    /**
     * Set once in `onCreate`; click listeners and helpers read it later, when the user acts,
     * rather than capturing the service at build time.
     */
    private var mActivity: MainActivity? = null
    /**
     * Held so that `onStart` and the refresh methods can look up the button and list containers;
     * it is null until `onCreateView` runs.
     */
    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is some other type, and gives null if the fragment
        // is not attached.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Without this call the fragment's `onCreateOptionsMenu` and `onOptionsItemSelected` are
        // not invoked for this fragment.
        setHasOptionsMenu(true)

        mRootView = inflater.inflate(R.layout.fragment_midi_connections, container, false)

        val actionBar = mActivity?.supportActionBar
        actionBar?.setTitle(R.string.midi)
        actionBar?.subtitle = ""

        return mRootView
    }

    override fun onStart() {

        super.onStart()

        // Passes false for the activity's pattern-select layout while this screen is shown.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)

        val prefsImageButton = mRootView?.findViewById<ImageButton>(R.id.inputsSettingsImageButton)
        prefsImageButton?.setOnClickListener {

            // Checked at click time because the listener can outlive the fragment's attachment to
            // its activity.
            if (activity != null) {
                val midiInputsSettingsFragment = MidiInputsSettingsDialogFragment.newInstance()
                midiInputsSettingsFragment.show(activity!!.supportFragmentManager, "midi_inputs_settings_dialog_fragment")
            }
        }

        val inputMappingImageButton = mRootView?.findViewById<ImageButton>(R.id.inputMappingImageButton)
        inputMappingImageButton?.setOnClickListener {

            if (activity != null) {
                val midiMappingFragment = MidiMappingDialogFragment.newInstance()
                midiMappingFragment.show(activity!!.supportFragmentManager, "midi_mapping_dialog_fragment")
            }
        }

        val outputSettingsImageButton = mRootView?.findViewById<ImageButton>(R.id.outputSettingsImageButton)
        outputSettingsImageButton?.setOnClickListener {

            if (activity != null) {
                val midiOutputsSettingsDialogFragment = MidiOutputsSettingsDialogFragment.newInstance()
                midiOutputsSettingsDialogFragment.show(activity!!.supportFragmentManager, "midi_settings_dialog_fragment")
            }
        }

        // Rebuilding on every start picks up ports that appeared or went away while the fragment
        // was stopped.
        refreshInputsDevices()
        refreshOutputDevices()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.midi_connections, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (activity != null) {
            when (item.itemId) {
                R.id.action_inputs_viewer -> MidiInputsViewerDialogFragment.newInstance().show(mActivity!!.supportFragmentManager, MidiInputsViewerDialogFragment.TAG)
                R.id.action_bluetooth -> {
                    val intent = Intent(activity, DeviceScanActivity::class.java)
                    activity!!.startActivity(intent)
                }
                // Writing null through `SharedPreferences.Editor.putString` removes the key, so
                // later reads fall back to their "" default and both auto-connect lists become
                // empty.
                R.id.action_clear_auto_connect -> {

                    val p = mActivity!!.getPreferences(MODE_PRIVATE)
                    val editor = p.edit()
                    editor.putString(getString(R.string.prefs_input_ports_ids), null)
                    editor.putString(getString(R.string.prefs_output_ports_ids), null)
                    editor.apply()

                    Toast.makeText(mActivity, "Auto connect cleared", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Always returns the superclass result, even for the three items handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing below API 23 or when the activity's service is null; otherwise it replaces
     * every row in the outputs container with one row per listed output port.
     */
    fun refreshOutputDevices() {

        if (mActivity == null) {
            return
        }

        // The `android.media.midi` classes used here exist only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {

            val mMidiConnectorService = mActivity?.mMidiConnectorService

            if (mMidiConnectorService != null) {

                // Names of the app's own devices, read from `R.xml.synth_device_info`; output
                // ports of devices with these names get no row.
                val appDevicesNames =
                    MidiDeviceService.getAppMidiServiceDevicesNames(mActivity as Activity, R.xml.synth_device_info)

                val inflater = mActivity!!.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

                val midiOutputsLayout = mRootView?.findViewById<LinearLayout>(R.id.midiOutputsLayout)
                // Cleared first so that repeated refreshes do not stack duplicate rows.
                midiOutputsLayout?.removeAllViews()

                val outputPorts = mMidiConnectorService.outputPorts

                for (i in outputPorts.indices) {

                    val portWrapper = outputPorts[i]

                    val deviceInfo = portWrapper.deviceInfo
                    val deviceName = deviceInfo.properties.getString("name") ?: ""

                    // the app's own synth devices are not listed
                    if (appDevicesNames.contains(deviceName)) continue

                    val row = inflater.inflate(R.layout.fragment_midi_connections_port, midiOutputsLayout, false)

                    val checkBox = row.findViewById<CheckBox>(R.id.connectCheckBox)
                    checkBox.text = getPortLabel(portWrapper)

                    // The checked state is set before the listener is attached, so the initial
                    // state neither calls the service nor writes preferences.
                    if (mMidiConnectorService.isPortConnected(portWrapper)) {
                        checkBox.isChecked = true
                    }

                    checkBox.setOnCheckedChangeListener { _, isChecked ->

                        if (isChecked) {
                            mActivity!!.mMidiConnectorService.connectOutputPort(portWrapper)
                            // If the service gives no id for the port, the tag helper writes
                            // nothing, but the connection itself is still made.
                            addMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))

                        } else {
                            mActivity!!.mMidiConnectorService.disconnectOutputPort(portWrapper)
                            removeMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                        }
                    }

                    val infoButton = row.findViewById<View>(R.id.infoButton)
                    infoButton.setOnClickListener { showPortDescriptionDialog(portWrapper) }

                    midiOutputsLayout?.addView(row)
                }
            }
        }
    }

    /**
     * Same row building as `refreshOutputDevices`, but for input ports and with the connect and
     * disconnect input calls; the safe call on `mActivity` stands in for an early null return.
     */
    fun refreshInputsDevices() {

        if (Build.VERSION.SDK_INT >= 23) {

            if (mActivity?.mMidiConnectorService != null) {

                val inflater = mActivity!!.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

                val midiInputsLayout = mRootView?.findViewById<LinearLayout>(R.id.midiInputsLayout)
                midiInputsLayout?.removeAllViews()

                val inputPorts = mActivity!!.mMidiConnectorService.inputPorts

                for (i in inputPorts.indices) {

                    val portWrapper = inputPorts[i]
                    val deviceInfo = portWrapper.deviceInfo
                    val deviceName = deviceInfo.properties.getString("name") ?: ""

                    // Ports of a device with this exact name get no row.
                    if(deviceName == "SMB Debug") continue

                    val row = inflater.inflate(R.layout.fragment_midi_connections_port, midiInputsLayout, false)

                    val checkBox = row.findViewById<CheckBox>(R.id.connectCheckBox)
                    checkBox.text = getPortLabel(portWrapper)

                    if (mActivity!!.mMidiConnectorService.isPortConnected(portWrapper)) {
                        checkBox.isChecked = true
                    }
                    // As with outputs, the checkbox state is already set here, so only user taps
                    // reach this listener.
                    checkBox.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->

                        if (isChecked) {
                            mActivity!!.mMidiConnectorService.connectInputPort(portWrapper)
                            addMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                        } else {
                            mActivity!!.mMidiConnectorService.disconnectInputPort(portWrapper)
                            removeMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                        }
                    })

                    val infoButton = row.findViewById<View>(R.id.infoButton)
                    infoButton.setOnClickListener { showPortDescriptionDialog(portWrapper) }

                    midiInputsLayout?.addView(row)
                }
            }
        }
    }

    /**
     * Builds its title and message from the same label and description helpers, so on API 23+ both
     * reflect the port's current connection state.
     */
    private fun showPortDescriptionDialog(portWrapper: MidiPortWrapper) {

        val builder = AlertDialog.Builder(mActivity!!)

        builder.setTitle(getPortLabel(portWrapper))
        builder.setMessage(getPortDescription(portWrapper))

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The name falls back from "name" to "product" to "manufacturer" and then to "". The index is
     * added only when the device has more than one port of this port's type. For example, port 1
     * of a device named "Keys" with two output ports gives "Keys [1]", while a single-port device
     * gives just "Keys". Below API 23 the result is null.
     */
    private fun getPortLabel(portWrapper: MidiPortWrapper): String? {

        if(Build.VERSION.SDK_INT >= 23) {

            val deviceName = portWrapper.deviceInfo.properties.getString("name") ?:
                              (portWrapper.deviceInfo.properties.getString("product") ?:
                               portWrapper.deviceInfo.properties.getString("manufacturer") ?: "")

            val hasMoreThenOnePort = if(portWrapper.type == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                portWrapper.deviceInfo.inputPortCount > 1
            } else {
                if(portWrapper.type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                    portWrapper.deviceInfo.outputPortCount > 1
                } else false
            }

            return if (hasMoreThenOnePort) deviceName + " [" + portWrapper.portIndex + "]" else deviceName
        }
        return null
    }

    /**
     * Null when the activity or its service is null, and also whenever the service returns null;
     * the tag helpers treat a null id as nothing to store.
     */
    private fun getPortId(portWrapper: MidiPortWrapper): String? {
       return mActivity?.mMidiConnectorService?.getId(portWrapper)
    }

    /**
     * Lists the port index, the numeric type code followed by a word label, the connection state,
     * and the device's name, product and manufacturer. A missing property is appended as the text
     * "null" by `StringBuilder`. Below API 23 the result is null.
     */
    private fun getPortDescription(portWrapper: MidiPortWrapper): String? {

        if (Build.VERSION.SDK_INT >= 23) {

            val infoDesc = StringBuilder()
                .append("Port ").append(portWrapper.portIndex).append("\n")
                .append("\n").append("    Type: ").append(portWrapper.type)
                    .append(" (").append(if (portWrapper.type ==  MidiDeviceInfo.PortInfo.TYPE_INPUT) "OUTPUT" else "INPUT").append(")")
                .append("\n").append("    Connected: ").append(if (mActivity!!.mMidiConnectorService.isPortConnected(portWrapper)) "True" else "False").append("\n")
                .append("\n").append("Device").append("\n")
                .append("\n").append("    Name: ").append(portWrapper.deviceInfo.properties.getString("name"))
                .append("\n").append("    Product: ").append(portWrapper.deviceInfo.properties.getString("product"))
                .append("\n").append("    Manufacturer: ").append(portWrapper.deviceInfo.properties.getString("manufacturer"))

            return infoDesc.toString()
        }
        return null
    }

    /**
     * Appends `tag` to the stored list for the port's type unless it is already there. For
     * example, "a|b" with tag "c" becomes "a|b|c", and "" with tag "a" becomes "a". For any other
     * port type, or when the tag is already present, the editor is applied with no changes.
     */
    private fun addMidiAutoConnectTag(portType: Int, tag: String?) {

        if (tag != null) {

            val p = mActivity!!.getPreferences(MODE_PRIVATE)
            val editor = p.edit()

            if (portType == MidiDeviceInfo.PortInfo.TYPE_INPUT) {

                val portsIds = p.getString(getString(R.string.prefs_input_ports_ids), "") ?: ""
                // `StringTokenizer` drops empty pieces, so "a||b" yields two tokens and a leading
                // or trailing "|" produces no token.
                val tokenizer = StringTokenizer(portsIds, "|")
                val tokens = ArrayList<String>()

                while (tokenizer.hasMoreTokens()) {
                    tokens.add(tokenizer.nextToken())
                }

                // Exact string match against the stored tokens keeps each id from being stored
                // twice.
                if (!tokens.contains(tag)) {

                    var ids = portsIds
                    if (tokens.size > 0) {
                        ids += "|"
                    }
                    ids += tag

                    editor.putString(getString(R.string.prefs_input_ports_ids), ids)
                }
            }
            else if (portType == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {

                val portsIds = p.getString(getString(R.string.prefs_output_ports_ids), "") ?: ""
                val tokenizer = StringTokenizer(portsIds, "|")
                val tokens = ArrayList<String>()

                while (tokenizer.hasMoreTokens()) {
                    tokens.add(tokenizer.nextToken())
                }

                if (!tokens.contains(tag)) {

                    var ids = portsIds
                    if (tokens.size > 0) {
                        ids += "|"
                    }
                    ids += tag

                    editor.putString(getString(R.string.prefs_output_ports_ids), ids)
                }
            }

            // `apply` updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply()
        }
    }

    /**
     * Rebuilds the list for the port's type from every token that differs from `tag`, so all
     * copies of the tag are dropped. For example, removing "b" from "a|b|c" gives "a|c". Removing
     * the last id stores "" rather than deleting the key.
     */
    private fun removeMidiAutoConnectTag(portType: Int, tag: String?) {

        if(portType == MidiDeviceInfo.PortInfo.TYPE_INPUT || portType == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {

            if(tag != null) {

                val p = mActivity!!.getPreferences(MODE_PRIVATE)
                val editor = p.edit()

                var ids = ""
                var itemCount = 0
                // Reads the input list by default and switches to the output key below, since only
                // these two types get past the outer check.
                var portsIds = p.getString(getString(R.string.prefs_input_ports_ids), "")

                if(portType == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                    portsIds = p.getString(getString(R.string.prefs_output_ports_ids), "")
                }
                val tokenizer = StringTokenizer(portsIds, "|")
                var token: String

                while (tokenizer.hasMoreTokens()) {

                    token = tokenizer.nextToken()
                    if (token != tag) {

                        // The counter puts a "|" only between kept tokens, so no leading separator
                        // appears even when the first stored token is the one removed.
                        if (itemCount > 0) ids += "|"
                        ids += token
                        itemCount++
                    }
                }
                if(portType == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                    editor.putString(getString(R.string.prefs_input_ports_ids), ids)

                } else {
                    editor.putString(getString(R.string.prefs_output_ports_ids), ids)
                }
                editor.apply()
            }
        }
    }

    companion object {

        /**
         * Tag string for callers that add or find this fragment in a fragment manager.
         */
        const val TAG = "midi_connections_fragment"

        /**
         * Attaches an empty arguments bundle; the fragment reads nothing from it.
         */
        fun newInstance(): MidiConnectionsFragment {

            val fragment = MidiConnectionsFragment()

            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }
}

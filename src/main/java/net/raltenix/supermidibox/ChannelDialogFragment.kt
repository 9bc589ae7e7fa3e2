/*
 * Edits one project channel in a dialog. The channel index arrives through the arguments bundle
 * built by newInstance, and onCreateDialog inflates the layout and titles the dialog. onStart
 * binds each control to the channel taken from the activity's project. Most controls write
 * straight into that channel object as the user changes them. The name and type controls also
 * refresh other fragments, found by tag, or the activity's channel spinner.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDialogFragment

import java.util.ArrayList

import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class ChannelDialogFragment : AppCompatDialogFragment() {

    /**
     * Zero-based channel index; the title shows it plus one, so index 9 appears as channel 10.
     */
    private var mChannelIndex: Int = 0
    private var mActivity: MainActivity? = null
    /**
     * Set to true just before the type listener is attached. The first selection callback, which
     * reports the preselected type, then only clears the flag instead of storing the type and
     * rebuilding the pads and pattern fragments.
     */
    internal var mTypeSpinnerInitSelection = false

    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Without arguments the outer check fails and the index keeps its default of 0.
            mChannelIndex = if (arguments != null) arguments!!.getInt(CHANNEL_INDEX) else -1
        }
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_channel, null)
        builder.setView(mRootView)
        val dialog = builder.create()
        // Keeps the soft keyboard hidden when the dialog opens, even though the name field can
        // take focus.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val title = String.format(getString(R.string.channel_settings_with_number), mChannelIndex + 1)
        dialog.setTitle(title)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Null if the activity or project is missing; the controls below then show defaults, and
        // the listeners that use this captured channel write nothing.
        val channel = mActivity?.mProject?.getChannel(mChannelIndex)

        // Edit text name
        val nameEditText = mRootView?.findViewById<EditText>(R.id.channelEditText)
        nameEditText?.setText(channel?.name)
        // Stores the name on every edit, not only when the dialog closes. It then redraws the
        // channel list entry and the channel spinner so the new name shows at once.
        nameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Update the channel name from data source
                mActivity?.mProject?.getChannel(mChannelIndex)?.let {
                    it.name = s.toString()
                }

                // Refresh channels information
                val fm = mActivity?.getSupportFragmentManager()
                val channelsFragment = fm?.findFragmentByTag("channels_fragment") as ChannelsFragment?
                channelsFragment?.refreshChannelInfo(mChannelIndex)

                // Refresh channel spinner
                MainActivityLayoutUtils.refreshChannelsSpinner(mActivity, mActivity?.channelSpinner, false, false)
            }

            override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

            }
        })

        // SeekBar pads velocity
        val velocitySeekBar = mRootView?.findViewById<SeekBar>(R.id.padsVelocitySeekBar)
        // Velocity is stored as 0–127 and shown as a 0–100 percentage using integer division, so
        // the round trip truncates: velocity 100 shows as 78, and 78 stores back as 99.
        velocitySeekBar?.progress = (channel?.padsVelocity ?: 0) * 100 / 127
        velocitySeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                channel?.padsVelocity = progress * 127 / 100
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // CheckBox local synth
        val localSynthCheckBox = mRootView?.findViewById<CheckBox>(R.id.sendToLocalSynthCheckBox)
        localSynthCheckBox?.isChecked = channel != null && channel.sendMidiToLocalSynth
        localSynthCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            channel?.sendMidiToLocalSynth = isChecked
        }

        // Type spinner
        val spinnerType = mRootView?.findViewById<Spinner>(R.id.typeSpinner)
        // The integer and string arrays are parallel: one spinner position indexes both, so they
        // must list the same types in the same order.
        val typesIntegerArray = resources.getIntArray(R.array.channel_types_array)
        val typesStringArray = resources.getStringArray(R.array.channel_types_string_array)
        val typeSpinnerAdapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item,
                typesStringArray)
        typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerType?.adapter = typeSpinnerAdapter
        // A missing channel is looked up as type 0.
        val selectedTypeIndex = getIndexOf(typesIntegerArray, channel?.type ?: 0)
        spinnerType?.setSelection(selectedTypeIndex)

        mTypeSpinnerInitSelection = true
        spinnerType?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (!mTypeSpinnerInitSelection) {
                    val type = typesIntegerArray[position]
                    channel?.type = type

                    // Update pads layout
                    val padsFragment = mActivity?.
                            getSupportFragmentManager()?.findFragmentByTag("pads_fragment") as PadsFragment?
                    padsFragment?.refreshLayout()
                    padsFragment?.refreshMenu()

                    // Refresh pattern fragment
                    val fm = mActivity?.getSupportFragmentManager()
                    val patternFragment = fm?.findFragmentByTag("pattern_fragment") as PatternFragment?
                    patternFragment?.refreshAll()
                }
                else {
                    mTypeSpinnerInitSelection = false
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Refresh midi rediect spinner
        refreshMidiRedirectChannelsSpinner()
    }

    /**
     * Builds 17 entries. Position 0 is "----" and positions 1 to 16 stand for channels 1 to 16, so
     * the stored redirect number is the position minus one and "----" maps to -1. A channel
     * without a name is labelled "drums" at index 9, and otherwise by its program's title, picked
     * by ordinal from EnumProgram.
     */
    private fun refreshMidiRedirectChannelsSpinner() {
        if (mRootView != null) {
            val spinnerMidiRedirectChannel = mRootView!!.findViewById<Spinner>(R.id.midiOutputRedirectChannelSpinner) ?: return
            val channel = mActivity?.mProject?.getChannel(mChannelIndex)
            // names and programs
            val names = ArrayList<String>()
            // first is "none"
            names.add("----")
            // add names
            for (i in 0..15) {

                var name = mActivity?.mProject?.getChannel(i)?.name
                if (name == null || name.isEmpty()) {
                    if (i == 9) {
                        name = getString(R.string.drums)
                    } else {
                        name = EnumProgram.values()[mActivity?.mProject?.getChannel(i)?.program ?: 0].title
                    }
                }
                val channelName = String.format(getString(R.string.integer_2_with_string), i + 1, name)
                names.add(channelName)
            }
            // set adapter
            val arrayAdapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item, names)
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerMidiRedirectChannel.adapter = arrayAdapter
            // A redirect of 9 selects position 10, labelled as channel 10; a redirect of -1
            // selects "----".
            spinnerMidiRedirectChannel.setSelection((channel?.redirectOutputChannelNumber ?: 0) + 1)
            spinnerMidiRedirectChannel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {}

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Runs on every selection, including any the spinner reports for the
                    // preselected entry, which just writes back the stored value.
                    channel?.setMidiRedirectOutputChannelNumber(position - 1)
                }
            }
        }
    }

    /**
     * Linear scan returning the first matching index, or -1 when the value is absent or the array
     * is empty.
     */
    private fun getIndexOf(arr: IntArray, value: Int): Int {
        for (i in arr.indices) {
            if (arr[i] == value)
                return i
        }
        return -1
    }

    companion object {

        const val CHANNEL_INDEX = "channel_index"

        /**
         * Puts the index in the arguments bundle so onCreate can read it back under CHANNEL_INDEX.
         */
        fun newInstance(channelIndex: Int): ChannelDialogFragment {
            val fragment = ChannelDialogFragment()
            val args = Bundle()
            args.putInt(CHANNEL_INDEX, channelIndex)
            fragment.arguments = args
            return fragment
        }

        const val TAG = "channel_dialog_fragment"
    }
}

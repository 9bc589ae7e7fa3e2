/*
 * Shows a scrolling log of incoming MIDI messages in a dialog, with one inflated row per message.
 * Raw bytes passed to the first addEvent are parsed into a MidiEvent. The event-taking overload
 * then turns that event into a type title plus channel, value and byte-count fields, appends the
 * row to eventsLayout and scrolls to the bottom. Controller names are loaded in onCreate, the root
 * view is kept from onCreateView and wired in onStart, so rows can only be added once the view
 * exists. The clear button empties the log.
 */
package net.raltenix.supermidibox

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.leff.smb_midi.event.ChannelEvent
import com.leff.smb_midi.event.Controller
import com.leff.smb_midi.event.ExpandedEvent
import com.leff.smb_midi.event.MidiEvent
import com.leff.smb_midi.event.NoteOff
import com.leff.smb_midi.event.NoteOn
import com.leff.smb_midi.event.SystemExclusiveEvent
import com.leff.smb_midi.util.VariableLengthInt

import java.io.ByteArrayInputStream
import java.io.IOException

import net.raltenix.supermidibox.enums.EnumMidiController

class MidiInputsViewerDialogFragment : DialogFragment() {
    companion object {
        // Used to tag and identify a DialogFragment of this class
        const val TAG = "midi_inputs_viewer_dialog_fragment"

        fun newInstance(): MidiInputsViewerDialogFragment {
            return MidiInputsViewerDialogFragment()
        }
    }

    /**
     * Controller names indexed by controller number, read from resources in onCreate; while it is
     * null, no name is added to CC titles.
     */
    private var mControllersStrings: Array<String>? = null
    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)

        mControllersStrings = resources.getStringArray(R.array.gm_controller_array)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the dialog's content is set, so this is done
        // before the view is returned; the layout's own dialogTitleTextView then serves as the
        // heading.
        dialog?.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        mRootView = inflater.inflate(R.layout.dialog_fragment_midi_inputs_viewer, container, false)

        return mRootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("bar dialog fragments")
        return dialog
    }

    override fun onStart() {
        super.onStart()

        mRootView?.findViewById<TextView>(R.id.dialogTitleTextView)?.text = getString(R.string.midi_inputs_viewer)

        // Clearing drops every logged row at once, and later addEvent calls start a fresh list.
        mRootView?.findViewById<ImageButton>(R.id.clearButton)?.setOnClickListener {
            val eventsLayout = requireView().findViewById<LinearLayout>(R.id.eventsLayout)
            eventsLayout?.removeAllViews()
        }
    }

    /**
     * Parsing starts at index 0 of bytes: a variable-length delta time is read first, and the rest
     * of the stream is handed to MidiEvent.parseEvent. If reading fails, the IOException is only
     * printed and the row is still added with a null event, which shows as "Tnull" and "Unknown -
     * null".
     */
    fun addEvent(bytes: ByteArray, offset: Int, count: Int, timestamp: Long) {
        var midiEvent: MidiEvent? = null
        try {
            val bais = ByteArrayInputStream(bytes)
            val vli = VariableLengthInt(bais) // read delta time
            val deltaTime = vli.value.toLong()
            midiEvent = MidiEvent.parseEvent(deltaTime, vli.value.toLong(), bais)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        addEvent(midiEvent, bytes, offset, count, timestamp)
    }

    /**
     * Needs the fragment attached and its view created: requireView throws otherwise, and a null
     * activity makes the LayoutInflater cast fail. The row is inflated against eventsLayout only
     * for its layout params and is attached at the end.
     */
    fun addEvent(_midiEvent: MidiEvent?, bytes: ByteArray, bytesOffset: Int, bytesCount: Int, timestamp: Long) {
        val midiEvent = _midiEvent
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val parent = requireView().findViewById<LinearLayout>(R.id.eventsLayout)
        val view = inflater.inflate(R.layout.dialog_fragment_midi_inputs_viewer_event, parent, false) as LinearLayout

        view.findViewById<TextView>(R.id.tickTextView)?.run {
            text = "T" + midiEvent?.let { it.getTick() }
        }

        var title = ""
        val typeTextView = view.findViewById<TextView>(R.id.typeTextView)
        if (midiEvent is ChannelEvent) {
            title = "CH"

            // The channel is zero-padded to two digits, so channel 3 shows "03".
            view.findViewById<TextView>(R.id.channelTextView)?.run { text = String.format("%02d", (midiEvent as ChannelEvent).channel) }

            if (midiEvent is NoteOn) {
                // For example, note 60 at velocity 100 gives "CH - Note On (n060, v100)".
                title = "CH - Note On (n" + String.format("%03d", (midiEvent as NoteOn).noteValue) + ", v" + String.format("%03d", (midiEvent as NoteOn).velocity) + ")"
            } else if (midiEvent is NoteOff) {
                title = "CH - Note Off (n" + String.format("%03d", (midiEvent as NoteOff).noteValue) + ", v" + String.format("%03d", (midiEvent as NoteOff).velocity) + ")"
            } else if (midiEvent is Controller) {
                title = "CH - CC"
                // The title grows in steps: for controller 7 with value 100 it becomes "CH - CC -
                // 7", then the array entry for 7 is appended with no separator, then " - " and the
                // enum title, then " - Val 100".
                title += " - " + (midiEvent as Controller).controllerType

                val controllerType: Int = (midiEvent as Controller).controllerType.toInt()
                // Both range checks keep controller numbers past the end of the name array or the
                // enum from indexing out of bounds; a missing array counts as size 0 and skips the
                // name.
                if (controllerType in 0 until (mControllersStrings?.size ?: 0)) {
                    title += mControllersStrings?.get(controllerType)
                }
                if (controllerType in 0..EnumMidiController.values().size - 1) {
                    title += " - " + EnumMidiController.values()[controllerType].title
                }

                title += " - Val " + String.format("%03d", (midiEvent as Controller).value)
            }
        } else if (midiEvent is ExpandedEvent) {
            val id = (midiEvent as ExpandedEvent).id
            title = "Expanded - Id " + (midiEvent as ExpandedEvent).id + " ("
            // At most one of these ids can match, and any other id leaves empty parentheses, e.g.
            // "Expanded - Id 254 ()".
            if (id == 241) {
                title += "MIDI Time Code Qtr. Frame"
            }
            if (id == 248) {
                title += "Timing clock"
            }
            if (id == 250) {
                title += "Start"
            }
            if (id == 251) {
                title += "Continue"
            }
            if (id == 252) {
                title += "Stop"
            }
            title += ")"

            view.findViewById<TextView>(R.id.channelTextView)?.run { text = String.format("%02d", (midiEvent as ExpandedEvent).channel) }
            view.findViewById<TextView>(R.id.value1TextView)?.run { text = String.format("%03d", (midiEvent as ExpandedEvent).value1) }
            view.findViewById<TextView>(R.id.value2TextView)?.run { text = String.format("%03d", (midiEvent as ExpandedEvent).value2) }
        } else if (midiEvent is SystemExclusiveEvent) {
            title = "Type 240 SysEx"
        } else {
            title = "Unknown - " + midiEvent?.javaClass
        }
        typeTextView?.text = title

        // The byte count, offset and whole buffer size are shown exactly as the caller passed
        // them, each formatted through the integer_to_string resource.
        view.findViewById<TextView>(R.id.bytesCountTextView)?.run { text = String.format(getString(R.string.integer_to_string), bytesCount) }
        view.findViewById<TextView>(R.id.bytesOffsetTextView)?.run { text = String.format(getString(R.string.integer_to_string), bytesOffset) }
        view.findViewById<TextView>(R.id.bufferSizeTextView)?.run { text = String.format(getString(R.string.integer_to_string), bytes.size) }

        requireView().findViewById<LinearLayout>(R.id.eventsLayout)?.run {
            addView(view)
        }

        // Scroll down
        val scrollView = requireView().findViewById<ScrollView>(R.id.scrollView)
        // Posted so the scroll runs after the new row has been laid out; scrolling straight away
        // would stop short of it.
        scrollView?.run { post(Runnable { fullScroll(View.FOCUS_DOWN) }) }
    }
}

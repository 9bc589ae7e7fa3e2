/*
 * Displays a text summary of one incoming MIDI event and offers a button that asks the MIDI device
 * service to close. The view is inflated in onCreateView, which also caches the host activity.
 * setMidiEvent is called from outside and rebuilds the summary on every call, replacing the text
 * view's contents, so it needs the view to exist.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.leff.smb_midi.event.ChannelAftertouch
import com.leff.smb_midi.event.ChannelEvent
import com.leff.smb_midi.event.Controller
import com.leff.smb_midi.event.MidiEvent
import com.leff.smb_midi.event.NoteAftertouch
import com.leff.smb_midi.event.NoteOff
import com.leff.smb_midi.event.NoteOn
import com.leff.smb_midi.event.PitchBend
import com.leff.smb_midi.event.ProgramChange
import com.leff.smb_midi.event.SystemExclusiveEvent
import net.raltenix.supermidibox.midi_devices_service.MidiDeviceService

class MainFragment : Fragment() {
    companion object {
        const val TAG = "main_fragment"

        fun newInstance(): MainFragment {
            val fragment = MainFragment()
            val args = Bundle()

            fragment.arguments = args

            return fragment
        }
    }

    internal var mActivity: MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Nullable cast, so a missing activity leaves mActivity null instead of throwing; it is
        // read again each time the view is created.
        mActivity = activity as MainActivity?

        val view: View = inflater.inflate(R.layout.fragment_main, container, false)

        view.findViewById<Button>(R.id.stopServiceButton)?.setOnClickListener {
            // If getInstance returns null, the safe call makes the click do nothing.
            MidiDeviceService.getInstance()?.closeService()
        }

        return view
    }

    /**
     * Must run only while the fragment's view exists, because requireView throws
     * IllegalStateException otherwise.
     */
    public fun setMidiEvent(_midiEvent: MidiEvent): Unit {
        // Example: tick 480, delta 0 and size 3 give the lines "Tick: 480", "Delta: 0" and "Size:
        // 3" before any type names.
        var eventType: String = "Tick: " + _midiEvent.getTick() + "\nDelta: " + _midiEvent.getDelta() + "\nSize: " + _midiEvent.getSize()

        if (_midiEvent is ChannelAftertouch) {
            eventType += "\nChannelAftertouch"
        }
        // These are independent ifs, not else-if, so an event that is an instance of several
        // listed types gets one line per match, in this order.
        if (_midiEvent is ChannelEvent) {
            eventType += "\nChannelEvent"
        }
        if (_midiEvent is Controller) {
            eventType += "\nController"
        }
        if (_midiEvent is NoteAftertouch) {
            eventType += "\nNoteAftertouch"
        }
        if (_midiEvent is NoteOff) {
            eventType += "\nNoteOff"
        }
        if (_midiEvent is NoteOn) {
            eventType += "\nNoteOn"
        }
        if (_midiEvent is PitchBend) {
            eventType += "\nPitchBend"
        }
        if (_midiEvent is ProgramChange) {
            eventType += "\nProgramChange"
        }
        if (_midiEvent is SystemExclusiveEvent) {
            eventType += "\nSystemExclusiveEvent"
        }

        requireView().findViewById<TextView>(R.id.inputEventTextView).text = eventType
    }
}

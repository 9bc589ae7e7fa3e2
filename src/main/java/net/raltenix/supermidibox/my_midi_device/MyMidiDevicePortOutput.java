/*
 * Output-port variant of MyMidiDevicePort: number, type and name come from the PortInfo, and it
 * keeps the MidiOutputPort handle, which is null until setOpenedOutputPort supplies one.
 */
package net.raltenix.supermidibox.my_midi_device;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiOutputPort;

class MyMidiDevicePortOutput extends MyMidiDevicePort {

    private MidiOutputPort OpenedOutputPort;


    MyMidiDevicePortOutput(final MidiDeviceInfo deviceInfo, MidiDeviceInfo.PortInfo portInfo) {
        super(deviceInfo, portInfo.getPortNumber(), portInfo.getType(), portInfo.getName());
    }


    void setOpenedOutputPort(final MidiOutputPort outputPort) {
        OpenedOutputPort = outputPort;
    }
    MidiOutputPort getOpenedOutputPort() {
        return OpenedOutputPort;
    }

    
}

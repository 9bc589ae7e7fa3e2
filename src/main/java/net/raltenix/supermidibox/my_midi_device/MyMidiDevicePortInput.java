/*
 * Input-port variant of MyMidiDevicePort that takes its number, type and name from the PortInfo
 * and stores the MidiInputPort handle, which stays null until setOpenedInputPort is called.
 */
package net.raltenix.supermidibox.my_midi_device;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;

class MyMidiDevicePortInput extends MyMidiDevicePort {

    private MidiInputPort OpenedInputPort;


    MyMidiDevicePortInput(MidiDeviceInfo deviceInfo, MidiDeviceInfo.PortInfo portInfo) {
        super(deviceInfo, portInfo.getPortNumber(), portInfo.getType(), portInfo.getName());
        }


    void setOpenedInputPort(final MidiInputPort inputPort) {
        OpenedInputPort = inputPort;
    }
    MidiInputPort getOpenedInputPort() {
        return OpenedInputPort;
    }



}

// Stand-in for the MIDI connection library's port record: one input or output port of a MIDI device.
package net.raltenix.midiconnector.miditools;

import android.media.midi.MidiDeviceInfo;

public class MidiPortWrapper {

    private final MidiDeviceInfo mDeviceInfo;
    private final int mType;
    private final int mPortIndex;

    /** type is MidiDeviceInfo.PortInfo.TYPE_INPUT or TYPE_OUTPUT. */
    public MidiPortWrapper(MidiDeviceInfo deviceInfo, int type, int portIndex) {
        mDeviceInfo = deviceInfo;
        mType = type;
        mPortIndex = portIndex;
    }

    public MidiDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public int getType() {
        return mType;
    }

    public int getPortIndex() {
        return mPortIndex;
    }

    @Override
    public String toString() {
        return mDeviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME) + " ["
                + mPortIndex + "] " + (mType == MidiDeviceInfo.PortInfo.TYPE_INPUT ? "input" : "output");
    }
}

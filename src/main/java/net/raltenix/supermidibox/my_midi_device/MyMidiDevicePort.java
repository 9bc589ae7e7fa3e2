/*
 * Describes one port of an Android MIDI device, copying the device id and the name, product and
 * manufacturer properties from a MidiDeviceInfo, and keeps per-port settings: a 16-channel input
 * filter, a preferred flag and a connected flag. The constructor derives a numeric Id and a text
 * Tag from those values. The input and output subclasses add only the opened port handle.
 */
package net.raltenix.supermidibox.my_midi_device;

import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;

import java.util.Arrays;

/** Parent of input and output */
class MyMidiDevicePort {
    private int DeviceId;
    private String DeviceName;
    private String DeviceProduct;
    private String DeviceManufacturer;
    private int PortNumber;
    private int Type;
    private String Name;
    private int Id;

    /**
     * Package-visible, so same-package code can read or write it directly as well as through
     * setConnected.
     */
    boolean Connected;
    private boolean InputFiltersChannelEnable;
    private final boolean[] InputFiltersChannels;
    private boolean Preferred;
    private String Tag;

    MyMidiDevicePort(final MidiDeviceInfo deviceInfo, final int portNumber, final int type,     final String name) {
        DeviceId = deviceInfo.getId();
        final Bundle properties = deviceInfo.getProperties();
        DeviceName = properties.getString("name");
        DeviceProduct = properties.getString("product");
        DeviceManufacturer = properties.getString("manufacturer");

        PortNumber = portNumber;
        Type = type;
        Name = name;
        // Filtering starts disabled and every one of the 16 channel flags starts true.
        InputFiltersChannelEnable = false;
        InputFiltersChannels = new boolean[16];
        Arrays.fill(InputFiltersChannels, true);
        // Packs three values into decimal fields: device 3, type 2, port 1 gives (3*1000+2)*1000+1
        // = 3002001. The result stays distinct only while type and port stay below 1000.
        Id = (DeviceId * 1000 + Type) * 1000 + PortNumber;
        Preferred = false;
        // Plain string concatenation, so a missing property contributes the text null.
        Tag = DeviceName + DeviceProduct + DeviceManufacturer + Name + Type + PortNumber;
    }


    int getDeviceId() {
        return DeviceId;
    }

    void setPortNumber(final int portNumber) {
        PortNumber = portNumber;
    }

    int getPortNumber() {
        return PortNumber;
    }

    int getId() {
        return Id;
    }

    void setName(final String name) {
        Name = name;
    }
    String getName() {
        return Name;
    }


    /** Label for lists */
    String getLabel() {
        // Picks the most specific non-null device text: name, else product, else manufacturer.
        String deviceLabel = DeviceManufacturer;
        deviceLabel = (DeviceProduct != null)? DeviceProduct : deviceLabel;
        deviceLabel = (DeviceName != null)? DeviceName : deviceLabel;

        String portLabel = "" + PortNumber;
        // A blank or whitespace-only port name falls back to the port number, giving for example
        // "Synth : 0".
        portLabel = (Name != null && Name.trim().length() > 0)? Name : portLabel;

        return deviceLabel + " : " + portLabel;
    }



    void setType(final int type) {
        Type = type;
    }
    int getType() {
        return Type;
    }
    String getTypeLabel() {
        switch(Type) {
            case MidiDeviceInfo.PortInfo.TYPE_INPUT:
                return "Input";
            case MidiDeviceInfo.PortInfo.TYPE_OUTPUT:
                return "Output";
        }
        return "Unknown";
    }

    void setConnected(boolean connected) {
        Connected = connected;
    }

    /**
     * Returns the live array; writes through it change this port but never set
     * InputFiltersChannelEnable.
     */
    boolean[] getInputFiltersChannels() {
        return InputFiltersChannels;
    }
    boolean getFiltersChannel(int channel) {
        // The channel must be 0 to 15; any other value throws ArrayIndexOutOfBoundsException.
        return InputFiltersChannels[channel];
    }
    void setInputFiltersChannels(boolean[] filter) {
        // Copies exactly 16 entries, so a shorter array throws IndexOutOfBoundsException; the
        // enable flag is left unchanged.
        System.arraycopy(filter, 0, InputFiltersChannels, 0, InputFiltersChannels.length);
    }
    public void setInputFiltersChannel(int channel, boolean filter) {
        InputFiltersChannels[channel] = filter;
        // Clearing any channel switches filtering on; setting a channel back to true never
        // switches it off.
        if(!filter) InputFiltersChannelEnable = true;
    }

    void setPreferred(boolean preferred) {
        Preferred = preferred;
    }
    boolean getPreferred() {
        return Preferred;
    }

    String getTag() {
        return Tag;
    }


    String getInfoString() {
        // Builds a device block and then a port block, with no trailing newline after the last
        // line.
        String s = "";

        s += "Device" + "\n";
        s += "\n";
        s += "    Id: " + DeviceId;
        s += "\n";
        s += "    Name: " + DeviceName;
        s += "\n";
        s += "    Product: " + DeviceProduct;
        s += "\n";
        s += "    Manufacturer: " + DeviceManufacturer;
        s += "\n";
        s += "\n";
        s += "Port" + "\n";
        s += "\n";
        s += "    PortNumber: " + PortNumber;
        s += "\n";
        s += "    Type: " + Type + " (" + getTypeLabel() + ")";
        s += "\n";
        s += "    Name: " + Name;
        s += "\n";
        s += "    Connected: " + Connected;

        return s;
    }
    
}

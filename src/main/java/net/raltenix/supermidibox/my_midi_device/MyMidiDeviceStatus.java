/*
 * Snapshots one Android MIDI device from its MidiDeviceInfo. The constructor copies the id, the
 * type, the private flag and the string properties of its Bundle once, and wraps each port as a
 * MyMidiDevicePortInput or MyMidiDevicePortOutput. The port lists are filled only there. The other
 * methods read them for counts, bounds-checked lookups, a list label and a multi-line info text.
 */
package net.raltenix.supermidibox.my_midi_device;

import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

class MyMidiDeviceStatus {
    private int Id;
    private int Type;
    private int DescribeContents;
    private boolean Private;

    private String Name;
    private String Manufacturer;
    private String Product;
    private String Version;
    private String UsbDevice;
    private String SerialNumber;
    private String BluetoothDevice;
    private String Tag;

    /**
     * Copy-on-write lists: each iteration works on a snapshot of the list taken when it starts.
     */
    private CopyOnWriteArrayList<MyMidiDevicePortInput> InputPorts;
    private CopyOnWriteArrayList<MyMidiDevicePortOutput> OutputPorts;


    MyMidiDeviceStatus(final MidiDeviceInfo deviceInfo) {
        Id = deviceInfo.getId();
        Type = deviceInfo.getType();
        DescribeContents = deviceInfo.describeContents();
        Private = deviceInfo.isPrivate();

        final Bundle properties = deviceInfo.getProperties();
        Name = properties.getString("name");
        Manufacturer = properties.getString("manufacturer");
        Product = properties.getString("product");
        Version = properties.getString("version");

        UsbDevice = properties.getString("usb_device");

        SerialNumber = properties.getString("serial_number");

        BluetoothDevice = properties.getString("bluetooth_device");

        // Plain concatenation, so absent properties appear as the text null; the device id is not
        // part of the tag.
        Tag = Name + Manufacturer + Product + SerialNumber;

        InputPorts = new CopyOnWriteArrayList<>();
        OutputPorts = new CopyOnWriteArrayList<>();

        final MidiDeviceInfo.PortInfo[] portInfos = deviceInfo.getPorts();
        // Ports keep the order getPorts returns them in, so positions in each list follow that
        // order within their own type.
        for(final MidiDeviceInfo.PortInfo portInfo : portInfos) {
            // Only TYPE_INPUT goes to the input list; every other type, not just TYPE_OUTPUT, ends
            // up in the output list.
            if(portInfo.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                InputPorts.add(new MyMidiDevicePortInput(deviceInfo, portInfo));
            }
            else {
                OutputPorts.add(new MyMidiDevicePortOutput(deviceInfo, portInfo));
            }
        }
    }


    int getId() {
        return Id;
    }
    String getName() { return Name; }


    /** Label for lists */
    String getLabel() {
        String label = "";

        // Takes the first non-null of name, product and serial number; with all three null, a
        // device with id 7 shows as "device 7". Unlike the port label, this label never uses the
        // manufacturer.
        if(Name != null) label = Name;
        else if(Product != null) label = Product;
        else if(SerialNumber != null) label = SerialNumber;
        else label = "device " + Id;

        return label;
    }



    String getManufacturer() {
        return Manufacturer;
    }

    String getProduct() {
        return Product;
    }

    String getTag() {
        return Tag;
    }


    int getInputPortsCount() {
        return InputPorts.size();
    }


    MyMidiDevicePortInput getPortInput(final int position) {
        // Positions out of range, including negatives, return null rather than throwing, so
        // callers must null-check.
        if(position >= 0 && position < InputPorts.size()) {
            return InputPorts.get(position);
        }
        return null;
    }


    int getOutputPortsCount() {
        return OutputPorts.size();
    }
    
    
    MyMidiDevicePortOutput getPortOutput(final int position) {
        // Same bounds rule as getPortInput: any position outside the list gives null.
        if(position >= 0 && position < OutputPorts.size()) {
            return OutputPorts.get(position);
        }
        return null;
    }


    String getInfoString() {
        String s = "";

        s += "Device info";
        s += "\n";
        s += "\n";
        s += "    Type: ";
        // Maps the MidiDeviceInfo device type constants to a word; any other value prints Unknown.
        switch(Type) {
            case MidiDeviceInfo.TYPE_BLUETOOTH:
                s += "Bluetooth";
                break;
            case MidiDeviceInfo.TYPE_VIRTUAL:
                s += "Virtual";
                break;
            case MidiDeviceInfo.TYPE_USB:
                s += "USB";
                break;
            default:
                s += "Unknown";
                break;
        }

        s += "\n";
        s += "    Id: " + Id;
        s += "\n";
        s += "    Describe content: " + DescribeContents;
        s += "\n";
        s += "    Is private: " + Private;
        s += "\n";
        s += "\n";
        s += "Properties";
        s += "\n";
        s += "\n";
        s += "    Name: " + Name;
        s += "\n";
        s += "    Product: " + Product;
        s += "\n";
        s += "    Manufacturer: " + Manufacturer;
        s += "\n";
        s += "    Version: " + Version;
        s += "\n";
        s += "    Usb device: " + UsbDevice;
        s += "\n";
        s += "    Serial number: " + SerialNumber;
        s += "\n";
        s += "    Bluetooth device: " + BluetoothDevice;
        s += "\n";
        // These two lines always print a literal question mark; no field backs them.
        s += "    Alsa card: ?";
        s += "\n";
        s += "    Alsa device: ?";
        s += "\n";

        s += "\n";
        s += "Ports";
        s += "\n";
        s += "\n";
        s += "    Ports count: " + (InputPorts.size() + OutputPorts.size() );
        s += "\n";
        s += "    Input ports count: " + InputPorts.size();
        s += "\n";
        s += "    Output ports count: " + OutputPorts.size();
        s += "\n";
        s += "\n";

        s += "    Inputs Ports list:";
        s += "\n";
        s += "\n";
        for(int i = 0; i < InputPorts.size(); i++) {
            final MyMidiDevicePortInput portInput = InputPorts.get(i);
            // Port i is the position in the input list, not the port number, which is printed
            // separately below.
            s += "         Port " + i + ":";
            s += "\n";
            s += "\n";
            s += "              Port number: " + portInput.getPortNumber();
            s += "\n";
            s += "              Type: " + portInput.getType() + " (" + portInput.getTypeLabel() + ")";
            s += "\n";
            s += "              Name: " + portInput.getName();
            s += "\n";
            s += "\n";
        }

        s += "    Outputs Ports list:";
        s += "\n";
        s += "\n";
        for(int i = 0; i < OutputPorts.size(); i++) {
            final MyMidiDevicePortOutput portOutput = OutputPorts.get(i);
            s += "         Port " + i + ":";
            s += "\n";
            s += "\n";
            s += "              Port number: " + portOutput.getPortNumber();
            s += "\n";
            s += "              Type: " + portOutput.getType() + " (" + portOutput.getTypeLabel() + ")";
            s += "\n";
            s += "              Name: " + portOutput.getName();
            s += "\n";
            s += "\n";
        }

        return s;
    }

}

// Stand-in for the MIDI connection library's service and the devices behind it. It offers one
// stand-in device with one input port (it keeps what it receives) and one output port (fed by
// sendFromStandInDevice, as a keyboard would play), plus the devices android.media.midi.MidiManager
// reports, which it opens for real when a port is connected.
package net.raltenix.midiconnector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.raltenix.midiconnector.miditools.MidiPortWrapper;

/**
 * Lists the ports of one built-in virtual device together with those MidiManager reports, and
 * tracks which ports are connected. The built-in ports connect at once without opening anything.
 * Any other port is opened through MidiManager.openDevice, and the result reaches the listener
 * from the main-thread handler. Messages from a connected output port reach the listener's onSend
 * through deliver, and sendToConnectedInputs passes outgoing messages to every connected input.
 */
public class MidiConnectorService extends Service {

    public class LocalBinder extends Binder {
        public MidiConnectorService getService() {
            return MidiConnectorService.this;
        }
    }

    public interface MidiConnectorListener {
        void onInputPortConnected(MidiPortWrapper port);
        void onInputPortConnectionFailed(MidiPortWrapper port);
        void onOutputPortConnected(MidiPortWrapper port);
        void onOutputPortConnectionFailed(MidiPortWrapper port);
        void onDeviceOpenFailed(MidiDeviceInfo device);
        void onDeviceAdded(MidiDeviceInfo device);
        void onDeviceRemoved(MidiDeviceInfo device);
        /** Incoming MIDI from a connected output port. */
        void onSend(byte[] data, int offset, int count, long timestamp);
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MidiConnectorListener mListener;
    private MidiManager mMidiManager;
    private final List<MidiPortWrapper> mPorts = new ArrayList<>();
    private final Map<MidiPortWrapper, MidiReceiver> mConnectedInputs = new HashMap<>();
    private final Set<MidiPortWrapper> mConnectedOutputs = new HashSet<>();
    private final Map<MidiPortWrapper, MidiDevice> mOpenDevices = new HashMap<>();

    private final MidiPortWrapper mStandInInputPort;
    private final MidiPortWrapper mStandInOutputPort;
    private final List<byte[]> mStandInReceived = Collections.synchronizedList(new ArrayList<>());
    private final MidiReceiver mStandInReceiver = new MidiReceiver() {
        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {
            byte[] message = new byte[count];
            System.arraycopy(msg, offset, message, 0, count);
            mStandInReceived.add(message);
        }
    };

    private final MidiManager.DeviceCallback mDeviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo device) {
            addDevicePorts(device);
            if (mListener != null)
                mListener.onDeviceAdded(device);
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo device) {
            for (MidiPortWrapper port : new ArrayList<>(mPorts)) {
                if (port.getDeviceInfo().equals(device)) {
                    closePort(port);
                    mPorts.remove(port);
                }
            }
            if (mListener != null)
                mListener.onDeviceRemoved(device);
        }
    };

    public MidiConnectorService() {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, "Stand-in MIDI device");
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Stand-in");
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, "MIDI device");
        MidiDeviceInfo standInDevice = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, Integer.MAX_VALUE, 1, 1,
                new String[]{"in"}, new String[]{"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        mStandInInputPort = new MidiPortWrapper(standInDevice, MidiDeviceInfo.PortInfo.TYPE_INPUT, 0);
        mStandInOutputPort = new MidiPortWrapper(standInDevice, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, 0);
        mPorts.add(mStandInInputPort);
        mPorts.add(mStandInOutputPort);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMidiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        if (mMidiManager != null) {
            for (MidiDeviceInfo device : mMidiManager.getDevices()) {
                addDevicePorts(device);
            }
            mMidiManager.registerDeviceCallback(mDeviceCallback, mHandler);
        }
    }

    @Override
    public void onDestroy() {
        if (mMidiManager != null)
            mMidiManager.unregisterDeviceCallback(mDeviceCallback);
        for (MidiPortWrapper port : new ArrayList<>(mOpenDevices.keySet())) {
            closePort(port);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void addDevicePorts(MidiDeviceInfo device) {
        for (MidiPortWrapper port : mPorts) {
            if (port.getDeviceInfo().equals(device))
                return;
        }
        for (MidiDeviceInfo.PortInfo portInfo : device.getPorts()) {
            mPorts.add(new MidiPortWrapper(device, portInfo.getType(), portInfo.getPortNumber()));
        }
    }

    public void setListener(MidiConnectorListener listener) {
        mListener = listener;
    }

    /** The ports the app sends to. */
    public List<MidiPortWrapper> getInputPorts() {
        return getPorts(MidiDeviceInfo.PortInfo.TYPE_INPUT);
    }

    /** The ports the app receives from. */
    public List<MidiPortWrapper> getOutputPorts() {
        return getPorts(MidiDeviceInfo.PortInfo.TYPE_OUTPUT);
    }

    private List<MidiPortWrapper> getPorts(int type) {
        List<MidiPortWrapper> ports = new ArrayList<>();
        for (MidiPortWrapper port : mPorts) {
            if (port.getType() == type)
                ports.add(port);
        }
        return ports;
    }

    public boolean isPortConnected(MidiPortWrapper port) {
        return mConnectedInputs.containsKey(port) || mConnectedOutputs.contains(port);
    }

    public void connectInputPort(final MidiPortWrapper port) {
        if (isPortConnected(port))
            return;
        if (port == mStandInInputPort) {
            mConnectedInputs.put(port, mStandInReceiver);
            if (mListener != null)
                mListener.onInputPortConnected(port);
            return;
        }
        mMidiManager.openDevice(port.getDeviceInfo(), device -> {
            MidiInputPort inputPort = device != null ? device.openInputPort(port.getPortIndex()) : null;
            if (inputPort != null) {
                mOpenDevices.put(port, device);
                mConnectedInputs.put(port, inputPort);
            } else {
                close(device);
            }
            if (mListener != null) {
                if (device == null)
                    mListener.onDeviceOpenFailed(port.getDeviceInfo());
                if (inputPort != null)
                    mListener.onInputPortConnected(port);
                else
                    mListener.onInputPortConnectionFailed(port);
            }
        }, mHandler);
    }

    public void connectOutputPort(final MidiPortWrapper port) {
        if (isPortConnected(port))
            return;
        if (port == mStandInOutputPort) {
            mConnectedOutputs.add(port);
            if (mListener != null)
                mListener.onOutputPortConnected(port);
            return;
        }
        mMidiManager.openDevice(port.getDeviceInfo(), device -> {
            MidiOutputPort outputPort = device != null ? device.openOutputPort(port.getPortIndex()) : null;
            if (outputPort != null) {
                outputPort.connect(new MidiReceiver() {
                    @Override
                    public void onSend(byte[] msg, int offset, int count, long timestamp) {
                        deliver(msg, offset, count, timestamp);
                    }
                });
                mOpenDevices.put(port, device);
                mConnectedOutputs.add(port);
            } else {
                close(device);
            }
            if (mListener != null) {
                if (device == null)
                    mListener.onDeviceOpenFailed(port.getDeviceInfo());
                if (outputPort != null)
                    mListener.onOutputPortConnected(port);
                else
                    mListener.onOutputPortConnectionFailed(port);
            }
        }, mHandler);
    }

    public void disconnectInputPort(MidiPortWrapper port) {
        closePort(port);
    }

    public void disconnectOutputPort(MidiPortWrapper port) {
        closePort(port);
    }

    private void closePort(MidiPortWrapper port) {
        mConnectedInputs.remove(port);
        mConnectedOutputs.remove(port);
        close(mOpenDevices.remove(port));
    }

    private void close(MidiDevice device) {
        if (device != null) {
            try {
                device.close();
            } catch (IOException e) {
                Log.d("Volcano", "Volcano MidiConnectorService::close " + e);
            }
        }
    }

    /** A stable id (device name, port type and index), without "|". */
    public String getId(MidiPortWrapper port) {
        String name = port.getDeviceInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
        return (port.getType() + ":" + port.getPortIndex() + ":" + name).replace('|', '_');
    }

    public MidiPortWrapper findPortById(String id) {
        for (MidiPortWrapper port : mPorts) {
            if (getId(port).equals(id))
                return port;
        }
        return null;
    }

    /** Sends an outgoing message to every connected input port. */
    public void sendToConnectedInputs(byte[] data, int offset, int count) {
        for (MidiReceiver receiver : new ArrayList<>(mConnectedInputs.values())) {
            try {
                receiver.send(data, offset, count);
            } catch (IOException e) {
                Log.d("Volcano", "Volcano MidiConnectorService::sendToConnectedInputs " + e);
            }
        }
    }

    // Incoming messages reach the listener in the buffer and at the offset they came with, as a
    // port hands them on
    private void deliver(byte[] data, int offset, int count, long timestamp) {
        if (mListener != null)
            mListener.onSend(data, offset, count, timestamp);
    }

    /** What the stand-in device's input port received, one message per send (for tests). */
    public List<byte[]> getStandInDeviceReceived() {
        synchronized (mStandInReceived) {
            return new ArrayList<>(mStandInReceived);
        }
    }

    /** The stand-in device plays a message on its output port, as a keyboard would. */
    public void sendFromStandInDevice(byte[] data, int offset, int count) {
        if (mConnectedOutputs.contains(mStandInOutputPort))
            deliver(data, offset, count, System.nanoTime());
    }
}

/*
 * Connects the main activity to the MIDI connector service and restores saved port connections.
 * bind starts the service binding only on API 23 and later on devices with the MIDI feature.
 * midiConnectorServiceChanged can push the project's MIDI settings, then refreshes the connections
 * fragment on the UI thread. autoConnectMidiPorts reads "|"-separated port ids from the activity's
 * preferences and connects each one through the service, skipping ports of the app's own MIDI
 * service devices; the service must already be available, as its getter is used without a null
 * check.
 */
package net.raltenix.supermidibox.utils;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

import net.raltenix.midiconnector.MidiConnectorService;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.MidiConnectionsFragment;
import net.raltenix.supermidibox.R;
import net.raltenix.supermidibox.midi_devices_service.MidiDeviceService;

public class MainActivityMidiConnectorUtils
{
    // bind ------------------------------------------------------------------------------------------
    public static boolean bind(MainActivity activity, ServiceConnection connection)
    {
        // MIDI Provider
        if (activity != null)
        {
            // android.media.midi needs API 23, so older devices, and devices without the MIDI
            // feature, get false and no binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI))
                {
                    Intent bindIntent = new Intent(activity, MidiConnectorService.class);

                    // BIND_AUTO_CREATE creates the service if it is not running. The bindService
                    // result is returned as is.
                    return activity.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
                }
            }
        }

        return false;
    }

    // midiConnectorServiceChanged -------------------------------------------------------------------
    public static void midiConnectorServiceChanged(MainActivity activity, boolean sendMidiSettings)
    {
        if (activity != null)
        {
            if (sendMidiSettings)
                BridgeProjectActivity.sendProjectMidiSettings(activity, "MainActivity::mMidiConnectorServiceConnection::midiConnectorServiceChanged");

            // runOnUiThread runs the refresh at once when already on the UI thread and otherwise
            // posts it, since fragment views may only be touched there.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final MidiConnectionsFragment fragment = (MidiConnectionsFragment)activity.getSupportFragmentManager().findFragmentByTag("midi_connections_fragment");

                    // If the connections fragment is not attached, there is nothing to refresh.
                    if (fragment != null)
                    {
                        fragment.refreshInputsDevices();
                        fragment.refreshOutputDevices();
                    }
                }
            });
        }
    }

    // autoConnectMidiPorts --------------------------------------------------------------------------
    public static void autoConnectMidiPorts(MainActivity activity)
    {
        if (activity != null)
        {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            // Inputs are restored before outputs. An empty or missing preference yields no tokens,
            // so nothing is connected.
            String tokens = preferences.getString(activity.getString(R.string.prefs_input_ports_ids), "");
            MainActivityMidiConnectorUtils.connectPortsById(activity, tokens, "|");
            tokens = preferences.getString(activity.getString(R.string.prefs_output_ports_ids), "");
            MainActivityMidiConnectorUtils.connectPortsById(activity, tokens, "|");
        }
    }

    // connectPortsById ------------------------------------------------------------------------------
    private static void connectPortsById(MainActivity activity, String tokens, String sourceTokens)
    {
        // Each character of the delimiter string separates tokens, and empty tokens are skipped.
        // For example, "a||b" gives the two ids "a" and "b".
        StringTokenizer stringTokenizer = new StringTokenizer(tokens, sourceTokens);

        while (stringTokenizer.hasMoreTokens())
        {
            String id = stringTokenizer.nextToken();
            MainActivityMidiConnectorUtils.connectPortById(activity, id);
        }
    }

    // connectPortById -------------------------------------------------------------------------------
    private static void connectPortById(MainActivity activity, String id)
    {
        if (activity != null)
        {
            // The list of the app's own device names is rebuilt for every id, from the
            // synth_device_info XML resource.
            final ArrayList<String> midiServiceDevicesNames = MidiDeviceService.getAppMidiServiceDevicesNames(activity, R.xml.synth_device_info);
            // An id the service cannot find returns null and is skipped silently.
            final MidiPortWrapper midiPortWrapper = activity.getMidiConnectorService().findPortById(id);
            if (midiPortWrapper != null)
            {
                final MidiDeviceInfo deviceInfo = midiPortWrapper.getDeviceInfo();
                if (deviceInfo != null)
                {
                    final String deviceName = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                    if (deviceName != null)
                    {
                        // Ports belonging to the app's own service devices are never
                        // auto-connected, even when their ids are stored.
                        if (!midiServiceDevicesNames.contains(deviceName))
                        {
                            // Only input and output types are connected; any other port type is
                            // ignored.
                            if (midiPortWrapper.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT)
                                activity.getMidiConnectorService().connectInputPort(midiPortWrapper);
                            else if (midiPortWrapper.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT)
                                activity.getMidiConnectorService().connectOutputPort(midiPortWrapper);
                        }
                    }
                    else
                        Log.d("Volcano","Volcano MainActivityMidiConnectorUtils::connectPortById almost tried to connect to NULL");
                }
            }
        }
    }
}

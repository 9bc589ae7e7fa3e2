/*
 * Acts as the app's Android MIDI virtual device. Other apps connect to it through the system MIDI
 * service, and the app writes outgoing bytes with sendMidiMessage, which hands them to the
 * receiver of output port 0. onCreate stores the system-created instance in a static field, so
 * getInstance returns null before then. When output port 0 is open, a status change triggers a
 * broadcast tagged with BROADCAST_ACTION.
 */
package net.raltenix.supermidibox.midi_devices_service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MidiDeviceService extends android.media.midi.MidiDeviceService {

    /**
     * Receivers filter on this action and read the id extra to tell which event happened.
     */
    public static final String BROADCAST_ACTION = "MidiDeviceServiceBroadcastAction";
    public static final String BROADCAST_ACTION_VAR_ACTION_ID = "BroadcastActionId";
    public static final int BROADCAST_ACTION_ID_NEW_OUTPUT_DEVICE = 0;
    
    private NotificationManager mNotificationManager;

    /**
     * Receiver behind output port 0; bytes sent to it go to the apps that have that port open.
     */
    private MidiReceiver mOutputReceiver;
    private static MidiDeviceService Instance;

    public static MidiDeviceService getInstance() {
        return Instance;
    }

    class MyMidiReceiver extends MidiReceiver {

        public void onSend(byte[] msg, int offset, int count, long timestamp)
                throws IOException
        {
        }
    }

    public void onCreate() {
        super.onCreate();
        Instance = this;
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Index 0 requires the device to expose at least one output port; otherwise this throws
        // and creation fails.
        mOutputReceiver = getOutputPortReceivers()[0];
    }

    @Override
    public void onDestroy() {
        mNotificationManager.cancelAll();
        super.onDestroy();
    }

    public void closeService() {
        stopSelf();
    }

    @Override
    public MidiReceiver[] onGetInputPortReceivers() {
        return new MidiReceiver[] { new MyMidiReceiver() };
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
        final MidiDeviceInfo deviceInfo = status.getDeviceInfo();
        // Only port 0 in each direction is examined. The new-output broadcast fires on every
        // status change while that port's open count is above zero.
        if (deviceInfo.getOutputPortCount() > 0) {
            if (status.getOutputPortOpenCount(0) > 0) {
                sendBroadcast(BROADCAST_ACTION_ID_NEW_OUTPUT_DEVICE, "new output");
            }
            else {
                Log.d("LYDE", "LYDE MidiSynthDeviceService::onDeviceStatusChanged Lost Output");
            }
        }

        if (deviceInfo.getInputPortCount() > 0) {

            if (status.isInputPortOpen(0)) {
                Log.d("LYDE", "LYDE MidiSynthDeviceService::onDeviceStatusChanged New Intput");
            }
            else if (!status.isInputPortOpen(0)) {
                Log.d("LYDE", "LYDE MidiSynthDeviceService::onDeviceStatusChanged Lost Intput");
            }
        }
    }

    public void sendMidiMessage(byte[] buffer, int offset, int numBytes) {
        // An out-of-range request is reported to Crashlytics with the buffer size, offset and
        // length as custom keys.
        if (offset < 0 || offset >= buffer.length || offset + numBytes > buffer.length)
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("buffer size", buffer.length);
            crashlytics.setCustomKey("offset", offset);
            crashlytics.setCustomKey("numBytes", numBytes);
            crashlytics.log("W/" + "TAG" + ": MidiDeviceService::sendMidiMessage offset out of range");
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Error"));
        }

        // A 3-byte buffer with offset 1 and numBytes 2 ends at 3 and is sent, while offset 0 with
        // numBytes 4 is dropped. An IOException is printed, not thrown.
        if (mOutputReceiver != null && offset + numBytes <= buffer.length) {
            try {
                mOutputReceiver.send(buffer, offset, numBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void sendBroadcast(int actionID, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra(BROADCAST_ACTION_VAR_ACTION_ID, actionID);
        // The message extra may be absent, so receivers must allow for that.
        if (message != null)
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * Returns the name attribute of each device element in the XML resource, in document order. A
     * read or parse error prints its trace and returns the names found so far.
     */
    public static ArrayList<String> getAppMidiServiceDevicesNames(Activity activity, int id) {
        ArrayList<String> names = new ArrayList<>();

        try {
            XmlResourceParser xml = activity.getResources().getXml(id);
            xml.next();
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    String name = xml.getName();

                    if (name.equals("device")) {
                        names.add(xml.getAttributeValue(null, "name"));
                    }
                }

                eventType = xml.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return names;
    }

}

// Stand-in for the MIDI connection library's Bluetooth MIDI scan screen: it only says that no
// Bluetooth MIDI device is found.
package net.raltenix.midiconnector;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.raltenix.supermidibox.R;

public class DeviceScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.no_bluetooth_midi_device_found);
        setContentView(textView);
    }
}

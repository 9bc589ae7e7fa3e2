/*
 * Robolectric tests that drive MainActivity through the AppHost and Ui helpers, feed raw MIDI
 * bytes into the app through AppHost.connector, and check what reaches the local synth and the
 * output with Messages.sent. Most tests begin with startWithKeyboard, which ticks both ports of
 * the STAND_IN device. After that, play sends one message and idles the main looper so the
 * assertions see its effects. Tests that need the system MIDI service call MidiSystem.install
 * before starting the app. tearDown stops the app's clock and undoes that install, using the
 * activity and midiSystem fields shared with the tests.
 */
package net.raltenix.supermidibox;

import static net.raltenix.supermidibox.Messages.bytes;
import static net.raltenix.supermidibox.Messages.output;
import static net.raltenix.supermidibox.Messages.since;
import static net.raltenix.supermidibox.Messages.sent;
import static net.raltenix.supermidibox.Messages.synth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.internal.midi.MidiDispatcher;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.raltenix.midiconnector.DeviceScanActivity;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.supermidibox.enums.EnumMidiController;
import net.raltenix.supermidibox.midi_devices_service.MidiDeviceService;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectPattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * MIDI jobs from the app's start: the MIDI screen connects the stand-in MIDI device, whose
 * output port plays into the app as a keyboard does and whose input port receives what the app sends.
 * Where Android's MIDI system service takes part (a device plugged in, the app's own virtual device),
 * a small one is registered for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiJobsTest {

    /**
     * Label of the port rows the MIDI screen shows for the test's own device; findPort matches
     * checkbox text against it exactly.
     */
    private static final String STAND_IN = "Stand-in MIDI device";

    /**
     * Reassigned on each AppHost.start or restart, so it always points at the activity currently
     * on screen.
     */
    private MainActivity activity;
    /**
     * Stays null unless a test installs the MIDI service, which is how tearDown knows whether
     * there is anything to undo.
     */
    private MidiSystem midiSystem;

    @After
    public void tearDown() {
        // Stops the clock so a transport started by a test does not keep ticking after it.
        if (activity != null)
            activity.mMidiClock.stop();
        if (midiSystem != null) {
            // Takes the MIDI service that MidiSystem.install registered out of Robolectric's
            // static binder table, and clears MidiDeviceService's static Instance, so the next
            // test starts without either.
            Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
            services.remove(Context.MIDI_SERVICE);
            ReflectionHelpers.setStaticField(MidiDeviceService.class, "Instance", null);
        }
    }

    @Test
    public void midiScreenConnectsPortsAndReconnectsThemAtTheNextStart() {
        activity = AppHost.start();
        MidiConnectionsFragment screen = openMidiScreen();
        CheckBox keyboardIn = port(screen, R.id.midiOutputsLayout, STAND_IN);
        CheckBox deviceOut = port(screen, R.id.midiInputsLayout, STAND_IN);
        // No port is connected before the first click; the clicks below are what connect and save
        // them.
        assertFalse(keyboardIn.isChecked());
        Ui.click(keyboardIn);
        Ui.click(deviceOut);
        assertTrue(AppHost.connector.isPortConnected(standInPort(false)));
        assertTrue(AppHost.connector.isPortConnected(standInPort(true)));

        // The restart checks that both ticked ports were saved and are connected again with no
        // user action.
        activity = AppHost.restart();
        assertTrue(AppHost.connector.isPortConnected(standInPort(false)));
        assertTrue(AppHost.connector.isPortConnected(standInPort(true)));
        screen = openMidiScreen();
        deviceOut = port(screen, R.id.midiInputsLayout, STAND_IN);
        assertTrue(deviceOut.isChecked());
        // Unticking one side disconnects it at once and, as the next restart shows, drops it from
        // the saved ports as well.
        Ui.click(deviceOut);
        assertFalse(AppHost.connector.isPortConnected(standInPort(true)));

        activity = AppHost.restart();
        // Only the side left ticked comes back after the restart.
        assertTrue(AppHost.connector.isPortConnected(standInPort(false)));
        assertFalse(AppHost.connector.isPortConnected(standInPort(true)));
    }

    /** The MIDI screen's menu: inputs viewer, Bluetooth scan, and forgetting the saved ports. */
    @Test
    public void midiScreenMenuShowsIncomingEventsOpensBluetoothScanAndClearsAutoConnect() {
        startWithKeyboard();
        shadowOf(activity).clickMenuItem(R.id.action_inputs_viewer);
        AppHost.idle();
        DialogFragment viewer = (DialogFragment) Ui.byTag(activity, MidiInputsViewerDialogFragment.TAG);
        // 0x92 is a Note On on channel index 2, which the row shows as channel "02".
        play(0x92, 60, 100);
        play(0xB0, 7, 90);
        // Timing clock byte 0xF8, which is 248 in decimal, so the row reads "Id 248".
        play(0xF8);
        ViewGroup events = viewer.requireView().findViewById(R.id.eventsLayout);
        // One row per message played, in arrival order.
        assertEquals(3, events.getChildCount());
        assertEquals("CH - Note On (n060, v100)", text(events.getChildAt(0), R.id.typeTextView));
        assertEquals("02", text(events.getChildAt(0), R.id.channelTextView));
        assertTrue(text(events.getChildAt(1), R.id.typeTextView).startsWith("CH - CC - 7"));
        assertTrue(text(events.getChildAt(1), R.id.typeTextView).endsWith(" - Val 090"));
        assertEquals("Expanded - Id 248 (Timing clock)", text(events.getChildAt(2), R.id.typeTextView));
        Ui.click(viewer.requireView().findViewById(R.id.clearButton));
        assertEquals(0, events.getChildCount());
        viewer.dismiss();
        AppHost.idle();

        shadowOf(activity).clickMenuItem(R.id.action_bluetooth);
        // The Bluetooth item only starts DeviceScanActivity, which the shadow records rather than
        // launching.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_clear_auto_connect);
        AppHost.idle();
        assertEquals("Auto connect cleared", ShadowToast.getTextOfLatestToast());
        // After clearing, a restart reconnects neither port, even though both were ticked by
        // startWithKeyboard.
        activity = AppHost.restart();
        assertFalse(AppHost.connector.isPortConnected(standInPort(false)));
        assertFalse(AppHost.connector.isPortConnected(standInPort(true)));
    }

    /** A device plugged in brings a snackbar whose "Manage" opens the MIDI screen listing it; the app's own device is never listed. */
    @Test
    public void pluggedInDeviceIsOfferedToManageAndTheAppsOwnDeviceIsNotListed() {
        midiSystem = MidiSystem.install();
        activity = AppHost.start();
        // The app's own virtual device is plugged in first, so the MIDI screen has it to skip.
        midiSystem.plugIn(midiSystem.appDevice(activity));
        // A USB device with id 7 and one port each way, built by device().
        midiSystem.plugIn(device(7, "USB Keys"));
        AppHost.idle();

        // The snackbar shown for the plug-in carries a Manage action.
        TextView manage = activity.findViewById(R.id.snackbar_action);
        assertEquals(activity.getString(R.string.manage), manage.getText().toString());
        Ui.click(manage);
        MidiConnectionsFragment screen = (MidiConnectionsFragment) Ui.onScreen(activity);
        assertNotNull(port(screen, R.id.midiOutputsLayout, "USB Keys"));
        assertNotNull(port(screen, R.id.midiInputsLayout, "USB Keys"));
        // Same name MidiSystem.appDevice gave the virtual device, so the null below shows the
        // app's own device was left out.
        String appDevice = MidiDeviceService.getAppMidiServiceDevicesNames(activity, R.xml.synth_device_info).get(0);
        assertNull(findPort(screen, R.id.midiOutputsLayout, appDevice));
    }

    @Test
    public void inputSettingsSwitchPlaysTheKeyboardOnTheEditChannelExceptDrums() {
        startWithKeyboard();
        int edit = activity.mProject.getEditChannelIndex();
        // Picks a channel index other than the edit one that stays in 0..8, never index 9 where
        // 0x99 below sends drums. For example, edit 0 gives 3 and edit 7 gives 1.
        int other = (edit + 3) % 9;
        Ui.click(activity.findViewById(R.id.inputsSettingsImageButton));
        Dialog dialog = dialog("midi_inputs_settings_dialog_fragment");
        Ui.click(dialog.findViewById(R.id.mapChannelToEditChannelSwitch));
        assertTrue(activity.mProject.getMapMidiChannelInputsToEditChannel());

        play(0x90 + other, 60, 100);
        assertTrue(sent(synth(), 0x90 + edit, 60, 100));
        assertFalse(sent(synth(), 0x90 + other, 60, 100));
        // A message inside a larger buffer is read from its own offset
        AppHost.connector.sendFromStandInDevice(bytes(0xF8, 0xF8, 0x90 + other, 64, 100), 2, 3);
        // With offset 2 and count 3, only the Note On is read, and it is moved to the edit channel
        // like the one above.
        AppHost.idle();
        assertTrue(sent(synth(), 0x90 + edit, 64, 100));
        // Drums on channel index 9 pass through unchanged even with the switch on.
        play(0x99, 36, 100);
        assertTrue(sent(synth(), 0x99, 36, 100));
        play(0xB0 + other, 7, 90);
        assertTrue(sent(synth(), 0xB0 + edit, 7, 90));
        // A moved controller is also stored on the edit channel in the project.
        assertEquals(90, activity.mProject.getChannel(edit).getCc(7));

        // Second click turns the switch off, and incoming channels are kept again.
        Ui.click(dialog.findViewById(R.id.mapChannelToEditChannelSwitch));
        assertFalse(activity.mProject.getMapMidiChannelInputsToEditChannel());
        play(0x90 + other, 62, 100);
        assertTrue(sent(synth(), 0x90 + other, 62, 100));
    }

    @Test
    public void outputSettingsStopNotesClockEventsAndTheLocalSynth() {
        startWithKeyboard();
        Ui.click(activity.findViewById(R.id.outputSettingsImageButton));
        Dialog dialog = dialog("midi_settings_dialog_fragment");

        Ui.click(dialog.findViewById(R.id.sendMidiEventsToLocalSynthCheckBox));
        assertFalse(activity.mProject.getSendMidiEventsToLocalSynth());
        // Unticking the box updates both the project setting and the activity's local synth flag.
        assertFalse(activity.getLocalSynthEnable());
        play(0xB0, 1, 64);
        assertTrue(sent(output(), 0xB0, 1, 64));
        assertFalse(sent(synth(), 0xB0, 1, 64));

        // Remembers how many messages were already sent, so since() looks only at those caused by
        // the next click.
        int before = output().size();
        Ui.click(dialog.findViewById(R.id.sendMidiNoteEventsCheckBox));
        assertFalse(activity.mProject.getSendMidiNoteEvents());
        // Turning note events off sends CC 123 value 0 (All Notes Off) on channel index 0.
        assertTrue(sent(since(output(), before), 0xB0, 123, 0));
        play(0x90, 60, 100);
        assertFalse(sent(output(), 0x90, 60, 100));

        Ui.click(dialog.findViewById(R.id.sendMidiControlEventsCheckBox));
        assertFalse(activity.mProject.getSendMidiControlEvents());
        dialog.dismiss();
        Ui.click(activity, R.id.playImageButton);
        // Waits until the clock has advanced past a few ticks, so start and clock bytes would have
        // been sent by now if control events were still on.
        AppHost.waitFor(() -> activity.mMidiClock.Calculator.ClockIndex > 2);
        Ui.click(activity, R.id.stopImageButton);
        assertFalse(sent(output(), 0xFA));
        assertFalse(sent(output(), 0xF8));
        assertFalse(sent(output(), 0xFC));
    }

    @Test
    public void mappingLearnsAControllerAndIsSavedAndLoadedAsAFile() throws Exception {
        startWithKeyboard();
        Ui.click(activity.findViewById(R.id.inputMappingImageButton));
        Dialog dialog = dialog(MidiMappingDialogFragment.TAG);
        // While the mapping dialog is open, an incoming controller fills in its type and number.
        play(0xB0, 20, 127);
        assertEquals("CONTROLLER", text(dialog, R.id.midiEventTypeTextView));
        assertTrue(text(dialog, R.id.midiEventTextView).contains("Type 20"));
        Spinner type = dialog.findViewById(R.id.controllerEventTypeSpinner);
        type.setSelection(1 + EnumMidiController.findIndexInDisplayedEnums(117));
        AppHost.idle();
        assertEquals(117, activity.mProject.getMidiInputsMapping().getControllersMapping(20).getType());

        play(0xB0, 20, 127);
        // Controller 20 now acts as 117, which starts the clock just as CC 117 does in
        // keyboardControllersRunTheAppAndOtherMessagesPassThrough.
        assertTrue(activity.mMidiClock.isRunning());
        Ui.click(activity, R.id.stopImageButton);

        Ui.click(dialog.findViewById(R.id.saveMidiMappingButton));
        Dialog save = dialog(SaveMidiInputsMappingDialogFragment.TAG);
        ((EditText) save.findViewById(R.id.fileNameEditText)).setText("pads");
        Ui.click(save.findViewById(R.id.saveButton));
        // Saved under MidiGroovebox in external storage, with the entered name plus ".map".
        File file = new File(Environment.getExternalStorageDirectory(), "MidiGroovebox/pads.map");
        // The saved file is JSON holding the learnt type.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"Type\":117"));

        type.setSelection(0);
        AppHost.idle();
        assertEquals(-1, activity.mProject.getMidiInputsMapping().getControllersMapping(20).getType());
        Ui.click(dialog.findViewById(R.id.loadMidiMappingButton));
        Dialog load = dialog(MidiInputsMappingsDialogFragment.TAG);
        ViewGroup mappings = load.findViewById(R.id.mappingsLayout);
        assertEquals(1, mappings.getChildCount());
        assertEquals("pads", ((Button) mappings.getChildAt(0)).getText().toString());
        // Clicking the listed file loads it, restores type 117, and closes the list, as the
        // assertions after it show.
        Ui.click(mappings.getChildAt(0));
        assertEquals(117, activity.mProject.getMidiInputsMapping().getControllersMapping(20).getType());
        assertEquals("Mapping loaded: pads.map", ShadowToast.getTextOfLatestToast());
        assertNull(Ui.byTag(activity, MidiInputsMappingsDialogFragment.TAG));
    }

    /** Save and load ask for storage with their own codes (0 and 1) and open once it is granted. */
    @Test
    public void mappingFileButtonsAskForStorageAndOpenOnceGranted() {
        startWithKeyboard();
        Ui.click(activity.findViewById(R.id.inputMappingImageButton));
        Dialog dialog = dialog(MidiMappingDialogFragment.TAG);
        // Both storage permissions are denied, then granted, in each turn of the loop.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] buttons = {R.id.saveMidiMappingButton, R.id.loadMidiMappingButton};
        int[] codes = {MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_SAVE_MIDI_MAPPING, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_LOAD_MIDI_MAPPING};
        String[] tags = {"save_midi_mapping_dialog_fragment", "midi_inputs_mappings_dialog_fragment"};
        // Turn 0 covers the save button and turn 1 the load button, each with its own request code
        // and dialog tag.
        for (int i = 0; i < 2; i++) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
            Ui.click(dialog.findViewById(buttons[i]));
            // While storage is denied, the click only asks for permission and opens no dialog.
            assertNull(Ui.byTag(activity, tags[i]));
            assertEquals(codes[i], shadowOf(activity).getLastRequestedPermission().requestCode);

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            // Delivers the grant result directly with the request code of the button that asked.
            activity.onRequestPermissionsResult(codes[i], storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            // The dialog is expected only after the activity passes through pause and resume and
            // the looper idles.
            AppHost.controller.pause().resume();
            AppHost.idle();
            assertNotNull(tags[i], Ui.byTag(activity, tags[i]));
        }
    }

    /** Only .map files are listed; a file that is not a mapping changes nothing and keeps the list open. */
    @Test
    public void loadListsOnlyMappingFilesAndIgnoresAFileThatIsNotOne() throws Exception {
        startWithKeyboard();
        Ui.click(activity.findViewById(R.id.inputMappingImageButton));
        Dialog dialog = dialog(MidiMappingDialogFragment.TAG);
        Ui.click(dialog.findViewById(R.id.loadMidiMappingButton));
        Dialog load = dialog(MidiInputsMappingsDialogFragment.TAG);
        // Before any file is written, the list shows the no-mapping text.
        assertEquals(View.VISIBLE, load.findViewById(R.id.noMappingFoundTextView).getVisibility());
        load.dismiss();

        File folder = new File(Environment.getExternalStorageDirectory(), "MidiGroovebox");
        // A file without the .map ending, which must not be listed.
        Files.write(new File(folder, "song.mid").toPath(), new byte[] {1});
        // Has the .map ending but holds no JSON, so it is listed and is the single row counted
        // below.
        Files.write(new File(folder, "broken.map").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        Object mapping = activity.mProject.getMidiInputsMapping();
        Ui.click(dialog.findViewById(R.id.loadMidiMappingButton));
        load = dialog(MidiInputsMappingsDialogFragment.TAG);
        ViewGroup mappings = load.findViewById(R.id.mappingsLayout);
        assertEquals(1, mappings.getChildCount());
        Ui.click(mappings.getChildAt(0));
        // assertSame shows the project still holds the very same mapping object, so nothing was
        // replaced.
        assertSame(mapping, activity.mProject.getMidiInputsMapping());
        assertNotNull(Ui.byTag(activity, MidiInputsMappingsDialogFragment.TAG));
    }

    @Test
    public void keyboardControllersRunTheAppAndOtherMessagesPassThrough() {
        startWithKeyboard();
        play(0x90, 60, 100);
        assertTrue(sent(synth(), 0x90, 60, 100));
        assertTrue(sent(output(), 0x90, 60, 100));

        play(0xB0, 102, 40);
        // CC 102 with value 40 sets the tempo to 100 BPM.
        assertEquals(100, activity.mProject.getBpm(), 0.001);
        int edit = activity.mProject.getEditChannelIndex();
        // CC 113 moves the edit channel up by one and CC 112 moves it back.
        play(0xB0, 113, 127);
        assertEquals(edit + 1, activity.mProject.getEditChannelIndex());
        play(0xB0, 112, 127);
        assertEquals(edit, activity.mProject.getEditChannelIndex());
        play(0xB0, 118, 127);
        assertTrue(activity.getRecord());
        play(0xB0, 117, 127);
        assertTrue(activity.mMidiClock.isRunning());
        play(0xB0, 116, 127);
        assertFalse(activity.mMidiClock.isRunning());
        // Program change on channel index 3 carries a single data byte, here program 5.
        play(0xC3, 5);
        assertEquals(5, activity.mProject.getChannel(3).getProgram());
        play(0xB3, 7, 80);
        assertEquals(80, activity.mProject.getChannel(3).getCc(7));
        // A controller on a channel is both stored on that channel and passed on to the synth.
        assertTrue(sent(synth(), 0xB3, 7, 80));

        // On the Sequences screen CC 110 toggles the playing break fill
        Ui.drawerItem(activity, R.id.nav_sequences);
        play(0xB0, 110, 127);
        assertEquals(Project.FILL_MODE_BREAK, activity.getPlayingFillType());
        // A second CC 110 turns the fill off again.
        play(0xB0, 110, 127);
        assertEquals(Project.FILL_MODE_NONE, activity.getPlayingFillType());
    }

    /** A learnt mapping sends a controller on another channel and, as a toggle, makes a release count as a press. */
    @Test
    public void mappedControllerTakesItsChannelAndToggle() {
        startWithKeyboard();
        Ui.click(activity.findViewById(R.id.inputMappingImageButton));
        Dialog dialog = dialog(MidiMappingDialogFragment.TAG);
        // Value 0 with the dialog open teaches it controller 21.
        play(0xB0, 21, 0);
        ((Spinner) dialog.findViewById(R.id.controllerEventTypeSpinner)).setSelection(1 + EnumMidiController.findIndexInDisplayedEnums(106));
        AppHost.idle();
        ((Spinner) dialog.findViewById(R.id.controllerEventChannelSpinner)).setSelection(1 + 4);
        AppHost.idle();
        // The toggle switch is what makes the value 0 below count.
        Ui.click(dialog.findViewById(R.id.toggleSwitch));
        assertTrue(activity.mProject.getMidiInputsMapping().getControllersMapping(21).getToggle());

        assertFalse(activity.mProject.getChannel(4).getMute());
        // Sent on channel index 0, yet as mapped controller 106 it mutes channel 4 and leaves
        // channel 0 alone.
        play(0xB0, 21, 0);
        assertTrue(activity.mProject.getChannel(4).getMute());
        assertFalse(activity.mProject.getChannel(0).getMute());
    }

    @Test
    public void incomingStartClockAndStopDriveTheAppAsASlave() {
        startWithKeyboard();
        // Pattern 0 of channel 0 with no fill gets a note that starts on tick 0 and ends on tick
        // 12.
        ProjectPattern pattern = activity.mProject.getPattern(0, 0, Project.FILL_MODE_NONE);
        pattern.getTick(0).addNoteOn(60, 100);
        pattern.getTick(12).addNoteOff(60);

        // MIDI Start (0xFA) puts the clock in slave mode without playing anything yet.
        play(0xFA);
        assertTrue(activity.mMidiClock.isSlaveStarted());
        // The first incoming clock pulse plays tick 0, so the Note On reaches the synth.
        play(0xF8);
        assertTrue(sent(synth(), 0x90, 60, 100));
        for (int i = 0; i < 12; i++)
            play(0xF8);
        // Twelve more pulses reach tick 12, and its Note Off goes out with velocity 127.
        assertTrue(sent(synth(), 0x80, 60, 127));
        // Incoming clock pulses are also forwarded to the output.
        assertTrue(sent(output(), 0xF8));
        // MIDI Stop (0xFC) ends slave mode, after which a clock pulse adds nothing to the synth.
        play(0xFC);
        assertFalse(activity.mMidiClock.isSlaveStarted());
        int before = synth().size();
        play(0xF8);
        assertEquals(before, synth().size());
    }

    @Test
    public void virtualDeviceSendsWhatTheAppPlaysAndTheDebugScreenStopsIt() {
        midiSystem = MidiSystem.install();
        activity = AppHost.start();
        // Must be set before the service is built, because its creation asks the MIDI service for
        // its device info through getServiceDeviceInfo.
        midiSystem.serviceDevice = midiSystem.appDevice(activity);
        MidiDeviceService device = Robolectric.buildService(MidiDeviceService.class).create().get();
        // Listens on output port 0 of the service.
        List<byte[]> received = listen(device.getOutputPortReceivers()[0]);

        // Another app opens the output port: the channels' programs and volumes are sent to it
        device.onDeviceStatusChanged(new MidiDeviceStatus(device.getDeviceInfo(), new boolean[] {false}, new int[] {1}));
        AppHost.idle();
        int volume = activity.mProject.getChannel(0).getCc(7);
        assertTrue(sent(received, 0xB0, 7, volume));
        assertTrue(sent(received, 0xC0, activity.mProject.getChannel(0).getProgram()));

        Ui.headerButton(activity, R.id.panicImageButton);
        // Panic sends All Notes Off, checked here on channel index 3.
        assertTrue(sent(received, 0xB3, 123, 0));

        Ui.drawerItem(activity, R.id.nav_home);
        // The stop button on the home screen makes the service stop itself.
        Ui.click(Ui.onScreen(activity).requireView().findViewById(R.id.stopServiceButton));
        assertTrue(shadowOf(device).isStoppedBySelf());
    }

    // ---- helpers

    private MidiConnectionsFragment openMidiScreen() {
        Ui.drawerItem(activity, R.id.nav_midi);
        // Looked up by fragment tag after the drawer item switches screens.
        return (MidiConnectionsFragment) Ui.byTag(activity, "midi_connections_fragment");
    }

    /** Starts the app and ticks the stand-in device's ports on the MIDI screen: its keyboard plays into the app, and it receives what the app sends. */
    private void startWithKeyboard() {
        activity = AppHost.start();
        MidiConnectionsFragment screen = openMidiScreen();
        Ui.click(port(screen, R.id.midiOutputsLayout, STAND_IN));
        Ui.click(port(screen, R.id.midiInputsLayout, STAND_IN));
    }

    /**
     * Walks the rows of the given layout and returns the first row's connectCheckBox whose text
     * equals label, or null when no row matches.
     */
    private static CheckBox findPort(MidiConnectionsFragment screen, int layoutId, String label) {
        ViewGroup layout = screen.requireView().findViewById(layoutId);
        for (int i = 0; i < layout.getChildCount(); i++) {
            CheckBox checkBox = layout.getChildAt(i).findViewById(R.id.connectCheckBox);
            if (checkBox.getText().toString().equals(label))
                return checkBox;
        }
        return null;
    }

    /**
     * Like findPort, but fails the test, with the label as message, when the row is missing.
     */
    private static CheckBox port(MidiConnectionsFragment screen, int layoutId, String label) {
        CheckBox checkBox = findPort(screen, layoutId, label);
        assertNotNull(label, checkBox);
        return checkBox;
    }

    /**
     * Relies on the STAND_IN device's port being first in the connector's input or output list;
     * true selects the input list.
     */
    private static MidiPortWrapper standInPort(boolean input) {
        return (input ? AppHost.connector.getInputPorts() : AppHost.connector.getOutputPorts()).get(0);
    }

    private Dialog dialog(String tag) {
        // Idles first so a dialog shown by the preceding click has been committed before the tag
        // lookup.
        AppHost.idle();
        return ((DialogFragment) Ui.byTag(activity, tag)).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The stand-in device's keyboard plays a message into the app. */
    private static void play(int... message) {
        // Sends the whole array from offset 0 and then idles, so its handling on the main thread
        // is done before the caller asserts.
        AppHost.connector.sendFromStandInDevice(bytes(message), 0, message.length);
        AppHost.idle();
    }

    /** Connects a receiver to an output port's dispatcher, as another app opening the port does. */
    private static List<byte[]> listen(MidiReceiver outputPort) {
        // Synchronized because onSend may run on a thread other than the test's.
        List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
        ((MidiDispatcher) outputPort).getSender().connect(new MidiReceiver() {
            @Override
            public void onSend(byte[] msg, int offset, int count, long timestamp) {
                // Copies only count bytes from offset, so each entry is exactly one message.
                received.add(Arrays.copyOfRange(msg, offset, offset + count));
            }
        });
        return received;
    }

    private static MidiDeviceInfo device(int id, String name) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        // One input and one output port named "in" and "out", a public USB device with the given
        // id.
        return new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 1, 1, new String[] {"in"}, new String[] {"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /**
     * Android's MIDI system service, as far as these jobs use it: it reports the devices plugged in to
     * the listeners registered through MidiManager, and gives a MidiDeviceService its device info.
     */
    private static class MidiSystem {
        final List<MidiDeviceInfo> devices = new ArrayList<>();
        final List<IMidiDeviceListener> listeners = new ArrayList<>();
        MidiDeviceInfo serviceDevice;

        /**
         * Builds a dynamic IMidiManager that answers by method name and registers it as the MIDI
         * binder service, so a MidiManager made afterwards talks to it.
         */
        static MidiSystem install() {
            MidiSystem system = new MidiSystem();
            IMidiManager service = (IMidiManager) Proxy.newProxyInstance(IMidiManager.class.getClassLoader(),
                    new Class<?>[] {IMidiManager.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getDevices":
                            case "getDevicesForTransport":
                                // A fresh array of everything plugged in so far, whichever
                                // transport is asked for.
                                return system.devices.toArray(new MidiDeviceInfo[0]);
                            case "registerListener":
                                // The listener is the second argument of registerListener; it is
                                // kept for plugIn to notify.
                                system.listeners.add((IMidiDeviceListener) args[1]);
                                return null;
                            case "getServiceDeviceInfo":
                                // Null until a test sets serviceDevice.
                                return system.serviceDevice;
                            default:
                                // Every other call does nothing and returns null.
                                return null;
                        }
                    });
            ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
            return system;
        }

        void plugIn(MidiDeviceInfo device) {
            // Added to the list before listeners are told, so a listener that calls getDevices
            // already finds it.
            devices.add(device);
            for (IMidiDeviceListener listener : listeners) {
                try {
                    listener.onDeviceAdded(device);
                } catch (android.os.RemoteException e) {
                    // Rethrown unchecked so a listener failure fails the test.
                    throw new RuntimeException(e);
                }
            }
        }

        /** The device the system makes of the app's MidiDeviceService from its xml/synth_device_info. */
        MidiDeviceInfo appDevice(MainActivity activity) {
            Bundle properties = new Bundle();
            properties.putString(MidiDeviceInfo.PROPERTY_NAME, MidiDeviceService.getAppMidiServiceDevicesNames(activity, R.xml.synth_device_info).get(0));
            // A virtual device with id 1 and one port each way, named from the app's device xml as
            // the system would name it.
            return new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 1, new String[] {"input"}, new String[] {"output"},
                    properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        }
    }
}

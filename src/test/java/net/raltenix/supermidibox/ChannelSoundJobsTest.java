/*
 * Runs the app's channel, sound font, mixer, reverb and constructor screens under Robolectric and
 * checks that three places agree: the MIDI bytes the synth received, the synth's own state, and
 * the project model. Every test starts the activity through AppHost, moves through screens with
 * the Ui helpers, and changes controls with the private helpers at the bottom. slide and touch end
 * with AppHost.idle(), so posted UI work has run before anything is asserted. last() reads the
 * synth's log of sent messages, newest first. Sound font loading does not finish at once, so those
 * tests wait on AppHost.waitFor before checking counts.
 */
package net.raltenix.supermidibox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.raltenix.fluidsynth.Preset;
import net.raltenix.supermidibox.project.ProjectChannel;
import net.raltenix.supermidibox.utils.MainActivityFluidSynthUtils;
import net.raltenix.supermidibox.utils.MainActivityInAppUtils;
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Channels, instruments, sound fonts, mixer, reverb and the constructor page. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSoundJobsTest {

    /**
     * Edits channel index 2 through its settings dialog and expects each field to reach the
     * project and the channel list row.
     */
    @Test
    public void channelSettingsDialogFromTheChannelsListChangesTheChannel() {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_channels);
        ListView channels = activity.findViewById(R.id.channelsList);
        // getChildAt counts visible rows, so child 2 is the third channel, the same index the
        // project is read with below.
        Ui.click(channels.getChildAt(2).findViewById(R.id.popupImageButton));
        Ui.popupItem(activity, R.id.settings);

        Dialog dialog = ((ChannelDialogFragment) Ui.byTag(activity, "channel_dialog_fragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.channelEditText)).setText("Lead");
        // A slide to 50 is expected to store pads velocity 63, which is about half of the MIDI
        // range 0..127.
        slide(dialog.findViewById(R.id.padsVelocitySeekBar), 50);
        CheckBox localSynth = dialog.findViewById(R.id.sendToLocalSynthCheckBox);
        // The checkbox's starting state is captured so the assertion checks a toggle whatever the
        // default is.
        boolean wasLocal = localSynth.isChecked();
        Ui.click(localSynth);
        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.midiOutputRedirectChannelSpinner)).setSelection(5);
        // Spinner selections report to their listeners through posted work, so the looper is
        // drained before the project is read.
        AppHost.idle();

        ProjectChannel channel = activity.mProject.getChannel(2);
        assertEquals("Lead", channel.getName());
        assertEquals(63, channel.getPadsVelocity());
        assertEquals(!wasLocal, channel.getSendMidiToLocalSynth());
        assertEquals(1, channel.getType());
        // Spinner position 5 is expected to store redirect channel number 4.
        assertEquals(4, channel.getRedirectOutputChannelNumber());
        // The row's program text shows the new channel name once the dialog has changed it.
        assertEquals("Lead", ((TextView) channels.getChildAt(2).findViewById(R.id.programTextView)).getText().toString());
    }

    // Rule: a redirected channel's messages go out on the target channel, and the mixer locks its fader
    @Test
    public void redirectedChannelSendsOnItsTargetAndItsMixerFaderIsLocked() {
        // Redirect number 3 is set straight on the model before the mixer opens, so the strip is
        // built in its redirected state.
        MainActivity activity = AppHost.start();
        activity.mProject.getChannel(2).setMidiRedirectOutputChannelNumber(3);
        Ui.click(activity, R.id.mixerImageButton);

        View strip = mixerStrip(activity, 2);
        // The label joins the strip's 1-based channel (index 2 shows as 3) and its target with " >
        // " (redirect 3 shows as 4).
        assertEquals("3 > 4", ((TextView) strip.findViewById(R.id.channelNumberTextView)).getText().toString());
        assertFalse(strip.findViewById(R.id.faderSeekbar).isEnabled());
        // Messages already sent are counted so the check below looks only at what the pan slide
        // sent.
        int before = AppHost.synth.getSentMessages().size();
        slide(strip.findViewById(R.id.panSeekbar), 0);
        // 0xB3 is a control change on 0-based MIDI channel 3 and controller 10 is pan, so the
        // strip of channel 2 sent on its target.
        assertArrayEquals(new byte[]{(byte) 0xB3, 10, 0}, last(0xB3, 10));
        // No control change with channel 2's own status byte 0xB2 may appear after the slide.
        assertTrue(AppHost.synth.getSentMessages().subList(before, AppHost.synth.getSentMessages().size()).stream()
                .noneMatch(message -> (message[0] & 0xFF) == 0xB2));
    }

    @Test
    public void channelMenuProgramSelectsASoundFontPresetOnTheSynth() {
        MainActivity activity = AppHost.start();
        // Channel 0 is made the edit channel, so the channel menu's program picker works on it.
        activity.getChannelSpinner().setSelection(0);
        AppHost.idle();
        Ui.click(activity, R.id.channelMenuImageButton);
        Ui.popupItem(activity, R.id.program);

        assertTrue(Ui.onScreen(activity) instanceof ChannelProgramFragment);
        // Labels in the picker are 1-based, so "5. Electric Piano 1" is expected to store program
        // 4 in bank 0.
        Ui.click(findText(Ui.onScreen(activity).requireView(), "5. Electric Piano 1"));

        Preset preset = AppHost.synth.getChannelPreset(0);
        assertEquals("Electric Piano 1", preset.name);
        assertEquals(0, preset.banknum);
        ProjectChannel channel = activity.mProject.getChannel(0);
        assertEquals(4, channel.getProgram());
        assertEquals(0, channel.getProgramBanknum());
        // The test expects the project's sound font path to equal the name the synth gives its
        // first font.
        assertEquals(AppHost.synth.getSoundFont(0).name, channel.getProgramSoundFontPath());
    }

    // Rules: General MIDI names send a plain program change; the drum channel offers the kits of bank 128
    @Test
    public void generalMidiProgramsAndDrumKits() {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_channels);
        Ui.click(((ListView) activity.findViewById(R.id.channelsList)).getChildAt(1).findViewById(R.id.channelLayout));
        // With General MIDI labels the picker lists named groups, and useSoundFontProgramNames
        // turns false.
        shadowOf(activity).clickMenuItem(R.id.action_label_type_general_midi);
        AppHost.idle();
        View picker = Ui.onScreen(activity).requireView();
        Ui.click(findText(picker, "Organ"));
        Ui.click(findText(picker, "20. Church Organ"));

        assertFalse(activity.mProject.useSoundFontProgramNames());
        // 0xC1 19 is a plain program change on channel 1 to program 19, the 0-based number of the
        // label "20. Church Organ".
        assertArrayEquals(new byte[]{(byte) 0xC1, 19}, last(0xC1, 19));
        assertEquals(19, activity.mProject.getChannel(1).getProgram());
        // A General MIDI choice stores no sound font path.
        assertNull(activity.mProject.getChannel(1).getProgramSoundFontPath());
        assertEquals("Church Organ", AppHost.synth.getChannelPreset(1).name);

        activity.onBackPressed();
        AppHost.idle();
        // The test expects index 9, MIDI channel 10 in 1-based terms, to be the edit channel after
        // going back; the picker opened next works on it.
        assertEquals(9, activity.mProject.getEditChannelIndex());
        Ui.click(activity, R.id.channelMenuImageButton);
        Ui.popupItem(activity, R.id.program);
        picker = Ui.onScreen(activity).requireView();
        LinearLayout kits = picker.findViewById(R.id.soundfontDrumProgramsLayout);
        // The default font is expected to offer exactly one drum kit, which is selected below.
        assertEquals(1, kits.getChildCount());
        Ui.click(findText(kits, "1. Standard"));
        // Drum kits sit in bank 128, so both the synth preset and the project's bank number show
        // 128.
        assertEquals(128, AppHost.synth.getChannelPreset(9).banknum);
        assertEquals("Standard", AppHost.synth.getChannelPreset(9).name);
        assertEquals(128, activity.mProject.getChannel(9).getProgramBanknum());
    }

    @Test
    public void programGroupsScreenOpensThePickerOnTheTappedGroup() {
        // Turning sound font names off makes the groups screen list the General MIDI group names
        // that the click below looks for.
        MainActivity activity = AppHost.start();
        activity.mProject.setUseSoundFontProgramNames(false);
        // commitNow puts the groups fragment on screen at once, without a back stack entry.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ChannelProgramsGroupsFragment.Companion.newInstance(1)).commitNow();
        Ui.click(findText(Ui.onScreen(activity).requireView(), "Organ"));

        assertTrue(Ui.onScreen(activity) instanceof ChannelProgramFragment);
        assertNotNull(findText(Ui.onScreen(activity).requireView(), "20. Church Organ"));
    }

    @Test
    public void soundFontsAddedFromStorageLoadAndRemoveAgain() throws IOException {
        MainActivity activity = AppHost.start();
        // A copy of the bundled default font stands in storage so the file picker has a real sound
        // font to list.
        storageCopyOfDefaultSoundFont(activity, "Piano.sf2");
        Ui.drawerItem(activity, R.id.nav_soundfonts);
        shadowOf(activity).clickMenuItem(R.id.action_add_soundfonts);
        AppHost.idle();

        assertTrue(Ui.onScreen(activity) instanceof SelectSoundfontFragment);
        tapRow(activity.findViewById(R.id.listView), "Piano.sf2");
        // Loading runs in the background; a count of 2 means the default font plus the new one.
        AppHost.waitFor(() -> AppHost.synth.getSoundFontCount() == 2);
        assertEquals(2, activity.mProject.getSoundFontsCount());
        assertEquals(activity.getString(R.string.soundfont_loaded), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        AppHost.idle();
        ListView fonts = activity.findViewById(R.id.soundFontsList);
        assertEquals(2, fonts.getChildCount());
        assertEquals("Default", rowText(fonts, 0, R.id.nameTextView));
        assertEquals("Piano.sf2", rowText(fonts, 1, R.id.nameTextView));
        // The id column shows the id the synth gave the loaded font, not the row position.
        assertEquals(String.valueOf(AppHost.synth.getSoundFont(1).id), rowText(fonts, 1, R.id.soundFontIdTextView));

        // Deleting the second row unloads it from the synth and removes it from the project and
        // the list.
        Ui.click(fonts.getChildAt(1).findViewById(R.id.popupButton));
        Ui.popupItem(activity, R.id.delete);
        assertEquals(1, AppHost.synth.getSoundFontCount());
        assertEquals(1, activity.mProject.getSoundFontsCount());
        assertEquals(1, ((ListView) activity.findViewById(R.id.soundFontsList)).getChildCount());
    }

    // Rules: the first slot is only reset to the default font; without any loaded font the
    // program picker stays shut
    @Test
    public void firstSoundFontSlotResetsToDefaultAndUnloadingAllShutsTheProgramPicker() throws IOException {
        MainActivity activity = AppHost.start();
        String piano = storageCopyOfDefaultSoundFont(activity, "Piano.sf2");
        // Slot 0 is pointed at the storage copy, so its row shows that file's name instead of
        // "Default".
        activity.mProject.setSoundfontPath(piano, 0);
        Ui.drawerItem(activity, R.id.nav_soundfonts);
        ListView fonts = activity.findViewById(R.id.soundFontsList);
        assertEquals("Piano.sf2", rowText(fonts, 0, R.id.nameTextView));
        Ui.click(fonts.getChildAt(0).findViewById(R.id.popupButton));
        Ui.popupItem(activity, R.id.delete);
        // Deleting slot 0 keeps the slot and clears its path to null, so the count stays 1 and the
        // row reads "Default" again.
        assertEquals(1, activity.mProject.getSoundFontsCount());
        assertNull(activity.mProject.getSoundfontPath(0));
        assertEquals("Default", rowText(activity.findViewById(R.id.soundFontsList), 0, R.id.nameTextView));

        shadowOf(activity).clickMenuItem(R.id.action_unload_all_soundfonts);
        AppHost.idle();
        assertEquals(0, AppHost.synth.getSoundFontCount());
        // After all fonts are unloaded the row's id column reads "0".
        assertEquals("0", rowText(activity.findViewById(R.id.soundFontsList), 0, R.id.soundFontIdTextView));
        Ui.click(activity, R.id.channelMenuImageButton);
        Ui.popupItem(activity, R.id.program);
        // With no font loaded, asking for the program picker opens the sound fonts screen instead.
        assertTrue(Ui.onScreen(activity) instanceof SoundFontsFragment);
    }

    // Error path: a file that is not a sound font leaves the
    // preset list usable, also when the project loads it again at the next start
    @Test
    public void badSoundFontFileIsReportedAndPresetsStayAvailable() throws IOException {
        MainActivity activity = AppHost.start();
        // The bytes are plain text, so loading this file as a sound font fails.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Broken.sf2").toPath(), "not a sound font".getBytes());
        Ui.drawerItem(activity, R.id.nav_soundfonts);
        shadowOf(activity).clickMenuItem(R.id.action_add_soundfonts);
        AppHost.idle();
        tapRow(activity.findViewById(R.id.listView), "Broken.sf2");
        // Failure shows the "not loaded" toast once loading ends, so the test waits for that text.
        AppHost.waitFor(() -> activity.getString(R.string.soundfont_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, AppHost.synth.getSoundFontCount());

        // After a restart the project still lists the broken file (2 fonts) while the synth holds
        // only the default one, the loading counter is back at 0, and presets still come from the
        // default font.
        MainActivity restarted = AppHost.restart();
        assertEquals(0, restarted.mFluidSynthServiceLoadingSoundFont);
        assertEquals(2, restarted.mProject.getSoundFontsCount());
        assertEquals(1, AppHost.synth.getSoundFontCount());
        assertTrue(MainActivityFluidSynthUtils.getFluidSynthPresets(restarted).length > 100);
    }

    /**
     * Fader, pan and mute of channel 0 are expected to reach the synth as control changes and the
     * project as stored values.
     */
    @Test
    public void mixerSendsVolumePanAndMutesAChannel() {
        MainActivity activity = AppHost.start();
        Ui.click(activity, R.id.mixerImageButton);
        assertTrue(Ui.onScreen(activity) instanceof MixerPagerFragment);
        View strip = mixerStrip(activity, 0);

        slide(strip.findViewById(R.id.faderSeekbar), 50);
        slide(strip.findViewById(R.id.panSeekbar), 0);
        touch(strip.findViewById(R.id.muteButton));

        // Controller 7 is channel volume; a fader at 50 is expected to send 63.
        assertArrayEquals(new byte[]{(byte) 0xB0, 7, 63}, last(0xB0, 7));
        // Controller 10 is pan; the pan bar's 0 sends 0.
        assertArrayEquals(new byte[]{(byte) 0xB0, 10, 0}, last(0xB0, 10));
        assertEquals(63, AppHost.synth.getCc(0, 7));
        ProjectChannel channel = activity.mProject.getChannel(0);
        assertEquals(63, channel.getCc(7));
        assertEquals(0, channel.getCc(10));
        assertTrue(channel.getMute());
        // The mute button shows its state by being selected.
        assertTrue(strip.findViewById(R.id.muteButton).isSelected());
    }

    // Rules: in expression mode the faders send CC 11; the percussions choice is remembered as
    // the pager's page; a drum's volume scales its notes and its mute turns them off
    @Test
    public void mixerExpressionModeAndPercussions() {
        // Expression mode is turned on through the mixer's options menu before any fader moves.
        MainActivity activity = AppHost.start();
        Ui.click(activity, R.id.mixerImageButton);
        shadowOf(activity).clickMenuItem(R.id.action_mixer_expression);
        AppHost.idle();
        slide(mixerStrip(activity, 1).findViewById(R.id.faderSeekbar), 50);
        // Controller 11 is expression, sent instead of volume while this mode is on.
        assertArrayEquals(new byte[]{(byte) 0xB1, 11, 63}, last(0xB1, 11));
        assertEquals(63, activity.mProject.getChannel(1).getCc(11));

        shadowOf(activity).clickMenuItem(R.id.action_mixer_percussions);
        AppHost.idle();
        assertTrue(Ui.onScreen(activity) instanceof MixerPercussionFragment);
        activity.onBackPressed();
        AppHost.idle();
        Ui.click(activity, R.id.mixerImageButton);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // After going back and reopening the mixer, the pager opens on page 1, the percussions
        // page, and the toolbar subtitle names it.
        assertEquals(1, ((ViewPager) Ui.onScreen(activity).requireView().findViewById(R.id.vpPager)).getCurrentItem());
        assertEquals(activity.getString(R.string.percussions), toolbar.getSubtitle().toString());

        View drum = ((LinearLayout) page(activity, MixerPercussionFragment.class).requireView().findViewById(R.id.fadersLayout)).getChildAt(0);
        slide(drum.findViewById(R.id.expressionSeekbar), 50);
        // The first drum row was moved to 50%, so the note with that volume is the drum that row
        // controls.
        int note = drumNoteAt(activity, 50);
        MainActivityMidiSendUtils.sendMidiNoteOnMessage(activity, note, 9, 100, true, false, false);
        // 0x99 is a note-on on channel 9; the sent velocity 100 comes out as 50, scaled by the
        // drum's 50% volume.
        assertArrayEquals(new byte[]{(byte) 0x99, (byte) note, 50}, last(0x99, note));
        touch(drum.findViewById(R.id.muteButton));
        MainActivityMidiSendUtils.sendMidiNoteOnMessage(activity, note, 9, 100, true, false, false);
        List<byte[]> sent = AppHost.synth.getSentMessages();
        // Once the drum is muted, the same note-on is expected to go out as a note-off (0x89) with
        // velocity 127.
        assertArrayEquals(new byte[]{(byte) 0x89, (byte) note, 127}, sent.get(sent.size() - 1));
    }

    @Test
    public void reverbNeedsPremiumThenSetsTheSynthReverbAndChannelSends() {
        MainActivity activity = AppHost.start();
        Ui.click(activity, R.id.fxImageButton);
        // Without the premium purchase the effects button opens the purchase dialog and the reverb
        // screen stays closed.
        assertNotNull(Ui.byTag(activity, "purchase_dialog_fragment"));
        assertFalse(Ui.onScreen(activity) instanceof ReverbPagerFragment);
        ((DialogFragment) Ui.byTag(activity, "purchase_dialog_fragment")).dismiss();
        AppHost.idle();

        activity.mBillingClient.addPurchaseForTest(activity.getString(R.string.iab_premium_id));
        // The test purchase counts only after the products are asked for again, which updates what
        // the activity lets through.
        MainActivityInAppUtils.requestInAppProducts(activity, activity.mBillingClient);
        Ui.click(activity, R.id.fxImageButton);
        assertTrue(Ui.onScreen(activity) instanceof ReverbPagerFragment);
        View settings = Ui.onScreen(activity).requireView();
        Ui.click(settings.findViewById(R.id.reverbEnableCheckBox));
        slide(settings.findViewById(R.id.roomSizeSeekBar), 40);

        assertEquals(1, AppHost.synth.settingsGetInt("synth.reverb.active"));
        assertEquals(1, activity.mProject.getFluiSynthReverbActive());
        // A room size bar set to 40 is expected to give the synth setting 0.4, and the project
        // keeps the same value.
        assertEquals(0.4, AppHost.synth.settingsGetNum("synth.reverb.room-size"), 0.001);
        assertEquals(0.4, activity.mProject.getFluiSynthReverbRoomSize(), 0.001);

        ViewPager pager = settings.findViewById(R.id.vpPager);
        // Page 1 of the reverb pager lists each channel's reverb send.
        pager.setCurrentItem(1);
        AppHost.idle();
        ListView sends = settings.findViewById(R.id.channelsListView);
        slide(sends.getChildAt(0).findViewById(R.id.seekBar), 64);
        // Controller 91 is the reverb send; the bar's 64 is sent as 64.
        assertArrayEquals(new byte[]{(byte) 0xB0, 91, 64}, last(0xB0, 91));
        assertEquals(64, AppHost.synth.getCc(0, 91));
        assertEquals(64, activity.mProject.getChannel(0).getCc(91));
    }

    @Test
    public void constructorPageGroupsTheDeviceControlsAndSendsTheirControllers() {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_construtor_controllers);
        LinearLayout groups = Ui.onScreen(activity).requireView().findViewById(R.id.groupsLayout);

        // The page is expected to show three groups, the first named "Mixer" with three controls
        // and the third "Performance".
        assertEquals(3, groups.getChildCount());
        assertEquals("Mixer", ((TextView) groups.getChildAt(0).findViewById(R.id.groupTextView)).getText().toString());
        assertEquals(3, ((ViewGroup) groups.getChildAt(0).findViewById(R.id.controlsLayout)).getChildCount());
        assertEquals("Performance", ((TextView) groups.getChildAt(2).findViewById(R.id.groupTextView)).getText().toString());
        View modulation = findText(groups.getChildAt(2), "Mod");
        // The "Mod" label and its seek bar share a parent, so the bar is found from there.
        slide(((View) modulation.getParent()).findViewById(R.id.controlSeekBar), 100);
        int edit = activity.mProject.getEditChannelIndex();
        // Controller 1 is modulation; a full slide of 100 sends 127 on the current edit channel's
        // status byte.
        assertArrayEquals(new byte[]{(byte) (0xB0 + edit), 1, 127}, last(0xB0 + edit, 1));
    }

    // helpers

    private static String storageCopyOfDefaultSoundFont(MainActivity activity, String name) throws IOException {
        // Files.copy without options throws if the target file exists, so the name must not
        // already be in storage.
        File copy = new File(Environment.getExternalStorageDirectory(), name);
        Files.copy(new File(activity.getExternalFilesDir(null), activity.getString(R.string.default_soundfont_file_name)).toPath(), copy.toPath());
        return copy.getPath();
    }

    /** The channel strip of the mixer's channels page. */
    private static View mixerStrip(MainActivity activity, int channel) {
        // The child index inside fadersLayout is the channel index, so strip n belongs to channel
        // n.
        return ((LinearLayout) page(activity, MixerFragment.class).requireView().findViewById(R.id.fadersLayout)).getChildAt(channel);
    }

    /** The page of this type of the pager on screen. */
    private static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        // Only child fragments of the fragment on screen are searched; get() throws if none is of
        // the asked type.
        return type.cast(Ui.onScreen(activity).getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The drum note whose mixer volume is the given percent (the one fader moved). */
    private static int drumNoteAt(MainActivity activity, int percent) {
        // The lowest note with that volume is returned, so the search depends on the moved fader
        // being the only drum at that percent.
        for (int note = 0; note < 128; note++) {
            if (activity.mProject.getDrum(note).getVolumePercent() == percent) {
                return note;
            }
        }
        throw new AssertionError("no drum at " + percent + "%");
    }

    /** The last message the synth received with this status byte and first data byte, or null. */
    private static byte[] last(int status, int data1) {
        List<byte[]> sent = AppHost.synth.getSentMessages();
        for (int i = sent.size() - 1; i >= 0; i--) {
            byte[] message = sent.get(i);
            // The length check skips one-byte messages; data1 is compared with the signed byte,
            // which matches for values 0..127.
            if ((message[0] & 0xFF) == status && message.length > 1 && message[1] == data1) {
                return message;
            }
        }
        return null;
    }

    /** Sets a seek bar as a user does through the accessibility action (a screen reader's "set progress"). */
    private static void slide(SeekBar bar, int progress) {
        Bundle arguments = new Bundle();
        arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        // The accessibility action sets progress the way a user would, and the assertion fails if
        // the bar refuses it, for example when it is disabled.
        assertTrue(bar.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), arguments));
        AppHost.idle();
    }

    private static void touch(View view) {
        // A full down/up pair at (1,1) is dispatched, so listeners on either event fire; idle then
        // runs what they posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    private static String rowText(ListView list, int row, int viewId) {
        // getChildAt reads visible rows only, so row is a child index and not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
    }

    /** Taps the row of a list that shows the text. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                // performItemClick wants an adapter position, so the first visible position is
                // added to the child index.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The first view under root whose text is exactly the text, or null. */
    private static TextView findText(View root, String text) {
        // The search is depth first and compares the whole text exactly, so a label holding more
        // text than asked is not found.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

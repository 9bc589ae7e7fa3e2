/*
 * Static helpers that move the app's single MainActivity between screens. Each method either shows
 * a dialog fragment through DialogFragment.show under a fixed tag, or runs a FragmentTransaction
 * that replaces the content of R.id.fragment_container (one method uses
 * R.id.fragment_container_full_screen). Root screens first empty the whole back stack with
 * popBackStack(null, POP_BACK_STACK_INCLUSIVE); secondary screens are pushed onto the back stack
 * under their tag so Back returns to the screen they replaced. Some entries are gated by a storage
 * permission check, a premium flag in the default SharedPreferences (falling back to the purchase
 * dialog), the MIDI system feature, a bound synth service or MainActivity.allowFragmentCommit().
 * The toggle methods look a screen up by the same tag its show method used, so the two strings
 * must stay equal.
 */
package net.raltenix.supermidibox.utils;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import net.raltenix.supermidibox.ArpeggiatorDialogFragment;
import net.raltenix.supermidibox.ChannelAutoFillDialogFragment;
import net.raltenix.supermidibox.ChannelDialogFragment;
import net.raltenix.supermidibox.ChannelProgramFragment;
import net.raltenix.supermidibox.ChannelsControlChangeFragment;
import net.raltenix.supermidibox.ChannelsFragment;
import net.raltenix.supermidibox.ClearPatternDialogFragment;
import net.raltenix.supermidibox.ConstructorFragment;
import net.raltenix.supermidibox.DrumPadDialogFragment;
import net.raltenix.supermidibox.DrumPadsDialogFragment;
import net.raltenix.supermidibox.DuplicateSequenceDialogFragment;
import net.raltenix.supermidibox.ExportMidiDialogFragment;
import net.raltenix.supermidibox.ExportOggDialogFragment;
import net.raltenix.supermidibox.ExportSelectFileDialogFragment;
import net.raltenix.supermidibox.ExportWavDialogFragment;
import net.raltenix.supermidibox.FillDrumPatternDialogFragment;
import net.raltenix.supermidibox.FolderCreateDialogFragment;
import net.raltenix.supermidibox.FxPagerFragment;
import net.raltenix.supermidibox.HelpAboutFragment;
import net.raltenix.supermidibox.ImportMidiFragment;
import net.raltenix.supermidibox.ImportMidiSelectFileDialogFragment;
import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.MainFragment;
import net.raltenix.supermidibox.MetronomeFragment;
import net.raltenix.supermidibox.MidiConnectionsFragment;
import net.raltenix.supermidibox.MixerFragment;
import net.raltenix.supermidibox.MixerPagerFragment;
import net.raltenix.supermidibox.MixerPercussionFragment;
import net.raltenix.supermidibox.PadsFragment;
import net.raltenix.supermidibox.PatternFragment;
import net.raltenix.supermidibox.PatternsFragment;
import net.raltenix.supermidibox.PrivacyPolicyFragment;
import net.raltenix.supermidibox.ProjectFragment;
import net.raltenix.supermidibox.ProjectsFragment;
import net.raltenix.supermidibox.PurchaseDialogFragment;
import net.raltenix.supermidibox.QuantizeDialogFragment;
import net.raltenix.supermidibox.R;
import net.raltenix.supermidibox.ReverbPagerFragment;
import net.raltenix.supermidibox.SaveProjectFragment;
import net.raltenix.supermidibox.SelectSoundfontFragment;
import net.raltenix.supermidibox.SequenceChordsFragment;
import net.raltenix.supermidibox.SequenceDialogFragment;
import net.raltenix.supermidibox.SequencerFragment;
import net.raltenix.supermidibox.SequencerOrderFragment;
import net.raltenix.supermidibox.SequencerSequenceDialogFragment;
import net.raltenix.supermidibox.SequencesFragment;
import net.raltenix.supermidibox.SequencesOrderFragment;
import net.raltenix.supermidibox.SequencesSimpleFragment;
import net.raltenix.supermidibox.SettingsFragment;
import net.raltenix.supermidibox.SoundFontsFragment;

/**
 * Holds no state of its own; every method is static and reads what it needs from the MainActivity
 * passed in, such as mProject, its preferences and its support FragmentManager.
 */
public class FragmentUtils {

    /**
     * The channel is not a parameter: the dialog always opens for mProject's current edit channel,
     * so callers must set that index before calling.
     */
    public static void showArpeggiatorDialogFragment(MainActivity mainActivity) {
        ArpeggiatorDialogFragment arpeggiatorDialogFragment = ArpeggiatorDialogFragment.Companion.newInstance(mainActivity.mProject.getEditChannelIndex());
        arpeggiatorDialogFragment.show(mainActivity.getSupportFragmentManager(), "arpeggiator_dialog_fragment");
    }

    /**
     * Opens the auto-fill dialog for the given channel index, which is passed through unchanged to
     * the fragment's factory.
     */
    public static void showChannelAutoFillFragment(MainActivity mainActivity, int channelIndex) {
        ChannelAutoFillDialogFragment dialogFragment = ChannelAutoFillDialogFragment.Companion.newInstance(channelIndex);
        dialogFragment.show(mainActivity.getSupportFragmentManager(), "channel_auto_fill_dialog_fragment");
    }

    /**
     * Opens the channel dialog for the given channel index; the tag lets other code find the open
     * dialog through the FragmentManager.
     */
    public static void showChannelFragment(MainActivity mainActivity, int channelIndex) {
        ChannelDialogFragment dialogFragment = ChannelDialogFragment.Companion.newInstance(channelIndex);
        dialogFragment.show(mainActivity.getSupportFragmentManager(), "channel_dialog_fragment");
    }

    public static void showChannelsControlChangeFragment(MainActivity mainActivity, int channelIndex, String controller, String value) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Arguments are enter, exit, popEnter, popExit: framework animations slide the screen in
        // from the left with no exit animation, and on Back the previous screen fades in while
        // this one slides out to the right.
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, 0, android.R.anim.fade_in, android.R.anim.slide_out_right);
        ChannelsControlChangeFragment fragment = ChannelsControlChangeFragment.Companion.newInstance(channelIndex, controller, value);
        // Replaces the container without clearing the back stack, so this screen stacks on
        // whatever is showing and one Back press returns to it.
        fragmentTransaction.replace(R.id.fragment_container, fragment, "channels_control_change_fragment").addToBackStack("channels_control_change_fragment").commit();
    }

    /**
     * Convenience overload that passes a null group, so the program fragment picks its own
     * starting group.
     */
    public static void showChannelProgramFragment(MainActivity mainActivity, int channelIndex) {
        showChannelProgramFragment(mainActivity, channelIndex, null);
    }

    /** A null group browses the group of the channel's current program. */
    public static void showChannelProgramFragment(MainActivity mainActivity, int channelIndex, String group) {
        // Both conditions must hold: the FluidSynth service must be bound and at least one
        // soundfont counted. Otherwise the method returns silently with no message and no
        // transaction.
        if (mainActivity.getFluidSynthServiceBound() && MainActivityFluidSynthUtils.getSoundFontCount(mainActivity) > 0) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Default animation set for melodic channels: slide in from the right, slide out to
            // the left, and the reverse pair when Back is pressed.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            // channel index 9 is the MIDI drum channel
            if (channelIndex == 9) {
                // setCustomAnimations applies to the operations added after it, so this second
                // call overrides the first for the replace below. For channelIndex 9 the set
                // becomes slide_in_right, 0, 0, slide_out_right, which drops the exit and popEnter
                // animations; any other index keeps the four-way set.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
            }
            // The group string, possibly null, is forwarded untouched together with the channel
            // index.
            ChannelProgramFragment fragment = ChannelProgramFragment.Companion.newInstance(channelIndex, group);
            // The fragment is created before this check, but when allowFragmentCommit() returns
            // false it is never added and the transaction is discarded without being committed.
            if (mainActivity.allowFragmentCommit()) {
                fragmentTransaction.replace(R.id.fragment_container, fragment, "channel_program_fragment").addToBackStack("channel_program_fragment").commit();
            }
        }
    }

    public static void showChannelsFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Pops every back-stack entry. popBackStack is enqueued rather than run at once, but it
        // runs before the commit below because both go through the same FragmentManager queue, so
        // the replace lands on an emptied stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The two-argument form sets only enter and exit animations; none is needed for Back
        // because this root transaction is never put on the back stack.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0);
        ChannelsFragment newFragment = ChannelsFragment.Companion.newInstance();
        // Not added to the back stack, so after this commit Back finds no fragment entry to pop
        // for the channels screen.
        fragmentTransaction.replace(R.id.fragment_container, newFragment, "channels_fragment").commit();
    }

    public static void showConstructorFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Empties the stack first so the constructor screen is always exactly one entry deep,
        // however many screens were stacked before.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right);
        ConstructorFragment constructorFragment = ConstructorFragment.Companion.newInstance();
        // Unlike the other root screens this one is added to the back stack. Trace: from the
        // channels screen (not on the stack) this replace is recorded, and one Back press reverses
        // it, removing the constructor and putting the channels screen back.
        fragmentTransaction.replace(R.id.fragment_container, constructorFragment, "constructor_fragment").addToBackStack("constructor_fragment").commit();
    }

    /**
     * Shows the clear-pattern confirmation dialog; the factory takes no arguments, so the dialog
     * decides for itself what it clears.
     */
    public static void showClearPatternDialogFragment(MainActivity mainActivity) {
        ClearPatternDialogFragment clearPatternDialogFragment = ClearPatternDialogFragment.Companion.newInstance();
        clearPatternDialogFragment.show(mainActivity.getSupportFragmentManager(), "clear_pattern_dialog_fragment");
    }

    /**
     * Passes both the pad index and the step so the dialog edits one cell of the drum grid.
     */
    public static void showDrumPadDialogFragment(MainActivity mainActivity, int drumPadIndex, int step) {
        DrumPadDialogFragment dialogFragment = DrumPadDialogFragment.Companion.newInstance(drumPadIndex, step);
        dialogFragment.show(mainActivity.getSupportFragmentManager(), "drum_pad_dialog_fragment");
    }

    public static void showDuplicateDialogFragment(MainActivity mainActivity) {
        // The premium flag lives in the app's default SharedPreferences; the same lookup is
        // repeated in the other premium-gated methods of this class.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // A missing key reads as false, so a fresh install is treated as not premium.
        final boolean isPremiumEnabled = prefs.getBoolean(mainActivity.getString(R.string.prefs_iab_premium_enable), false);
        // Without premium, a project may grow only to two sequences. With getSequencesCount() at 2
        // or more the purchase dialog opens instead; with a count of 1 the duplicate dialog opens
        // for the current edit sequence.
        if (mainActivity.mProject.getSequencesCount() >= 2 && !isPremiumEnabled) {
            showPurchaseDialogFragment(mainActivity, mainActivity.getString(R.string.purchases_infos_sequences));
        } else {
            // Duplicates the sequence currently being edited, taken from mProject rather than from
            // a parameter.
            DuplicateSequenceDialogFragment duplicateSequenceDialogFragment = DuplicateSequenceDialogFragment.Companion.newInstance(mainActivity.mProject.getEditSequenceIndex());
            duplicateSequenceDialogFragment.show(mainActivity.getSupportFragmentManager(), "duplicate_sequence_dialog_fragment");
        }
    }

    public static void showExportMidiDialogFragment(MainActivity mainActivity, int actionCode) {
        // The caller's actionCode is handed to PermissionsUtils together with the true flag; when
        // the check returns false, no dialog is shown here.
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, actionCode, true)) {
            ExportMidiDialogFragment exportMidiDialogFragment = ExportMidiDialogFragment.Companion.newInstance();
            exportMidiDialogFragment.show(mainActivity.getSupportFragmentManager(), "export_song_midi_dialog_fragment");
        }
    }

    /**
     * Same permission gate as the MIDI export, keyed by the caller's actionCode, before the OGG
     * export dialog is shown.
     */
    public static void showExportOggDialogFragment(MainActivity mainActivity, int actionCode) {
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, actionCode, true)) {
            ExportOggDialogFragment dialogFragment = ExportOggDialogFragment.Companion.newInstance();
            dialogFragment.show(mainActivity.getSupportFragmentManager(), "export_ogg_dialog_fragment");
        }
    }

    /**
     * Both the suggested file name and the list of sequence file names are forwarded to the
     * dialog's factory as given; the permission check uses the caller's actionCode.
     */
    public static void showExportSelectFileDialogFragment(MainActivity mainActivity, String initialFileName, ArrayList<String> sequenceFiles, int actionCode) {
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, actionCode, true)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            ExportSelectFileDialogFragment fragment = ExportSelectFileDialogFragment.Companion.newInstance(initialFileName, sequenceFiles);
            fragment.show(fragmentManager, "export_select_file_dialog_fragment");
        }
    }

    /**
     * Same permission gate as the other exports before the WAV export dialog is shown.
     */
    public static void showExportWavDialogFragment(MainActivity mainActivity, int actionCode) {
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, actionCode, true)) {
            ExportWavDialogFragment dialogFragment = ExportWavDialogFragment.Companion.newInstance();
            dialogFragment.show(mainActivity.getSupportFragmentManager(), "export_wav_dialog_fragment");
        }
    }

    /**
     * Shows the drum-pads dialog; it takes no index, unlike the single-pad dialog above.
     */
    public static void showDrumPadsDialogFragment(MainActivity mainActivity) {
        DrumPadsDialogFragment dialogFragment = DrumPadsDialogFragment.Companion.newInstance();
        dialogFragment.show(mainActivity.getSupportFragmentManager(), "drum_pads_dialog_fragment");
    }

    /**
     * Shows the fill dialog for the drum pattern; the factory takes no arguments.
     */
    public static void showFillPatternDialogFragment(MainActivity mainActivity) {
        FillDrumPatternDialogFragment dialogFragment = FillDrumPatternDialogFragment.Companion.newInstance();
        dialogFragment.show(mainActivity.getSupportFragmentManager(), "fill_pattern_dialog_fragment");
    }

    /**
     * The initial folder name is forwarded so the dialog can prefill its input.
     */
    public static void showFolderCreateDialogFragment(MainActivity mainActivity, String initialFolderName) {
        FolderCreateDialogFragment folderCreateDialogFragment = FolderCreateDialogFragment.Companion.newInstance(initialFolderName);
        folderCreateDialogFragment.show(mainActivity.getSupportFragmentManager(), "folder_create_dialog_fragment");
    }

    /**
     * Pushes the FX pager over the current screen without clearing the stack; its tag must match
     * the lookup in toggleFxFragment.
     */
    public static void showFxPagerFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Slides in from the right; on Back the previous screen fades in while the pager slides
        // out to the right.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right);
        FxPagerFragment fragment = FxPagerFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, fragment, "fx_pager_fragment").addToBackStack("fx_pager_fragment").commit();
    }

    public static void showHelpAboutFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right);
        HelpAboutFragment helpAboutFragment = HelpAboutFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, helpAboutFragment, "help_about_fragment").addToBackStack("help_about_fragment").commit();
    }

    /**
     * Uses the fixed import-MIDI request code instead of a caller-supplied one, so a permission
     * result for this action can be matched back to import.
     */
    public static void showImportMidiFragment(MainActivity mainActivity) {
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_IMPORT_MIDI, true)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right);
            // The factory is called with null, so the import screen starts without a preselected
            // input.
            ImportMidiFragment fragment = ImportMidiFragment.Companion.newInstance(null);
            fragmentTransaction.replace(R.id.fragment_container, fragment, "import_midi_fragment").addToBackStack("import_midi_fragment").commit();
        }
    }

    public static void showImportMidiSelectFileDialogFragment(MainActivity mainActivity) {
        // Same permission gate and request code as showImportMidiFragment, since both belong to
        // the import flow.
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_IMPORT_MIDI, true)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Slides up from the bottom, and on Back slides back down while the underlying content
            // fades in.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, 0, R.anim.fade_in, R.anim.slide_out_bottom);
            ImportMidiSelectFileDialogFragment importMidiSelectFileDialogFragment = ImportMidiSelectFileDialogFragment.Companion.newInstance();
            // Targets the full-screen container instead of fragment_container, so this replace
            // leaves the screen in the main container in place; Back pops this entry and removes
            // only the file picker.
            fragmentTransaction.replace(R.id.fragment_container_full_screen, importMidiSelectFileDialogFragment, "import_midi_select_file_dialog_fragment").addToBackStack("import_midi_select_file_dialog_fragment").commit();
        }
    }

    /**
     * Replaces the container without a back-stack entry, and unlike the other root screens it
     * leaves any existing back-stack entries in place.
     */
    public static void showMainFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0);
        MainFragment newFragment = MainFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, newFragment, "main_fragment").commit();
    }

    public static void showMetronomeFragment(MainActivity mainActivity) {
        // The whole method, including clearing the back stack, is skipped when
        // allowFragmentCommit() returns false, so a refused call leaves the navigation state
        // untouched.
        if (mainActivity.allowFragmentCommit()) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            // Empties the stack, then the metronome is pushed as the single entry, so Back returns
            // to the root screen underneath.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right);
            MetronomeFragment metronomeFragment = MetronomeFragment.Companion.newInstance();
            fragmentTransaction.replace(R.id.fragment_container, metronomeFragment, "metronome_fragment").addToBackStack("metronome_fragment").commit();
        }
    }

    public static void showMidiConnectionsFragment(MainActivity mainActivity) {
        // The package manager is asked for the platform MIDI feature before anything is changed.
        PackageManager packageManager = mainActivity.getPackageManager();
        // Devices without FEATURE_MIDI never reach the transaction and get the long toast instead;
        // the back stack is cleared only on the supported path.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            // Clearing happens after the feature check, so an unsupported device keeps its current
            // screen and stack.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right);
            MidiConnectionsFragment midiConnectionsFragment = MidiConnectionsFragment.Companion.newInstance();
            fragmentTransaction.replace(R.id.fragment_container, midiConnectionsFragment, "midi_connections_fragment").addToBackStack("midi_connections_fragment").commit();
        } else {
            Toast.makeText(mainActivity, mainActivity.getString(R.string.midi_device_feature_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public static void toggleFxFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // findFragmentByTag returns the fragment when it is added, or when it is still held by a
        // back-stack entry, so a non-null result does not by itself prove the pager is on screen.
        FxPagerFragment fxPagerFragment = (FxPagerFragment) fragmentManager.findFragmentByTag("fx_pager_fragment");
        boolean fxPagerFragmentVisible = fxPagerFragment != null;
        if (fxPagerFragmentVisible) {
            // Pops only the topmost back-stack entry. When that entry is the pager pushed by
            // showFxPagerFragment, popping reverses its replace and restores the previous screen
            // with the fade_in and slide_out_right pop animations.
            fragmentManager.popBackStack();
        } else {
            // No pager found, so it is pushed under the fx_pager_fragment tag, which the next
            // toggle call will find.
            showFxPagerFragment(mainActivity);
        }
    }

    public static void toggleMixerFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Looks up the tag used in showMixerPagerFragment; the individual mixer fragments are
        // pushed under other tags and are not found here.
        MixerPagerFragment mixerPagerFragment = (MixerPagerFragment) fragmentManager.findFragmentByTag("mixer_pager_fragment");
        boolean mixerPagerFragmentVisible = mixerPagerFragment != null;
        if (mixerPagerFragmentVisible) {
            // Pops the top entry, which undoes the pager's replace when the pager is the last
            // pushed screen.
            fragmentManager.popBackStack();
        } else {
            showMixerPagerFragment(mainActivity);
        }
    }

    /**
     * Stores the page first and then shows the matching mixer screen directly: percussion true
     * writes page 1 and shows the percussion mixer, false writes page 0 and shows the regular
     * mixer.
     */
    public static void showMixerFragment(MainActivity mainActivity, boolean percussion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        SharedPreferences.Editor editor = prefs.edit();
        // Guards the editor before writing; when it is null the preference is skipped but the
        // fragment is still shown.
        if (editor != null) {
            editor.putInt(mainActivity.getString(R.string.prefs_mixer_pager_position), percussion ? 1 : 0);
            // apply() writes asynchronously, so the value may not be on disk yet when the
            // transaction below commits, though later reads through the same SharedPreferences
            // instance see it.
            editor.apply();
        }
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right);
        // Each branch uses its own tag and back-stack name, so a lookup by one tag never finds the
        // other mixer.
        if (percussion) {
            MixerPercussionFragment fragment = MixerPercussionFragment.Companion.newInstance();
            fragmentTransaction.replace(R.id.fragment_container, fragment, "mixer_percussion_fragment").addToBackStack("mixer_percussion_fragment").commit();
        } else {
            MixerFragment fragment = MixerFragment.Companion.newInstance();
            fragmentTransaction.replace(R.id.fragment_container, fragment, "mixer_fragment").addToBackStack("mixer_fragment").commit();
        }
    }

    /**
     * Pushes the pager without clearing the stack, so toggleMixerFragment can later pop exactly
     * this entry.
     */
    public static void showMixerPagerFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right);
        MixerPagerFragment fragment = MixerPagerFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, fragment, "mixer_pager_fragment").addToBackStack("mixer_pager_fragment").commit();
    }

    /**
     * Replaces the container as a root screen without a back-stack entry and without clearing
     * existing entries.
     */
    public static void showPadsFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0);
        PadsFragment newFragment = PadsFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, newFragment, "pads_fragment").commit();
    }

    public static void showPatternFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Clears the stack so the pattern screen becomes the single entry pushed below.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // No enter animation and a fade out for the leaving screen; on Back the previous screen
        // fades in and the pattern screen leaves with no animation.
        fragmentTransaction.setCustomAnimations(0, R.anim.fade_out, R.anim.fade_in, 0);
        PatternFragment fragment = PatternFragment.Companion.newInstance();
        // Added to the back stack after the clear, so one Back press returns to the root screen
        // that was showing.
        fragmentTransaction.replace(R.id.fragment_container, fragment, "pattern_fragment").addToBackStack("pattern_fragment").commit();
    }

    public static void showPatternsFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Clears all entries, then installs the patterns screen as a root without adding it to the
        // stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0);
        PatternsFragment fragment = PatternsFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, fragment, "patterns_fragment").commit();
    }

    public static void showPrivacyPolicyFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Empties the stack before pushing the policy screen, so Back from it lands on the root
        // screen rather than on earlier pushed screens.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Slides in from the right with no exit animation; on Back the policy screen slides out to
        // the right with no popEnter animation.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
        PrivacyPolicyFragment privacyPolicyFragment = PrivacyPolicyFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, privacyPolicyFragment, "privacy_policy_fragment").addToBackStack("privacy_policy_fragment").commit();
    }

    /**
     * The newProject flag is forwarded to the factory; the screen is pushed without clearing the
     * back stack.
     */
    public static void showProjectFragment(MainActivity mainActivity, boolean newProject) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
        ProjectFragment projectFragment = ProjectFragment.Companion.newInstance(newProject);
        // The fragment is registered under the project_dialog_fragment tag, which is the string
        // any lookup for this screen must use.
        fragmentTransaction.replace(R.id.fragment_container, projectFragment, "project_dialog_fragment").addToBackStack("project_dialog_fragment").commit();
    }

    public static void showProjectsFragment(MainActivity mainActivity) {
        // Uses the open-project request code; without the permission no screen change happens.
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECT, true)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Only enter and exit animations are set, so Back from this pushed screen uses no pop
            // animation.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0);
            ProjectsFragment projectsFragment = ProjectsFragment.Companion.newInstance();
            fragmentTransaction.replace(R.id.fragment_container, projectsFragment, "projects_fragment").addToBackStack("projects_fragment").commit();
        }
    }

    /**
     * The infos string is forwarded to the dialog; the premium-gated methods pass a resource
     * string naming the feature that was refused.
     */
    public static void showPurchaseDialogFragment(MainActivity mainActivity, String infos) {
        PurchaseDialogFragment purchaseDialogFragment = PurchaseDialogFragment.Companion.newInstance(infos);
        // The dialog is built first, but shown only when allowFragmentCommit() returns true,
        // otherwise it is discarded.
        if (mainActivity.allowFragmentCommit()) {
            purchaseDialogFragment.show(mainActivity.getSupportFragmentManager(), "purchase_dialog_fragment");
        }
    }

    public static void showQuantizeDialogFragment(MainActivity mainActivity) {
        QuantizeDialogFragment quantizeDialogFragment = QuantizeDialogFragment.Companion.newInstance();
        quantizeDialogFragment.show(mainActivity.getSupportFragmentManager(), "quantize_dialog_fragment");
    }

    public static void showReverbPagerFragment(MainActivity mainActivity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Missing key reads as false, so the reverb screen needs the flag to have been stored as
        // true.
        final boolean isPremiumEnabled = prefs.getBoolean(mainActivity.getString(R.string.prefs_iab_premium_enable), false);
        // Only premium users reach the reverb screen; everyone else gets the purchase dialog with
        // the reverb info text, and the back stack is left as it was.
        if (isPremiumEnabled) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            // Clears the stack only on the premium path, then pushes the reverb pager as the
            // single entry.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
            ReverbPagerFragment fragment = ReverbPagerFragment.Companion.newInstance();
            fragmentTransaction.replace(R.id.fragment_container, fragment, "reverb_pager_fragment").addToBackStack("reverb_pager_fragment").commit();
        } else {
            showPurchaseDialogFragment(mainActivity, mainActivity.getString(R.string.purchases_infos_reverb));
        }
    }

    public static void toggleReverbPagerFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Finds the pager by the tag used in showReverbPagerFragment; a non-null result can also
        // come from a fragment still held by a back-stack entry.
        ReverbPagerFragment reverbPagerFragment = (ReverbPagerFragment) fragmentManager.findFragmentByTag("reverb_pager_fragment");
        boolean reverbPagerFragmentVisible = reverbPagerFragment != null;
        if (reverbPagerFragmentVisible) {
            // Pops the top entry; since showReverbPagerFragment leaves the pager as the only
            // entry, this normally returns to the root screen.
            fragmentManager.popBackStack();
        } else {
            // Going through showReverbPagerFragment keeps the premium check, so a non-premium
            // toggle opens the purchase dialog.
            showReverbPagerFragment(mainActivity);
        }
    }

    public static void showSaveProjectFragment(MainActivity mainActivity, String filename) {
        // Uses the save-project request code; when permission is missing nothing is pushed.
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_SAVE_PROJECT, true)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Framework animations: slide in from the left, and on Back the previous screen fades
            // in while this one slides out right.
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, 0, android.R.anim.fade_in, android.R.anim.slide_out_right);
            // The filename is forwarded unchanged to the save screen's factory.
            SaveProjectFragment fragment = SaveProjectFragment.Companion.newInstance(filename);
            fragmentTransaction.replace(R.id.fragment_container, fragment, "save_project_fragment").addToBackStack("save_project_fragment").commit();
        }
    }

    public static void showSequenceDialogFragment(MainActivity mainActivity, int sequenceIndex) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        final boolean isPremiumEnabled = prefs.getBoolean(mainActivity.getString(R.string.prefs_iab_premium_enable), false);
        // The purchase dialog opens only when all three hold: at least two sequences exist,
        // sequenceIndex is negative and premium is off. Example: index 0 with five sequences opens
        // the dialog; index -1 with two sequences and no premium shows the purchase dialog.
        if (mainActivity.mProject.getSequencesCount() >= 2 && sequenceIndex < 0 && !isPremiumEnabled) {
            showPurchaseDialogFragment(mainActivity, mainActivity.getString(R.string.purchases_infos_sequences));
        } else {
            // The index is passed through as given, including negative values.
            SequenceDialogFragment sequenceDialogFragment = SequenceDialogFragment.Companion.newInstance(sequenceIndex);
            sequenceDialogFragment.show(mainActivity.getSupportFragmentManager(), "sequence_dialog_fragment");
        }
    }

    public static void showSequenceChordsFragment(MainActivity mainActivity, int channelIndex, int trackIndex) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
        // Both the channel and the track index are forwarded; the screen is pushed without
        // clearing the stack.
        SequenceChordsFragment chordsFragment = SequenceChordsFragment.Companion.newInstance(channelIndex, trackIndex);
        fragmentTransaction.replace(R.id.fragment_container, chordsFragment, "sequence_chords_fragment").addToBackStack("sequence_chords_fragment").commit();
    }

    public static void showSequencerFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Empties the stack and installs the sequencer as a root screen with no back-stack entry.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0);
        SequencerFragment fragment = SequencerFragment.Companion.newInstance();
        // Without addToBackStack this screen cannot be popped by Back.
        fragmentTransaction.replace(R.id.fragment_container, fragment, "sequencer_fragment").commit();
    }

    public static void showSequencerSequenceFragment(MainActivity mainActivity, int sequencerSlotIndex) {
        // A null activity makes the call a no-op instead of failing on getSupportFragmentManager.
        if (mainActivity != null) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            // The slot index identifies the sequencer slot the dialog edits.
            SequencerSequenceDialogFragment sequencerSequenceDialogFragment = SequencerSequenceDialogFragment.Companion.newInstance(sequencerSlotIndex);
            // The dialog is created but not shown while the activity is finishing, so no
            // transaction is started on an activity that is going away.
            if (!mainActivity.isFinishing()) {
                sequencerSequenceDialogFragment.show(fragmentManager, "sequencer_sequence_dialog_fragment");
            }
        }
    }

    public static void showSequencesFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Pops all entries before the sequences screen replaces the container as a root.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0);
        SequencesFragment sequencesFragment = SequencesFragment.Companion.newInstance();
        // The tag comes from the fragment's own companion rather than a literal, so lookups
        // through that same getter always match.
        fragmentTransaction.replace(R.id.fragment_container, sequencesFragment, SequencesFragment.Companion.getTAG()).commit();
    }

    public static void showSequencerOrderFragment(MainActivity mainActivity) {
        // A null activity is skipped entirely, so nothing is pushed.
        if (mainActivity != null) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
            SequencerOrderFragment orderFragment = SequencerOrderFragment.Companion.newInstance();
            // Pushed under sequencer_order_fragment for both tag and back-stack name, so Back
            // returns to the screen it replaced.
            fragmentTransaction.replace(R.id.fragment_container, orderFragment, "sequencer_order_fragment").addToBackStack("sequencer_order_fragment").commit();
        }
    }

    public static void showSequencesOrderFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
        SequencesOrderFragment orderFragment = SequencesOrderFragment.Companion.newInstance();
        // The fragment tag and the back-stack entry name differ here: the tag is
        // sequences_order_fragment, while popBackStack by name would need settings_fragment.
        fragmentTransaction.replace(R.id.fragment_container, orderFragment, "sequences_order_fragment").addToBackStack("settings_fragment").commit();
    }

    public static void showSequencesSimpleFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Clears the stack before installing this root screen, which is not added back.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0);
        SequencesSimpleFragment sequencesFragment = SequencesSimpleFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, sequencesFragment, "sequences_simple_fragment").commit();
    }

    public static void showSettingsFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Empties the stack, then pushes settings as the only entry so Back returns to the root
        // screen.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Slides in from the right; Back slides settings out to the right without a popEnter
        // animation.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
        SettingsFragment settingsFragment = SettingsFragment.Companion.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, settingsFragment, "settings_fragment").addToBackStack("settings_fragment").commit();
    }

    public static void showSelectSoundfontFragment(MainActivity mainActivity) {
        // Uses the select-soundfont request code so the permission result can be matched to this
        // action.
        if (PermissionsUtils.isStoragePermissionGranted(mainActivity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT, true)) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, 0, android.R.anim.fade_in, android.R.anim.slide_out_right);
            SelectSoundfontFragment sequenceFragment = SelectSoundfontFragment.Companion.newInstance();
            // Pushed under select_soundfont_dialog_fragment for both tag and back-stack name,
            // without clearing the stack.
            fragmentTransaction.replace(R.id.fragment_container, sequenceFragment, "select_soundfont_dialog_fragment").addToBackStack("select_soundfont_dialog_fragment").commit();
        }
    }

    /**
     * Unlike showSelectSoundfontFragment, this screen is pushed without a permission check.
     */
    public static void showSoundFontsFragment(MainActivity mainActivity) {
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, 0, android.R.anim.fade_in, android.R.anim.slide_out_right);
        SoundFontsFragment fragment = SoundFontsFragment.Companion.newInstance();
        // Added to the back stack so one Back press returns to the previous screen.
        fragmentTransaction.replace(R.id.fragment_container, fragment, "soundfonts_fragment").addToBackStack("soundfonts_fragment").commit();
    }

}

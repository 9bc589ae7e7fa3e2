/*
 * Runs the main sequencer screen. It wires the views, binds a MIDI connector service and a
 * FluidSynth service, and drives playback from a MidiClock whose listener works on every clock
 * event: it chooses the next sequence in song or sequences mode, plays metronome and arpeggiator
 * notes, switches channels into fill patterns and sends the note-off, note-on and controller
 * events stored at the current pattern tick. Incoming MIDI bytes reach the connector listener's
 * onSend, which can remap channel and controller, then receiveMidiMessage, which turns
 * app-specific controller numbers into transport, sequence, fill, channel and record actions or
 * forwards the event. Playing state (mProject, mPlayingSequenceIndex, mPlayingFillType,
 * mPlayingMode, the song-mode counters) is read by the clock listener and changed by helper
 * classes through the accessors at the end. The project is auto-loaded in onCreate and auto-saved
 * in onPause, and a granted storage permission is acted on in onResume.
 */
package net.raltenix.supermidibox;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.leff.smb_midi.event.ChannelEvent;
import com.leff.smb_midi.event.Controller;
import com.leff.smb_midi.event.ExpandedEvent;
import com.leff.smb_midi.event.MidiEvent;
import com.leff.smb_midi.event.NoteOff;
import com.leff.smb_midi.event.NoteOn;
import com.leff.smb_midi.event.ProgramChange;
import com.leff.smb_midi.util.VariableLengthInt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.raltenix.androidmusicscaletool.MusicScaleToolEnumScale;
import net.raltenix.fluidsynth.FluidSynthService;
import net.raltenix.midiclock.MidiClock;
import net.raltenix.midiconnector.MidiConnectorService;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectCc;
import net.raltenix.supermidibox.project.ProjectChannel;
import net.raltenix.supermidibox.project.ProjectFillPattern;
import net.raltenix.supermidibox.project.ProjectMidiInputsMapping;
import net.raltenix.supermidibox.project.ProjectNoteOff;
import net.raltenix.supermidibox.project.ProjectNoteOn;
import net.raltenix.supermidibox.project.ProjectPattern;
import net.raltenix.supermidibox.project.ProjectPatternTick;
import net.raltenix.supermidibox.project.ProjectSequence;
import net.raltenix.supermidibox.project.ProjectSequencerSequence;
import net.raltenix.supermidibox.utils.AppRateUtils;
import net.raltenix.supermidibox.utils.BridgeProjectActivity;
import net.raltenix.supermidibox.utils.BridgeProjectActivityBpm;
import net.raltenix.supermidibox.utils.BridgeProjectActivityChannels;
import net.raltenix.supermidibox.utils.BridgeProjectActivityEditPattern;
import net.raltenix.supermidibox.utils.BridgeProjectActivityMetronome;
import net.raltenix.supermidibox.utils.BridgeProjectActivityPlayingMode;
import net.raltenix.supermidibox.utils.BridgeProjectActivityRecord;
import net.raltenix.supermidibox.utils.BridgeProjectActivitySequenceMode;
import net.raltenix.supermidibox.utils.FragmentUtils;
import net.raltenix.supermidibox.utils.MainActivityDrawerUtils;
import net.raltenix.supermidibox.utils.MainActivityFluidSynthUtils;
import net.raltenix.supermidibox.utils.MainActivityInAppUtils;
import net.raltenix.supermidibox.utils.MainActivityInitUtils;
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils;
import net.raltenix.supermidibox.utils.MainActivityMidiConnectorUtils;
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils;
import net.raltenix.supermidibox.utils.MidiBufferTools;
import net.raltenix.supermidibox.utils.MidiTools;
import net.raltenix.supermidibox.utils.PermissionsUtils;
import net.raltenix.supermidibox.utils.TempoTap;
import net.raltenix.supermidibox.utils.ThemeUtils;

/**
 * The activity does little by itself: helper classes such as MainActivityInitUtils,
 * MainActivityLayoutUtils, MainActivityMidiSendUtils and the BridgeProjectActivity family take the
 * activity as their first argument and read or change its state through the getters and setters at
 * the bottom. The clock callback and the MIDI input path here are the two places where events are
 * produced. Anything they do to views is posted with runOnUiThread.
 */
@SuppressWarnings("JavadocReference")
public class MainActivity extends AppCompatActivity {

    //BILLING CLIENT
    public BillingClient mBillingClient;

    //MIDI CONNECTOR
    MidiConnectorService mMidiConnectorService;

    //DRAWER LAYOUT
    DrawerLayout mDrawerLayout;

    //CHANNELS SPINNER
    Spinner mChannelSpinner;

    //SEQUENCES SPINNER
    Spinner mSequenceSpinner;
    boolean mTriggerSequenceSpinner = true;
    boolean mTriggerChannelSpinner = true;

    //BEATS
    LinearLayout mBeatsMainLayout;
    /**
     * Filled by MainActivityLayoutUtils.refreshBeatsLayout on each beat while playing. stopClock
     * passes -1 as the beat index to redraw them in their stopped state.
     */
    TextView mBeatsTextView;
    TextView mBarTextView;
    TextView mQuantizeTextView;

    //BPM
    private VerticalSeekBar mBpmSeekBar;
    /**
     * Read from integer resources in onCreate and only exposed through getBpmMin and getBpmMax, so
     * the BPM range is set by resources and not by code.
     */
    private int mBpmMin;
    private int mBpmMax;

    //FILL
    Button mFillButton;
    /**
     * Both buttons toggle the edit view between the normal pattern and one fill pattern (end fill
     * for mFillButton, break fill for mFillBreakButton). A long press on either opens that fill's
     * settings dialog.
     */
    Button mFillBreakButton;

    //METRONOME
    ImageButton mMetronomeImageButton;

    //ARPEGGIATOR
    ImageButton mArpeggiatorImageButton;

    //RECORD
    ImageButton mRecordImageButton;

    /**
     * Created once in onCreate and handed out by getTempoTap. This class does not reset it or feed
     * it taps itself.
     */
    TempoTap mTempoTap;

    /**
     * Every cell is set to -1 in onCreate before any recording starts.
     * getCurrentRecordingNotesTicks returns this same array, not a copy, so writes made by callers
     * change this state directly.
     */
    int[][] mCurrentRecordingNotesTicks; //16 channels, 128 notes
    /**
     * Loaded from preferences with a default of true. In receiveMidiMessage it is only the
     * starting value: per-channel and per-project flags can switch local synth output off for an
     * event, but never on.
     */
    private boolean mLocalSynthEnable;


    /**
     * One flag per channel index. A flag turns true the first time that channel switches to a fill
     * pattern during a sequence pass, and all flags are cleared whenever a new sequence starts.
     * The "all notes off" controller is therefore sent to a channel once per pass, not on every
     * tick of the fill.
     */
    List<Boolean> mChannelsCurrentFills;

    /**
     * Passed as the last argument to the note helpers when the arpeggiator handles live notes, and
     * flipped by incoming controller 118 through BridgeProjectActivityRecord.
     */
    private boolean mRecord;

    /**
     * Replaced with a fresh instance by each call to setupMidiClock. Its Calculator holds the
     * position counters (clock, beat, bar, quantize indexes) and the arpeggiator state that the
     * clock listener reads and updates.
     */
    public MidiClock mMidiClock;

    /**
     * -1 means nothing is queued. A sequence index stored here while the clock runs is applied by
     * the clock listener at the next sequence boundary in sequences mode, then reset to -1.
     * stopClock also clears it.
     */
    private int mSequencesModeNextSequenceIndex;

    /**
     * Changed only through setCurrentProjectFilePath, which refuses a path whose file does not
     * exist. The path is handed to SaveProjectFragment when a save is resumed after a permission
     * grant.
     */
    private String mCurrentProjectFilePath;
    private String mCurrentProjectName;

    //FLUIDSYNTH
    private FluidSynthService mFluidSynthService;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected. It can also be forced
     * through setFluidSynthServiceBound, and it is passed to loadProjectSoundFonts.
     */
    private boolean mFluidSynthServiceBound = false;
    /**
     * The number of sound fonts still loading, decreased in onLoaded and onError.
     */
    public int mFluidSynthServiceLoadingSoundFont = 0;

    /**
     * Index into the project's own sequence list, not into the song sequencer list. startClock
     * resets it to 0 through the bridge when it is past the end.
     */
    private int mPlayingSequenceIndex = 0;
    /**
     * Holds one of Project.FILL_MODE_NONE, FILL_MODE_END or FILL_MODE_BREAK. It decides which
     * fill, if any, the clock listener may switch channels into during the current pass.
     */
    private int mPlayingFillType = Project.FILL_MODE_NONE;
    private int mPlayingMode = MainActivity.PLAYING_MODE_EDIT;

    /**
     * The three values stored in mPlayingMode. SONG walks the project's sequencer list with
     * repeats, SEQUENCES jumps between sequences on request, and EDIT plays the sequence being
     * edited with neither behaviour.
     */
    public static int PLAYING_MODE_EDIT = 0;
    public static int PLAYING_MODE_SONG = 1;
    public static int PLAYING_MODE_SEQUENCES = 2;

    /**
     * Replaced wholesale by setProject or by loading a project. The clock listener dereferences it
     * on every clock event, so it must never be null once the clock runs.
     */
    public Project mProject;

    /**
     * mSongModeSequencerSequenceIndex indexes the sequencer's list of entries, and each entry maps
     * to a project sequence through its sequence id. mSongModeRepeatCpt counts the finished passes
     * of the current entry and goes back to 0 when the entry changes or the clock stops.
     */
    int mSongModeSequencerSequenceIndex = 0;
    int mSongModeRepeatCpt = 0;

    public final static int MAX_NUMBER_OF_BANKS = 139;

    /**
     * Holds the request code of the last storage permission that was granted, or -1 when nothing
     * is pending. onResume opens the screen matching the code and then resets it to -1.
     */
    int permissionRequestOnResumeAction = -1;

    /**
     * Request codes sent with storage permission requests and returned in
     * onRequestPermissionsResult. The save-mapping code is 0, which does not clash with the idle
     * value -1 of permissionRequestOnResumeAction.
     */
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_LOAD_MIDI_MAPPING = 1;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECT = 2;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_SAVE_PROJECT = 3;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT = 4;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_IMPORT_MIDI = 5;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI = 6;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI_SELECT_FILE = 7;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG = 8;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG_SELECT_FILE = 9;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV = 10;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV_SELECT_FILE = 11;
    public static int REQUEST_STORAGE_PERMISSIONS_CODE_SAVE_MIDI_MAPPING = 0;

    /////////////////////////////////////////////////////////////
    // ANDROID LIFECYCLE ////////////////////////////////////////
    /////////////////////////////////////
    private boolean mAllowFragmentCommit;

    /**
     * Setup runs in a fixed order. The MIDI clock is created before the project is loaded because
     * the clock calculator is then configured from the playing sequence. setContentView comes
     * before every findViewById. The project must exist before the fill flags, the spinners and
     * the fill buttons are set up, since all of them read mProject.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together with onSaveInstanceState and onResumeFragments, this flag lets helpers check
        // allowFragmentCommit() first, because a fragment transaction committed after the state
        // has been saved throws IllegalStateException.
        mAllowFragmentCommit = true;

        // A failed init is only logged and onCreate continues, so later code must not assume that
        // the init helper finished its work.
        if (!MainActivityInitUtils.init(this)) {
            Log.e("Volcano", "Volcano MainActivity::onCreate activity NOT WELL INITIATED");
            Log.d("Volcano", "Volcano MainActivity::onCreate activity NOT WELL INITIATED");
        }

        //MIDI CLOCK
        setupMidiClock();

        // The app_type string resource selects the layout flavour. "simple" allows any sensor
        // orientation and opens the simple sequences fragment at the end of onCreate. Any other
        // value locks the screen to landscape (either way round) and opens the pads fragment.
        String appType = getString(R.string.app_type);
        if (appType.equals("simple")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        ThemeUtils.onActivityCreateSetTheme(this, appType);

        //Use the stream volume keys to control the stream volume even when the app is not playing any sound
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The install version is written only when the key is absent, so it keeps the version code
        // of the first launch and later updates do not overwrite it.
        if (!prefs.contains(getString(R.string.prefs_install_version))) {

            int versionCode = 0;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // If the package lookup fails, the value stored stays 0.
                versionCode = pInfo.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt(getString(R.string.prefs_install_version), versionCode);
            prefsEditor.apply();
        }

        mBpmMin = getResources().getInteger(R.integer.bpm_min);
        mBpmMax = getResources().getInteger(R.integer.bpm_max);

        mTempoTap = new TempoTap();

        // Default true, so local synth output is on until the user turns the preference off.
        mLocalSynthEnable = prefs.getBoolean(getString(R.string.prefs_enable_local_synth), true);

        mRecord = false;

        // -1 means no sequence is queued for sequences mode.
        mSequencesModeNextSequenceIndex = -1;

        // 16 MIDI channels by 128 note values. Every cell starts at -1.
        mCurrentRecordingNotesTicks = new int[16][128];
        for (int channelIndex = 0; channelIndex < 16; channelIndex++) {
            for (int noteValue = 0; noteValue < 128; noteValue++) {
                mCurrentRecordingNotesTicks[channelIndex][noteValue] = -1;
            }
        }

        // Must come before every findViewById below, which would otherwise find no views.
        setContentView(R.layout.activity_main);

        mChannelSpinner = (Spinner) findViewById(R.id.channelSpinner);

        mSequenceSpinner = (Spinner) findViewById(R.id.sequenceSpinner);

        mFillButton = (Button) findViewById(R.id.fillButton);
        mFillBreakButton = (Button) findViewById(R.id.fillBreakButton);

        mBeatsMainLayout = (LinearLayout) findViewById(R.id.beatsMainLayout);
        mBeatsTextView = (TextView) findViewById(R.id.beatsTextView);
        mBarTextView = (TextView) findViewById(R.id.barTextView);
        mQuantizeTextView = (TextView) findViewById(R.id.quantizeTextView);

        mMetronomeImageButton = (ImageButton) findViewById(R.id.metronomeImageButton);

        mArpeggiatorImageButton = (ImageButton) findViewById(R.id.arpeggiatorImageButton);

        mRecordImageButton = (ImageButton) findViewById(R.id.recordImageButton);

        mBpmSeekBar = (VerticalSeekBar) findViewById(R.id.bpmSeekBar);

        //New project or auto load project
        if (!BridgeProjectActivity.loadAutoSavedProject(this)) {
            Log.d("Volcano", "Volcano Auto new project");
            mPlayingSequenceIndex = 0;
            // Reached only when no auto-saved project could be loaded. The playing index is reset
            // to 0 so it points at the new project's first sequence.
            mProject = new Project("", "", 4, 4, 120, 0, MusicScaleToolEnumScale.M.intervals, 2, null, 115, true);
            // A null path marks the project as unsaved. setCurrentProjectFilePath accepts null and
            // refreshes the drawer header.
            setCurrentProjectFilePath(null, null, "MainActivity::onCreate (mProject = new Project())"); //Set activity's newly opened project path
            BridgeProjectActivity.loadProjectRefreshUI(this);
        }

        // The calculator needs the time signature and bar count of the playing sequence to know
        // where beats, bars and the sequence end fall. If the sequence is missing, only a
        // non-fatal Crashlytics report is recorded, with the project's counts attached, and the
        // calculator keeps its previous settings.
        ProjectSequence sequence = mProject.getSequence(mPlayingSequenceIndex);
        if (sequence != null) {
            mMidiClock.Calculator.setTimeSignatureNumerator(sequence.getTimeSignatureNumerator());
            mMidiClock.Calculator.setTimeSignatureDenominator(sequence.getTimeSignatureDenominator());
            mMidiClock.Calculator.setSequenceNumberOfBars(sequence.getNumberOfBars());
        } else {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.setCustomKey("playing sequence index", mPlayingSequenceIndex);
            firebaseCrashlytics.setCustomKey("number of sequences",mProject.getSequencesCount());
            firebaseCrashlytics.setCustomKey("number of channels",mProject.getChannelsCount());
            firebaseCrashlytics.setCustomKey("number of patterns",mProject.getPatternsCount());
            firebaseCrashlytics.log("W/TAG: MainActivity::onCreate sequence not found for creating clock calculator");
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Warning"));
        }

        // Arrays.asList over a new Boolean array gives a list of nulls, and Collections.fill
        // replaces them with FALSE. The clock listener unboxes these values with get(), which
        // would throw NullPointerException on a null.
        mChannelsCurrentFills = new ArrayList<>(Arrays.asList(new Boolean[mProject.getChannelsCount()]));
        Collections.fill(mChannelsCurrentFills, Boolean.FALSE);

        // The connector's ServiceConnection installs the MIDI listener and auto-connects ports
        // only on API 23 (M) and above with the MIDI system feature. onDestroy unbinds under the
        // same condition.
        MainActivityMidiConnectorUtils.bind(this, mMidiConnectorServiceConnection);

        // The window goes fullscreen unless the user has asked to keep the notification bar, whose
        // preference defaults to false.
        boolean displayNotificationBar = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_display_notification_bar), false);
        if (!displayNotificationBar) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mDrawerLayout = MainActivityDrawerUtils.setupDrawer(this, R.id.drawer_layout);

        //Setup channel/sequence spinner
        MainActivityLayoutUtils.INSTANCE.refreshChannelsSpinner(this, mChannelSpinner, true, true);
        // The sequence spinner shows the sequence being edited, which can differ from
        // mPlayingSequenceIndex while playing.
        int editSequenceIndex = mProject.getEditSequenceIndex();
        MainActivityLayoutUtils.INSTANCE.refreshSequencesSpinner(this, mSequenceSpinner, editSequenceIndex, true, false);

        MainActivityLayoutUtils.INSTANCE.initChannelsSpinnerMenuButton(this);

        final ImageButton sequenceMenuImageButton = (ImageButton) findViewById(R.id.sequenceMenuImageButton);
        sequenceMenuImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup offers four actions: add a sequence (index -1 opens the sequence
                // dialog in create mode), duplicate, edit chords for the edit sequence and current
                // edit fill type, and open the settings of the edit sequence.
                PopupMenu popup = new PopupMenu(MainActivity.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.toolbar_sequence, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        popup.dismiss();
                        switch (item.getItemId()) {
                            case R.id.add_sequence:
                                FragmentUtils.showSequenceDialogFragment(MainActivity.this, -1);
                                break;
                            case R.id.duplicate:
                                FragmentUtils.showDuplicateDialogFragment(MainActivity.this);
                                break;
                            case R.id.chords:
                                FragmentUtils.showSequenceChordsFragment(MainActivity.this, mProject.getEditSequenceIndex(), mProject.getEditModeFillType());
                                break;
                            case R.id.settings:
                                FragmentUtils.showSequenceDialogFragment(MainActivity.this, mProject.getEditSequenceIndex());
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        mFillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base (non-fill) pattern of the edited sequence and channel is fetched first
                // because fill patterns hang off it. Nothing happens if that pattern is missing.
                ProjectPattern currentPattern = mProject.getPattern(mProject.getEditSequenceIndex(), mProject.getEditChannelIndex(), Project.FILL_MODE_NONE);
                if (currentPattern != null) {
                    // When the end fill is not being edited: if it is disabled, its settings
                    // dialog opens so the user can enable it first; if it is enabled, editing
                    // switches straight to it. When the end fill is already being edited, the tap
                    // goes back to the normal pattern.
                    if (mProject.getEditModeFillType() != Project.FILL_MODE_END) {
                        ProjectFillPattern projectFillPattern = currentPattern.getFillPattern(Project.FILL_MODE_END);
                        if (projectFillPattern != null) {
                            if (!projectFillPattern.isEnable()) {
                                PatternFillSettingsDialogFragment.Companion.newInstance(Project.FILL_MODE_END).show(getSupportFragmentManager(), "pattern_fill_settings_dialog_fragment");
                            } else {
                                //Directly edit the fill
                                BridgeProjectActivityEditPattern.setEditModeFillType(MainActivity.this, Project.FILL_MODE_END);
                            }
                        }
                    } else {
                        BridgeProjectActivityEditPattern.setEditModeFillType(MainActivity.this, Project.FILL_MODE_NONE);
                    }
                }
            }
        });
        // A long press always opens the end fill settings, whether or not the fill is enabled.
        mFillButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PatternFillSettingsDialogFragment.Companion.newInstance(Project.FILL_MODE_END).show(getSupportFragmentManager(), "pattern_fill_settings_dialog_fragment");
                return false;
            }
        });

        // Same logic as the fill button, applied to the break fill: a tap enables or enters the
        // break fill, or leaves it when it is already being edited.
        mFillBreakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the end fill, the break fill comes from the base pattern of the edited
                // sequence and channel.
                ProjectPattern currentPattern = mProject.getPattern(mProject.getEditSequenceIndex(), mProject.getEditChannelIndex(), Project.FILL_MODE_NONE);
                if (currentPattern != null) {
                    if (mProject.getEditModeFillType() != Project.FILL_MODE_BREAK) {
                        ProjectFillPattern fillBreakPattern = currentPattern.getFillPattern(Project.FILL_MODE_BREAK);
                        if (fillBreakPattern != null) {
                            if (!fillBreakPattern.isEnable()) {
                                PatternFillSettingsDialogFragment.Companion.newInstance(Project.FILL_MODE_BREAK).show(getSupportFragmentManager(), "pattern_fill_settings_dialog_fragment");
                            } else {
                                //Directly edit the fill
                                BridgeProjectActivityEditPattern.setEditModeFillType(MainActivity.this, Project.FILL_MODE_BREAK);
                            }
                        }
                    } else {
                        BridgeProjectActivityEditPattern.setEditModeFillType(MainActivity.this, Project.FILL_MODE_NONE);
                    }
                }
            }
        });
        mFillBreakButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PatternFillSettingsDialogFragment.Companion.newInstance(Project.FILL_MODE_BREAK).show(getSupportFragmentManager(), "pattern_fill_settings_dialog_fragment");
                return false;
            }
        });

        // The BPM overlay and the bottom toolbar are set up after every view field above has been
        // looked up.
        MainActivityLayoutUtils.INSTANCE.setupBpmOverlay(this, (ViewGroup) findViewById(R.id.bpmOverlay));

        MainActivityLayoutUtils.INSTANCE.setupBottomToolbar(this);

        // Matches the orientation choice made earlier: the simple flavour shows the simple
        // sequences list, the other flavour shows the pads.
        if (appType.equals("simple")) {
            FragmentUtils.showSequencesSimpleFragment(this);
        } else {
            FragmentUtils.showPadsFragment(this);
        }

        //AppRate
        AppRateUtils.Companion.showAppRate(this, 10, 10, 7, true);

        // The billing client is kept in a public field so other classes can reach it. It is
        // created last, after the UI is in place.
        mBillingClient = MainActivityInAppUtils.setupInApp(this);
    }

    @Override
    protected void onResumeFragments() {
        // Fragment commits become allowed again once fragments resume, undoing the false set in
        // onSaveInstanceState.
        mAllowFragmentCommit = true;
        super.onResumeFragments();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding happens on every start. The connection's onServiceConnected loads the project's
        // sound fonts, and onDestroy unbinds through the same helper.
        MainActivityFluidSynthUtils.bindFluidSynthService(this);
    }


    /**
     * Runs the action held back by onRequestPermissionsResult, opening the dialog or fragment that
     * needed storage access. Each request code maps to exactly one screen. The code is then reset
     * to -1 so the screen opens only once, and the MIDI device broadcast receiver is registered.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Save-mapping uses code 0, so this branch cannot fire when the field holds the idle value
        // -1.
        if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_SAVE_MIDI_MAPPING) {
            FragmentManager fm = getSupportFragmentManager();
            SaveMidiInputsMappingDialogFragment saveMidiInputsMappingDialogFragment = SaveMidiInputsMappingDialogFragment.Companion.newInstance();
            saveMidiInputsMappingDialogFragment.show(fm, "save_midi_mapping_dialog_fragment");
        }
        else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_LOAD_MIDI_MAPPING) {
            FragmentManager fm = getSupportFragmentManager();
            MidiInputsMappingsDialogFragment midiInputsMappingsDialogFragment = MidiInputsMappingsDialogFragment.Companion.newInstance();
            midiInputsMappingsDialogFragment.show(fm, "midi_inputs_mappings_dialog_fragment");
        }
        else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT) {
            FragmentUtils.showSelectSoundfontFragment(this);
        } else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECT) {
            FragmentUtils.showProjectsFragment(this);
        } else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_SAVE_PROJECT) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    android.R.anim.slide_in_left,
                    0,
                    android.R.anim.fade_in,
                    android.R.anim.slide_out_right);
            // The save fragment receives the current project path (null for an unsaved project)
            // and is added to the back stack, so Back returns to the previous screen.
            transaction.replace(R.id.fragment_container, SaveProjectFragment.Companion.newInstance(mCurrentProjectFilePath), "save_project_fragment").addToBackStack("save_project_fragment").commit();
        } else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_IMPORT_MIDI) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.fragment_container, ImportMidiFragment.Companion.newInstance(null), "import_midi_fragment").addToBackStack("import_midi_fragment").commit();
        } else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI_SELECT_FILE) {
            // The double-brace ArrayList holds a single allowed extension, here the MIDI one. The
            // same pattern is used below for OGG and WAV.
            FragmentUtils.showExportSelectFileDialogFragment(this, getString(R.string.select_midi_file), new ArrayList<String>() {
                                                                 {
                                                                     add(getString(R.string.extension_midi));
                                                                 }
                                                             }, -1
            );
        } else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG_SELECT_FILE) {
            FragmentUtils.showExportSelectFileDialogFragment(this, getString(R.string.select_ogg_file), new ArrayList<String>() {
                                                                 {
                                                                     add(getString(R.string.extension_ogg));
                                                                 }
                                                             }, -1
            );
        } else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI) {
            // The -1 argument is passed the same way to the MIDI, OGG and WAV export dialogs.
            FragmentUtils.showExportMidiDialogFragment(this, -1);
        } else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG) {
            FragmentUtils.showExportOggDialogFragment(this, -1);
        }
        else if(permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV) {
            FragmentUtils.showExportWavDialogFragment(this, -1);
        }
        else if(permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV_SELECT_FILE) {
            FragmentUtils.showExportSelectFileDialogFragment(this, getString(R.string.select_wav_file), new ArrayList<String>() {
                                                                 {
                                                                     add(getString(R.string.extension_wav));
                                                                 }
                                                             }, -1
            );
        }
        // Cleared here whether or not a branch matched, so an action from an earlier grant never
        // fires on a later resume.
        permissionRequestOnResumeAction = -1;

        //Register the broadcast receiver for the MidiDeviceService events
        if (mMidiDeviceServiceBroadcastReceiver != null) {
            // Listens for the "MidiDeviceServiceBroadcastAction" action, which
            // mMidiDeviceServiceBroadcastReceiver handles further down. onDestroy unregisters it.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("MidiDeviceServiceBroadcastAction");
            registerReceiver(mMidiDeviceServiceBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Builds a new MidiClock and installs the listener that does all playback work. The listener
     * first advances the calculator, then handles a sequence change, sends outgoing clock bytes,
     * the count-in beat, the metronome and the arpeggiator. Finally, when the count-in is over, it
     * plays each channel's pattern tick. View work inside it is always posted through
     * runOnUiThread.
     */
    public void setupMidiClock() {
        mMidiClock = new MidiClock(60.0F);
        mMidiClock.setOnClockListener(new MidiClock.ClockListener() {
            // Called once per clock event. Every step below reads counters from
            // mMidiClock.Calculator after nextClock() has advanced them, so the order of the
            // blocks matters: the sequence switch happens before the new sequence's first tick is
            // played.
            @Override
            public void OnClock(MidiClock m) {

                //Advance the clock calculator
                mMidiClock.Calculator.nextClock();

                //new sequence started
                if (mMidiClock.Calculator.getCanChangeSequence()) {
                    //Sequence ends
                    //Choose the next sequence to play
                    if (mPlayingMode == PLAYING_MODE_SONG) {
                        // Keeps the entry index inside the sequencer list if entries were removed
                        // while it pointed past the end: it falls back to the last entry, or to 0
                        // when the list is empty.
                        if (mSongModeSequencerSequenceIndex >= mProject.getSequencer().getSequencesCount()) {
                            if (mProject.getSequencer().getSequencesCount() > 0) {
                                mSongModeSequencerSequenceIndex = mProject.getSequencer().getSequencesCount() - 1;
                            } else {
                                mSongModeSequencerSequenceIndex = 0;
                            }
                        }
                        // Each sequence end counts one pass of the current entry. When the count
                        // reaches the entry's repeat value, the count resets and the next entry is
                        // selected, wrapping to the first after the last. For example, with
                        // entries A (repeat 2) and B (repeat 1), the order is A, A, B, A, A, B.
                        ProjectSequencerSequence sequencerSequence = mProject.getSequencer().getSequence(mSongModeSequencerSequenceIndex);
                        if (sequencerSequence != null) {
                            mSongModeRepeatCpt++;
                            if (mSongModeRepeatCpt >= sequencerSequence.getRepeat()) {
                                mSongModeRepeatCpt = 0;
                                if (mSongModeSequencerSequenceIndex < mProject.getSequencer().getSequences().size() - 1) {
                                    mSongModeSequencerSequenceIndex++;
                                } else {
                                    mSongModeSequencerSequenceIndex = 0;
                                }
                                sequencerSequence = mProject.getSequencer().getSequence(mSongModeSequencerSequenceIndex);
                                if (sequencerSequence != null) {
                                    int projectSequenceId = sequencerSequence.getSequenceId();
                                    int projectSequenceIndex = mProject.getSequenceIndex(projectSequenceId);
                                    // The sequencer entry stores a sequence id, so it is turned
                                    // into an index in the project's list before the playing
                                    // sequence is switched.
                                    BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(MainActivity.this, projectSequenceIndex);
                                } else {
                                    Log.d("Volcano", "Volcano MainActivity::OnClock repeat end not sequence found");
                                }
                                // Any fill from the previous entry ends once the song moves on.
                                mPlayingFillType = Project.FILL_MODE_NONE;
                            }
                        } else {
                            Log.d("Volcano", "Volcano MainActivity::OnClock repeat end sequencerSequence not found, mSongModeSequencerSequenceIndex: " + mSongModeSequencerSequenceIndex);
                        }
                    } else if (mPlayingMode == PLAYING_MODE_SEQUENCES) {
                        // A sequence queued while playing takes effect only here, at a sequence
                        // boundary, so sequences never switch mid-bar. The queue is emptied
                        // afterwards.
                        if (mSequencesModeNextSequenceIndex >= 0) {
                            BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(MainActivity.this, mSequencesModeNextSequenceIndex);
                            mSequencesModeNextSequenceIndex = -1;
                        }
                        //Handle end/break fill automatic stop
                        if (mPlayingFillType == Project.FILL_MODE_END || mPlayingFillType == Project.FILL_MODE_BREAK) {
                            BridgeProjectActivityPlayingMode.setPlayingFillType(MainActivity.this, Project.FILL_MODE_NONE);
                        }
                    }
                    // The list is rebuilt if it was never created. It keeps its old size
                    // otherwise, so it must already match the channel count when channels change.
                    if (mChannelsCurrentFills == null) {
                        mChannelsCurrentFills = new ArrayList<>(Arrays.asList(new Boolean[mProject.getChannelsCount()]));
                    }
                    // Clearing every flag at the boundary lets each channel send its note-reset
                    // controller again the first time it enters a fill in the new pass.
                    Collections.fill(mChannelsCurrentFills, Boolean.FALSE);

                    // These refreshes touch fragments and views, so they are posted to the UI
                    // thread. Each fragment is looked up by tag and skipped when it is not shown.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivityLayoutUtils.INSTANCE.refreshRepeatLayout(MainActivity.this, mSongModeSequencerSequenceIndex);

                            SequencesFragment sequencesFragment = (SequencesFragment) getSupportFragmentManager().findFragmentByTag(SequencesFragment.Companion.getTAG());
                            if (sequencesFragment != null) {
                                sequencesFragment.notifyDataSetChanged();
                            }

                            SequencesSimpleFragment simpleSequencesFragment = (SequencesSimpleFragment) getSupportFragmentManager().findFragmentByTag("sequences_simple_fragment");
                            if (simpleSequencesFragment != null) {
                                simpleSequencesFragment.refreshPlayingInfo();
                            }
                            SequencerFragment sequencerFragment = (SequencerFragment) getSupportFragmentManager().findFragmentByTag("sequencer_fragment");
                            if(sequencerFragment != null) {
                                sequencerFragment.refreshSelectedSequenceIndex();
                            }
                        }
                    });
                }
                // Outgoing clock bytes are sent only when this clock is not following an external
                // one and the project allows control events. Byte 250 (0xFA), which
                // receiveMidiMessage treats as a start, goes out once when the calculator asks for
                // it; byte 248 (0xF8), treated there as a clock tick, goes out on every event.
                if ((!mMidiClock.isSlaveStarted()) && (mProject.getSendMidiControlEvents())) {
                    if (mMidiClock.Calculator.getSendStartExpandedEvent()) {
                        MainActivityMidiSendUtils.sendExpandedEvent(MainActivity.this, 0L, 250, 15, 15, 0, 0);
                    }
                    MainActivityMidiSendUtils.sendExpandedEvent(MainActivity.this, 0L, 248, 15, 15, 0, 0);
                }

                //Start tempo beat
                if (mMidiClock.Calculator.StartTempo && mMidiClock.Calculator.BeatClockEventsIndex == 0) {
                    // While the calculator's StartTempo flag is set, a note is sent on channel
                    // index 9 at the start of each beat, as the count-in.
                    byte[] beatBuffer = MidiBufferTools.getNoteOnBuffer(31, 9, 127);
                    MainActivityMidiSendUtils.sendMidiMessage(MainActivity.this, beatBuffer, 0, beatBuffer.length, 0L, true, false, false);
                }

                //------------------------------------------------------------------------------------------------

                if (mProject.getMetronomeClick()) {
                    // The quantize click is sent on the first clock of each quantize step, and
                    // only when quantize is on. Metronome slot 3 is used on even steps and slot 4
                    // on odd ones: steps 0, 1, 2, 3 give slots 3, 4, 3, 4.
                    if (mMidiClock.Calculator.QuantizeClockEventsIndex == 0 && mProject.getQuantizeEnable()) {
                        //Metronome Quantize
                        int noteValue = mProject.getMetronome().getNoteValue(3);
                        int noteVelocity = mProject.getMetronome().getNoteVelocity(3);
                        if ((mMidiClock.Calculator.BarQuantizeIndex % 2) == 1) {
                            noteValue = mProject.getMetronome().getNoteValue(4);
                            noteVelocity = mProject.getMetronome().getNoteVelocity(4);
                        }
                        byte[] beatBuffer = MidiBufferTools.getNoteOnBuffer(noteValue, 9, noteVelocity);
                        MainActivityMidiSendUtils.sendMidiMessage(MainActivity.this, beatBuffer, 0, beatBuffer.length, 0L, true, false, false);
                    }

                    // On the first clock of each beat, slot 1 is played on even beats and slot 2
                    // on odd ones. On beat 0 of a bar, slot 0 is sent as well, so the downbeat
                    // sends two notes (slot 1 and slot 0).
                    if (mMidiClock.Calculator.BeatClockEventsIndex == 0) {
                        //Metronome Beat/Bar
                        int noteValue = mProject.getMetronome().getNoteValue(1);
                        int noteVelocity = mProject.getMetronome().getNoteVelocity(1);
                        if ((mMidiClock.Calculator.BarBeatIndex % 2) == 1) {
                            noteValue = mProject.getMetronome().getNoteValue(2);
                            noteVelocity = mProject.getMetronome().getNoteVelocity(2);
                        }
                        byte[] beatBuffer = MidiBufferTools.getNoteOnBuffer(noteValue, 9, noteVelocity);
                        MainActivityMidiSendUtils.sendMidiMessage(MainActivity.this, beatBuffer, 0, beatBuffer.length, 0L, true, false, false);
                        if (mMidiClock.Calculator.BarBeatIndex == 0) {
                            byte[] beatBuffer2 = MidiBufferTools.getNoteOnBuffer(mProject.getMetronome().getNoteValue(0), 9, mProject.getMetronome().getNoteVelocity(0));
                            MainActivityMidiSendUtils.sendMidiMessage(MainActivity.this, beatBuffer2, 0, beatBuffer2.length, 0L, true, false, false);
                        }
                    }
                }

                //------------------------------------------------------------------------------------------------


                if (mMidiClock.Calculator.QuantizeClockEventsIndex == 0) {
                    //Send previous noteOff to stop playing previous note
                    if (mMidiClock.Calculator.ArpeggiatorLastNote >= 0) {
                        // The previous arpeggiator note is stopped before the next one starts, so
                        // only one arpeggiated note sounds at a time. -1 means no note is
                        // sounding.
                        MainActivityMidiSendUtils.sendMidiNoteOffMessage(MainActivity.this, mMidiClock.Calculator.ArpeggiatorLastNote, mMidiClock.Calculator.ArpeggiatorLastNoteChannel, false, true);
                        mMidiClock.Calculator.ArpeggiatorLastNote = -1;
                    }
                    //Play next note
                    if (mMidiClock.Calculator.ArpeggiatorPlayingNotes.size() > 0) {
                        // The note index walks through the held notes and wraps around. Each time
                        // it wraps to 0, the octave steps up and wraps at the project's octave
                        // count. With 3 held notes and 2 octaves, the steps are: index 1 and 2 at
                        // octave 0, then index 0 at octave 1, then index 1 and 2 at octave 1, then
                        // index 0 at octave 0 again.
                        int playingNotesCount = mMidiClock.Calculator.ArpeggiatorPlayingNotes.size();
                        mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex++;
                        mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex = mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex % playingNotesCount;
                        if (mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex == 0) {
                            mMidiClock.Calculator.ArpeggiatorOctave++;
                            mMidiClock.Calculator.ArpeggiatorOctave = mMidiClock.Calculator.ArpeggiatorOctave % mProject.getArpeggiatorOctaves();
                        }
                        mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex = mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex % playingNotesCount;
                        int channel = mMidiClock.Calculator.ArpeggiatorPlayingNotes.get(mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex).getChannel();
                        int note = mMidiClock.Calculator.ArpeggiatorPlayingNotes.get(mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex).getNote();
                        int velocity = mMidiClock.Calculator.ArpeggiatorPlayingNotes.get(mMidiClock.Calculator.ArpeggiatorCurrentNoteIndex).getVelocity();
                        // Each octave step adds 12 semitones: note 60 at octave 1 becomes 72. The
                        // note and channel sent are stored so that the next quantize step can turn
                        // the note off.
                        note = note + (mMidiClock.Calculator.ArpeggiatorOctave * 12);
                        MainActivityMidiSendUtils.sendMidiNoteOnMessage(MainActivity.this, note, channel, velocity, false, false, true);
                        mMidiClock.Calculator.ArpeggiatorLastNote = note;
                        mMidiClock.Calculator.ArpeggiatorLastNoteChannel = channel;
                    }
                }

                //------------------------------------------------------------------------------------------------

                if (!mMidiClock.Calculator.StartTempo) {
                    // Pattern playback and beat display are skipped while the count-in runs. The
                    // playing sequence is fetched on every clock event so that a switch made at
                    // the boundary above is used straight away.
                    ProjectSequence sequence = mProject.getSequence(mPlayingSequenceIndex);

                    //Bpm Beats Bar View Notify
                    if (mMidiClock.Calculator.BeatClockEventsIndex == 0) {
                        // The beat display is redrawn only on the first clock of each beat, to
                        // keep UI posts down.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivityLayoutUtils.INSTANCE.refreshBeatsLayout(MainActivity.this, mMidiClock, mMidiClock.Calculator.SequenceBeatIndex, mBeatsMainLayout, mBeatsTextView, mBarTextView);
                            }
                        });
                    }

                    //Re-Init fills
                    if (mMidiClock.Calculator.SequenceClockEventsIndex == 0) {
                        // In song mode the fill is decided again at the first tick of every pass,
                        // from the current entry and mSongModeRepeatCpt. This replaces whatever
                        // fill the previous pass used.
                        if (mPlayingMode == PLAYING_MODE_SONG) {
                            //New sequencer sequence => reset fill type
                            mPlayingFillType = Project.FILL_MODE_NONE;

                            ProjectSequencerSequence sequencerSequence = mProject.getSequencer().getSequence(mSongModeSequencerSequenceIndex);
                            //Enable Fill Break if any fill is programmed to start at this repeat info iteration
                            if (sequencerSequence != null) {
                                // A break fill is enabled when this pass number is listed in the
                                // entry's break passes.
                                if (sequencerSequence.containsFillBreakNumber(mSongModeRepeatCpt)) {
                                    //Enable only break fill if fill break is programmed at this repeat info iteration
                                    mPlayingFillType = Project.FILL_MODE_BREAK;
                                }
                                //Enable Fill End if repeat info reach the last iteration
                                //And the main fill mode is programmed for this sequencer sequence
                                if (sequencerSequence.getFill() && mSongModeRepeatCpt == sequencerSequence.getRepeat() - 1) {
                                    // An end fill is enabled on the last pass of an entry whose
                                    // fill option is on. With repeat 4, the passes are 0 to 3 and
                                    // the end fill plays on pass 3. Because this check comes
                                    // second, it overrides a break fill listed for the same pass.
                                    mPlayingFillType = Project.FILL_MODE_END;
                                }
                            }
                        }
                    }
                    if (sequence != null) {
                        // Channel indexes come from the sequence's pattern count. For each index
                        // the project channel and the base pattern are looked up, and a missing
                        // pattern only logs.
                        for (int channelIndex = 0; channelIndex < sequence.getPatternsCount(); channelIndex++) {

                            ProjectChannel channel = mProject.getChannel(channelIndex);
                            ProjectPattern pattern = mProject.getPattern(mPlayingSequenceIndex, channelIndex, Project.FILL_MODE_NONE);

                            //Enable fill at the defined Start In Ticks
                            if (mPlayingFillType != Project.FILL_MODE_NONE && pattern != null) {
                                // At most one flag can become true, because mPlayingFillType holds
                                // a single value. A flag is set only when that fill is enabled on
                                // the pattern.
                                boolean enableFillBreak = false;
                                boolean enableFillEnd = false;

                                if (mPlayingFillType == Project.FILL_MODE_END) {
                                    ProjectFillPattern fillEndPattern = pattern.getFillPattern(Project.FILL_MODE_END);
                                    if (fillEndPattern != null && fillEndPattern.isEnable()) {
                                        // A fill starts at its StartInTicks position in the
                                        // sequence and stays on until the pass ends. With
                                        // StartInTicks 72, ticks 0 to 71 play the base pattern and
                                        // tick 72 onward play the fill.
                                        if (mMidiClock.Calculator.SequenceClockEventsIndex >= fillEndPattern.getStartInTicks()) {
                                            enableFillEnd = true;
                                        }
                                    }
                                }
                                if (mPlayingFillType == Project.FILL_MODE_BREAK) {
                                    ProjectFillPattern fillBreakPattern = pattern.getFillPattern(Project.FILL_MODE_BREAK);
                                    if (fillBreakPattern != null && fillBreakPattern.isEnable()) {
                                        if (mMidiClock.Calculator.SequenceClockEventsIndex >= fillBreakPattern.getStartInTicks()) {
                                            enableFillBreak = true;
                                        }
                                    }
                                }

                                if (enableFillEnd) {
                                    pattern = mProject.getPattern(mPlayingSequenceIndex, channelIndex, Project.FILL_MODE_END);
                                    // Controller 123, value 0, is sent once when the channel
                                    // enters the fill, so notes left hanging from the base pattern
                                    // are cut. Channels whose type is 1 are skipped.
                                    if (!mChannelsCurrentFills.get(channelIndex)) {
                                        mChannelsCurrentFills.set(channelIndex, true);
                                        if (channel != null && channel.getType() != 1) {
                                            MainActivityMidiSendUtils.sendMidiControllerMessage(MainActivity.this, channelIndex, 123, 0, false);
                                        }
                                    }
                                } else if (enableFillBreak) {
                                    // Same switch and one-time controller 123 as the end fill,
                                    // using the break pattern.
                                    pattern = mProject.getPattern(mPlayingSequenceIndex, channelIndex, Project.FILL_MODE_BREAK);
                                    if (!mChannelsCurrentFills.get(channelIndex)) {
                                        mChannelsCurrentFills.set(channelIndex, true);
                                        if (channel != null && channel.getType() != 1) {
                                            MainActivityMidiSendUtils.sendMidiControllerMessage(MainActivity.this, channelIndex, 123, 0, false);
                                        }
                                    }
                                }
                            }

                            //Send/write midi event.
                            if (pattern != null) {
                                //Check that the pattern has a reference pattern
                                if (pattern.getReferencePatternId() >= 0) {
                                    // A pattern with a reference id of 0 or more plays the ticks
                                    // of the referenced pattern. If that pattern cannot be found,
                                    // the pattern's own ticks are used.
                                    ProjectPattern referencePattern = mProject.getPatternById(pattern.getReferencePatternId());
                                    if (referencePattern != null) {
                                        pattern = referencePattern;
                                    }
                                }
                                // A clock index past the pattern's tick list only logs, so a
                                // pattern shorter than the sequence is silent for the remaining
                                // ticks.
                                if (mMidiClock.Calculator.SequenceClockEventsIndex >= 0 && mMidiClock.Calculator.SequenceClockEventsIndex < pattern.getTicks().size()) {

                                    ProjectPatternTick clockTick = pattern.getTick(mMidiClock.Calculator.SequenceClockEventsIndex);
                                    if (clockTick != null) {

                                        // Note-offs are sent before note-ons, so a note that ends
                                        // and starts again on the same tick is not cut by its own
                                        // note-off.
                                        List<ProjectNoteOff> projectNotesOffEvents = clockTick.getNotesOffEvents();
                                        if (projectNotesOffEvents != null) {
                                            for (int projectNoteOffIndex = 0; projectNoteOffIndex < projectNotesOffEvents.size(); projectNoteOffIndex++) {
                                                ProjectNoteOff projectNoteOff = projectNotesOffEvents.get(projectNoteOffIndex);
                                                MainActivityMidiSendUtils.sendMidiNoteOffMessage(MainActivity.this, projectNoteOff.getNoteValue(), channelIndex, false, false);
                                            }
                                        }

                                        // Muting suppresses only note-ons. Note-offs and
                                        // controller events are still sent, so notes started
                                        // before the mute still end.
                                        if (channel != null && !channel.getMute()) {
                                            List<ProjectNoteOn> projectNotesOnEvents = clockTick.getNotesOnEvents();
                                            if (projectNotesOnEvents != null) {
                                                for (int projectNoteOnIndex = 0; projectNoteOnIndex < projectNotesOnEvents.size(); projectNoteOnIndex++) {
                                                    ProjectNoteOn projectNoteOn = projectNotesOnEvents.get(projectNoteOnIndex);
                                                    MainActivityMidiSendUtils.sendMidiNoteOnMessage(MainActivity.this, projectNoteOn.getNoteValue(), channelIndex, projectNoteOn.getVelocity(), false, false, false);
                                                }
                                            }
                                        }
                                        // Controller events stored on the tick go to the same
                                        // channel index as the pattern.
                                        List<ProjectCc> projectCcEvents = clockTick.getCcEvents();
                                        if (projectCcEvents != null) {
                                            for (int projectCcIndex = 0; projectCcIndex < projectCcEvents.size(); projectCcIndex++) {
                                                ProjectCc projectCc = projectCcEvents.get(projectCcIndex);
                                                MainActivityMidiSendUtils.sendMidiControllerMessage(MainActivity.this, channelIndex, projectCc.getType(), projectCc.getValue(), false);
                                            }
                                        }

                                    } else {
                                        Log.e("Volcano", "Volcano MainActivity::OnClock clockTick is null");
                                    }
                                } else {
                                    Log.d("Volcano", "Volcano MainActivity::OnClock invalid sequenceClockIndex SequenceClockEventsIndex: " + mMidiClock.Calculator.SequenceClockEventsIndex + ", pattern #ticks: " + pattern.getTicks().size());
                                }
                            } else {
                                Log.d("Volcano", "Volcano MainActivity::OnClock pattern is null seq=" + mPlayingSequenceIndex + " channelIndex=" + channelIndex);
                            }

                        }
                    }

                    //Refresh the tick position every 6 clock events
                    if (mMidiClock.Calculator.SequenceClockEventsIndex % 6 == 0) {
                        // Tick position views are refreshed only when the sequence clock index is
                        // a multiple of 6, for example at 0, 6, 12, to limit UI posts.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PatternFragment patternFragment = (PatternFragment) getSupportFragmentManager().findFragmentByTag("pattern_fragment");
                                if (patternFragment != null) {
                                    patternFragment.refreshTickLayoutPosition(mMidiClock.Calculator.SequenceClockEventsIndex);
                                }

                                SequenceChordsFragment sequenceChordsFragment = (SequenceChordsFragment) getSupportFragmentManager().findFragmentByTag("sequence_chords_fragment");
                                if (sequenceChordsFragment != null) {
                                    sequenceChordsFragment.refreshTickLayoutPosition(mMidiClock.Calculator.SequenceClockEventsIndex);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Stops the clock without sending a stop byte or note-offs. Used from onDestroy, unlike
     * stopClock.
     */
    public void releaseClock() {
        if (mMidiClock.isRunning()) {
            mMidiClock.stop();
        }
    }

    /**
     * Does nothing if the clock is already running. A playing index past the end of the sequence
     * list is reset to 0, and the clock starts only if that sequence exists. The repeat layout is
     * refreshed on the UI thread either way, so the method can be called from a non-UI thread, as
     * controller 117 does.
     */
    public void startClock(boolean sendStartEvents) {
        if (!mMidiClock.isRunning()) {
            //Check if sequence is present
            if (mPlayingSequenceIndex >= mProject.getSequencesCount()) {
                BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(MainActivity.this, 0);
            }
            //Get sequence to play
            if (mProject.getSequence(mPlayingSequenceIndex) != null) {
                // The BPM comes from the project. sendStartEvents is false for starts triggered by
                // incoming MIDI controllers and true for the notification "play" action.
                mMidiClock.start(mProject.getBpm(), sendStartEvents);
            } else {
                Log.d("Volcano", "Volcano MainActivity::startClock sequence[" + mPlayingSequenceIndex + "] is null mPlayingSequenceIndex=" + mPlayingSequenceIndex);
            }

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivityLayoutUtils.INSTANCE.refreshRepeatLayout(MainActivity.this, mSongModeSequencerSequenceIndex);
                }
            });
        }
    }

    /**
     * Does nothing unless the clock runs. It sends byte 252 (0xFC, which receiveMidiMessage reads
     * as a stop) before stopping the clock, resets the song to its first entry, drops any queued
     * sequence and sends all notes off. It then updates views directly, so callers off the UI
     * thread must wrap the call, as the controller 116 branch does.
     */
    public void stopClock() {
        if (mMidiClock.isRunning()) {
            // The trailing arguments are passed to the send helper exactly as written.
            MainActivityMidiSendUtils.sendExpandedEvent(MainActivity.this, 0L, 252, 15, 15, 159, 76);
            mMidiClock.stop();

            mSongModeRepeatCpt = 0;
            if (mPlayingMode == PLAYING_MODE_SONG) {
                if (mProject.getSequencer().getSequencesCount() > 0) {
                    mSongModeSequencerSequenceIndex = 0;
                    // The first sequencer entry's sequence id is turned into a project index, so
                    // the next start plays the song from its first sequence.
                    ProjectSequencerSequence sequencerSequence = mProject.getSequencer().getSequence(mSongModeSequencerSequenceIndex);
                    if (sequencerSequence != null) {
                        int projectSequenceId = sequencerSequence.getSequenceId();
                        int projectSequenceIndex = mProject.getSequenceIndex(projectSequenceId);
                        BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(MainActivity.this, projectSequenceIndex);
                    }
                }
            }
            mSequencesModeNextSequenceIndex = -1;

            MainActivityMidiSendUtils.sendAllNotesOff(this, "MainActivity::stopClock");

            //Redraw bpm/beats layout
            MainActivityLayoutUtils.INSTANCE.refreshBeatsLayout(MainActivity.this, mMidiClock, -1, mBeatsMainLayout, mBeatsTextView, mBarTextView);

            SequencerFragment sequencerFragment = (SequencerFragment) getSupportFragmentManager().findFragmentByTag("sequencer_fragment");
            if(sequencerFragment != null) {
                sequencerFragment.refreshSelectedSequenceIndex();
            }

            //Redraw repeat layout
            MainActivityLayoutUtils.INSTANCE.refreshRepeatLayout(MainActivity.this, mSongModeSequencerSequenceIndex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Marks fragment commits as unsafe from here until onResumeFragments.
        mAllowFragmentCommit = false;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Auto-saves after super.onPause(). A failed save is only logged, so the user is not told.
        Log.d( "Volcano" , "Volcano MainActivity::onPause" );

        super.onPause();
        if (!BridgeProjectActivity.autoSaveCurrentProject(this)) {
            Log.d( "Volcano" , "Volcano MainActivity::onPause failed auto save current project" );
        }

        Log.d( "Volcano" , "Volcano MainActivity::onPause end" );
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases in reverse of setup: the MIDI listener is detached and the connector unbound (under
     * the same API and feature check as the bind), FluidSynth is unbound, the device receiver is
     * unregistered and the clock is stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //MIDI CONNECTOR
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI))) {
            if (mMidiConnectorService != null) {
                // The listener is cleared before unbinding so the service does not call into an
                // activity that is being destroyed.
                mMidiConnectorService.setListener(null);
            }
            unbindService(mMidiConnectorServiceConnection);
        }

        //FLUIDSYNTH
        MainActivityFluidSynthUtils.unbindFluidSynthService(this);

        unregisterReceiver(mMidiDeviceServiceBroadcastReceiver);

        releaseClock();
    }

    /**
     * Only the simple sequences fragment rebuilds its layout, for instance after rotation in the
     * simple flavour.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SequencesSimpleFragment sequencesSimpleFragment = ((SequencesSimpleFragment) getSupportFragmentManager().findFragmentByTag("sequences_simple_fragment"));
        if (sequencesSimpleFragment != null) {
            sequencesSimpleFragment.initSequencesLayout();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button pops the back stack first. Only when the stack is empty does it
        // open or close the drawer.
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the drawer first, then pops fragments. Only on the root screen does it quit,
     * with a confirmation unless the user turned that off.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (fragmentManager.getBackStackEntryCount() == 0) {
            // Confirmation defaults to on. Ticking the remember box stores false, so later Back
            // presses on the root screen call finish() at once.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_quit_confirm), true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.quit_confirm_message));
                View view = View.inflate(this, R.layout.dialog_quit_confirm, null);
                final CheckBox rememberCheckBox = (CheckBox) view.findViewById(R.id.rememberCheckBox);
                builder.setView(view);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.quit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The builder's Quit button and the layout's own OK button below
                                // do the same thing: store the remember choice, dismiss, then
                                // finish.
                                if (rememberCheckBox.isChecked()) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                    editor.putBoolean(getString(R.string.prefs_quit_confirm), false);
                                    editor.apply();
                                }
                                dialog.dismiss();
                                MainActivity.this.finish();
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                // The dialog is created before the layout buttons are wired because their
                // listeners need this reference to dismiss it.
                final AlertDialog dialog = builder.create();
                Button okButton = (Button) view.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rememberCheckBox.isChecked()) {

                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                            editor.putBoolean(getString(R.string.prefs_quit_confirm), false);
                            editor.apply();
                        }
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                });
                Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /////////////////////////////////////////////////////////////
    // FLUIDSYNTH EVENTS ////////////////////////////////////////
    /////////////////////////////////////

    private final ServiceConnection mFluidSynthServiceConnection = new ServiceConnection() {
        // Keeps the service reference and installs the sound font listener before loading starts,
        // so onLoaded and onError are not missed for the fonts loaded here.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("Volcano", "Volcano MainActivity::mFluidSynthServiceConnection::onServiceConnected");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            FluidSynthService.LocalBinder binder = (FluidSynthService.LocalBinder) service;
            mFluidSynthService = binder.getService();
            mFluidSynthServiceBound = true;
            mFluidSynthService.setOnLoadSoundFontListener(mFluidSynthServiceListener);

            // Sound fonts are loaded only when the app's external files directory exists.
            // Otherwise the user gets a toast and Crashlytics records a non-fatal report.
            if (MainActivity.this.getExternalFilesDir(null) != null) {
                BridgeProjectActivity.loadProjectSoundFonts(MainActivity.this, mFluidSynthServiceBound, mFluidSynthService, mProject);
            } else {
                Toast.makeText(MainActivity.this, " App external storage not found...", Toast.LENGTH_LONG).show();
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.log("W/TAG: MainActivity::FluidSynthServiceConnection::onServiceConnected App external files dir not exists");
                FirebaseCrashlytics.getInstance().recordException(new Throwable("App external files dir not exists"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. mFluidSynthService keeps its last reference.
            mFluidSynthServiceBound = false;
        }
    };



    // SoundFont callback listener
    private final FluidSynthService.OnLoadSoundFontListener mFluidSynthServiceListener = new FluidSynthService.OnLoadSoundFontListener() {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onLoaded() {
            // The loading counter goes down once per finished font and never below 0, so extra
            // callbacks cannot make it negative.
            if (mFluidSynthServiceLoadingSoundFont > 0) {
                mFluidSynthServiceLoadingSoundFont--;
            }

            //Init Gain to default value
            int gainPcent = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt(getString(R.string.prefs_local_synth_gain_percentage), MainActivity.this.getResources().getInteger(R.integer.soundfont_default_gain_percent));
            // The preference holds a percentage, with a resource default. 80 gives a gain of 0.8f.
            mFluidSynthService.setGain(gainPcent / 100f);

            //Refresh channels spinner program names
            if (mProject.useSoundFontProgramNames()) {
                // Channel names are refreshed only when the project shows program names from the
                // sound font, since loading a font can change them.
                MainActivityLayoutUtils.INSTANCE.refreshChannelsSpinner(MainActivity.this, mChannelSpinner, false, false);
            }

            // Project settings are sent again after each load, because the newly loaded font does
            // not have them.
            BridgeProjectActivity.sendProjectSettings(MainActivity.this, "MainActivity::mFluidSynthServiceListener::onLoaded");

            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.soundfont_loaded), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError() {
            // A failed load still lowers the counter, so the count of loading fonts can return to
            // 0.
            if (mFluidSynthServiceLoadingSoundFont > 0) {
                mFluidSynthServiceLoadingSoundFont--;
            }
            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.soundfont_not_loaded), Toast.LENGTH_LONG).show();
        }
    };


    //MidiDeviceService events listener / callback
    BroadcastReceiver mMidiDeviceServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extra = intent.getExtras();
            if (extra != null) {
                // Action id 0 means a new output device. The project's MIDI settings are sent
                // again so the new device starts in the project's state. Other ids are ignored.
                int broadcastActionId = extra.getInt("BroadcastActionId");
                //New output device
                if (broadcastActionId == 0) {
                    BridgeProjectActivity.sendProjectMidiSettings(MainActivity.this, "MainActivity::mMidiDeviceServiceBroadcastReceiver::onReceive BROADCAST_ACTION_ID_NEW_OUTPUT_DEVICE");
                }
            }
        }
    };

    //MIDI connector events listener
    private MidiConnectorService.MidiConnectorListener mMidiConnectorServiceListener =
            new MidiConnectorService.MidiConnectorListener() {

                // Only a successful input connection passes true to midiConnectorServiceChanged.
                // Output connections, failures and device changes pass false.
                public void onInputPortConnected(MidiPortWrapper port) {
                    MainActivityMidiConnectorUtils.midiConnectorServiceChanged(MainActivity.this, true);
                }

                public void onInputPortConnectionFailed(MidiPortWrapper port) {
                    Toast.makeText(MainActivity.this,
                            "input port not connected: " + port.toString(), Toast.LENGTH_SHORT).show();
                    MainActivityMidiConnectorUtils.midiConnectorServiceChanged(MainActivity.this, false);
                }

                public void onOutputPortConnected(MidiPortWrapper port) {
                    MainActivityMidiConnectorUtils.midiConnectorServiceChanged(MainActivity.this, false);
                }

                public void onOutputPortConnectionFailed(MidiPortWrapper port) {
                    Toast.makeText(MainActivity.this,
                            "output port not connected: " + port.toString(), Toast.LENGTH_SHORT).show();
                    MainActivityMidiConnectorUtils.midiConnectorServiceChanged(MainActivity.this, false);
                }

                public void onDeviceOpenFailed(MidiDeviceInfo device) {
                    Toast.makeText(MainActivity.this,
                            "device not opened: " + device.toString(), Toast.LENGTH_SHORT).show();
                }

                public void onDeviceAdded(MidiDeviceInfo device) {

                    // The snackbar is anchored to the fragment container. Its text is forced to
                    // white, and its Manage action opens the MIDI connections screen.
                    final Snackbar snackBar = Snackbar.make(findViewById(R.id.fragment_container),
                            getString(R.string.midi_device_added), Snackbar.LENGTH_LONG);
                    // The explicit 5000 ms duration replaces LENGTH_LONG.
                    snackBar.setDuration(5000);
                    TextView textView = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackBar.setAction(getString(R.string.manage), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentUtils.showMidiConnectionsFragment(MainActivity.this);
                            snackBar.dismiss();
                        }
                    }).show();

                    // Port auto-connection runs after the change notice, so a new device is
                    // connected without opening the connections screen.
                    MainActivityMidiConnectorUtils.midiConnectorServiceChanged(MainActivity.this, false);
                    MainActivityMidiConnectorUtils.autoConnectMidiPorts(MainActivity.this);
                }

                public void onDeviceRemoved(MidiDeviceInfo device) {
                    String deviceName = "";
                    // The device name is read and the toast shown only on API 23 (M) and above. On
                    // older versions the removal only updates the connector state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        deviceName = device.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                        Toast.makeText(MainActivity.this,
                                getString(R.string.midi_device_removed, deviceName), Toast.LENGTH_SHORT).show();
                    }
                    MainActivityMidiConnectorUtils.midiConnectorServiceChanged(MainActivity.this, false);
                }

                // Bytes from the MIDI connector arrive as raw messages without a delta-time, but
                // MidiEvent.parseEvent expects a variable-length delta first. When the message
                // starts at offset 0, a zero byte is put in front of it, so the parser reads a
                // delta of 0 and the status byte lands at offset 1. For example, the three bytes
                // 0x90 0x3C 0x64 become 0x00 0x90 0x3C 0x64, with offset set to 1. When offset is
                // above 0, the message bytes are copied the same way after a zero byte, and offset
                // is also set to 1.
                public void onSend(byte[] data, int offset, int count, long timestamp) {

                    byte[] bytes;
                    if (offset == 0) {
                        //Prepend an empty delta-time byte for the event parser
                        bytes = new byte[data.length + 1];
                        System.arraycopy(data, 0, bytes, 1, data.length);
                        offset = 1;
                    } else {
                        // The copy keeps later rewrites of bytes from touching the caller's
                        // buffer.
                        bytes = new byte[count + 1];
                        System.arraycopy(data, offset, bytes, 1, count);
                        offset = 1;
                    }

                    //Display midi event in the log view of the midi mapping learn view
                    final byte[] displayBytes = bytes;
                    // The learn view gets the bytes before any channel override or controller
                    // mapping, so it shows what the device actually sent.
                    final int displayOffset = offset;
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MidiMappingDialogFragment midiMappingDialogFragment = (MidiMappingDialogFragment) getSupportFragmentManager().findFragmentByTag("midi_mapping_dialog_fragment");
                            if (midiMappingDialogFragment != null) {
                                midiMappingDialogFragment.refreshMidiEventTextView(displayBytes, displayOffset, count, timestamp);
                            }
                        }
                    });

                    // Kept outside the try block so receiveMidiMessage receives it. Controllers
                    // 108 and 109 use its sequence index to override the value-based choice.
                    ProjectMidiInputsMapping.ProjectMidiControllerMapping controllerMapping = null;
                    // Tracks the length of the message in bytes, which changes when the event is
                    // re-encoded below.
                    int eventCount = count;
                    try {
                        ByteArrayInputStream midiInBuffer = new ByteArrayInputStream(bytes);

                        //Parse midi event
                        VariableLengthInt variableLengthInt = new VariableLengthInt(midiInBuffer);
                        long ticks = 0;
                        ticks += variableLengthInt.getValue();

                        // The first getValue() result is used both as ticks and as the delta. Both
                        // are 0 for the zero byte placed in front in onSend.
                        MidiEvent midiEvent = MidiEvent.parseEvent(ticks, variableLengthInt.getValue(), midiInBuffer);
                        if (midiEvent != null) {
                            //Override midi input channel to edit channel (except percussion channel)
                            if (mProject.getMapMidiChannelInputsToEditChannel() && midiEvent instanceof ChannelEvent) {
                                ChannelEvent channelEvent = (ChannelEvent) midiEvent;
                                // When the option is on, every channel event is moved to the
                                // edited channel, except events on channel index 9. A note on
                                // channel 3 while channel 5 is edited becomes a note on channel 5.
                                ChannelEvent channelEvent1 = new ChannelEvent(ticks, channelEvent.getType(), (channelEvent.getChannel() == 9) ? channelEvent.getChannel() : mProject.getEditChannelIndex(), channelEvent.getValue1(), channelEvent.getValue2());

                                // The rebuilt event replaces bytes, offset and eventCount, so
                                // everything after this point sees the remapped message.
                                MidiTools.Buffer eventBytesBuffer = MidiTools.getEventBytesBuffer(channelEvent1);
                                bytes = eventBytesBuffer.getBuffer();
                                offset = eventBytesBuffer.getOffset();
                                eventCount = eventBytesBuffer.getSize();
                            }

                            //If the input controller needs a controller mapping we send another event on a customized channel/controllerType/controllerToggle(0->127) to the app
                            if (midiEvent instanceof Controller) {
                                Controller controllerEvent = (Controller) midiEvent;

                                // Mappings are looked up by the incoming controller number. With
                                // no mapping, all three overrides keep their "unchanged" values
                                // and the original event goes through.
                                controllerMapping = mProject.getMidiInputsMapping().getControllersMapping(controllerEvent.getControllerType());
                                int newControllerType = -1;
                                int newChannel = -1;
                                boolean newToggle = false;
                                if (controllerMapping != null) {
                                    newControllerType = controllerMapping.getType();
                                    newChannel = controllerMapping.getChannel();
                                    newToggle = controllerMapping.getToggle();
                                }

                                //Controller with mapping calculated values
                                if ((newControllerType >= 0) || (newChannel >= 0) || (newToggle)) {
                                    // A toggle mapping turns a value of 0 into 127, so a button
                                    // that sends 127 on press and 0 on release gives two 127s. The
                                    // app controllers that act on any value above 0 then fire on
                                    // both.
                                    int mappedControlValue = controllerEvent.getValue();
                                    if (newToggle && (mappedControlValue == 0)) {
                                        mappedControlValue = 127;
                                    }
                                    // Any override left at -1 keeps the incoming channel or
                                    // controller number. A mapping that only changes the channel
                                    // keeps the controller number.
                                    Controller mappedControllerEvent = new Controller(ticks,
                                            (newChannel >= 0) ? newChannel : controllerEvent.getChannel(),
                                            (newControllerType >= 0) ? newControllerType : controllerEvent.getControllerType(),
                                            mappedControlValue);

                                    MidiTools.Buffer eventBytesBuffer = MidiTools.getEventBytesBuffer(mappedControllerEvent);
                                    bytes = eventBytesBuffer.getBuffer();
                                    offset = eventBytesBuffer.getOffset();
                                    eventCount = eventBytesBuffer.getSize();
                                }
                            }
                        } else {
                            // An unparsed message still goes to receiveMidiMessage below, which
                            // logs it again and forwards its bytes as they are.
                            Log.d("Volcano", "Volcano MainActivity::onSend midiEvent is NULL bytesLength=" + data.length + ", offset=" + offset + ", count=" + count);
                        }
                    } catch (IOException e) {
                        Log.d("Volcano", "Volcano MainActivity::onSend ERROR bytesLength=" + data.length + ", offset=" + offset + ", count=" + eventCount);
                        e.printStackTrace();
                    }

                    // A clone is passed so the receiver cannot change the bytes that the viewer
                    // runnable below displays.
                    receiveMidiMessage((byte[]) bytes.clone(), offset, eventCount, timestamp, controllerMapping);

                    // The inputs viewer shows the message after channel override and controller
                    // mapping. The copy is made before posting, since bytes may be reassigned
                    // after this line.
                    final byte[] bytes2 = (byte[]) bytes.clone();
                    final int offset2 = offset;
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MidiInputsViewerDialogFragment midiInputsViewerDialogFragment = (MidiInputsViewerDialogFragment) getSupportFragmentManager().findFragmentByTag(MidiInputsViewerDialogFragment.TAG);
                            if (midiInputsViewerDialogFragment != null) {
                                midiInputsViewerDialogFragment.addEvent(bytes2, offset2, count, timestamp);
                            }
                        }
                    });
                }
            };

    private ServiceConnection mMidiConnectorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The connector is used only on API 23 (M) and above with the MIDI system feature.
            // Elsewhere the binding completes but no listener is installed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MainActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                MidiConnectorService.LocalBinder binder = (MidiConnectorService.LocalBinder) rawBinder;
                mMidiConnectorService = binder.getService();
                // The listener goes in before auto-connecting, so connection results from the
                // auto-connect reach this activity.
                mMidiConnectorService.setListener(mMidiConnectorServiceListener);
                MainActivityMidiConnectorUtils.autoConnectMidiPorts(MainActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so getMidiConnectorService returns null and onDestroy skips clearing the
            // listener.
            mMidiConnectorService = null;
        }
    };

    /**
     * Maps notification actions to the transport: "stop" calls stopClock and "play" calls
     * startClock with start events. Any other value is ignored, and exceptions are only printed.
     */
    BroadcastReceiver mNotificationActionsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extra = intent.getExtras();
            if (extra != null) {
                final Object actionTypeObject = extra.get("actionType");
                if (actionTypeObject != null) {
                    try {
                        final String actionType = actionTypeObject.toString();
                        if (actionType.equals("stop")) {
                            stopClock();
                        } else if (actionType.equals("play")) {
                            startClock(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Decides where a parsed input event goes. For channel events it narrows the local synth and
     * connector flags per channel and per project, and turns app controller numbers into actions
     * posted to the UI thread. For ExpandedEvent it steers the clock in slave mode. At the end it
     * sends live notes to the arpeggiator when enabled, and forwards everything else to the send
     * helper with the flags computed here.
     */
    private void receiveMidiMessage(byte[] bytes, int offset, int numBytes, long timestamp, ProjectMidiInputsMapping.ProjectMidiControllerMapping controllerMapping) {
        //Override user settings
        boolean localSynthEnable = mLocalSynthEnable;
        // Both flags start true. Only note events and expanded events change sendToMidiConnector,
        // so program changes and controllers always reach the connector.
        boolean sendToMidiConnector = true;
        boolean notifyMidiConnectionsFragment = true;

        //Parse midi event
        try {
            ByteArrayInputStream midiInBuffer = new ByteArrayInputStream(bytes);

            // The buffer starts with the zero delta byte placed in front by onSend, or one
            // produced by the re-encoded event, so the parser reads a delta before the status
            // byte.
            VariableLengthInt variableLengthInt = new VariableLengthInt(midiInBuffer);
            long ticks = 0;
            ticks += variableLengthInt.getValue();

            int delta = variableLengthInt.getValue();

            MidiEvent midiEvent = MidiEvent.parseEvent(ticks, delta, midiInBuffer);

            if (midiEvent != null) {
                if (midiEvent instanceof ChannelEvent) {
                    ChannelEvent channelEvent = (ChannelEvent) midiEvent;
                    // A channel that opts out of local synth disables it for every event on that
                    // channel. The flag can only be narrowed here, never turned back on.
                    ProjectChannel channel = mProject.getChannel(channelEvent.getChannel());
                    if (channel != null) {
                        localSynthEnable = localSynthEnable & channel.getSendMidiToLocalSynth();
                    }
                    // Note-ons and note-offs reach the connector and the local synth only when the
                    // project sends note events.
                    if (midiEvent instanceof NoteOn) {
                        sendToMidiConnector = mProject.getSendMidiNoteEvents();
                        localSynthEnable = localSynthEnable & mProject.getSendMidiNoteEvents();
                    } else if (midiEvent instanceof NoteOff) {
                        sendToMidiConnector = mProject.getSendMidiNoteEvents();
                        localSynthEnable = localSynthEnable & mProject.getSendMidiNoteEvents();
                    } else if (midiEvent instanceof ProgramChange) {
                        // The program change is applied to the project's channel on the UI thread.
                        // The event is still forwarded below.
                        ProgramChange programChange = (ProgramChange) midiEvent;
                        final int programChannel = programChange.getChannel();
                        final int programNumber = programChange.getProgramNumber();
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BridgeProjectActivityChannels.setChannelProgram(MainActivity.this, programChannel, null, -1, 0, programNumber, false);
                            }
                        });
                    } else if (midiEvent instanceof Controller) {
                        Controller controller = (Controller) midiEvent;
                        final int channel1 = controller.getChannel();
                        final int controllerType = controller.getControllerType();
                        final int controllerValue = controller.getValue();
                        // The standard MIDI volume (7), pan (10), expression (11), reverb (91) and
                        // chorus (93) controllers are stored on the channel and applied through
                        // setChannelCc with the FluidSynth service.
                        if (controllerType == 7) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BridgeProjectActivity.setChannelCc(MainActivity.this, mFluidSynthService, mProject, channel1, controllerType, controllerValue);
                                }
                            });
                        } else if (controllerType == 10) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BridgeProjectActivity.setChannelCc(MainActivity.this, mFluidSynthService, mProject, channel1, controllerType, controllerValue);
                                }
                            });
                        } else if (controllerType == 11) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BridgeProjectActivity.setChannelCc(MainActivity.this, mFluidSynthService, mProject, channel1, controllerType, controllerValue);
                                }
                            });
                        } else if (controllerType == 91) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BridgeProjectActivity.setChannelCc(MainActivity.this, mFluidSynthService, mProject, channel1, controllerType, controllerValue);
                                }
                            });
                        } else if (controllerType == 93) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BridgeProjectActivity.setChannelCc(MainActivity.this, mFluidSynthService, mProject, channel1, controllerType, controllerValue);
                                }
                            });
                        } else if (controllerType == 102) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Controller 102 sets the BPM as value plus 60, so 0 to 127
                                    // maps to 60 to 187 BPM.
                                    BridgeProjectActivityBpm.setBpm(MainActivity.this, controllerValue + 60, true);
                                }
                            });
                        } else if (controllerType == 103 && controllerValue > 0) {
                            // The new metronome state is computed now, outside the runnable, as
                            // the opposite of the current one. Any value above 0 toggles it.
                            boolean metronome = (!mProject.getMetronomeClick()) ? true : false;
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BridgeProjectActivityMetronome.setMetronome(MainActivity.this, metronome, true);
                                }
                            });
                        } else if (controllerType == 106) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Controller 106 toggles mute on the event's own channel, and
                                    // only for value 127.
                                    ProjectChannel channel = mProject.getChannel(channel1);
                                    if (channel != null) {
                                        if (controllerValue == 127) {
                                            BridgeProjectActivityChannels.setChannelMute(MainActivity.this, channel1, !channel.getMute());
                                        }
                                    }
                                }
                            });
                        } else if (controllerType == 108 && controllerValue >= 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Value 1 selects sequence 0, value 2 sequence 1, and value
                                    // 127 gives 126, which selects the last sequence. A mapping's
                                    // sequence index overrides the value, and indexes outside the
                                    // list are ignored. In sequences mode, a stopped scheduler
                                    // jumps to the sequence and starts without start events. A
                                    // running one queues the sequence for the next boundary.
                                    if (controllerValue > 0) { //Map input 1(first sequence)-127(last sequence)
                                        int sequenceIndex = controllerValue - 1;
                                        sequenceIndex = (sequenceIndex == 127) ? 0 : sequenceIndex;
                                        sequenceIndex = (sequenceIndex == 126) ? mProject.getSequencesCount() - 1 : sequenceIndex;
                                        //Override with midi controller mapping
                                        if ((controllerMapping != null) && (controllerMapping.getSequenceIndex() >= 0)) {
                                            sequenceIndex = controllerMapping.getSequenceIndex();
                                        }
                                        if (sequenceIndex >= 0 && sequenceIndex < mProject.getSequencesCount()) {
                                            if (mPlayingMode == PLAYING_MODE_SEQUENCES) {
                                                if (!mMidiClock.isSchedulerRunning()) {
                                                    BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(MainActivity.this, sequenceIndex);
                                                    startClock(false);
                                                } else {
                                                    BridgeProjectActivitySequenceMode.setSequencesModeNextSequenceIndex(MainActivity.this, sequenceIndex);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else if (controllerType == 109 && controllerValue >= 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Value v selects sequence index v-1, unless a mapping's
                                    // sequence index overrides it. The playing sequence is not
                                    // changed: edit mode moves the edited sequence, and sequences
                                    // mode moves the selected sequence.
                                    if (controllerValue > 0) { //Map input 1-127
                                        int sequenceIndex = controllerValue - 1;
                                        //Override with midi controller mapping
                                        if ((controllerMapping != null) && (controllerMapping.getSequenceIndex() >= 0)) {
                                            sequenceIndex = controllerMapping.getSequenceIndex();
                                        }
                                        if (sequenceIndex >= 0 && sequenceIndex < mProject.getSequencesCount()) {
                                            //Update only sequencer/view sequence index
                                            if (mPlayingMode == PLAYING_MODE_EDIT) {
                                                BridgeProjectActivityEditPattern.setEditSequenceIndex(MainActivity.this, sequenceIndex, true, false);
                                            } else if (mPlayingMode == PLAYING_MODE_SEQUENCES) {
                                                BridgeProjectActivitySequenceMode.setSequencesModeSequenceIndex(MainActivity.this, sequenceIndex);
                                            }
                                        }
                                    }
                                }
                            });
                        } else if (controllerType == 110 && controllerValue > 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Controller 110 toggles the break fill: the edited fill in
                                    // edit mode, the playing fill in sequences mode. Song mode
                                    // ignores it because song mode sets fills itself.
                                    if (mPlayingMode == PLAYING_MODE_EDIT) {
                                        BridgeProjectActivityEditPattern.setEditModeFillType(MainActivity.this, (mProject.getEditModeFillType() == Project.FILL_MODE_NONE) ? Project.FILL_MODE_BREAK : Project.FILL_MODE_NONE);
                                    } else if (mPlayingMode == PLAYING_MODE_SEQUENCES) {
                                        BridgeProjectActivityPlayingMode.setPlayingFillType(MainActivity.this, (getPlayingFillType() == Project.FILL_MODE_NONE) ? Project.FILL_MODE_BREAK : Project.FILL_MODE_NONE);
                                    }
                                }
                            });
                        } else if (controllerType == 111 && controllerValue > 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Controller 111 is the same toggle for the end fill.
                                    if (mPlayingMode == PLAYING_MODE_EDIT) {
                                        BridgeProjectActivityEditPattern.setEditModeFillType(MainActivity.this, (mProject.getEditModeFillType() == Project.FILL_MODE_NONE) ? Project.FILL_MODE_END : Project.FILL_MODE_NONE);
                                    } else if (mPlayingMode == PLAYING_MODE_SEQUENCES) {
                                        BridgeProjectActivityPlayingMode.setPlayingFillType(MainActivity.this, (getPlayingFillType() == Project.FILL_MODE_NONE) ? Project.FILL_MODE_END : Project.FILL_MODE_NONE);
                                    }
                                }
                            });
                        } else if (controllerType == 112 && controllerValue > 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Edit previous channel
                                    int channelIndex = mProject.getEditChannelIndex();
                                    // Controllers 112 and 113 step the edited channel down or up,
                                    // stopping at the first and last channel instead of wrapping.
                                    channelIndex = (channelIndex > 0) ? channelIndex - 1 : channelIndex;
                                    BridgeProjectActivityEditPattern.setEditChannel(MainActivity.this, channelIndex);
                                }
                            });
                        } else if (controllerType == 113 && controllerValue > 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Edit next channel
                                    int channelIndex = mProject.getEditChannelIndex();
                                    // Stops at the last channel index, channel count minus 1.
                                    channelIndex = (channelIndex < mProject.getChannelsCount() - 1) ? channelIndex + 1 : channelIndex;
                                    BridgeProjectActivityEditPattern.setEditChannel(MainActivity.this, channelIndex);
                                }
                            });
                        } else if (controllerType == 114 && controllerValue > 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Edit previous sequence
                                    int sequenceIndex = mPlayingSequenceIndex;
                                    // Controllers 114 and 115 step from the playing sequence, not
                                    // the edited one, and set the result as the edited sequence,
                                    // stopping at either end of the list.
                                    sequenceIndex = (sequenceIndex > 0) ? sequenceIndex - 1 : sequenceIndex;
                                    BridgeProjectActivityEditPattern.setEditSequenceIndex(MainActivity.this, sequenceIndex, true, false);
                                }
                            });
                        } else if (controllerType == 115 && controllerValue > 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Edit next sequence
                                    int sequenceIndex = mPlayingSequenceIndex;
                                    sequenceIndex = (sequenceIndex < mProject.getSequencesCount() - 1) ? sequenceIndex + 1 : sequenceIndex;
                                    BridgeProjectActivityEditPattern.setEditSequenceIndex(MainActivity.this, sequenceIndex, true, false);
                                }
                            });
                        } else if (controllerType == 116 && controllerValue > 0) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopClock();
                                }
                            });
                        } else if (controllerType == 117 && controllerValue > 0) {
                            // startClock is called directly because it posts its own UI refresh.
                            // stopClock above needs the runnable because it updates views
                            // directly.
                            startClock(false);
                        } else if (controllerType == 118 && controllerValue > 0) {
                            // Controller 118 toggles recording, with the new state computed from
                            // mRecord before posting.
                            boolean record = (!mRecord) ? true : false;
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BridgeProjectActivityRecord.setRecord(MainActivity.this, record, true);
                                }
                            });
                        }
                    } else {
                        Log.d("Volcano", "Volcano MainActivity::receiveMidiMessage unknown channel event=" + String.valueOf(midiEvent.getClass()));
                    }
                } else if (midiEvent instanceof ExpandedEvent) {
                    ExpandedEvent expandedEvent = (ExpandedEvent) midiEvent;
                    // 0xF8, 0xFA and 0xFC are passed to the clock's slave clock, start and stop
                    // handlers. The same byte values are the ones the clock listener and stopClock
                    // send out.
                    if (expandedEvent.getId() == 0xF8) {
                        mMidiClock.slaveClock();
                    } else if (expandedEvent.getId() == 0xFA) {
                        mMidiClock.slaveStart();
                    } else if (expandedEvent.getId() == 0xFC) {
                        mMidiClock.slaveStop();
                    }
                    // Expanded events reach the connector and the local synth only when the
                    // project sends control events.
                    sendToMidiConnector = mProject.getSendMidiControlEvents();
                    localSynthEnable = localSynthEnable & mProject.getSendMidiControlEvents();
                    Log.d("Volcano", "Volcano MainActivity::receiveMidiMessage::ExpandedEvent eventId=" + expandedEvent.getId() + ", sendToMidiConnector=" + sendToMidiConnector);
                } else {
                    Log.d("Volcano", "Volcano MainActivity::receiveMidiMessage unknown event=" + String.valueOf(midiEvent.getClass()));
                }
            } else {
                Log.d("Volcano", "Volcano MainActivity::receiveMidiMessage event is invalid offset=" + offset + ", numBytes=" + numBytes);
            }

            // With the arpeggiator on, live notes go to the send helpers with the arpeggiator flag
            // set and mRecord passed along. These two branches skip the local synth and connector
            // flags computed above.
            if (mProject.getArpeggiatorEnable() && midiEvent instanceof NoteOn) {
                NoteOn noteOn = (NoteOn) midiEvent;
                // A note-on with velocity 0 counts as a note-off, as in MIDI running practice, so
                // the note is released from the arpeggiator.
                if (noteOn.getVelocity() > 0) {
                    MainActivityMidiSendUtils.sendMidiNoteOnMessage(MainActivity.this, noteOn.getNoteValue(), noteOn.getChannel(), noteOn.getVelocity(), false, true, mRecord);
                } else {
                    MainActivityMidiSendUtils.sendMidiNoteOffMessage(MainActivity.this, noteOn.getNoteValue(), noteOn.getChannel(), true, mRecord);
                }
            } else if (mProject.getArpeggiatorEnable() && midiEvent instanceof NoteOff) {
                NoteOff noteOff = (NoteOff) midiEvent;
                MainActivityMidiSendUtils.sendMidiNoteOffMessage(MainActivity.this, noteOff.getNoteValue(), noteOff.getChannel(), true, mRecord);
            } else {
                // Every other event, including unparsed ones, is forwarded as raw bytes with the
                // per-event flags.
                MainActivityMidiSendUtils.sendMidiMessage(MainActivity.this, bytes, offset, numBytes, timestamp, localSynthEnable, sendToMidiConnector, notifyMidiConnectionsFragment);
            }
        } catch (IOException e) {
            Log.d("Volcano", "Volcano MainActivity::receiveMidiMessage IOException =" + offset + ", numBytes=" + numBytes);
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int count = 0;
        for (String permission : permissions) {
            if (count < grantResults.length) {
                if (grantResults[count] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Volcano", "Volcano     Permission: " + permission + " granted");
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionRequestOnResumeAction = requestCode;
                        PermissionsUtils.createFilesFolderOnExternalDevice(this);
                    }
                } else {
                    Log.d("Volcano", "Volcano     Permission: " + permission + " revoked, grantResult: " + grantResults[count]);
                }
            } else {
                // grantResults may be shorter than permissions. Entries without a result are
                // logged as errors and skipped.
                Log.e("Volcano", "Volcano MainActivity::onRequestPermissionsResult invalid grantResult at index " + count);
            }
            ++count;
        }
    }

    ////////////////////////////////////////////////
    //getters/setters
    public Project getProject() {
        return mProject;
    }

    /**
     * Only swaps the reference. Refreshing views, the clock calculator and the fill flags for the
     * new project is left to the caller.
     */
    public void setProject(Project project) {
        mProject = project;
    }

    public String getCurrentProjectFilePath() {
        return mCurrentProjectFilePath;
    }

    public String getCurrentProjectName() {
        return mCurrentProjectName;
    }

    public int getBpmMin() {
        return mBpmMin;
    }

    public int getBpmMax() {
        return mBpmMax;
    }

    public int getPlayingMode() {
        return mPlayingMode;
    }

    public void setPlayingMode(int playingMode) {
        mPlayingMode = playingMode;
    }

    public int getPlayingSequenceIndex() {
        return mPlayingSequenceIndex;
    }

    /**
     * Assigns the field only. Nothing here refreshes views or sends MIDI. The same holds for the
     * other setters ending in 2.
     */
    public void setPlayingSequenceIndex2(int playingSequenceIndex) {
        mPlayingSequenceIndex = playingSequenceIndex;
    }

    public int getPlayingFillType() {
        return mPlayingFillType;
    }

    public void setPlayingFillType2(int playingFillType) {
        mPlayingFillType = playingFillType;
    }

    public int getSongModeSequencerSequenceIndex() {
        return mSongModeSequencerSequenceIndex;
    }

    public void setSongModeSequencerSequenceIndex(int sequencerSequenceIndex) {
        mSongModeSequencerSequenceIndex = sequencerSequenceIndex;
    }

    public int getSongModeRepeatCpt() {
        return mSongModeRepeatCpt;
    }

    public int getSequencesModeNextSequenceIndex() {
        return mSequencesModeNextSequenceIndex;
    }

    public void setSequencesModeNextSequenceIndex2(int sequencesModeNextSequenceIndex) {
        mSequencesModeNextSequenceIndex = sequencesModeNextSequenceIndex;
    }

    /**
     * Returns the live array, so changes made by the caller are seen by this activity.
     */
    public int[][] getCurrentRecordingNotesTicks() {
        return mCurrentRecordingNotesTicks;
    }

    public boolean getLocalSynthEnable() {
        return mLocalSynthEnable;
    }

    public void setLocalSynthEnable2(boolean localSynthEnable) {
        mLocalSynthEnable = localSynthEnable;
    }

    public MidiClock getMidiClock() {
        return mMidiClock;
    }

    public TempoTap getTempoTap() {
        return mTempoTap;
    }

    public boolean getRecord() {
        return mRecord;
    }

    public void setRecord2(boolean record) {
        mRecord = record;
    }

    public MidiConnectorService getMidiConnectorService() {
        return mMidiConnectorService;
    }

    public boolean getFluidSynthServiceBound() {
        return mFluidSynthServiceBound;
    }

    public void setFluidSynthServiceBound(boolean fluidSynthServiceBound) {
        mFluidSynthServiceBound = fluidSynthServiceBound;
    }

    public FluidSynthService getFluidSynthService() {
        return mFluidSynthService;
    }

    public ServiceConnection getFluidSynthServiceConnection() {
        return mFluidSynthServiceConnection;
    }

    public int getFluidSynthServiceLoadingSoundFont() {
        return mFluidSynthServiceLoadingSoundFont;
    }

    /**
     * False between onSaveInstanceState and the next onResumeFragments. Callers check it before
     * committing fragment transactions.
     */
    public boolean allowFragmentCommit(){
        return mAllowFragmentCommit;
    }

    public Spinner getChannelSpinner() {
        return mChannelSpinner;
    }

    public boolean getTriggerChannelSpinner() {
        return mTriggerChannelSpinner;
    }

    public void setTriggerChannelSpinner(boolean triggerChannelSpinner) {
        mTriggerChannelSpinner = triggerChannelSpinner;
    }

    public Spinner getSequenceSpinner() {
        return mSequenceSpinner;
    }

    public boolean getTriggerSequenceSpinner() {
        return mTriggerSequenceSpinner;
    }

    public void setTriggerSequenceSpinner(boolean triggerSequenceSpinner) {
        mTriggerSequenceSpinner = triggerSequenceSpinner;
    }

    public Button getFillButton() {
        return mFillButton;
    }

    public Button getFillBreakButton() {
        return mFillBreakButton;
    }

    /**
     * The field is a VerticalSeekBar, returned here through its SeekBar type.
     */
    public SeekBar getBpmSeekBar() {
        return mBpmSeekBar;
    }

    public LinearLayout getBeatsMainLayout() {
        return mBeatsMainLayout;
    }

    public TextView getBeatsTextView() {
        return mBeatsTextView;
    }

    public TextView getBarTextView() {
        return mBarTextView;
    }

    public ImageButton getMetronomeImageButton() {
        return mMetronomeImageButton;
    }

    public ImageButton getRecordImageButton() {
        return mRecordImageButton;
    }

    public TextView getQuantizeTextView() {
        return mQuantizeTextView;
    }

    public ImageButton getArpeggiatorImageButton() {
        return mArpeggiatorImageButton;
    }

    /**
     * Updates the path and name together and refreshes the drawer header. The from argument only
     * labels the log line.
     */
    public void setCurrentProjectFilePath(String currentProjectFilePath, String currentProjectName, String from) {
        Log.d("Volcano", "Volcano MainActivity::setCurrentProjectFilePath from: " + from + ", currentProjectFilePath: " + currentProjectFilePath + ", currentProjectFileName: " + currentProjectName);
        // Null is accepted as "unsaved project". A non-null path must exist on disk, or both
        // fields keep their old values and the call is only logged.
        if ((currentProjectFilePath == null) || new File(currentProjectFilePath).exists()) {
            mCurrentProjectFilePath = currentProjectFilePath;
            mCurrentProjectName = currentProjectName;
            MainActivityLayoutUtils.INSTANCE.refreshDrawerHeaderProjectInfo(this);
        } else {
            Log.d("Volcano", "Volcano MainActivity::setCurrentProjectFilePath invalid file: " + currentProjectFilePath);
        }
    }
} //End of MainActivity

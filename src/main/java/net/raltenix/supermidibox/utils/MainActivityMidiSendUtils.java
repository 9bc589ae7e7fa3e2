/*
 * Turns note, controller, program, pitch-bend and expanded events into raw MIDI bytes and routes
 * them from the main activity to the Android MIDI connector and device services, the local
 * FluidSynth service and the project recording. Each helper builds a status byte plus data bytes,
 * or lets MidiTools encode an event, and hands the result to the eight-argument sendMidiMessage.
 * That method first applies the source channel's output redirect and drum volumes, then sends,
 * then, when recording with the clock running, writes notes and controllers into the edited
 * pattern's ticks, and finally posts pad and mixer highlight updates to the UI thread. Note-ons
 * and note-offs are paired through the activity's currentRecordingNotesTicks table, which holds
 * each held note's start tick or -1; sendAllPanic resets it.
 */
package net.raltenix.supermidibox.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.leff.smb_midi.event.ChannelEvent;
import com.leff.smb_midi.event.Controller;
import com.leff.smb_midi.event.ExpandedEvent;
import com.leff.smb_midi.event.MidiEvent;
import com.leff.smb_midi.event.NoteOff;
import com.leff.smb_midi.event.NoteOn;
import com.leff.smb_midi.event.PitchBend;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.MixerFragment;
import net.raltenix.supermidibox.MixerPagerFragment;
import net.raltenix.supermidibox.MixerPercussionFragment;
import net.raltenix.supermidibox.PadsFragment;
import net.raltenix.supermidibox.PatternFragment;
import net.raltenix.supermidibox.R;
import net.raltenix.supermidibox.midi_devices_service.MidiDeviceService;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectChannel;
import net.raltenix.supermidibox.project.ProjectDrum;
import net.raltenix.supermidibox.project.ProjectPattern;
import net.raltenix.supermidibox.project.ProjectPatternTick;

/**
 * Static helpers only, and every method does nothing for a null activity. Raw messages go out only
 * through sendMidiMessage, which drops them when the activity has no project; the direct
 * programSelect in sendMidiProgramMessage is the exception.
 */
public class MainActivityMidiSendUtils {

    /**
     * When sendNoteEventFlag is set and the clock scheduler runs, the note is only registered with
     * the arpeggiator and nothing is sent here. Otherwise a three-byte note-on is sent. The local
     * synth gets it if the caller forces sendToFluidSynth, or if local synth is enabled and the
     * project channel asks for it. External MIDI gets it only when the project sends note events.
     */
    public static void sendMidiNoteOnMessage(final MainActivity activity, int noteNumber, int channelNumber, int velocity, boolean sendToFluidSynth, boolean sendNoteEventFlag, boolean recordToProjectFlag)
    {
        if (activity != null)
        {
            Project project = activity.getProject();
            if (project != null)
            {
                byte[] bytes;

                boolean arpeggiatorEnableFlag= sendNoteEventFlag && activity.getMidiClock().isSchedulerRunning();
                if (arpeggiatorEnableFlag)
                {
                    activity.getMidiClock().Calculator.addArpeggiatorPlayingNotes(channelNumber, noteNumber, velocity);
                }
                else
                {
                    // Only the first three of the 32 bytes are passed on (length 3); status 144 is
                    // note-on, so channel 2 gives 146.
                    bytes = new byte[32];
                    bytes[0] = (byte) (144 + channelNumber);
                    bytes[1] = (byte) noteNumber;
                    bytes[2] = (byte) velocity;

                    ProjectChannel channel = project.getChannel(channelNumber);
                    boolean sendFluidsynthFlag= (activity.getLocalSynthEnable() && channel!=null && channel.getSendMidiToLocalSynth()) || sendToFluidSynth;
                    sendMidiMessage(activity, bytes, 0, 3, 0, sendFluidsynthFlag, project.getSendMidiNoteEvents(), recordToProjectFlag);
                }
            }
        }
    }

    /**
     * Mirrors sendMidiNoteOnMessage: on the arpeggiator path the note is removed from its playing
     * set. Otherwise a note-off with release velocity 127 goes out and is always offered to the
     * local synth.
     */
    public static void sendMidiNoteOffMessage(final MainActivity activity, int noteNumber, int channelNumber, boolean useArpeggiatorIfPossible, boolean recordToProjectFlag)
    {
        if (activity != null)
        {
            Project project = activity.getProject();
            if (project != null)
            {
                byte[] bytes;

                boolean arpeggiatorEnableFlag= useArpeggiatorIfPossible && activity.getMidiClock().isSchedulerRunning();
                if (arpeggiatorEnableFlag)
                {
                    activity.getMidiClock().Calculator.removeArpeggiatorPlayingNotes(channelNumber, noteNumber);
                }
                else
                {
                    bytes = new byte[32];
                    // Status 128 is note-off; channel 9 gives 137.
                    bytes[0] = (byte) (128 + channelNumber);
                    bytes[1] = (byte) noteNumber;
                    bytes[2] = 127;
                    sendMidiMessage(activity, bytes, 0, 3, 0, true, project.getSendMidiNoteEvents(), recordToProjectFlag);
                }
            }
        }
    }

    public static void sendAllNotesOff(final MainActivity activity, String reason)
    {
        if (activity != null)
        {
            //send all notes off > send MidiControllerMessage 123 0 on every channel
            //except channel 10 (percussion)
            for (int channelNumber=0; channelNumber<16; channelNumber++)
            {
                // Indices are 0-based, so the skipped 9 is the channel 10 of the comment above;
                // with recordToProjectFlag false these messages never enter a pattern.
                if (channelNumber!=9)
                    sendMidiControllerMessage(activity, channelNumber, 123, 0, false);
            }
        }
    }

    public static void sendAllNotesOff(final MainActivity activity, int channel)
    {
        if (activity != null) {
            // Single-channel variant; a request for index 9 sends nothing.
            if (channel != 9)
                sendMidiControllerMessage(activity, channel, 123, 0, false);
        }
    }

    /**
     * Panics all 16 channels, then forgets every held note and empties the arpeggiator's playing
     * notes; the toast appears only when showMessageFlag is set.
     */
    public static void sendAllPanic(final MainActivity activity, boolean showMessageFlag)
    {
        if (activity != null) {
            for (int channel=0; channel<16; channel++)
                sendMidiPanic(activity, channel);
            // Sixteen channels by 128 notes; -1 marks a note with no recorded note-on, which makes
            // a later note-off skip recording.
            for (int channel=0; channel<16; channel++)
                for (int note=0; note<128; note++)
                    activity.getCurrentRecordingNotesTicks()[channel][note] = -1;
            activity.getMidiClock().Calculator.clearArpeggiatorPlayingNotes();

            if (showMessageFlag)
                Toast.makeText(activity, R.string.panic_sent , Toast.LENGTH_SHORT).show();
        }
    }

    public static void sendMidiPanic(final MainActivity activity, int channelNumber)
    {
        if (activity != null) {
            // Controllers 120 (All Sound Off), 121 (Reset All Controllers) and 123 (All Notes
            // Off), none of them recorded, then a pitch bend at 50 percent to bring the wheel back
            // near its centre.
            sendMidiControllerMessage(activity, channelNumber, 120, 0, false);
            sendMidiControllerMessage(activity, channelNumber, 121, 0, false);
            sendMidiControllerMessage(activity, channelNumber, 123, 0, false);
            // Through integer division, 50 percent maps to 8191, one below the 8192 MIDI centre
            // (see sendPitchBendEventPercent).
            sendPitchBendEventPercent(activity, 0, 0, channelNumber, 50);
        }
    }

    /**
     * Status 176 plus the 0-based channel, then controller number and value, each cast to a byte;
     * external devices receive it only when the project sends note events.
     */
    public static void sendMidiControllerMessage(final MainActivity activity, int channel, int controlNumber, int value, boolean recordToProjectFlag)
    {
        if (activity != null) {
            Project project = activity.getProject();
            if (project!=null)
            {
                byte[] bytes = new byte[32];
                bytes[0] = (byte) (176 + channel);
                bytes[1] = (byte) controlNumber;
                bytes[2] = (byte) value;
                sendMidiMessage(activity, bytes, 0, 3, 0, true, project.getSendMidiNoteEvents(), recordToProjectFlag);
            }
        }
    }

    /**
     * A program change is two bytes, status 192 plus channel then program, and carries no bank. A
     * negative soundFontId sends that raw message to the local synth. A non-negative one keeps it
     * away from the synth and instead selects soundFontId, bank and program on the bound
     * FluidSynth service directly. The raw message is always offered to external devices, with
     * recording allowed.
     */
    public static void sendMidiProgramMessage(final MainActivity activity, int soundFontId, int bankNumber, int programNumber, int channelNumber)
    {
        if (activity != null) {
            byte[] bytes = new byte[32];
            bytes[0] = (byte) (192 + channelNumber);
            bytes[1] = (byte) programNumber;
            sendMidiMessage(activity, bytes, 0, 2, 0, soundFontId<0, true, true);
            if (activity.getFluidSynthServiceBound() && activity.getFluidSynthService() != null && soundFontId>=0) {
                activity.getFluidSynthService().programSelect(channelNumber, soundFontId, bankNumber, programNumber);
            }
        }
    }

    public static void sendExpandedEvent(final MainActivity activity, long msg1, int msg2, int msg3, int mode, int param, int id)
    {
        if (activity != null) {
            // The length passed on is the size of the buffer MidiTools produced. The local synth
            // gets the event when enabled, and external outputs get it when the project sends
            // control events.
            MidiTools.Buffer buffer = MidiTools.getEventBytesBuffer(new ExpandedEvent(msg1, msg2, msg3, mode, param, id));
            if (activity.getProject()!=null)
                sendMidiMessage(activity, buffer.getBuffer(), 0, buffer.getSize(), 0, activity.getLocalSynthEnable(), activity.getProject().getSendMidiControlEvents(), true);
        }
    }

    public static void sendPitchBendEventPercent(final MainActivity activity, long tick, long duration, int channel, int percent)
    {
        // Maps 0..100 percent onto the 14-bit range 0..16383 with integer division, then splits it
        // into a 7-bit LSB and MSB. Example: 50 gives 16383*50/100 = 8191, so LSB 8191&127 = 127
        // and MSB 8191>>7 = 63; 100 gives LSB 127 and MSB 127; 0 gives 0 and 0.
        int value = 16383 * percent / 100;
        if (value==-1)
            value = 8192;
        sendPitchBendEvent(activity, tick, duration, channel, (byte) (value & 127), (byte) ((value >> 7) & 127));
    }

    public static void sendPitchBendEvent(final MainActivity activity, long tick, long duration, int channel, int lsb, int msb)
    {
        if (activity != null) {
            // MidiTools encodes the PitchBend, and the five-argument overload sends it. It
            // therefore follows the activity's local-synth setting and is always offered to
            // external devices and recording.
            MidiTools.Buffer buffer = MidiTools.getEventBytesBuffer(new PitchBend(tick, duration, channel, lsb, msb));
            sendMidiMessage(activity, buffer.getBuffer(), 0, buffer.getSize(), 0);
        }
    }

    public static void sendMidiMessage(final MainActivity activity, byte[] data, int offset, int length, long timestamp)
    {
        if (activity != null) {
            // Defaults: the local synth follows the activity's enable flag, and external output
            // and recording are both allowed.
            sendMidiMessage(activity, data, offset, length, timestamp, activity.getLocalSynthEnable(), true, true);
        }
    }

    /**
     * The order of steps matters: the outgoing bytes are rewritten first, and sending uses the
     * rewritten bytes. Recording and the UI then work from inputEvent, which is parsed from the
     * caller's data.
     */
    public static void sendMidiMessage(final MainActivity activity, byte[] data, int offset, int length, long timestamp, boolean sendToLocalSynth, boolean sendToMidiDeviceService, boolean recordToProjectFlag)
    {
        if (activity != null) {
            final Project project = activity.getProject();
            if (project!= null) {
                // Starting point for the outgoing bytes. It is replaced by a freshly encoded
                // buffer when the channel is redirected or a drum velocity is applied, and offset
                // and size then follow that buffer.
                byte[] bytes = data.clone();
                // outputEvent is the one rewritten below; recording, the velocity-zero check and
                // the UI read inputEvent.
                MidiEvent inputEvent = MidiTools.getLeffMidiEvent(data, offset);
                MidiEvent outputEvent = MidiTools.getLeffMidiEvent(data, offset);
                int size = length;

                if (outputEvent instanceof ChannelEvent) {
                    ChannelEvent channelEvent = (ChannelEvent) outputEvent;
                    // Channel settings are looked up by the caller's channel before any redirect,
                    // so the type and drum volumes belong to the source channel.
                    ProjectChannel channel = project.getChannel(channelEvent.getChannel());
                    if (channel != null) {
                        //CONVERT TO ANOTHER CHANNEL
                        if (channel.getRedirectOutputChannelNumber() >= 0) {
                            // Example: a note on channel 0 with redirect 3 is re-encoded on
                            // channel 3; a negative redirect number leaves the bytes untouched.
                            channelEvent.setChannel(channel.getRedirectOutputChannelNumber());
                            MidiTools.Buffer buffer = MidiTools.getEventBytesBuffer(channelEvent);
                            bytes = buffer.getBuffer();
                            offset = buffer.getOffset();
                            size = buffer.getSize();
                        }

                        //APPLY VOLUME LEVELS
                        if (channel.getType() == 1 && outputEvent instanceof NoteOn) {
                            NoteOn noteOn = (NoteOn) outputEvent;
                            int note = noteOn.getNoteValue();
                            int velocity = noteOn.getVelocity();
                            ProjectDrum drum = project.getDrum(note);
                            if (drum != null)
                                velocity = drum.getMute() ? 0 : velocity * drum.getVolumePercent() / 100;
                            noteOn.setVelocity(velocity);
                            MidiTools.Buffer buffer = MidiTools.getEventBytesBuffer(noteOn);
                            bytes = buffer.getBuffer();
                            offset = buffer.getOffset();
                            size = buffer.getSize();
                        }
                    }
                }

                // The Android MIDI API exists from API level 23, and the device must report
                // FEATURE_MIDI. Connected inputs get only messages of up to three bytes, and only
                // when sendToMidiDeviceService is set. The MidiDeviceService instance, when
                // present, is sent the bytes without that flag being checked.
                if (Build.VERSION.SDK_INT >= 23 && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI))
                {
                        if (sendToMidiDeviceService && activity.getMidiConnectorService() != null && size<=3)
                            activity.getMidiConnectorService().sendToConnectedInputs(bytes, offset, size);
                        MidiDeviceService midiDeviceService = MidiDeviceService.getInstance();
                        if (midiDeviceService != null)
                            midiDeviceService.sendMidiMessage(bytes, offset, size);

                }

                // The synth takes only two- or three-byte messages; the range check uses the
                // caller's length, while the bounds check uses the possibly re-encoded offset and
                // size.
                if (sendToLocalSynth && activity.getFluidSynthService() != null && activity.getFluidSynthServiceBound() && bytes!=null && length>=2 && length<=3 && offset+size<=bytes.length)
                     activity.getFluidSynthService().send(bytes, offset, size);

                // Everything from here needs a parsed event; a message that did not parse has
                // still been sent above and is only logged.
                if (inputEvent != null) {
                    //SAVE ONLY PRESSED NOTES
                    boolean cancelRecordingFlag= false;
                    // A note-on with velocity 0 means note-off in MIDI, so it is turned into a
                    // real note-off, using the arpeggiator if the project enables it. The note-on
                    // itself is kept out of recording. In the non-arpeggiator case that call
                    // re-enters this method with a NoteOff, where the release is recorded.
                    if (inputEvent instanceof ChannelEvent && inputEvent instanceof NoteOn && ((NoteOn) inputEvent).getVelocity()<=0)
                    {
                        NoteOn noteOn= ((NoteOn) inputEvent);
                        boolean arpeggiatorEnableFlag = project.getArpeggiatorEnable();
                        sendMidiNoteOffMessage(activity, noteOn.getNoteValue(), noteOn.getChannel(), arpeggiatorEnableFlag, recordToProjectFlag);
                        cancelRecordingFlag= true;
                    }

                    // Recording needs record mode, the caller's permission and a running
                    // scheduler. Only channel events get a tick: the sequence clock index when
                    // StartTempo is false, otherwise tick 0 but only while
                    // StartTempoQuantizedClockIndex is 0. In any other case tickIndex stays -1 and
                    // nothing is stored; the else-if binds to the inner if.
                    if (activity.getRecord() && recordToProjectFlag && activity.getMidiClock().isSchedulerRunning() && !cancelRecordingFlag) {
                        int tickIndex= -1;
                        if (inputEvent instanceof ChannelEvent)
                            if (!activity.getMidiClock().Calculator.StartTempo)
                                tickIndex= activity.getMidiClock().Calculator.SequenceClockEventsIndex;
                            else if (activity.getMidiClock().Calculator.StartTempoQuantizedClockIndex==0)
                                tickIndex= 0;

                        if (tickIndex>=0)
                        {
                            if (inputEvent instanceof ChannelEvent) {
                                ChannelEvent channelEvent = (ChannelEvent) inputEvent;
                                // The target pattern belongs to the event's own channel, before
                                // redirect, while held notes are tracked under the edit channel
                                // index.
                                ProjectPattern pattern = project.getPattern(project.getEditSequenceIndex(), channelEvent.getChannel(), project.getEditModeFillType());
                                if (pattern!=null) {

                                    if (inputEvent instanceof NoteOn) {
                                        // With quantize on, the quantized clock index replaces the
                                        // raw one, taking the StartTempo variant when StartTempo
                                        // is set. Without quantize, a note on the last tick moves
                                        // to tick 0: with 96 ticks, index 95 gives 96-95=1 < 2 and
                                        // records at 0, while 94 stays.
                                        if (project.getQuantizeEnable())
                                            tickIndex = activity.getMidiClock().Calculator.StartTempo ? activity.getMidiClock().Calculator.StartTempoQuantizedClockIndex : activity.getMidiClock().Calculator.SequenceQuantizedClockEventsIndex;
                                        else
                                        {
                                            //near the end of the pattern, record on the first tick
                                            if (pattern.getTicks().size()-tickIndex<2)
                                               tickIndex= 0;
                                        }
                                        NoteOn noteOn = (NoteOn) inputEvent;
                                        // Note number 0 is never recorded; the stored start tick
                                        // lets the matching note-off find where the note began.
                                        if (noteOn.getNoteValue()> 0) {
                                            pattern.getTicks().get(tickIndex).addNoteOn(noteOn.getNoteValue(), noteOn.getVelocity());
                                            activity.getCurrentRecordingNotesTicks()[project.getEditChannelIndex()][noteOn.getNoteValue()] = tickIndex;
                                        }
                                    } else if (inputEvent instanceof NoteOff) {

                                        // One quantize step in ticks: the ticks in one whole note,
                                        // ticks / (bars * numerator / denominator), divided by the
                                        // quantize value. For example, 96 ticks, 4/4, one bar and
                                        // quantize 16 give 96*4/4/1/16 = 6; the step is 0 without
                                        // quantize.
                                        int tickQuantizeOffset= project.getQuantizeEnable() ? (int) (pattern.getTicks().size() * (float) pattern.getTimeSignatureDenominator() / (float) pattern.getTimeSignatureNumerator() / (float) pattern.getNumberOfBars() / project.getQuantize()) : 0;
                                        NoteOff noteOff = (NoteOff) inputEvent;
                                        int offValue = noteOff.getNoteValue();
                                        // Start tick stored by the matching note-on, or -1 when
                                        // none was recorded or it was already cleared.
                                        int offTickIndex = activity.getCurrentRecordingNotesTicks()[project.getEditChannelIndex()][offValue];
                                        // An off tick before its start tick means the clock
                                        // wrapped past the pattern end while the note was held.
                                        // One quantize step is added if it stays inside the
                                        // pattern, and if it is still earlier the off goes to the
                                        // last tick. Example with 96 ticks and step 6: on at 90,
                                        // off at 10 gives 16, still below 90, so the off lands on
                                        // 95.
                                        if (tickIndex<offTickIndex)
                                        {
                                            int quantizedTickIndex= tickIndex + tickQuantizeOffset;
                                            if (quantizedTickIndex<pattern.getTicks().size())
                                                tickIndex= quantizedTickIndex;
                                        }
                                        //auto-expand recording length when user stops the notes recording
                                        if (tickIndex<offTickIndex)
                                            tickIndex= pattern.getTicks().size()-1;
                                        //note off on the same tick as its note on: move it one tick later
                                        if (tickIndex==offTickIndex)
                                        {
                                            // Clamped to the last tick, so a note that starts on
                                            // the last tick still ends on that same tick.
                                            tickIndex= offTickIndex+1;
                                            if (tickIndex>pattern.getTicks().size()-1)
                                                tickIndex= pattern.getTicks().size()-1;
                                        }
                                        //only close notes whose note on was recorded
                                        if (offTickIndex>=0 || cancelRecordingFlag) {
                                            // Clearing the start tick keeps a repeated note-off
                                            // from being recorded twice. After a release on index
                                            // 9, the percussion channel,
                                            // autoFillSequencePatternsBass is run for the edited
                                            // sequence and fill type.
                                            activity.getCurrentRecordingNotesTicks()[project.getEditChannelIndex()][offValue] = -1;
                                            pattern.getTicks().get(tickIndex).addNoteOff(noteOff.getNoteValue());
                                            if (channelEvent.getChannel() == 9)
                                                BridgeProjectActivity.autoFillSequencePatternsBass(project, project.getEditSequenceIndex(), project.getEditModeFillType());
                                        }
                                        else
                                            Log.d("Volcano", "Volcano MainActivity::sendMidiMessage noteOff (" + noteOff.getNoteValue() + ") value=" + noteOff.getNoteValue() + ", don't have note on recording");

                                        // The pattern row for the released note is refreshed on
                                        // the UI thread, where fragment views must be touched.
                                        // This is posted whether or not the note-off was stored,
                                        // and does nothing when no fragment has that tag.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PatternFragment pf = (PatternFragment) activity.getSupportFragmentManager()
                                                        .findFragmentByTag("pattern_fragment");
                                                if (pf != null)
                                                    pf.refreshRowNotes(offValue);
                                            }
                                        });

                                    } else if (inputEvent instanceof Controller) {
                                        // Controller changes are stored as CCs on the current tick
                                        // with no quantizing.
                                        Controller controller = (Controller) inputEvent;
                                        ProjectPatternTick pptick= pattern.getTicks().get(tickIndex);
                                        if (pptick!=null)
                                            pptick.addCc(controller.getControllerType(), controller.getValue());
                                    }
                                    else
                                        Log.d("Volcano", "Volcano MainActivity::sendMidiMessage::onSend ChannelEvent not recorded class: " + inputEvent.getClass());
                                }
                                else
                                    Log.d("Volcano", "Volcano MainActivity sendMidiMessage pattern not found sequenceIndex: " + project.getEditSequenceIndex() + ", event's channel: " + channelEvent.getChannel());
                            }
                            else if (!(inputEvent instanceof ExpandedEvent))
                                Log.d("Volcano", "Volcano MainActivity::sendMidiMessage::onSend event unknown class=" + inputEvent.getClass());
                        }
                    }

                    //SEND MIDI VISUALIZATION UPDATE
                    if (outputEvent instanceof ChannelEvent)
                    {
                        // UI highlighting takes the channel type from outputEvent's channel, after
                        // any redirect, but the runnables read channel, note and velocity from
                        // inputEvent.
                        ChannelEvent cne= (ChannelEvent) outputEvent;
                        ProjectChannel channel = project.getChannel(cne.getChannel());
                        if (channel != null) {
                            final int channelType = channel.getType();

                            if (inputEvent instanceof NoteOn) {
                                final NoteOn noteOn = (NoteOn) inputEvent;
                                // Runs on the UI thread and reads the activity's project when it
                                // runs. A note-on lights the pad (only on the edit channel), the
                                // mixer channel strips and, on type 1 channels, the percussion
                                // mixer note; velocity 0 clears them instead.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Project project= activity.getProject();
                                        if (noteOn.getChannel()==project.getEditChannelIndex())
                                        {
                                            PadsFragment fragment = (PadsFragment) activity.getSupportFragmentManager().findFragmentByTag("pads_fragment");
                                            if (fragment != null)
                                                fragment.setSelectedNote(noteOn.getChannel(), noteOn.getNoteValue(), noteOn.getVelocity()>0);
                                        }

                                        MixerFragment mixerFragment = (MixerFragment) activity.getSupportFragmentManager().findFragmentByTag("mixer_fragment");
                                        if (mixerFragment != null)
                                            mixerFragment.setSelectedChannel(noteOn.getChannel(), noteOn.getVelocity()>0);

                                        MixerPagerFragment mixerPagerFragment = (MixerPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("mixer_pager_fragment");
                                        if (mixerPagerFragment != null)
                                            mixerPagerFragment.setSelectedChannel(noteOn.getChannel(), noteOn.getVelocity()>0);

                                        if (channelType == 1) {
                                            MixerPercussionFragment mixerPercussionFragment = (MixerPercussionFragment) activity.getSupportFragmentManager().findFragmentByTag("mixer_percussion_fragment");
                                            if (mixerPercussionFragment != null)
                                                mixerPercussionFragment.setSelectedNote(noteOn.getNoteValue(), noteOn.getVelocity()>0);
                                        }

                                    }
                                });
                            } else if (inputEvent instanceof NoteOff) {
                                final NoteOff noteOff = (NoteOff) inputEvent;
                                // Same targets as the note-on case, but a note-off always clears
                                // the highlight.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Project project= activity.getProject();
                                        if (noteOff.getChannel() == project.getEditChannelIndex()) {
                                            PadsFragment fragment = (PadsFragment) activity.getSupportFragmentManager().findFragmentByTag("pads_fragment");
                                            if (fragment != null)
                                                fragment.setSelectedNote(noteOff.getChannel(), noteOff.getNoteValue(), false);
                                        }

                                        MixerFragment mixerFragment = (MixerFragment) activity.getSupportFragmentManager().findFragmentByTag("mixer_fragment");
                                        if (mixerFragment != null)
                                            mixerFragment.setSelectedChannel(noteOff.getChannel(), false);

                                        MixerPagerFragment mixerPagerFragment = (MixerPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("mixer_pager_fragment");
                                        if (mixerPagerFragment != null)
                                            mixerPagerFragment.setSelectedChannel(noteOff.getChannel(), false);

                                        if (channelType == 1) {
                                            MixerPercussionFragment mixerPercussionFragment = (MixerPercussionFragment) activity.getSupportFragmentManager().findFragmentByTag("mixer_percussion_fragment");
                                            if (mixerPercussionFragment != null)
                                                mixerPercussionFragment.setSelectedNote(noteOff.getNoteValue(), false);
                                        }

                                    }
                                });
                            }
                        }
                    }

                } else {
                    Log.d("Volcano", "Volcano MainActivity::sendMidiMessage::onSend event is null");
                }
            }
        }
    }
}

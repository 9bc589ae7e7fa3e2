/*
 * Converts an in-memory Project into a Standard MIDI File on disk. exportProjectToMidi first
 * builds one track per project channel and a separate marker track. It then walks each sequencer
 * entry, each of its repeats and each tick of every pattern, turning each note-on into a timed
 * note in the track of its output channel. A running tick offset places each repeat after the
 * previous one, and the tempo track receives the tempo and a time signature at every repeat start.
 */
package net.raltenix.supermidibox.utils;

import android.util.Log;

import com.leff.smb_midi.MidiFile;
import com.leff.smb_midi.MidiTrack;
import com.leff.smb_midi.event.ProgramChange;
import com.leff.smb_midi.event.meta.Marker;
import com.leff.smb_midi.event.meta.Tempo;
import com.leff.smb_midi.event.meta.TimeSignature;
import com.leff.smb_midi.event.meta.TrackName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.supermidibox.enums.EnumProgram;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.project.ProjectChannel;
import net.raltenix.supermidibox.project.ProjectFillPattern;
import net.raltenix.supermidibox.project.ProjectNoteOn;
import net.raltenix.supermidibox.project.ProjectPattern;
import net.raltenix.supermidibox.project.ProjectSequence;
import net.raltenix.supermidibox.project.ProjectSequencer;
import net.raltenix.supermidibox.project.ProjectSequencerSequence;

public class MainActivityProjectUtils
{
    /**
     * Returns true when the file was written and false when writing threw an IOException; runtime
     * exceptions propagate, for example when a note is routed to a channel number that has no
     * track.
     */
    public static boolean exportProjectToMidi(Project project, String filePath)
    {
        List<MidiTrack> tracks = new ArrayList<>();
        MidiTrack tempoTrack = new MidiTrack();
        Tempo tempo = new Tempo();
        tempo.setBpm(project.getBpm());
        tempoTrack.insertEvent(tempo);

        ProjectSequencer projectSequencer = project.getSequencer();

        int ticksPerBeat = 480;                                                                     // MIDI file resolution (PPQ)

        float midiEventsTicksOffset = 0;                                                            // Take care of midi events arranged into sequencer
        float patternEventsTicksOffset;                                                             // Take care of midi events orderer into pattern
        // MIDI ticks per pattern tick are 480 * 4 / resolution, so a resolution of 16 gives 120
        // MIDI ticks per pattern step and a resolution of 32 gives 60.
        float multiplicator = (float)ticksPerBeat * 4f / (float)project.getResolution();

        // Must run before the note loop, because notes are added with tracks.get(channelNumber)
        // and rely on the list index matching the channel.
        exportProjectToMidiAddTracks(project, tracks);
        // Marker times are worked out separately, by walking the same sequencer entries and
        // repeats.
        MidiTrack markersTrack = exportProjectToMidiGetMarkers(project);

        // "All sequences used (count)" X "Patterns count used (count)" X "Resolution (count)"

        for (int sequencerSequenceIndex=0;sequencerSequenceIndex<projectSequencer.getSequencesCount();++sequencerSequenceIndex)
        {
            ProjectSequencerSequence sequencerSequence = projectSequencer.getSequence(sequencerSequenceIndex);
            if (sequencerSequence == null)                                                          // If no sequence for this Sequencer Sequence, let's skip
            {
                continue;
            }

            int sequenceId = sequencerSequence.getSequenceId();                                              // Get the sequence used by this Sequencer Sequence
            int sequenceIndex = project.getSequenceIndex(sequenceId);
            ProjectSequence sequence = project.getSequenceById(sequenceId);
            if (sequence == null)
            {
                continue;
            }
            for (int sequenceRepeat=0;sequenceRepeat<sequencerSequence.getRepeat();++sequenceRepeat) // Repeat N time the Sequence
            {
                // Relay Time Signature on each repeat
                tempoTrack.insertEvent(new TimeSignature((int)midiEventsTicksOffset, 0, sequence.getTimeSignatureNumerator(), sequence.getTimeSignatureDenominator(), 24, 8));

                // The pattern index doubles as the channel index: pattern N of a sequence is
                // played by project channel N.
                for (int patternIndex=0;patternIndex<sequence.getPatternsCount();++patternIndex)    // For all Patterns
                {
                    ProjectChannel channel = project.getChannel(patternIndex);
                    if(channel != null)
                    {
                        int channelNumber = channel.getNumber();
                        // A non-negative redirect number replaces the channel's own number and
                        // then selects both the MIDI channel and the target track, so it must be
                        // below the channel count.
                        if(channel.getRedirectOutputChannelNumber()>=0)
                        {
                            channelNumber = channel.getRedirectOutputChannelNumber();
                        }
                        ProjectPattern pattern  = project.getPattern(sequenceIndex, patternIndex, Project.FILL_MODE_NONE);   // Get pattern

                        if(pattern != null)
                        {
                            // Restarts at zero for each channel's pattern, because all patterns of
                            // one repeat play in parallel from midiEventsTicksOffset.
                            patternEventsTicksOffset = 0;                                           // As each pattern is parsed with ticks offset at 0
                            for (int patternTickIndex=0;patternTickIndex<pattern.getTicksCount();++patternTickIndex)  // For all Pattern's ticks
                            {
                                ProjectPattern projectPattern = pattern;                            // By default we use the original pattern
                                // Substitution is decided per tick. On the last repeat of an entry
                                // with fill on, an enabled end fill replaces the pattern from its
                                // start tick onwards; otherwise, on a repeat listed in the break
                                // numbers, an enabled break fill does the same. Example: 4
                                // repeats, fill on, breaks {1}: repeat 1 uses the break fill,
                                // repeat 3 the end fill, and repeats 0 and 2 the plain pattern.
                                // Because of the else, a break listed for the last repeat is
                                // ignored while fill is on.
                                if((sequencerSequence.getFill()) && (sequenceRepeat==sequencerSequence.getRepeat()-1))      // Si active et qu'on fini on regarde si on a un pattern associé
                                {
                                    ProjectFillPattern fillPattern = pattern.getFillPattern(Project.FILL_MODE_END);
                                    if((fillPattern != null) && (fillPattern.isEnable())&&(patternTickIndex>=fillPattern.getStartInTicks()))   // Si actif et dans la plage d'output on remplaces
                                    {
                                        projectPattern = fillPattern.getPattern();
                                    }
                                }
                                else if(sequencerSequence.getFillBreakNumbers().contains(sequenceRepeat))   // Si les breaks et qu'on en a un, on regarde si on a un pattern break associé
                                {
                                    ProjectFillPattern fillPattern = pattern.getFillPattern(Project.FILL_MODE_BREAK);
                                    if((fillPattern != null)&&(fillPattern.isEnable())&&(patternTickIndex>=fillPattern.getStartInTicks()))
                                    {
                                        projectPattern = fillPattern.getPattern();
                                    }
                                }

                                // The substitute pattern is read with the base pattern's tick
                                // index, so it is addressed over the same tick range as the
                                // pattern it replaces.
                                List<ProjectNoteOn> projectNotesOnEvents = projectPattern.getTick(patternTickIndex).getNotesOnEvents();  // Get NoteOn

                                for(int noteOnIndex=0;noteOnIndex < projectNotesOnEvents.size();++noteOnIndex)  // For each NoteOn
                                {
                                    ProjectNoteOn noteOn = projectNotesOnEvents.get(noteOnIndex);   // Get NoteOn event
                                    int noteValue       = noteOn.getNoteValue();
                                    int velocity        = noteOn.getVelocity();

                                    // Absolute MIDI tick of the note: the start of the current
                                    // repeat plus this step's position inside the pattern.
                                    float noteOnTime = midiEventsTicksOffset + patternEventsTicksOffset;

                                    // The note-off is searched from the next tick onward in the
                                    // same pattern that supplied the note-on, so notes from a fill
                                    // end at the fill's own note-offs.
                                    ProjectPattern.NotePosition noteOffPosition = projectPattern.findNoteOffTick(noteValue, patternTickIndex+1);

                                    if(noteOffPosition != null) // Let's caculate the note duration and add note into midi file, otherwise display error
                                    {
                                        // Example with multiplicator 120: a note-on at tick 2 and
                                        // a note-off at tick 6 give (6 - 2) * 120 = 480 MIDI
                                        // ticks, one quarter note. Time and duration are truncated
                                        // to int on insertion.
                                        float duration = (noteOffPosition.Tick - patternTickIndex) * multiplicator;
                                        tracks.get(channelNumber).insertNote(channelNumber, noteValue, velocity, (int) noteOnTime, (int) duration);
                                    }
                                    else
                                    {
                                        // A note with no later note-off in its pattern is only
                                        // logged and is left out of the file.
                                        Log.d("Volcano", "Volcano MainActivityProjectUtils::exportProjectToMidi noteOffPosition is null sequencerSequenceIndex=" + sequencerSequenceIndex+ ", sequenceIndex=" + sequenceIndex + ", channelIndex=" + patternIndex + ", noteValue=" + noteValue + ", patternTickIndex: " + patternTickIndex);
                                    }
                                }
                                patternEventsTicksOffset += multiplicator;
                            }
                        }
                        else
                        {
                            Log.e("Volcano", "Volcano MainActivityProjectUtils::exportProjectToMidi Pattern is null sequencerSequenceIndex=" + sequencerSequenceIndex + ", sequenceIndex=" + sequenceIndex + ", channelIndex=" + patternIndex);
                        }
                    }
                    else
                    {
                        Log.e("Volcano", "Volcano MainActivityProjectUtils::exportProjectToMidi Channel is null sequencerSequenceIndex: " + sequencerSequenceIndex + ", sequenceIndex: " + sequenceIndex + ", channelIndex: " + patternIndex);
                    }
                }
                // Moves to the next repeat by the sequence length at the project resolution,
                // converted with the same multiplicator used for the notes.
                midiEventsTicksOffset += multiplicator * (float)sequence.getLenghtInTicks(project.getResolution());
            }
        }

        boolean result = true;
        // Track order in the file is the tempo track, then markers, then one track per project
        // channel in channel index order.
        ArrayList<MidiTrack> myArray = new ArrayList<>();
        myArray.add(tempoTrack);
        myArray.add(markersTrack);
        myArray.addAll(tracks);

        MidiFile midi = new MidiFile(ticksPerBeat, myArray);

        try
        {
            File myFile = new File(filePath);
            midi.writeToFile(myFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Adds exactly getChannelsCount() tracks, one per channel index; the track of each existing
     * channel starts at tick 0 with a program change and a track name.
     */
    private static void exportProjectToMidiAddTracks(Project project, List<MidiTrack> tracks)
    {
        for (int channelIndex=0;channelIndex< project.getChannelsCount();++channelIndex) // Create channel midi tracks, it will serve patterns track
        {
            tracks.add(new MidiTrack());                // Add Midi track, require follow the channel index as it will be index of pattern
            // A null channel still gets its empty track above, which keeps later indexes aligned.
            ProjectChannel projectChannel = project.getChannel(channelIndex);
            if (projectChannel != null)                 // we add program change event for GM instrument
            {
                // The program change is sent on the channel index, not on the channel number or
                // redirect used for the notes.
                ProgramChange programChange = new ProgramChange(0L, channelIndex, projectChannel.getProgram());  // Set GM Instrument
                tracks.get(channelIndex).insertEvent(programChange);

                String channelName = projectChannel.getName();
                if ((channelName == null) || (channelName.length() == 0))          // No channel name, fall back to the program title
                {
                    int program = projectChannel.getProgram();
                    // Only programs inside the EnumProgram range give a fallback title; otherwise
                    // the track name is written with the empty or null name unchanged.
                    if (((program >= 0) && (program < EnumProgram.values().length)))
                    {
                        channelName = EnumProgram.values()[projectChannel.getProgram()].title;       // Retrieve Channel Name
                    }
                }

                TrackName trackNameEvent = new TrackName(0L, 0L, channelName);  // Set channel name
                tracks.get(channelIndex).insertEvent(trackNameEvent);
            }
        }
    }

    /**
     * Builds a track with a marker at the start of every repeat of every existing sequence, named
     * by the display name or "Sequence <index>", followed by a final "End" marker.
     */
    private static MidiTrack exportProjectToMidiGetMarkers(Project project)
    {
        ProjectSequencer projectSequencer = project.getSequencer();
        MidiTrack markersTrack = new MidiTrack();
        int ticksPosition = 0;

        for (int sequencerSequenceIndex=0;sequencerSequenceIndex<projectSequencer.getSequencesCount();++sequencerSequenceIndex)
        {
            ProjectSequencerSequence sequencerSequence = projectSequencer.getSequence(sequencerSequenceIndex);
            if (sequencerSequence == null)                  // If no sequence for this Sequencer Sequence, let's skip
            {
                continue;
            }

            for (int sequenceRepeat=0;sequenceRepeat<sequencerSequence.getRepeat();++sequenceRepeat) // Repeat N time the Sequence
            {
                int sequenceId = sequencerSequence.getSequenceId();                                      // Check sequence if it exists otherwise skip
                int sequenceIndex = project.getSequenceIndex(sequenceId);
                // A missing sequence is skipped on every repeat and adds no length, matching how
                // the note loop skips it.
                ProjectSequence sequence = project.getSequenceById(sequenceId);
                if (sequence == null)
                {
                    continue;
                }

                // Add marker, DISPLAYNAME or SEQUENCEIndex
                String markerName = sequence.getDisplayName(String.format("Sequence %d", sequenceIndex));
                markersTrack.insertEvent(new Marker(ticksPosition, 0, markerName));

                // Lengths here are requested at resolution 1920, which equals 480 * 4, rather than
                // at the project resolution used by the note loop.
                ticksPosition += sequence.getLenghtInTicks(1920);
            }
        }
        // Marks the total length; with no sequences it sits at tick 0.
        markersTrack.insertEvent(new Marker(ticksPosition, 0, "End"));  // End point

        return markersTrack;
    }
}

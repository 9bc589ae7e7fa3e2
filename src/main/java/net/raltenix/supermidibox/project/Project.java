/*
 * Holds one serializable song project: sixteen MIDI channels, an ordered list of sequences, a flat
 * pool of patterns that sequences point to by id, a sequencer arrangement, the current edit
 * selection, and synth and MIDI settings. Each sequence keeps one pattern id per channel position.
 * Most lookups therefore turn a sequence index and a channel index into a pattern id, then scan
 * Patterns for that id. Fill patterns belong to each main pattern and are reached by using the
 * fill mode constant as the position in that pattern's fill list. The edit selection is three
 * linked indices: whenever the edit sequence, channel or fill type changes, EditPatternIndex is
 * recomputed from them. Version and checkVersion upgrade projects whose stored Version is below
 * 11, one step at a time.
 */
package net.raltenix.supermidibox.project;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Project implements Serializable {
    /**
     * New projects start at 11, the value the last checkVersion step sets, so a fresh project
     * skips every migration block; a deserialized project carries whatever value was stored with
     * it.
     */
    private int Version = 11;
    private String Artist;
    private String Title;
    /**
     * Ticks per beat. The constructor sets it to 96 and passes it to each new sequence and
     * pattern; checkVersion restores 96 when a loaded value is zero or negative.
     */
    private int Resolution;
    /**
     * The position of a sequence in this list is the "sequence index" used across the class, while
     * its id is the value addSequence hands to the sequencer; the two differ once sequences are
     * moved, inserted in the middle or deleted.
     */
    private List<ProjectSequence> Sequences;
    /**
     * Built by the constructor with sixteen entries, where the list position equals the channel
     * index passed to ProjectChannel.
     */
    private List<ProjectChannel> Channels;
    /**
     * Pool of the main patterns of every sequence. Sequences refer to entries by id, not by
     * position, so positions can shift when patterns are removed without breaking those
     * references.
     */
    private List<ProjectPattern> Patterns;
    private ProjectSequencer Sequencer;
    /**
     * Position in Sequences being edited; deleteSequence can set it to -1 when the last sequence
     * is removed.
     */
    private int EditSequenceIndex;
    private int EditChannelIndex;
    /**
     * Position in Patterns of the main pattern for the edit sequence and channel, or -1 when
     * getPatternIndex finds none.
     */
    private int EditPatternIndex;

    /**
     * BREAK and END also serve as positions in each pattern's fill list: checkVersion builds that
     * list with the break fill first and the end fill second. NONE and ERROR are negative, and
     * getPattern and getPatternById resolve them to the main pattern.
     */
    public static int FILL_MODE_BREAK = 0;
    public static int FILL_MODE_END = 1;
    public static int FILL_MODE_NONE = -1;
    public static int FILL_MODE_ERROR = -2;
    @Deprecated
    private boolean EditModeFill =false;
    /**
     * Which fill is being edited. Changing it through setEditModeFillType also refreshes
     * EditPatternIndex.
     */
    private int EditModeFillType =FILL_MODE_NONE;
    /**
     * MIDI note numbers of the drum rows to show; addDrumNoteToDisplay keeps each note here at
     * most once.
     */
    private List<Integer> DrumNotesToDisplay;
    private float Bpm;
    private boolean ArpeggiatorEnable;
    private int TimeSignatureNumerator;
    private int TimeSignatureDenominator;
    private int DefaultNumberOfBars;
    private boolean QuantizeEnable;
    private int Quantize;
    private boolean SendMidiNoteEvents;
    private boolean SendMidiControlEvents;
    private int ArpeggiatorOctaves;
    private boolean SendMidiEventsToLocalSynth;
    private boolean UseSoundFontProgramNames;
    private boolean MetronomeClick;
    private ProjectMetronome Metronome; // metronome settings
    private int ScaleTonic = 0; // 0=C ... 11=B
    /**
     * Set through setScaleIntervals, which stores a copy of the caller's array.
     */
    private int ScaleIntervals[];
    private ProjectDrumPadsMap DrumPadsMap;
    private boolean MapMidiChannelInputsToEditChannel;
    private ProjectMidiInputsMapping MidiInputsMapping;
    private List<ProjectSounfont> Soundfonts;
    /**
     * getDrum reads this array by MIDI note number 0 to 127.
     */
    private ProjectDrum[] Drums; // shared 128 GM drums definitions

    // fluidsynth
    float FluiSynthGain;
    /**
     * Package-private synth settings read and written through the plain getters and setters near
     * the end of the class; the constructor sets their starting values.
     */
    int FluiSynthReverbActive;
    double FluiSynthReverbRoomSize;
    double FluiSynthReverbDamping;
    double FluiSynthReverbWidth;
    double FluiSynthReverbLevel;
    int FluiSynthChorusActive;
    int FluiSynthChorusNr;
    double FluiSynthChorusLevel;
    double FluiSynthChorusSpeed;
    double FluiSynthChorusDepth;
    int FluiSynthChorusType;


    /**
     * Builds a project with one sequence. The order matters: Channels, Patterns and Sequencer must
     * exist and Resolution must be set before addSequence, which reads all four. EditPatternIndex
     * only becomes a valid position after that call.
     */
    public Project(String artist, String title, int numerator, int denominator, int bpm, int tonic, int intervals[], int numberOfBars, String soundfontPath, int padVelocity,boolean sendMidiEventsToLocalSynth) {
        this.Artist = artist;
        this.Title = title;
        this.Resolution = 96; // pulses per beat
        Sequences = new ArrayList<>();
        Channels = new ArrayList<>();
        // add 16 channels, channel index 9 is the drum channel (type 1)
        for (int i = 0; i < 16; i++) {
            // Channel 9, the tenth and MIDI's percussion channel, gets type 1. Every other channel
            // gets type 0, and getUsedNotes treats type 1 as a drum channel.
            int type = (i == 9) ? 1 : 0;
            Channels.add(new ProjectChannel(i, type, padVelocity));
        }
        // Starting program numbers and octave ranges for the melodic channels. Channel 9 gets
        // neither, and channels 2, 8, 10, 11 and 13 get a program but no octave range, so they
        // keep what ProjectChannel sets.
        Channels.get(0).setProgram(1);
        Channels.get(0).setOctaves(4,5);

        Channels.get(1).setProgram(34);
        Channels.get(1).setOctaves(2,3);

        Channels.get(2).setProgram(87);
        Channels.get(3).setProgram(48);
        Channels.get(3).setOctaves(4, 5);

        Channels.get(4).setProgram(56);
        Channels.get(4).setOctaves(5, 6);

        Channels.get(5).setProgram(24);
        Channels.get(5).setOctaves(4, 5);

        Channels.get(6).setProgram(40);
        Channels.get(6).setOctaves(5, 6);

        Channels.get(7).setProgram(54);
        Channels.get(7).setOctaves(5, 6);

        Channels.get(8).setProgram(80);

        Channels.get(10).setProgram(81);
        Channels.get(11).setProgram(88);

        Channels.get(12).setProgram(89);
        Channels.get(12).setOctaves(6, 7);

        Channels.get(13).setProgram(98);

        Channels.get(14).setProgram(104);
        Channels.get(14).setOctaves(4, 5);

        Channels.get(15).setProgram(105);
        Channels.get(15).setOctaves(5, 6);

        Patterns = new ArrayList<>();
        Sequencer = new ProjectSequencer();
        EditSequenceIndex = 0;
        // Editing starts on the drum channel.
        EditChannelIndex = 9;
        // The sequence has to exist before this lookup; here it is still missing, so the index is
        // -1 until it is set again after the sequence is added below.
        EditPatternIndex = getPatternIndex(EditSequenceIndex, EditChannelIndex, FILL_MODE_NONE);
        EditModeFillType = FILL_MODE_NONE;
        ScaleTonic = tonic;
        // Stored as a copy, so later writes to the caller's array do not reach the project.
        setScaleIntervals(intervals);
        DrumNotesToDisplay = new ArrayList<>();
        Bpm = bpm;
        ArpeggiatorEnable = false;
        TimeSignatureNumerator = numerator;
        TimeSignatureDenominator = denominator;
        DefaultNumberOfBars = numberOfBars;
        QuantizeEnable=true;
        Quantize = 16;
        SendMidiNoteEvents = true;
        SendMidiControlEvents = true;
        ArpeggiatorOctaves = 1;
        SendMidiEventsToLocalSynth=sendMidiEventsToLocalSynth;
        UseSoundFontProgramNames=true;
        DrumPadsMap=new ProjectDrumPadsMap(padVelocity);
        // Patterns is still empty here, so this creates sequence id 0 holding pattern ids 0 to 15,
        // one per channel position, at Patterns positions 0 to 15.
        addSequence(TimeSignatureNumerator, TimeSignatureDenominator, DefaultNumberOfBars,null);
        // With that sequence in place, channel 9 maps to pattern id 9, which sits at position 9 of
        // Patterns, so EditPatternIndex becomes 9.
        setEditPatternIndex(EditSequenceIndex, EditChannelIndex);
        MapMidiChannelInputsToEditChannel = false;
        MidiInputsMapping = new ProjectMidiInputsMapping();
        Soundfonts=new ArrayList<>();
        Soundfonts.add(new ProjectSounfont(soundfontPath));
        Metronome=new ProjectMetronome();
        // One drum definition per MIDI note 0 to 127, each built with the value 100, as the
        // checkVersion step for Version 6 does when the array is missing.
        Drums=new ProjectDrum[128];
        for(int i=0;i<Drums.length;i++){
            Drums[i]=new ProjectDrum(100);
        }

        // fluidsynth
        FluiSynthGain=1.0f;
        FluiSynthReverbActive=0;
        FluiSynthReverbRoomSize=0.5;
        FluiSynthReverbDamping=0.0;
        FluiSynthReverbWidth=2.5;
        FluiSynthReverbLevel=0.5;
        FluiSynthChorusActive=0;
        FluiSynthChorusNr=3;
        FluiSynthChorusLevel=2.0;
        FluiSynthChorusSpeed=0.3f;
        FluiSynthChorusDepth=8;
        FluiSynthChorusType=0;
    }

    public int getVersion() {
        return Version;
    }

    public int getResolution() {
        return Resolution;
    }

    public String getArtist() {
        return Artist;
    }

    public void setArtist(String artist) {
        this.Artist = artist;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public int getEditChannelIndex() {
        return EditChannelIndex;
    }

    /**
     * Returns null for an index outside Channels instead of throwing. getSelectedChannel and the
     * per-channel getters and setters below index the list directly.
     */
    public ProjectChannel getChannel(int channelIndex) {
        if (channelIndex >= 0 && channelIndex < Channels.size()) {
            return Channels.get(channelIndex);
        } else {
            return null;
        }
    }

    public ProjectChannel getSelectedChannel() {
        // No bounds check: this relies on EditChannelIndex staying within 0 to 15.
        return Channels.get(EditChannelIndex);

    }

    public int getChannelsCount() {
        return Channels.size();
    }

    /**
     * Changing the channel moves the edit pattern too: the pattern index is looked up again for
     * the current edit sequence.
     */
    public void setEditChannel(int index) {
        EditChannelIndex = index;
        setEditPatternIndex(EditSequenceIndex, EditChannelIndex);
    }

    public int getEditSequenceIndex() {
        return EditSequenceIndex;
    }

    /**
     * An out-of-range index is stored as given, and EditPatternIndex then becomes -1 because
     * getPatternIndex rejects it.
     */
    public void setEditSequenceIndex(int index) {
        EditSequenceIndex = index;
        setEditPatternIndex(EditSequenceIndex, EditChannelIndex);
    }

    public int getEditPatternIndex() {
        return EditPatternIndex;
    }

    /**
     * Always resolves the main pattern (FILL_MODE_NONE) for the given sequence and channel
     * position. The result is -1 when the sequence index is out of range or no pool entry has the
     * stored id.
     */
    public void setEditPatternIndex(int sequenceIndex, int channelIndex) {
        EditPatternIndex = getPatternIndex(sequenceIndex, channelIndex, FILL_MODE_NONE);
    }

    public int getEditModeFillType() {
        return EditModeFillType;
    }

    /**
     * Stores the fill type, then repeats the same main-pattern lookup as setEditChannel for the
     * current sequence and channel.
     */
    public void setEditModeFillType(int fillType) {
        EditModeFillType = fillType;
        setEditPatternIndex(EditSequenceIndex, EditChannelIndex);
    }

    public boolean getQuantizeEnable() {
        return QuantizeEnable;
    }

    public void setQuantizeEnable(boolean quantizeEnable) {
        this.QuantizeEnable = quantizeEnable;
    }

    public int getQuantize() {
        return Quantize;
    }

    public void setQuantize(int quantize) {
        this.Quantize = quantize;
    }

    public boolean getSendMidiNoteEvents() {
        return SendMidiNoteEvents;
    }

    public void setSendMidiNoteEvents(boolean sendMidiNoteEvents) {
        this.SendMidiNoteEvents = sendMidiNoteEvents;
    }

    public boolean getSendMidiControlEvents() {
        return SendMidiControlEvents;
    }

    public void setSendMidiControlEvents(boolean sendMidiControlEvents) {
        this.SendMidiControlEvents = sendMidiControlEvents;
    }

    /**
     * The overloads without a channel index act on EditChannelIndex.
     */
    public int getChannelProgram() {
        return getChannelProgram(EditChannelIndex);
    }

    public int getChannelProgram(int channelIndex) {
        return Channels.get(channelIndex).getProgram();
    }

    /**
     * Writes the soundfont path, then the bank, then the program number on the channel at
     * channelIndex.
     */
    public void setChannelProgram(int channelIndex,String programSoundFontPath, int programIndex, int programBanknum, int programNum) {
        Channels.get(channelIndex).setProgramSoundFontPath(programSoundFontPath);
        Channels.get(channelIndex).setProgramBanknum(programBanknum);
        Channels.get(channelIndex).setProgram(programNum);
    }

    public int getChannelOctaveEnd() {
        return getChannelOctaveEnd(EditChannelIndex);
    }

    public int getChannelOctaveEnd(int channelIndex) {
        return Channels.get(channelIndex).getOctaveEnd();
    }

    /**
     * Clamps the octave to 0 through 9 before storing it: 12 becomes 9 and -3 becomes 0.
     */
    public void setChannelOctaveEnd(int channelIndex, int end) {
        if (end < 0) {
            end = 0;
        } else if (end >= 10) {
            end = 9;
        }
        Channels.get(channelIndex).setOctaveEnd(end);
    }

    public int getScaleTonic() {
        return ScaleTonic;
    }

    public void setScaleTonic(int scaleTonic) {
        this.ScaleTonic = scaleTonic;
    }

    /**
     * Returns the stored array itself, so writes into it change the project's scale; only the
     * setter copies.
     */
    public int [] getScaleIntervals() {
        return ScaleIntervals;
    }

    public void setScaleIntervals(int [] scaleIntervals) {
        // The array must not be null, since clone on null throws NullPointerException.
        this.ScaleIntervals = scaleIntervals.clone();
    }
    public ProjectDrumPadsMap getDrumPadsMap() {
        return DrumPadsMap;
    }

    public boolean getMetronomeClick() {
        return MetronomeClick;
    }

    public void setMetronomeClick(boolean metronomeClick) {
        this.MetronomeClick = metronomeClick;
    }

    public boolean getMapMidiChannelInputsToEditChannel() {
        return MapMidiChannelInputsToEditChannel;
    }

    public void setMapMidiChannelInputsToEditChannel(boolean mapMidiChannelInputsToEditChannel) {
        this.MapMidiChannelInputsToEditChannel = mapMidiChannelInputsToEditChannel;
    }

    /**
     * Creates an empty mapping on first use when the field is null, as it is for a deserialized
     * object whose stream lacked the field; Java serialization leaves absent fields at their
     * defaults.
     */
    public ProjectMidiInputsMapping getMidiInputsMapping() {
        if(MidiInputsMapping==null) {
            MidiInputsMapping = new ProjectMidiInputsMapping();
        }
        return MidiInputsMapping;
    }

    public void setMidiInputsMapping(ProjectMidiInputsMapping midiInputsMapping) {
        this.MidiInputsMapping = midiInputsMapping;
    }

    public boolean getChannelSlideMode() {
        return getChannelSlideMode(EditChannelIndex);
    }

    public boolean getChannelSlideMode(int channelIndex) {
        return Channels.get(channelIndex).getSlideMode();
    }

    public void setChannelSlideMode(int channelIndex, boolean enable) {
        Channels.get(channelIndex).setSlideMode(enable);
    }

    public boolean getChannelDisplayPitchbend() {
        return getChannelDisplayPitchbend(EditChannelIndex);
    }

    public boolean getChannelDisplayPitchbend(int channelIndex) {
        return Channels.get(channelIndex).getDisplayPitchbend();
    }

    public void setChannelDisplayPitchbend(int channelIndex, boolean enable) {
        Channels.get(channelIndex).setDisplayPitchbend(enable);
    }

    public boolean getChannelDisplayPan() {
        return getChannelDisplayPan(EditChannelIndex);
    }

    boolean getChannelDisplayPan(int channelIndex) {
        return Channels.get(channelIndex).getDisplayPan();
    }

    public void setChannelDisplayPan(int channelIndex, boolean enable) {
        Channels.get(channelIndex).setDisplayPan(enable);
    }

    public float getBpm() {
        return Bpm;
    }

    public void setBpm(float bpm) {
        this.Bpm = bpm;
    }

    public boolean getArpeggiatorEnable() {
        return ArpeggiatorEnable;
    }

    public void setArpeggiatorEnable(boolean enable) {
        this.ArpeggiatorEnable = enable;
    }

    public int getTimeSignatureNumerator() {
        return TimeSignatureNumerator;
    }

    public void setTimeSignatureNumerator(int timeSignatureNumerator) {
        this.TimeSignatureNumerator = timeSignatureNumerator;
    }

    public int getTimeSignatureDenominator() {
        return TimeSignatureDenominator;
    }

    public void setTimeSignatureDenominator(int timeSignatureDenominator) {
        this.TimeSignatureDenominator = timeSignatureDenominator;
    }

    public int getDefaultNumberOfBars() {
        return DefaultNumberOfBars;
    }

    public void setDefaultNumberOfBars(int numberOfBars) {
        this.DefaultNumberOfBars = numberOfBars;
    }

    //region sequence
    public int getSequencesCount() {
        return Sequences.size();
    }

    /**
     * Out-of-range indices give null, not an exception.
     */
    public ProjectSequence getSequence(int sequenceIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < Sequences.size()) {
            return Sequences.get(sequenceIndex);
        } else {
            return null;
        }
    }

    /**
     * Linear scan returning the list position of the sequence with that id, or -1 when no sequence
     * has it.
     */
    public int getSequenceIndex(int Id) {
        int count =0;
        for(ProjectSequence ps:Sequences) {
            if (ps.getId() == Id) {
                return count;
            }
            count++;
        }
        return -1;
    }

    public ProjectSequence getSequenceById(int Id) {
        for(ProjectSequence ps:Sequences) {
            if (ps.getId() == Id) {
                return ps;
            }
        }
        return null;
    }

    /**
     * Matches only the main pattern ids each sequence lists, returning the first sequence that
     * holds the id, or null.
     */
    public ProjectSequence getSequenceByPatternId(int patternId){
        for(ProjectSequence seq:Sequences) {
            if (seq.getPatternIds().contains(patternId)) {
                return seq;
            }
        }
        return null;
    }

    /**
     * Appends a sequence with the next free id and one new empty pattern per channel position. The
     * count is always 16, whatever the size of Channels. It then registers a matching entry with
     * the sequencer by sequence id.
     */
    public void addSequence(int numerator, int denominator, int numberOfBars,String name) {
        ProjectSequence newSequence=new ProjectSequence(getSequencesNextId(),numerator,denominator,numberOfBars,name,Resolution);
        Sequences.add(newSequence);
        for (int i = 0; i < 16; i++) {
            // Each pattern is added to Patterns before the next id is computed, so the scan sees
            // it and the 16 ids come out consecutive. For example, they are 16 to 31 when the pool
            // already holds ids 0 to 15.
            int newId=getPatternsNextId();
            ProjectPattern newPattern=new ProjectPattern(newId,Resolution,numerator,denominator,numberOfBars,false);
            Patterns.add(newPattern);
            // The last element is the sequence just added, so this fills newSequence's id list in
            // channel order.
            Sequences.get(Sequences.size()-1).addPatternId(newId);
        }
        Sequencer.addSequence(new ProjectSequencerSequence(newSequence.getId(),4,Collections.singletonList(1),true,getChannelsCount()));
    }

    /**
     * Deep-copies a sequence and each of its patterns, gives the copies fresh ids, inserts the
     * copy at newIndex and appends a sequencer entry for it. Preconditions: referenceValues has an
     * entry for every pattern position, every pattern id of the source exists in Patterns, and
     * newIndex is between 0 and the sequence count. An unknown sequenceIndex does nothing.
     */
    public void duplicateSequence(int sequenceIndex, int newIndex, String newName,boolean [] referenceValues) {
        ProjectSequence seq=getSequence(sequenceIndex);
        if(seq!=null) {
            ProjectSequence newSeq=seq.deepClone();
            newSeq.setId(getSequencesNextId());
            newSeq.setName(newName);

            for(int j=0;j<seq.getPatternsCount();j++){
                int originalPtId=seq.getPatternId(j);
                ProjectPattern originalPt=getPatternById(originalPtId);

                ProjectPattern newPattern=originalPt.deepClone();
                int newId=getPatternsNextId();
                newPattern.setId(newId);
                // For flagged positions, the copy points at a root pattern: the source's own
                // reference if it has one (0 or more), otherwise the source itself. Duplicating
                // pattern 5 with no reference gives a copy referencing 5; duplicating that copy
                // again also references 5, so references never chain.
                if(referenceValues[j]){
                    if(originalPt.getReferencePatternId()>=0){
                        newPattern.setReferencePatternId(originalPt.getReferencePatternId());
                    }else{
                        newPattern.setReferencePatternId(originalPtId);
                    }
                }
                Patterns.add(newPattern);
                // The cloned sequence still lists the source's pattern ids until each position is
                // overwritten here with the copy's id.
                newSeq.setPatternId(j,newId);
            }
            Sequences.add(newIndex,newSeq);
            Sequencer.addSequence(new ProjectSequencerSequence(newSeq.getId(),4,Collections.singletonList(1),true,getChannelsCount()));
        }
    }

    /**
     * Returns one more than the largest id, or 0 when there are no sequences; ids 0, 3 and 1 give
     * 4. Gaps left below the maximum by deletions are not reused.
     */
    private int getSequencesNextId(){
        int maxId = 0;
        for(ProjectSequence ps:Sequences){
            if(ps.getId()>=maxId){
                maxId=ps.getId()+1;
            }
        }
        return maxId;
    }

    /**
     * Sets the numerator on the sequence, then on the main pattern at each channel position and on
     * every fill of those patterns, so everything in the sequence shares one meter. The loop
     * counter p is a channel position, passed as getPattern's channelIndex. An out-of-range
     * sequenceIndex does nothing.
     */
    public void setSequenceTimeSignatureNumerator(int sequenceIndex, int numerator) {
        if (sequenceIndex >= 0 && sequenceIndex < Sequences.size()) {
            ProjectSequence s = Sequences.get(sequenceIndex);
            s.setTimeSignatureNumerator(numerator);
            for (int p = 0; p < s.getPatternsCount(); p++) {
                ProjectPattern pt = getPattern(sequenceIndex, p, FILL_MODE_NONE);
                if (pt != null) {
                    pt.setTimeSignatureNumerator(numerator);
                    for (int f = 0; f < pt.getFillPatternCount(); f++) {
                        ProjectFillPattern fpt = pt.getFillPattern(f);
                        if (fpt != null) {
                            fpt.getPattern().setTimeSignatureNumerator(numerator);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same propagation as the numerator setter: sequence, then each channel's main pattern, then
     * all of that pattern's fills.
     */
    public void setSequenceTimeSignatureDenominator(int sequenceIndex, int denominator) {
        if (sequenceIndex >= 0 && sequenceIndex < Sequences.size()) {
            ProjectSequence s = Sequences.get(sequenceIndex);
            s.setTimeSignatureDenominator(denominator);
            for (int p = 0; p < s.getPatternsCount(); p++) {
                ProjectPattern pt = getPattern(sequenceIndex, p, FILL_MODE_NONE);
                if (pt != null) {
                    pt.setTimeSignatureDenominator(denominator);


                    for (int f = 0; f < pt.getFillPatternCount(); f++) {
                        ProjectFillPattern fpt = pt.getFillPattern(f);
                        if (fpt != null) {
                            fpt.getPattern().setTimeSignatureDenominator(denominator);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same propagation for the bar count, so the main patterns and fills keep the sequence's
     * length.
     */
    public void setSequenceNumberOfBars(int sequenceIndex, int numberOfBars) {
        if (sequenceIndex >= 0 && sequenceIndex < Sequences.size()) {
            ProjectSequence s = Sequences.get(sequenceIndex);
            s.setNumberOfBars(numberOfBars);
            for (int p = 0; p < s.getPatternsCount(); p++) {
                ProjectPattern pt = getPattern(sequenceIndex, p, FILL_MODE_NONE);
                if (pt != null) {
                    pt.setNumberOfBars(numberOfBars);
                    for (int f = 0; f < pt.getFillPatternCount(); f++) {
                        ProjectFillPattern fpt = pt.getFillPattern(f);
                        if (fpt != null) {
                            fpt.getPattern().setNumberOfBars(numberOfBars);
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region pattern and fill pattern

    public List<ProjectPattern> getPatterns() {
        return Patterns;
    }

    public int getPatternsCount() {
        return Patterns.size();
    }

    /**
     * Same rule as for sequences: one more than the largest id in Patterns, or 0 for an empty
     * pool. Only entries of Patterns are scanned.
     */
    private int getPatternsNextId(){
        int maxId=0;
        for(ProjectPattern pt:Patterns){
            if(pt.getId()>=maxId){
                maxId=pt.getId()+1;
            }
        }
        return maxId;
    }

    /**
     * Indexes the flat pool by position, with null outside it.
     */
    public ProjectPattern getPattern(int patternIndex) {
        if (patternIndex >= 0 && patternIndex < Patterns.size()) {
            return Patterns.get(patternIndex);
        } else {
            return null;
        }
    }

    /**
     * For BREAK or END, returns the fill pattern at that position of the pattern's fill list when
     * the list is long enough and the entry is not null; END therefore needs at least two fills.
     * Any other non-null fill type returns the main pattern. A null fill type or an out-of-range
     * index gives null.
     */
    public ProjectPattern getPattern(int patternIndex, Integer fillType) {
        if (patternIndex >= 0 && patternIndex < Patterns.size() && fillType!=null) {
            if (fillType==FILL_MODE_END) {
                if(fillType<Patterns.get(patternIndex).getFillPatternCount()){
                    ProjectFillPattern fillPattern=Patterns.get(patternIndex).getFillPattern(fillType);
                    if(fillPattern!=null){
                        return fillPattern.getPattern();
                    }
                }
            } else if (fillType == FILL_MODE_BREAK) {
                if(fillType<Patterns.get(patternIndex).getFillPatternCount()){
                    ProjectFillPattern fillPattern=Patterns.get(patternIndex).getFillPattern(fillType);
                    if(fillPattern!=null){
                        return fillPattern.getPattern();
                    }
                }
            } else {
                return Patterns.get(patternIndex);
            }

        }
        return null;
    }

    /**
     * Linear scan by id, returning the first match or null.
     */
    public ProjectPattern getPatternById(int patternId){
        for(ProjectPattern p:Patterns){
            if(p.getId()==patternId){
                return p;
            }
        }
        return null;
    }

    /**
     * A non-negative fillType selects that fill of the matching pattern, and a negative one
     * returns the pattern itself. If the matching pattern's fill is null, the scan carries on and
     * the result is null unless a later entry has the same id.
     */
    ProjectPattern getPatternById(int patternId,int fillType){
        for(ProjectPattern p:Patterns){
            if(p.getId()==patternId){
                if(fillType>=0){
                    ProjectFillPattern fp=p.getFillPattern(fillType);
                    if(fp!=null){
                        return fp.getPattern();
                    }
                }else{
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Only non-negative fill types can match; a negative fillType always gives null.
     */
    ProjectFillPattern getFillPatternById(int patternId,int fillType){
        for(ProjectPattern p:Patterns){
            if(p.getId()==patternId){
                if(fillType>=0) {
                    return p.getFillPattern(fillType);
                }
            }
        }
        return null;
    }

    int getPatternIndexById(int patternId){
        for (int p = 0; p < Patterns.size(); p++) {
            if (Patterns.get(p).getId() == patternId) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Resolves a sequence index and channel position to a position in Patterns. For END or BREAK,
     * it looks up the fill pattern's own id in the pool and returns -1 when no pool entry has that
     * id. For any other type, it returns the main pattern's position. The channel position must
     * exist in the sequence's id list.
     */
    public int getPatternIndex(int sequenceIndex, int channelIndex,int fillType) {
        if (sequenceIndex >= 0 && sequenceIndex < Sequences.size()) {
            int patternId=Sequences.get(sequenceIndex).getPatternId(channelIndex);
            for (int p = 0; p < Patterns.size(); p++) {
                if (Patterns.get(p).getId() == patternId) {
                    if(fillType==FILL_MODE_END){
                        ProjectFillPattern fp=Patterns.get(p).getFillPattern(fillType);
                        if(fp!=null){
                            return getPatternIndexById(fp.getPattern().getId());
                        }
                    }else if(fillType==FILL_MODE_BREAK){
                        ProjectFillPattern fp=Patterns.get(p).getFillPattern(fillType);
                        if(fp!=null){
                            return getPatternIndexById(fp.getPattern().getId());
                        }
                    }else{
                        return p;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Same resolution as getPatternIndex, but it returns the pattern object; for fills it returns
     * the fill pattern directly without searching the pool for it.
     */
    public ProjectPattern getPattern(int sequenceIndex, int channelIndex,int fillType) {
        if (sequenceIndex >= 0 && sequenceIndex < Sequences.size()) {
            int patternId=Sequences.get(sequenceIndex).getPatternId(channelIndex);
            for (int p = 0; p < Patterns.size(); p++) {
                if (Patterns.get(p).getId() == patternId) {
                    if(fillType==FILL_MODE_END){
                        ProjectFillPattern fp=Patterns.get(p).getFillPattern(fillType);
                        if(fp!=null){
                            return fp.getPattern();
                        }
                    }else if(fillType==FILL_MODE_BREAK){
                        ProjectFillPattern fp=Patterns.get(p).getFillPattern(fillType);
                        if(fp!=null){
                            return fp.getPattern();
                        }
                    }else{
                        return Patterns.get(p);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the sequence's patterns from the pool, then removes the sequence only if every
     * deletion succeeded. The edit selection is then pulled back inside the list, and the fill
     * type is reset when the edited sequence was the one removed or fell off the end.
     */
    public void deleteSequence(int sequenceIndex) {
        boolean done=true;
        if(sequenceIndex >= 0 && sequenceIndex < Sequences.size()) {
            // deve cancellare anche tutti i riferimenti ai pattern coinvolti
            ProjectSequence s = Sequences.get(sequenceIndex);
            for (int i = 0; i < s.getPatternsCount(); i++) {
                // Ids already missing from the pool are skipped, so they leave done true.
                if (getPatternById(s.getPatternId(i)) != null) {
                    done &= deletePattern(s.getPatternId(i));
                }
            }
        }
        if(done && sequenceIndex >= 0 && sequenceIndex < Sequences.size()){
            Sequences.remove(sequenceIndex);
        }

        // With three sequences and index 2 being edited, deleting index 2 leaves two and sets the
        // edit index to 1. Deleting the only sequence gives -1, and the following lookup then sets
        // EditPatternIndex to -1.
        if(EditSequenceIndex>=Sequences.size()){
            EditSequenceIndex=Sequences.size()-1;
            EditModeFillType=FILL_MODE_NONE;
        }else if(EditSequenceIndex==sequenceIndex){
            EditModeFillType=FILL_MODE_NONE;
        }
        setEditPatternIndex(EditSequenceIndex,EditChannelIndex);

    }

    /**
     * The scan runs to the end, so the last entry with the id is the one removed. Returns false
     * when no entry has it.
     */
    private boolean deletePattern(int patternId){
        int pos=-1;
        for(int i=0;i<Patterns.size();i++){
            if(Patterns.get(i).getId()==patternId) {
                pos = i;
            }
        }
        if(pos>=0){
            Patterns.remove(pos);
            return true;
        }
        return false;
    }
    //endregion

    public ProjectSequencer getSequencer() {
        // Created on first use when the field is null, for example in a deserialized object whose
        // stream lacked it.
        if (Sequencer == null) {
            Sequencer = new ProjectSequencer();
        }
        return Sequencer;
    }

    public List<ProjectSounfont> getSoundFonts() {
        return Soundfonts;
    }

    public int getSoundFontsCount() {
        return Soundfonts.size();
    }

    /**
     * Returns null when the list is missing or the index is not below its size.
     */
    public ProjectSounfont getSoundfont(int index) {
        if (Soundfonts != null && Soundfonts.size() > index) {
            return Soundfonts.get(index);
        }
        return null;
    }

    public String getSoundfontPath(int index) {
        if (Soundfonts != null && Soundfonts.size() > index) {
            return Soundfonts.get(index).getPath();
        }
        return null;
    }

    @Deprecated
    public void setSoundfontPath(String soundfontPath,int index) {
        if(Soundfonts==null){
            Soundfonts=new ArrayList<>();
        }
        if(Soundfonts.size()==0){
            Soundfonts.add(new ProjectSounfont(soundfontPath));
        }else if(Soundfonts.size()>index){
            Soundfonts.get(index).setPath(soundfontPath);
        }
    }

    public void addSoundfontPath(String soundfontPath) {
        Soundfonts.add(new ProjectSounfont(soundfontPath));
    }

    /**
     * Out-of-range indices are ignored.
     */
    public void removeSoundfont(int index) {
        if(index>=0 && index<Soundfonts.size()){
            Soundfonts.remove(index);
        }
    }

    public int getArpeggiatorOctaves() {
        // A stored value of 0 or below is reported as 1, so callers always get at least one
        // octave.
        if (ArpeggiatorOctaves <= 0) {
            return 1;
        }
        return ArpeggiatorOctaves;
    }

    public void setArpeggiatorOctaves(int arpeggiotaroOctave) {
        ArpeggiatorOctaves = arpeggiotaroOctave;
    }

    public boolean getSendMidiEventsToLocalSynth() {
        return SendMidiEventsToLocalSynth;
    }

    public void setSendMidiEventsToLocalSynth(boolean sendMidiEventsToLocalSynth) {
        this.SendMidiEventsToLocalSynth = sendMidiEventsToLocalSynth;
    }

    public boolean useSoundFontProgramNames() {
        return UseSoundFontProgramNames;
    }

    public void setUseSoundFontProgramNames(boolean useSoundFontProgramNames) {
        this.UseSoundFontProgramNames = useSoundFontProgramNames;
    }

    public ProjectMetronome getMetronome() {
        return Metronome;
    }

    public List<Integer> getDrumNotesToDisplay() {
        // Created on first use when null, and the live list is returned, so callers' changes go
        // into the project.
        if (DrumNotesToDisplay == null) {
            this.DrumNotesToDisplay = new ArrayList<>();
        }
        return DrumNotesToDisplay;
    }

    /**
     * Returns a copy, so changes to it do not reach the project, unlike getDrumNotesToDisplay.
     */
    public ArrayList<Integer> getDrumNotesToDisplayArrayList() {
        if (DrumNotesToDisplay == null) {
            this.DrumNotesToDisplay = new ArrayList<>();
        }
        return new ArrayList<>(DrumNotesToDisplay);
    }

    public void addDrumNoteToDisplay(int noteNum) {
        // Skips notes already present, so each note appears once.
        if (!DrumNotesToDisplay.contains(noteNum)) {
            DrumNotesToDisplay.add(noteNum);
        }
    }

    public void removeDrumNoteToDisplay(int noteNum) {
        if (DrumNotesToDisplay.contains(noteNum)) {
            // The cast selects remove(Object), which deletes the value; passing the int would
            // select remove(int index) and, for note 36, try to drop the 37th element instead.
            DrumNotesToDisplay.remove((Integer) noteNum);
        }
    }

    /**
     * Moves one sequence by removing it and reinserting it at toIndex: moving 0 to 2 turns [A, B,
     * C] into [B, C, A]. Equal or out-of-range indices change nothing.
     */
    public void moveSequence(int fromIndex, int toIndex) {
        if(fromIndex!=toIndex && fromIndex>=0 && fromIndex<Sequences.size() && toIndex>=0 && toIndex<Sequences.size()){
            ProjectSequence s=Sequences.get(fromIndex);
            Sequences.remove(fromIndex);
            Sequences.add(toIndex,s);
        }

    }

    /**
     * The first argument is checked against the sequence count and passed to getSequence, so it
     * acts as a list position. Returns true as soon as any pattern of the sequence has an enabled
     * fill of that type, and false when none does or the position is out of range.
     */
    public boolean sequenceHasFillEnable(int sequenceId, int fillType) {

        boolean ret=false;
        if(sequenceId>=0 && sequenceId<getSequencesCount()){
            ProjectSequence s=getSequence(sequenceId);
            if(s!=null) {
                for (int i = 0; i < s.getPatternIds().size() && !ret; i++) {
                    ProjectFillPattern fp=getFillPatternById(s.getPatternIds().get(i),fillType);
                    if(fp!=null && fp.isEnable()){
                        ret=true;
                    }
                }
            }
        }
        return ret;
    }

    ProjectDrum[] getDrums() {
        return Drums;
    }

    /**
     * Returns null outside 0 to 127.
     */
    public ProjectDrum getDrum(int midiNote) {
        if(midiNote>=0 && midiNote<Drums.length){
            return Drums[midiNote];
        }
        return null;
    }

    public float getFluiSynthGain() {
        return FluiSynthGain;
    }

    public void setFluiSynthGain(float fluiSynthGain) {
        this.FluiSynthGain = fluiSynthGain;
    }

    public int getFluiSynthReverbActive() {
        return FluiSynthReverbActive;
    }

    public void setFluiSynthReverbActive(int fluiSynthReverbActive) {
        this.FluiSynthReverbActive = fluiSynthReverbActive;
    }

    public double getFluiSynthReverbRoomSize() {
        return FluiSynthReverbRoomSize;
    }

    public void setFluiSynthReverbRoomSize(double fluiSynthReverbRoomSize) {
        this.FluiSynthReverbRoomSize = fluiSynthReverbRoomSize;
    }

    public double getFluiSynthReverbDamping() {
        return FluiSynthReverbDamping;
    }

    public void setFluiSynthReverbDamping(double fluiSynthReverbDamping) {
        this.FluiSynthReverbDamping = fluiSynthReverbDamping;
    }

    public double getFluiSynthReverbWidth() {
        return FluiSynthReverbWidth;
    }

    public void setFluiSynthReverbWidth(double fluiSynthReverbWidth) {
        this.FluiSynthReverbWidth = fluiSynthReverbWidth;
    }

    public double getFluiSynthReverbLevel() {
        return FluiSynthReverbLevel;
    }

    public void setFluiSynthReverbLevel(double fluiSynthReverbLevel) {
        this.FluiSynthReverbLevel = fluiSynthReverbLevel;
    }

    public int getFluiSynthChorusActive() {
        return FluiSynthChorusActive;
    }

    public void setFluiSynthChorusActive(int fluiSynthChorusActive) {
        this.FluiSynthChorusActive = fluiSynthChorusActive;
    }

    public int getFluiSynthChorusNr() {
        return FluiSynthChorusNr;
    }

    public void setFluiSynthChorusNr(int fluiSynthChorusNr) {
        this.FluiSynthChorusNr = fluiSynthChorusNr;
    }

    public double getFluiSynthChorusLevel() {
        return FluiSynthChorusLevel;
    }

    public void setFluiSynthChorusLevel(double fluiSynthChorusLevel) {
        this.FluiSynthChorusLevel = fluiSynthChorusLevel;
    }

    public double getFluiSynthChorusSpeed() {
        return FluiSynthChorusSpeed;
    }

    public void setFluiSynthChorusSpeed(double fluiSynthChorusSpeed) {
        this.FluiSynthChorusSpeed = fluiSynthChorusSpeed;
    }

    public double getFluiSynthChorusDepth() {
        return FluiSynthChorusDepth;
    }

    public void setFluiSynthChorusDepth(double fluiSynthChorusDepth) {
        this.FluiSynthChorusDepth = fluiSynthChorusDepth;
    }

    public int getFluiSynthChorusType() {
        return FluiSynthChorusType;
    }

    public void setFluiSynthChorusType(int fluiSynthChorusType) {
        this.FluiSynthChorusType = fluiSynthChorusType;
    }

    /**
     * Collects the distinct note numbers from every sequence's main patterns and their fills, in
     * order of first appearance. A pattern's channel is its position in the sequence's id list.
     * When drumsOnly is set, only type 1 channels count, which is channel 9 as built by the
     * constructor. Positions with no channel are skipped because getChannel returns null.
     */
    public List<Integer> getUsedNotes(boolean drumsOnly){
        List<Integer> ret=new ArrayList<>();
        for(int s=0;s<Sequences.size();s++) {
            ProjectSequence seq=getSequence(s);
            if(seq!=null){
                for(int c=0;c<seq.getPatternIds().size();c++) {
                    // only drum channels (type 1) when requested
                    ProjectChannel chn=getChannel(c);
                    if(chn!=null && (drumsOnly==false || chn.getType()==1)) {
                        ProjectPattern pt=getPatternById(seq.getPatternIds().get(c));
                        if (pt != null) {
                            List<Integer> notesList=pt.getUsedNotes();
                            for (int n = 0; n < notesList.size(); n++) {
                                int note = notesList.get(n);
                                // The contains check keeps each note once; it scans ret each time,
                                // so cost grows with the number of distinct notes.
                                if (!ret.contains(note)) {
                                    ret.add(note);
                                }
                            }

                            for (int f = 0; f < pt.getFillPatternCount(); f++) {
                                ProjectFillPattern fpt = pt.getFillPattern(f);
                                if(fpt!=null){
                                    List<Integer> fnotesList=fpt.getPattern().getUsedNotes();
                                    for (int fn = 0; fn < fnotesList.size(); fn++) {
                                        int note = fnotesList.get(fn);
                                        if (!ret.contains(note)) {
                                            ret.add(note);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Sums getNoteCount over each channel position.
     */
    public int getNoteCount() {
        int notesCount=0;
        for(int c=0;c<Channels.size();c++) {
            notesCount+= getNoteCount(c);
        }
        return notesCount;
    }

    /**
     * Adds the note-on counts of the channel's main pattern and all its fills in every sequence.
     * Each sequence's id list must have an entry at channelIndex, since get on the list is not
     * guarded. A missing channel is logged and counts as 0.
     */
    public int getNoteCount(int channelIndex) {
        int notesCount=0;
        ProjectChannel chn=getChannel(channelIndex);
        if(chn!=null) {
            for (int s = 0; s < Sequences.size(); s++) {
                ProjectSequence seq = getSequence(s);
                if (seq != null) {
                    ProjectPattern pt = getPatternById(seq.getPatternIds().get(channelIndex));
                    if (pt != null) {
                        notesCount += pt.getNotesOnCount();

                        for (int f = 0; f < pt.getFillPatternCount(); f++) {
                            ProjectFillPattern fpt = pt.getFillPattern(f);
                            if (fpt != null) {
                                notesCount += fpt.getPattern().getNotesOnCount();
                            }
                        }
                    }
                } else {
                    Log.d("Volcano", "Volcano Project::getNoteCount channel: " + channelIndex + " sequence " + s + " not found");
                }
            }
        }else{
            Log.d("Volcano", "Volcano Project::getNoteCount channel: " + channelIndex + " channel not found");
        }

        return notesCount;
    }

    /**
     * Calls pitchNotesEvents on the main, break and end pattern of this channel in each sequence;
     * fills that do not exist are skipped.
     */
    public void pitchChannelNotesEvents(int channelIndex, int semitones){
        for (int s = 0; s < Sequences.size(); s++) {
            ProjectPattern pt0 = getPattern(s,channelIndex, FILL_MODE_NONE);
            if(pt0!=null){
                pt0.pitchNotesEvents(semitones);
            }
            ProjectPattern pt1 = getPattern(s,channelIndex, FILL_MODE_BREAK);
            if(pt1!=null){
                pt1.pitchNotesEvents(semitones);
            }
            ProjectPattern pt2 = getPattern(s,channelIndex, FILL_MODE_END);
            if(pt2!=null){
                pt2.pitchNotesEvents(semitones);
            }
        }
    }

    /**
     * Works only for channels with chord auto-fill on. Type 0 fills the pattern from the
     * sequence's chords pattern for the same fill type at the channel's pad velocity. Type 1 hands
     * over to the bass filler. Other types, or a missing sequence or pattern, do nothing.
     */
    public void autoFillPattern(int sequenceIndex, int channelIndex, int fillType){
        ProjectChannel channel=getChannel(channelIndex);
        if(channel!=null && channel.isAutoFillFromChords()){
            ProjectPattern pt = getPattern(sequenceIndex, channelIndex, fillType);
            ProjectSequence seq=getSequence(sequenceIndex);
            if(seq!=null && pt!=null) {
                if (channel.getAutoFillFromChordsType() == 0) {
                    pt.fillFromChords(seq.getChordsPattern(fillType), channel.getPadsVelocity());
                } else if (channel.getAutoFillFromChordsType() == 1) {
                    autoFillPatternBass(sequenceIndex, channelIndex, fillType);
                }
            }
        }

    }

    /**
     * Repeats the enable and type 1 checks, so it can be called directly. The rhythm source is the
     * pattern on channel 9 for the same sequence and fill type, passed with the chords pattern and
     * the channel's bass note range.
     */
    public void autoFillPatternBass(int sequenceIndex, int channelIndex, int fillType){
        ProjectChannel channel=getChannel(channelIndex);
        if(channel!=null && channel.isAutoFillFromChords() && channel.getAutoFillFromChordsType()==1) {
            ProjectPattern pt = getPattern(sequenceIndex, channelIndex, fillType);
            ProjectSequence seq=getSequence(sequenceIndex);
            if(seq!=null && pt!=null) {
                // drum channel pattern
                ProjectPattern drumPattern=getPattern(sequenceIndex,9,fillType);
                autoFillPatternBass(pt, seq.getChordsPattern(fillType),drumPattern,channel.getAutoFillFromChordsBassNotesRangeStart(),channel.getAutoFillFromChordsBassNotesRangeEnd(), channel.getPadsVelocity());
            }
        }

    }
    /**
     * Does nothing unless both the bass and drum patterns exist; chordsPattern itself is not
     * checked here. The two lists are handed to fillFromDrum, with 38 and 40 appearing in both.
     */
    void autoFillPatternBass(ProjectPattern bassPattern, ProjectChordsPattern chordsPattern,ProjectPattern drumPattern,int bassNotesRangeStart,int bassNotesRangeEnd, int velocity){
        if(bassPattern!=null && drumPattern!=null) {
            // kick and snare drum notes
            List<Integer> enableNotes=new ArrayList(Arrays.asList(35,36,38,40));
            List<Integer> disableNotes=new ArrayList(Arrays.asList(38,40));
            // The first argument is the tonic moved up three octaves: tonic 0 gives 36, tonic 7
            // gives 43.
            bassPattern.fillFromDrum(getScaleTonic()+36,drumPattern,chordsPattern,bassNotesRangeStart, bassNotesRangeEnd, velocity,enableNotes,disableNotes);
        }
    }


    /**
     * Runs the migration blocks in ascending order. Each block raises Version by one, so the next
     * if matches and a project at Version 0 passes through all eleven steps in one call, ending at
     * 11. A second call only repeats the resolution check.
     */
    public void checkVersion() {
        if(Resolution<=0){
            Resolution=96;
        }
        if(Version==0){
            // assign id to existing sequences
            for (ProjectSequence seq : Sequences) {
                seq.setId(getSequencesNextId());
            }
            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            Version=1;
        }
        if(Version==1){
            if(DrumPadsMap==null) {
                DrumPadsMap=new ProjectDrumPadsMap(100);
            }

            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            Version=2;
        }
        if(Version==2){
            // Sets every channel's pad velocity to 100, whatever it held.
            for (ProjectChannel channel : Channels) {
                channel.setPadsVelocity(100);
            }
            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            Version=3;
        }
        if(Version==3){
            int i=0;
            for (ProjectPattern pt : Patterns) {
                if(pt!=null) {
                    // Builds each pattern's fill list so positions match the constants: position 0
                    // is a new empty break pattern with id -1, and position 1 is the end fill. The
                    // end fill is made from the older single fill pattern with its start tick and
                    // enable flag, or is a new empty pattern when that is null.
                    List<ProjectFillPattern> fillPatterns = new ArrayList<>();

                    ProjectPattern pte = new ProjectPattern(-1, Resolution, pt.getTimeSignatureNumerator(), pt.getTimeSignatureDenominator(), pt.getNumberOfBars(), true);
                    fillPatterns.add(new ProjectFillPattern(pt.getId(), FILL_MODE_BREAK, pte));

                    // fill pattern usata come fill
                    if(pt.getFillPatternDeprecated()!=null){
                        ProjectFillPattern newFillPattern=new ProjectFillPattern(pt.getId(), FILL_MODE_END, pt.getFillPatternDeprecated());
                        newFillPattern.setStartInTicks(pt.getFillPatternStartInTicksDeprecated());
                        newFillPattern.setEnable(pt.getFillPatternEnableDeprecated());
                        fillPatterns.add(newFillPattern);
                    }else{
                        Log.d("Volcano","Volcano Project::checkVersion pattern "+i+" is null");
                        ProjectPattern pte2 = new ProjectPattern(-1, Resolution, pt.getTimeSignatureNumerator(), pt.getTimeSignatureDenominator(), pt.getNumberOfBars(), true);

                        ProjectFillPattern fp2=new ProjectFillPattern(pt.getId(), FILL_MODE_END, pte2);
                        fillPatterns.add(fp2);
                    }


                    pt.setFillPatterns(fillPatterns);
                    pt.setFillPatternDeprecated(null);
                    // Reset for every pattern processed, so the editor ends on the main pattern
                    // after the fill lists are rebuilt.
                    EditModeFillType = FILL_MODE_NONE;
                }else{
                    Log.d("Volcano","Volcano Project::checkVersion pattern "+i+" is null");
                }

                i++;
            }

            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            Version=4;
        }
        if(Version==4){
            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            // Turned on for every project at this step, whatever it held.
            SendMidiEventsToLocalSynth=true;
            Version=5;
        }
        if(Version==5){
            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            // Replaces any existing metronome with a new default one.
            Metronome=new ProjectMetronome();
            Version=6;
        }

        if(Version==6){
            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            // Only created when missing, with the same per-note value of 100 as the constructor.
            if(Drums==null){
                Drums=new ProjectDrum[128];
                for(int i=0;i<Drums.length;i++){
                    Drums[i]=new ProjectDrum(100);
                }
            }
            Version=7;
        }

        if(Version==7){
            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            if(Channels!=null){
                for(int i=0;i<Channels.size();i++){
                    ProjectChannel channel=Channels.get(i);
                    if(channel!=null){
                        // CC numbers 7, 10 and 11 are the MIDI volume, pan and expression
                        // controllers. The channel's stored values are copied into its CC table,
                        // which is created first when absent.
                        if(channel.getCcs()==null){
                            channel.initCc();
                        }
                        channel.setCc(7,channel.getVolume());
                        channel.setCc(10,channel.getPan());
                        channel.setCc(11,channel.getExpression());
                    }
                }
            }
            Version=8;
        }

        if(Version==8){
            String msg="Volcano Project::checkVersion Version="+Version;
            Log.d("Volcano",msg);
            if(Sequencer!=null){
                for(int i=0;i<Sequencer.getSequencesCount();i++){
                    ProjectSequencerSequence seq=Sequencer.getSequence(i);
                    if(seq!=null){
                        seq.initFillBreakNumbers();
                    }
                }
            }
            Version=9;
        }

        if(Version==9) {
            String msg = "Volcano Project::checkVersion Version=" + Version;
            Log.d("Volcano", msg);
            // propagate the project resolution to the sequences
            if (Sequencer != null) {
                // Gives each sequence the project's resolution.
                for (int i = 0; i < Sequences.size(); i++) {
                    ProjectSequence seq = Sequences.get(i);
                    if (seq != null) {
                        seq.setResolution(Resolution);
                    }
                }
            }
            Version = 10;
        }
        if(Version==10) {
            String msg = "Volcano Project::checkVersion Version=" + Version;
            Log.d("Volcano", msg);
            // add bass notes range parameter (used for auto fill)
            if (Channels != null) {
                for (int i = 0; i < Channels.size(); i++) {
                    ProjectChannel c = Channels.get(i);
                    if (c != null) {
                       // Applies to every channel and overwrites any range already stored.
                       c.setAutoFillFromChordsBassNotesRangeStart(24); //C1
                       c.setAutoFillFromChordsBassNotesRangeEnd(36); //C2
                    }
                }
            }
            Version = 11;
        }

    }

    void addNote() {}

}

/*
 * Holds one sequence of a project: its time signature, bar count, tick resolution, the pattern id
 * used on each channel, and a chords pattern with two fill variants. The length in ticks is
 * derived from bars, resolution and time signature. That length is pushed into the chords pattern
 * whenever the resolution changes or a chord is added, so chord edits work against the current
 * length. Chord calls take a fill mode and go either to the main chords pattern or to its fill
 * pattern 0 (break) or 1 (end). deepClone copies the whole object graph through Java
 * serialization.
 */
package net.raltenix.supermidibox.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectSequence implements Serializable {
    
    private int  Id;
    private int  Resolution;
    private int  TimeSignatureNumerator;
    private int  TimeSignatureDenominator;
    private int  NumberOfBars;
    private String  Name;
   
    /**
     * Pattern ids indexed by channel: entry i is the pattern used on channel i, as read by
     * getPatternId and replaced by setPatternId.
     */
    private List<Integer>  PatternIds;
    
    /**
     * Main chords pattern; its break and end variants are reached through getFillChordPattern(0)
     * and getFillChordPattern(1). setResolution and addChord create it when it is absent.
     */
    private ProjectChordsPattern  ChordsPattern;

    
    
    
    public ProjectSequence(int id, int timeSignatureNumerator, int timeSignatureDenominator, int numberOfBars, String name, int resolution) {
        Id  = id;
        Name  = name;
        Resolution  = resolution;
        TimeSignatureNumerator  = timeSignatureNumerator;
        TimeSignatureDenominator  = timeSignatureDenominator;
        NumberOfBars  = numberOfBars;
        PatternIds  = new ArrayList<>();
        // Created last because its length is computed from NumberOfBars, Resolution and the time
        // signature, which must already be assigned; before that the denominator is still zero and
        // the division would throw ArithmeticException.
        ChordsPattern  = new ProjectChordsPattern(Id, getLenghtInTicks( Resolution ), false);
    }
    
    
    public int getId() {
        return Id;
    }
    
    public void setId(int id) {
        Id = id;
    }
    
    
    public String getName() {
        return Name;
    }
    
    
    /**
     * Falls back to defaultName when Name is null or has length zero; a name made only of spaces
     * is still returned as is.
     */
    public String getDisplayName(String defaultName) {
        String returnName  = defaultName;
        if( Name != null ) {
            if( Name.length() != 0 ) {
                returnName  = Name;
            }
        }
        
        return returnName;
    }
    
    
    public void setName(String name) {
        Name = name;
    }
    
    
    
    /**
     * Keeps the chords pattern's length in step with the new resolution, creating the pattern
     * first if it is absent, so later chord edits use the new tick length.
     */
    public void setResolution(int resolution) {
        Resolution  = resolution;
        if( ChordsPattern == null ) {
            ChordsPattern = new ProjectChordsPattern(Id, getLenghtInTicks( Resolution ), false);
        }
        ChordsPattern.setLenghtInTick( getLenghtInTicks( Resolution ) );
    }
    
    public int getTimeSignatureNumerator() {
        return TimeSignatureNumerator;
    }
    
    public void setTimeSignatureNumerator(int numerator) {
        TimeSignatureNumerator  = numerator;
    }
    
    public int getTimeSignatureDenominator() {
        return TimeSignatureDenominator;
    }
    
    public void setTimeSignatureDenominator(int denominator) {
        if( denominator != TimeSignatureDenominator ) {
            for(int i = 0; i < PatternIds.size(); i++) {
            }
        }
        TimeSignatureDenominator  = denominator;
    }
    
    public int getNumberOfBars() {
        return NumberOfBars;
    }
    
    public void setNumberOfBars(int numberOfBars) {
        NumberOfBars  = numberOfBars;
    }
    
    
    public List<Integer> getPatternIds() {
        return  PatternIds;
    }
    
    public int getPatternsCount() {
        return PatternIds.size();
    }
    
    /**
     * Returns -1 instead of throwing when channelIndex is outside the list, e.g. channel 5 when
     * only 4 ids are stored.
     */
    public int getPatternId(int channelIndex) {
        int returnPatternId  = -1;
        if( channelIndex >= 0 && channelIndex < PatternIds.size() ) {
            returnPatternId  = PatternIds.get( channelIndex );
        }
        return returnPatternId;
    }
    
    public void addPatternId(Integer patternId) {
        PatternIds.add(patternId);
    }
    
    /**
     * No range check here: an index outside 0..size-1 makes List.set throw
     * IndexOutOfBoundsException, so the list must first be grown with addPatternId.
     */
    public void setPatternId(int channelIndex, Integer patternId) {
        PatternIds.set(channelIndex, patternId);
    }
    
    
    
    // Length of all sequence in MIDI Clock Ticks
    public int getLenghtInTicks() {
        return getLenghtInTicks( Resolution );
    }
    
    // Length of all sequence in MIDI Clock Ticks
    public int getLenghtInTicks(int resolution) {
        // Multiplies before dividing so integer truncation happens only once, at the end. Example:
        // 4 bars at resolution 96 in 4/4 gives 4*96*4/4 = 384; 3 bars of 6/8 at 96 gives 1728/8 =
        // 216, whereas dividing 6/8 first would give 0. A denominator of zero throws
        // ArithmeticException.
        return NumberOfBars * resolution * TimeSignatureNumerator / TimeSignatureDenominator;
    }
    
    
    
    
    public boolean addChord(int index, int timePos, List<Integer> project_notes_pos, int fillMode) {
        boolean  addResult  = false;
        
        if( ChordsPattern == null ) {
            ChordsPattern = new ProjectChordsPattern(Id, getLenghtInTicks( Resolution ), false);
        }
        // The length is refreshed on every add because bars and time signature can change through
        // setters that do not touch the chords pattern.
        ChordsPattern.setLenghtInTick( getLenghtInTicks( Resolution ));
        
        // Only add when index is within the chords of the selected pattern
        if( fillMode == Project.FILL_MODE_NONE) {
            if( index >= 0 && index < ChordsPattern.getChordsCount() ) {
                addResult  = ChordsPattern.addChord(index, timePos, project_notes_pos);
            }
        } else if( fillMode == Project.FILL_MODE_BREAK ) {
            if( index >= 0 && index < ChordsPattern.getFillChordPattern(0).getChordsCount() ) {
                addResult  = ChordsPattern.getFillChordPattern(0).addChord(index, timePos, project_notes_pos);
            }
        } else if( fillMode == Project.FILL_MODE_END ) {
            if( index >= 0 && index < ChordsPattern.getFillChordPattern(1).getChordsCount() ) {
                addResult  = ChordsPattern.getFillChordPattern(1).addChord(index, timePos, project_notes_pos);
            }
        }
        
        // Stays false when fillMode is none of NONE, BREAK or END, or when index does not address
        // an existing chord slot of the chosen pattern.
        return addResult;
    }
    
    
    /**
     * Unlike addChord, any fillMode other than BREAK or END goes to the main pattern, and the
     * index is passed on without a range check.
     */
    public void removeChord(int index, int fillMode) {
        if( ChordsPattern != null ) {
            if( fillMode == Project.FILL_MODE_BREAK ) {
                ChordsPattern.getFillChordPattern(0).removeChord(index);
            } else if( fillMode == Project.FILL_MODE_END ) {
                ChordsPattern.getFillChordPattern(1).removeChord(index);
            } else {
                ChordsPattern.removeChord(index);
            }
        }
    }
    
    
    
    public ProjectChordsPattern getChordsPattern(int fillMode) {
        ProjectChordsPattern  chordsPattern  = null;
        
        if( fillMode == Project.FILL_MODE_BREAK ) {
            chordsPattern  = ChordsPattern.getFillChordPattern(0);
        } else if( fillMode == Project.FILL_MODE_END ) {
            chordsPattern  = ChordsPattern.getFillChordPattern(1);
        } else {
            chordsPattern  = ChordsPattern;
        }
        
        return chordsPattern;
    }
    
    
    public ProjectChord getChord(int index, int fillMode) {
        ProjectChord  chord  = null;
        
        if( fillMode == Project.FILL_MODE_BREAK ) {
            chord  = ChordsPattern.getFillChordPattern(0).getChord(index);
        } else if( fillMode == Project.FILL_MODE_END ) {
            chord  = ChordsPattern.getFillChordPattern(1).getChord(index);
        } else {
            chord  = ChordsPattern.getChord(index);
        }
        
        return chord;
    }
    
    
    /**
     * Returns -1 when the resolved pattern is null; otherwise the fill mode is passed on to that
     * pattern's own position lookup.
     */
    public int getChordPosition(int index, int fillMode) {
        int  returnChordPosition  = -1;
        
        ProjectChordsPattern  chordsPattern  = getChordsPattern( fillMode );
        if( chordsPattern != null ) {
            returnChordPosition  = chordsPattern.getChordPosition( index, fillMode );
        }
        
        return returnChordPosition;
    }
    
    
    
    /**
     * Writes this object to an in-memory serialization stream and reads it back, so the copy has
     * its own PatternIds list and chords patterns. Every object reachable from the fields must be
     * Serializable; on IOException or ClassNotFoundException the stack trace is printed and null
     * is returned, so callers must check the result.
     */
    public ProjectSequence deepClone() {
        try {
            // Serialize this sequence
            ByteArrayOutputStream byteArrayOutputStream   = new ByteArrayOutputStream();
            ObjectOutputStream    objectOutputStream  = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject( this );
            byte[]  serializedBytes  = byteArrayOutputStream.toByteArray();
            
            // Deserialize into a new sequence
            ByteArrayInputStream byteArrayInputStream  = new ByteArrayInputStream(serializedBytes);
            ObjectInputStream objectInputStream  = new ObjectInputStream(byteArrayInputStream);
            ProjectSequence  cloneProjectSequence  = (ProjectSequence)objectInputStream.readObject();
            
            return  cloneProjectSequence;
        }
        
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    
}

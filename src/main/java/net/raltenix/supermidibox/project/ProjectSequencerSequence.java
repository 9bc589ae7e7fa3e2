/*
 * Describes one song-mode step: which sequence id to play, how many repeats, whether fill is on,
 * on which repeat numbers a fill break is played, and which tracks are enabled. The fill break
 * numbers act as a set of repeat numbers, kept through add, remove and toggle. Track flags grow on
 * demand, and tracks past the stored list read as disabled.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectSequencerSequence implements Serializable {

    private int  SequenceId;
    private int  Repeat;
    @Deprecated
    private int FillBreakPeriodicity;
    private boolean  Fill;
    /**
     * Repeat numbers that get a fill break; addFillBreakNumber keeps them free of duplicates, and
     * a null list passed to the constructor leaves them empty.
     */
    private List<Integer>  FillBreakNumbers;

    private final List<Boolean> TracksEnable;


    public ProjectSequencerSequence(int sequenceId, int repeat, List<Integer> fillBreakPeriodicities, boolean fill, int nbChannels) {
        SequenceId  = sequenceId;
        Repeat  = repeat;
        Fill  = fill;
        FillBreakPeriodicity  = 2;
        FillBreakNumbers  = new ArrayList<>();
        // We need to create new list otherwise when clearing fillBreakPeriodicities it will clear FillBreakNumbers
        if(fillBreakPeriodicities != null) {
            for(Integer fillBreakNumber : fillBreakPeriodicities) {
                FillBreakNumbers.add(fillBreakNumber);
            }
        }
        TracksEnable  = new ArrayList<>();
        // The first nbChannels tracks start enabled; setTrackEnable grows the list one entry at a
        // time as it goes.
        for(int i = 0; i < nbChannels; i++) {
            setTrackEnable( i, true );
        }
    }

    public int getSequenceId() {
        return SequenceId;
    }

    public void setSequenceId(int id) {
        SequenceId = id;
    }

    public int getRepeat() {
        return Repeat;
    }

    public void setRepeat(int r) {
        Repeat  = r;
    }

    @Deprecated
    public int getFillBreakPeriodicity() {
        return FillBreakPeriodicity;
    }

    @Deprecated
    public void setFillBreakPeriodicity(int fillBreakPeriodicity) {
        FillBreakPeriodicity  = fillBreakPeriodicity;
    }

    public void initFillBreakNumbers() {
        FillBreakNumbers  = new ArrayList<>();
    }

    public List<Integer> getFillBreakNumbers() {
        return FillBreakNumbers;
    }

    public void addFillBreakNumber(int repeatNum) {
        if( !FillBreakNumbers.contains(repeatNum) ) {
            FillBreakNumbers.add(repeatNum);
        }
    }

    /**
     * Takes an Integer so List.remove(Object) removes the value, not the element at that position:
     * removing 3 from [1,3] leaves [1], and a value not present changes nothing.
     */
    public void removeFillBreakNumber(Integer numberToRemove) {
        FillBreakNumbers.remove(numberToRemove);
    }

    public void toggleFillBreakNumber(Integer repeatNum) {
        if( containsFillBreakNumber(repeatNum) ) {
            removeFillBreakNumber(repeatNum);
        } else {
            addFillBreakNumber(repeatNum);
        }
    }

    public boolean containsFillBreakNumber(int fillBreakNumber) {
        boolean  contains  = FillBreakNumbers.contains(fillBreakNumber);
        return contains;
    }

    public boolean getFill() {
        return Fill;
    }

    public void setFill(boolean f) {
        Fill  = f;
    }

    /**
     * Pads the list with false up to trackIndex before reading, so even a read can grow the list
     * and an unknown track reads as disabled; a negative index makes get throw.
     */
    public Boolean getTrackEnable(int trackIndex) {
        while( TracksEnable.size() <= trackIndex ) {
            TracksEnable.add(false);
        }
        return TracksEnable.get(trackIndex);
    }

    public void setTrackEnable(int trackIndex, boolean checked) {
        while( TracksEnable.size() <= trackIndex ) {
            TracksEnable.add(false);
        }
        TracksEnable.set( trackIndex, checked );
    }

}

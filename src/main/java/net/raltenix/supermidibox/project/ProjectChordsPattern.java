/*
 * Stores a chord per tick of a sequence, where a null slot means no chord at that tick. A main
 * pattern (fillPattern false) owns two fill sub-patterns, used for the break and end fill modes.
 * Fill sub-patterns have none of their own, so the nesting stops at one level.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectChordsPattern implements Serializable {

    private int SequenceId;

    private List<ProjectChord> Chords;
    private List<ProjectChordsPattern> FillChordsPattern;


    public ProjectChordsPattern(int sequenceId, int lenghtInTick, boolean fillPattern) {
        SequenceId = sequenceId;
        Chords = new ArrayList<>();
        // The slots are sized before the fill patterns are created, so those start with the same
        // length.
        setLenghtInTick(lenghtInTick);

        if (!fillPattern) {
            initFillChordsPattern();
        }
    }

    public void initFillChordsPattern() {
        // Replaces any existing fill patterns with two empty ones, losing their chords.
        FillChordsPattern = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Fill patterns take the current chord count as their length.
            ProjectChordsPattern chordsPattern = new ProjectChordsPattern(SequenceId, Chords.size(), true);
            FillChordsPattern.add(chordsPattern);
        }
    }

    public void setLenghtInTick(int lengthInTick) {
        // Only grows the list, never shrinks it; the fill patterns grow with it
        while (Chords.size() < lengthInTick) {
            Chords.add(null);
        }
        if (FillChordsPattern != null) {
            for (ProjectChordsPattern chordsPattern : FillChordsPattern) {
                chordsPattern.setLenghtInTick(lengthInTick);
            }
        }
    }

    public int getSequenceId() {
        return SequenceId;
    }

    public void setSequenceId(int sequenceId) {
        SequenceId = sequenceId;
    }

    public List<ProjectChordsPattern> getFillChordsPattern() {
        // Rebuilds the fill patterns when they are absent or empty, sized to the current chord
        // count.
        if (FillChordsPattern == null || FillChordsPattern.size() == 0) {
            initFillChordsPattern();

        }
        return FillChordsPattern;
    }

    public ProjectChordsPattern getFillChordPattern(int fillMode) {
        ProjectChordsPattern chordsPattern = null;

        if (FillChordsPattern == null || FillChordsPattern.size() == 0) {
            initFillChordsPattern();
        }

        // Index 0 serves FILL_MODE_BREAK and index 1 serves FILL_MODE_END; any other mode returns
        // null.
        if (fillMode == Project.FILL_MODE_BREAK) {
            chordsPattern = FillChordsPattern.get(0);
        } else if (fillMode == Project.FILL_MODE_END) {
            chordsPattern = FillChordsPattern.get(1);
        }

        return chordsPattern;
    }

    public int getChordsCount() {
        return Chords.size();
    }

    public List<ProjectChord> getChords() {
        return Chords;
    }

    public ProjectChord getChord(int tick) {
        if (tick >= 0 && tick < Chords.size()) {
            return Chords.get(tick);
        } else {
            return null;
        }
    }

    public boolean addChord(int tick, int root, List<Integer> intervals) {
        ProjectChord chord = null;
        // An out-of-range tick returns false.
        if (tick >= 0 && tick < Chords.size()) {
            chord = Chords.get(tick);
        } else {
            return false;
        }

        // if no chord at this tick, we add
        if (chord == null) {
            // An occupied tick is left untouched and returns false; the new chord copies the
            // intervals list.
            chord = new ProjectChord(root, intervals);
            Chords.set(tick, chord);
            return true;
        }

        return false;
    }

    public void removeChord(int tick) {
        if (tick >= 0 && tick < Chords.size()) {
            // Clears the slot without shrinking the list, so later ticks keep their indices.
            Chords.set(tick, null);
        }
    }

    public int getChordPosition(int tick, int chordRecordSequenceId) {
        int chordPosition = -1;
        ProjectChord chord;
        boolean hasChord = false;

        // Counts the non-null slots up to and including tick and subtracts one, giving the chord's
        // zero-based order. With slots A, empty, B, C, tick 3 gives 2, and tick 1 gives -1 because
        // no chord sits there.
        for (int i = 0; i < Chords.size(); i++) {
            chord = Chords.get(i);

            if ((chord != null) && (i <= tick)) {
                chordPosition++;
            }

            if ((chord != null) && (i == tick)) {
                hasChord = true;
            }
        }

        if (!hasChord) {
            chordPosition = -1;
        }
        return chordPosition;
    }
}

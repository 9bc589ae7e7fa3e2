/*
 * Keeps the ordered list of sequencer entries that song mode walks through; each entry refers to a
 * sequence by id. getSequence returns null for an index outside the list, while deleteSequence
 * relies on List.remove and throws on a bad index.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectSequencer implements Serializable {

    private List<ProjectSequencerSequence>  Sequences;


    public ProjectSequencer() {
        Sequences  = new ArrayList<>();
    }

    public List<ProjectSequencerSequence> getSequences() {
        return Sequences;
    }

    public int getSequencesCount() {
        return Sequences.size();
    }

    public ProjectSequencerSequence getSequence(int sequencerIndex) {
        ProjectSequencerSequence  sequence  = null;

        if( sequencerIndex >= 0 && sequencerIndex < Sequences.size() ) {
            sequence  = Sequences.get(sequencerIndex);
        }

        return sequence;
    }

    public void addSequence(ProjectSequencerSequence sequencerSequence) {
        Sequences.add(sequencerSequence);
    }

    public void deleteSequence(int sequencerIndex) {
        Sequences.remove(sequencerIndex);
    }

    /**
     * Removes the entry and then reinserts it at the target index, which lands correctly because
     * removal shrinks the list first: [A,B,C] moving 0 to 2 gives [B,C,A], and 2 to 0 gives
     * [C,A,B]. Equal or out-of-range indexes leave the list unchanged.
     */
    public void moveSequence(int fromSequencerIndex, int toSequencerIndex) {
        if(fromSequencerIndex != toSequencerIndex) {
            if( fromSequencerIndex >= 0 && fromSequencerIndex < Sequences.size() ) {
                if( toSequencerIndex >= 0 && toSequencerIndex < Sequences.size() ) {
                    ProjectSequencerSequence  movingSequence  = Sequences.get(fromSequencerIndex);
                    Sequences.remove(fromSequencerIndex);
                    Sequences.add(toSequencerIndex, movingSequence);
                }
            }
        }
    }
    
    
}

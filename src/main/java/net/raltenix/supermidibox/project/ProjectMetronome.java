/*
 * Keeps five metronome note values and five velocities in two parallel lists, where index i of one
 * pairs with index i of the other. The constructor fills both, and the indexed setters only
 * replace existing slots, so each list keeps five items unless a caller changes a list it got from
 * a getter.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectMetronome implements Serializable
{
    public ProjectMetronome()
    {
        NotesValues.add(34);
        NotesValues.add(33);
        NotesValues.add(33);
        NotesValues.add(31);
        NotesValues.add(31);
        
        NotesVelocities = new ArrayList<>();
        NotesVelocities.add(65);
        NotesVelocities.add(127);
        NotesVelocities.add(95);
        NotesVelocities.add(65);
        NotesVelocities.add(42);
    }

    public int getNotesValuesCount()
    {
        return NotesValues.size();
    }
    
    public List<Integer> getNotesValues()
    {
        return NotesValues;
    }

    /**
     * Returns -1 for an index outside the list instead of throwing; getNoteVelocity does the same.
     */
    public int getNoteValue(int oIndex)
    {
        if (oIndex >= 0 && oIndex < NotesValues.size()) return NotesValues.get(oIndex);
        return -1;
    }

    /**
     * Out-of-range indices are ignored, so nothing is ever appended here.
     */
    public void setNoteValue(int oIndex, int oNoteValue)
    {
        if (oIndex >= 0 && oIndex < NotesValues.size()) NotesValues.set(oIndex, oNoteValue);
    }
    
    public List<Integer> getNotesVelocities()
    {
        return NotesVelocities;
    }
    
    public int getNoteVelocity(int oIndex)
    {
        if (oIndex >= 0 && oIndex < NotesVelocities.size()) return NotesVelocities.get(oIndex);
        return -1;
    }

    public void setNoteVelocity(int oIndex, int oVelocity)
    {
        if (oIndex >= 0 && oIndex < NotesVelocities.size()) NotesVelocities.set(oIndex, oVelocity);
    }
    
    private List<Integer> NotesValues = new ArrayList<>();
    private List<Integer> NotesVelocities;    
}

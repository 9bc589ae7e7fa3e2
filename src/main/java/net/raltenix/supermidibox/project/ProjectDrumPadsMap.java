/*
 * Holds a 16-by-16 grid of pad entries, each a list of note value and velocity pairs. The
 * constructor gives every cell an empty entry, then seeds 21 cells with one note each at the given
 * velocity, all with outer index 0 to 3; the rest stay empty. Callers reach a cell through
 * getEntry(x, y) and edit its notes in place. The pad width and height are kept apart from the
 * grid and never resize it.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// maps midi note values to drum pads
public class ProjectDrumPadsMap implements Serializable
{
    /**
     * Both fields are public, and the entry's setters below write them directly.
     */
    public class ProjectDrumPadsMapEntryNote implements Serializable
    {
        ProjectDrumPadsMapEntryNote(int oNoteValue, int oVelocity)
        {
            NoteValue = oNoteValue;
            Velocity = oVelocity;
        }
        
        public int NoteValue;
        public int Velocity;
    }

    public class ProjectDrumPadsMapEntry implements Serializable
    {
        /**
         * The list passed in is kept as is, so the caller and the entry share one list.
         */
        ProjectDrumPadsMapEntry(List<ProjectDrumPadsMapEntryNote> oNotes)
        {
            Notes = oNotes;
        }

        public int getNotesCount()
        {
            return Notes.size();
        }
        
        /**
         * Returns the live list, so changes made through it bypass the range check and the
         * one-note floor of removeNote.
         */
        public List<ProjectDrumPadsMapEntryNote> getNotes()
        {
            return Notes;
        }
        
        /**
         * Any out-of-range index, including any index on an empty entry, gives null instead of
         * throwing.
         */
        public ProjectDrumPadsMapEntryNote getNote(int oIndex)
        {
            if (oIndex >= 0 && oIndex < Notes.size()) return Notes.get(oIndex);
            return null;
        }
                
        public void addNote(int oNoteValue, int oVelocity)
        {
            Notes.add(new ProjectDrumPadsMapEntryNote(oNoteValue, oVelocity));
        }
        
        public void setNoteValue(int oIndex, int oNoteValue)
        {
            if (oIndex >= 0 && oIndex < Notes.size()) Notes.get(oIndex).NoteValue = oNoteValue;
        }
        
        public void setNoteVelocity(int oIndex, int oVelocity)
        {
            if (oIndex >= 0 && oIndex < Notes.size()) Notes.get(oIndex).Velocity = oVelocity;
        }

        /**
         * The size check keeps at least one note once an entry has some: removing from a one-note
         * entry does nothing.
         */
        public void removeNote(int oIndex)
        {
            if (oIndex >= 0 && oIndex < Notes.size() && Notes.size()>1) Notes.remove(oIndex);
        }
        
        private List<ProjectDrumPadsMapEntryNote> Notes;
    }

    public ProjectDrumPadsMap(int oDefaultVelocity)
    {
        for (int i = 0; i<16; i++)
        {
            DrumPadsMap.add(new ArrayList<ProjectDrumPadsMapEntry>());
            for (int j = 0; j<16; j++)
            {
                // Each cell gets its own new list, so notes added to one pad never show up on
                // another.
                DrumPadsMap.get(i).add(new ProjectDrumPadsMapEntry(new ArrayList<ProjectDrumPadsMapEntryNote>()));
            }
        }
        
        // default values
        DrumPadsMap.get(0).get(0).addNote(36, oDefaultVelocity);
        DrumPadsMap.get(0).get(1).addNote(38, oDefaultVelocity);
        DrumPadsMap.get(0).get(2).addNote(42, oDefaultVelocity);
        DrumPadsMap.get(0).get(3).addNote(46, oDefaultVelocity);
        DrumPadsMap.get(0).get(4).addNote(49, oDefaultVelocity);
        DrumPadsMap.get(0).get(5).addNote(53, oDefaultVelocity);
        DrumPadsMap.get(1).get(0).addNote(50, oDefaultVelocity);
        DrumPadsMap.get(1).get(1).addNote(47, oDefaultVelocity);
        DrumPadsMap.get(1).get(2).addNote(43, oDefaultVelocity);
        DrumPadsMap.get(1).get(3).addNote(51, oDefaultVelocity);
        DrumPadsMap.get(1).get(4).addNote(52, oDefaultVelocity);
        DrumPadsMap.get(2).get(0).addNote(39, oDefaultVelocity);
        DrumPadsMap.get(2).get(1).addNote(54, oDefaultVelocity);
        DrumPadsMap.get(2).get(2).addNote(69, oDefaultVelocity);
        DrumPadsMap.get(2).get(3).addNote(55, oDefaultVelocity);
        DrumPadsMap.get(2).get(4).addNote(65, oDefaultVelocity);
        DrumPadsMap.get(3).get(0).addNote(60, oDefaultVelocity);
        DrumPadsMap.get(3).get(1).addNote(61, oDefaultVelocity);
        DrumPadsMap.get(3).get(2).addNote(63, oDefaultVelocity);
        DrumPadsMap.get(3).get(3).addNote(64, oDefaultVelocity);
        DrumPadsMap.get(3).get(4).addNote(66, oDefaultVelocity);
    }

    public int getPadsWidth()
    {
        return PadsWidth;
    }
    
    public void setPadsWidth(int oWidth)
    {
        PadsWidth = oWidth;
    }

    public int getPadsHeight()
    {
        return PadsHeight;
    }
    
    public void setPadsHeight(int oHeight)
    {
        PadsHeight = oHeight;
    }

    /**
     * oX picks the outer list and oY the cell, so getEntry(1, 2) is the cell seeded with 43.
     * Values outside 0 to 15 make List.get throw IndexOutOfBoundsException.
     */
    public ProjectDrumPadsMapEntry getEntry(int oX, int oY)
    {
        return DrumPadsMap.get(oX).get(oY);
    }

    /**
     * Defaults are 4 by 2, and the setters accept any value without checking it against the grid.
     */
    private int PadsWidth = 4;
    private int PadsHeight = 2;
    private List<List<ProjectDrumPadsMapEntry>> DrumPadsMap = new ArrayList<>();
}

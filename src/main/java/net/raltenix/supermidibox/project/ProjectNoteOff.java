/*
 * Holds the note value of a note-off event, which can be read and replaced after construction.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;

public class ProjectNoteOff implements Serializable
{
    public ProjectNoteOff(int oNoteValue)
    {
        NoteValue = oNoteValue;
    }

    public int getNoteValue()
    {
        return NoteValue;
    }
    
    public void setNoteValue(int oNoteValue)
    {
        NoteValue = oNoteValue;
    }

    private int NoteValue;
}

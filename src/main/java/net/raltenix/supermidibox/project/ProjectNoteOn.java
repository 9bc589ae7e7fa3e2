/*
 * Holds the note value and velocity of a note-on event; both are plain ints set by the constructor
 * and changeable later, with no range check on either.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;

public class ProjectNoteOn implements Serializable
{
    public ProjectNoteOn(int oNoteValue, int oVelocity)
    {
        NoteValue = oNoteValue;
        Velocity = oVelocity;
    }

    public int getNoteValue()
    {
        return NoteValue;
    }
    
    public void setNoteValue(int oNoteValue)
    {
        NoteValue = oNoteValue;
    }
 
    public int getVelocity()
    {
        return Velocity;
    }
    
    public void setVelocity(int oVelocity)
    {
        Velocity = oVelocity;
    }
 
    private int NoteValue;
    private int Velocity;    
}

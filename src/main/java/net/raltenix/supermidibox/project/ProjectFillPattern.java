/*
 * Wraps a pattern used as a fill, with an on/off flag that starts off and a start tick that the
 * constructor derives and setStartInTicks can override.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;

public class ProjectFillPattern implements Serializable
{
    public ProjectFillPattern(int oSrcPatternId, int oType, ProjectPattern oPattern)
    {
        SrcPatternId = oSrcPatternId;
        Type = oType;
        Pattern = oPattern;
        Enable = false;
        // Must run after Pattern is set, since it reads the pattern's ticks.
        autoSetStartInTicks();
    }

    public boolean isEnable()
    {
        return Enable;
    }
    
    public void setEnable(boolean oEnable)
    {
        Enable = oEnable;
    }
    
    public ProjectPattern getPattern()
    {
        return Pattern;
    }

    public int getStartInTicks()
    {
        return StartInTicks;
    }
    
    public void setStartInTicks(int oStartInTicks)
    {
        StartInTicks = oStartInTicks;
    }

    // the fill starts at the beginning of the pattern's last bar
    private void autoSetStartInTicks()
    {
        // With 384 ticks over 4 bars this gives 384 - 96 = 288; a bar count of zero makes the
        // division throw ArithmeticException.
        setStartInTicks(Pattern.getTicks().size()-Pattern.getTicks().size() / Pattern.getNumberOfBars());
    }
    
    private boolean Enable;
    private ProjectPattern Pattern;
    private int StartInTicks;

    private int SrcPatternId;
    private int Type;

}

/*
 * Holds 128 controller mappings, one for each index 0 to 127, each with a type, channel, toggle
 * flag and sequence index, plus one flag for mapping event channels to the current track channel.
 * The constructor fills every slot, so an in-range lookup always returns a mapping. No method
 * replaces a slot, so callers change a mapping through its setters.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;

public class ProjectMidiInputsMapping implements Serializable
{
    public class ProjectMidiControllerMapping implements Serializable
    {
        /**
         * Arguments come in the order type, channel, toggle, sequence index, which is not the
         * field order below.
         */
        ProjectMidiControllerMapping(int oType, int oChannel, boolean oToggle, int oSequenceIndex)
        {
            Type = oType;
            Channel = oChannel;
            SequenceIndex = oSequenceIndex;            
            Toggle = oToggle;
        }
        
        public int getType()
        {
            return Type;
        }

        public void setType(int oType)
        {
            Type = oType;
        }
        
        public int getChannel()
        {
            return Channel;
        }

        public void setChannel(int oChannel)
        {
            Channel = oChannel;
        }
        
        public int getSequenceIndex()
        {
            return SequenceIndex;
        }

        public void setSequenceIndex(int oSequenceIndex)
        {
            SequenceIndex = oSequenceIndex;
        }
        
        public boolean getToggle()
        {
            return Toggle;
        }

        public void setToggle(boolean oToggle)
        {
            Toggle = oToggle;
        }

        int Type;
        private boolean Toggle;
        private int Channel;
        private int SequenceIndex;
    }

    public ProjectMidiInputsMapping()
    {
        // Every slot starts with type, channel and sequence index at -1 and toggle off.
        for (int i = 0; i< ControllersMappings.length; i++) ControllersMappings[i] = new ProjectMidiControllerMapping(-1, -1, false, -1);
    }
    
    public boolean mapEventsChannelsToCurrentTrackChannel()
    {
        return MapEventsChannelsToCurrentTrackChannel;
    }
    
    public void setMapEventsChannelsToCurrentTrackChannel(boolean oValue)
    {
        MapEventsChannelsToCurrentTrackChannel = oValue;
    }

    public ProjectMidiControllerMapping getControllersMapping(int oIndex)
    {
        // The bound matches the array length; any index outside 0 to 127 gives null.
        if (oIndex >= 0 && oIndex < 128) return ControllersMappings[oIndex];
        return null;
    }
    
    private boolean MapEventsChannelsToCurrentTrackChannel;
    private final ProjectMidiControllerMapping[] ControllersMappings = new ProjectMidiControllerMapping[128];
}

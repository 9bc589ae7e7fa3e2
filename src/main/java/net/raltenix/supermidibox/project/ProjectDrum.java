/*
 * Volume and mute of one drum. setVolumePercent clamps to 0..100, so 150 becomes 100 and -5
 * becomes 0, while the constructor stores its value unclamped.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;

public class ProjectDrum implements Serializable {

    private int VolumePercent;
    private boolean Mute;

    public ProjectDrum(int volumePercent) {
        VolumePercent = volumePercent;
        Mute = false;
    }

    public int getVolumePercent() {
        return VolumePercent;
    }

    public void setVolumePercent(int volume) {
        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
        VolumePercent = volume;
    }

    public boolean getMute() {
        return Mute;
    }

    public void setMute(boolean mute) {
        Mute = mute;
    }
}

// Stand-in for the native synthesizer library's preset record (one instrument of a sound font).
package net.raltenix.fluidsynth;

public class Preset {

    public int soundfontId;
    /** The sound font bank; 128 holds the drum kits. */
    public int banknum;
    /** The program, 0..127. */
    public int num;
    public String name;

    Preset(int soundfontId, int banknum, int num, String name) {
        this.soundfontId = soundfontId;
        this.banknum = banknum;
        this.num = num;
        this.name = name;
    }
}

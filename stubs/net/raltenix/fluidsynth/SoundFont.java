// Stand-in for the native synthesizer library's loaded sound font record.
package net.raltenix.fluidsynth;

public class SoundFont {

    /** The synth's id of the loaded font; ids increase with each load. */
    public int id;
    /** The path the font was loaded from (the app compares it with paths). */
    public String name;

    SoundFont(int id, String name) {
        this.id = id;
        this.name = name;
    }
}

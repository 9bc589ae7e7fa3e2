/*
 * Lists the twelve pitch classes, each with its semitone index from C and a display title.
 */
package net.raltenix.androidmusicscaletool;

public enum MusicScaleToolEnumNote {
    c(0, "C"),
    cd(1, "C#"),
    d(2, "D"),
    eb(3, "Eb"),
    e(4, "E"),
    f(5, "F"),
    fd(6, "F#"),
    G(7, "G"),
    Ab(8, "Ab"),
    a(9, "A"),
    bb(10, "Bb"),
    b(11, "B");

    /**
     * id runs from 0 to 11, the same range used by scale interval offsets.
     */
    public int id;
    public String title;

    MusicScaleToolEnumNote(int enumId, String enumTitle) {
        id = enumId;
        title = enumTitle;
    }
}

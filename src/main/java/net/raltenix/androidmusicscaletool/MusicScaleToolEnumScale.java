/*
 * Defines scales and chords as sets of semitone offsets from a root, each within one octave (0 to
 * 11), with a scale-or-chord flag, a display title and a name template. Chord extensions are
 * folded into the octave, so the ninth of ChordM9 is stored as 2 and the eleventh of ChordM11 as
 * 5. Scale entries carry an empty template, and chord entries carry one with a %s placeholder for
 * the root name.
 */
package net.raltenix.androidmusicscaletool;

public enum MusicScaleToolEnumScale {

    // ENUM - SCALES ========================================

    Empty(new int [] {},
            false,
            "Empty",
            ""
    ),
    /**
     * Chromatic lists every semitone, while Empty lists none.
     */
    Chromatic (new int [] {0,1,2,3,4,5,6,7,8,9,10,11},
            false,
            "Chromatic",
            ""
    ),

    M(new int [] {0,2,4,5,7,9,11},
            false,
            "Major",
            ""
    ),
    mH(new int [] {0,2,3,5,7,8,11},
            false,
            "Minor harmonic",
            ""
    ),
    mM(new int [] {0,2,3,5,7,8,10},
            false,
            "Minor melodic",
            ""
    ),

    M7(new int [] {0,2,4,5,7,9,10},
            false,
            "Dominant 7th",
            ""
    ),
    m7(new int [] {0,2,3,5,7,9,10},
            false,
            "Minor 7th",
            ""
    ),

    // ENUM - CHORDS ========================================

    Chord5(new int [] {0,7},
            true,
            "5",
            "%s5"
    ),

    /**
     * The template is just %s, so a major chord is named by its root alone, e.g. C.
     */
    ChordM (new int [] {0,4,7},
            true,
            "Major",
            "%s"
    ),
    Chordm (new int [] {0,3,7},
            true,
            "Minor",
            "%sm"
    ),

    ChordAug (new int [] {0,4,8},
            true,
            "Augmented",
            "%saug"
    ),
    ChordDim (new int [] {0,3,6},
            true,
            "Diminished",
            "%sdim"
    ),
    ChordSus4 (new int [] {0,5,7},
            true,
            "Suspended 4",
            "%ssus4"
    ),
    ChordSus2 (new int [] {0,2,7},
            true,
            "Suspended 2",
            "%ssus2"
    ),

    ChordM7 (new int [] {0,4,7,10},
            true,
            "Dominant 7th",
            "%s7"
    ),
    Chordm7 (new int [] {0,3,7,10},
            true,
            "Minor 7th",
            "%sm7"
    ),
    ChordM7M (new int [] {0,4,7,11},
            true,
            "Major 7th",
            "%s7M"
    ),
    Chordm7M (new int [] {0,3,7,11},
            true,
            "m7M",
            "%sm7M"
    ),
    ChordM7m5b (new int [] {0,4,6,10},
            true,
            "Dominant 7th flat 5",
            "%s7(b5)"
    ),
    ChordM7m5d (new int [] {0,4,8,10},
            true,
            "7m5#",
            "%sM7m5#"
    ),
    Chordm5b7bb (new int [] {0,3,6,9},
            true,
            "Diminished 7th",
            "%sdim7"
    ),

    ChordM9(new int[]{0,2,4,7,11},
            true,
            "Major 9th",
            "%s9"
    ),
    Chordm9(new int[]{0,2,3,7,10},
            true,
            "Minor 9th",
            "%sm9"
    ),
    ChordM11(new int[]{0,2,4,5,7,11},
            true,
            "Major 11th",
            "%s11"
    ),
    Chordm11(new int[]{0,2,3,5,7,10},
            true,
            "Minor 11th",
            "%sm11"
    ),
    ChordM4(new int[]{0,4,5,7},
            true,
            "4",
            "%s4"
    ),
    Chordm4(new int[]{0,3,5,7},
            true,
            "m4",
            "%sm4"
    ),
    ChordM6M(new int[]{0,4,7,9},
            true,
            "Major 6th",
            "%s6"
    ),
    Chordm6M(new int[]{0,3,7,9},
            true,
            "Minor 6th",
            "%sm6"
    );

    // ENUM - DATA

    public int[] intervals;
    public boolean isChord;
    public String title;
    /**
     * A format pattern such as %sm7, which yields Am7 when given the root title A.
     */
    public String templateString;

    // ENUM - CONSTRUCTOR

    MusicScaleToolEnumScale(int[] enumIntervals, boolean enumIsChord, String enumTitle, String enumStringTemplate) {
        // Each constant keeps the array passed here, and the fields are public and non-final, so
        // writing into intervals changes the constant for every user.
        intervals = enumIntervals;
        isChord = enumIsChord;
        title = enumTitle;
        templateString = enumStringTemplate;
    }
}

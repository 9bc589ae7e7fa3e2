/*
 * Lists drum and percussion sounds keyed by MIDI note number, covering each note from 27 to 87
 * exactly once. Each entry has a group, a full title, a short title, a vertical title with one
 * letter per line, a hex colour and a drawable icon id. The constants are declared by group, not
 * by note, so an ordinal is not a note number. The static lookups therefore scan values() to match
 * a note or a constant. Every constant uses the seven-argument constructor, so each one gets
 * selectable true, octaves 2 to 4 and a sample list holding only its own note.
 */
package net.raltenix.supermidibox.enums;

import net.raltenix.supermidibox.R;

public enum EnumMidiDrum {

    // Номера из оффициальной MidiDrum таблицы
    _36(36, EnumMidiDrum.GROUP_BASS_SNARE, "Bass drum", "BD", "B\nD", "#2196f3", R.drawable.icon_drumset_36_kick),
        /**
         * The extra indentation changes nothing in the code. Like every other constant, this one
         * is built by the seven-argument constructor and has no extra sample notes.
         */
        _35(35, EnumMidiDrum.GROUP_BASS_SNARE, "Acoustic Bass Drum", "ABD", "B\nD\n2", "#2196f3", R.drawable.icon_drumset_36_kick),
    _38(38, EnumMidiDrum.GROUP_BASS_SNARE, "Acoustic Snare", "SN", "S\nN", "#ffeb3b", R.drawable.icon_drumset_38_snare),
        _40(40, EnumMidiDrum.GROUP_BASS_SNARE, "Electric Snare", "SN2", "S\nN\n2", "#ffeb3b", R.drawable.icon_drumset_38_snare),
    /**
     * Note 27 is declared here, in the bass and snare group, rather than in number order. This is
     * one reason the ordinal cannot be used as a note lookup.
     */
    _27(27, EnumMidiDrum.GROUP_BASS_SNARE, "High Q", "HQ", "H\nQ", "#2196f3", R.drawable.icon_question_000000),
    _39(39, EnumMidiDrum.GROUP_BASS_SNARE, "Hand clap", "CP", "C\nP", "#00bcd4", R.drawable.icon_drumset_39_hand_clap),

    _42(42, EnumMidiDrum.GROUP_CYMBALS, "Closed hit-hat", "CH", "C\nH", "#388e3c", R.drawable.icon_drumset_42_hithat),
    _46(46, EnumMidiDrum.GROUP_CYMBALS, "Open hit-hat", "OH", "O\nH", "#4caf50", R.drawable.icon_drumset_46_open_hithat),
    _44(44, EnumMidiDrum.GROUP_CYMBALS, "Pedal hit-hat", "PH", "P\nH", "#388e3c", R.drawable.icon_drumset_42_hithat),
    _49(49, EnumMidiDrum.GROUP_CYMBALS, "Crash cymbal", "CC", "C\nC", "#d32f2f", R.drawable.icon_drumset_49_cymbal),
        _57(57, EnumMidiDrum.GROUP_CYMBALS, "Crash cymbal 2", "CC2", "C\nC\n2", "#d32f2f", R.drawable.icon_drumset_49_cymbal),
    _51(51, EnumMidiDrum.GROUP_CYMBALS, "Ride cymbal", "RD", "R\nD", "#f44336", R.drawable.icon_drumset_51_ride),
        _59(59, EnumMidiDrum.GROUP_CYMBALS, "Ride cymbal 2", "RD2", "R\nD\n2", "#f44336", R.drawable.icon_drumset_51_ride),
    _53(53, EnumMidiDrum.GROUP_CYMBALS, "Ride bell", "RB", "R\nB", "#f44336", R.drawable.icon_drumset_51_ride),
    _55(55, EnumMidiDrum.GROUP_CYMBALS, "Splash Cymbal", "SP", "S\nP", "#f44336", R.drawable.icon_drumset_51_ride),
    /**
     * The short title repeats that of _49. HT, LT, MC and CB also appear twice, so short titles
     * cannot identify a drum; MidiNote does.
     */
    _52(52, EnumMidiDrum.GROUP_CYMBALS, "Chinese Cymbal", "CC", "C\nC", "#d32f2f", R.drawable.icon_drumset_49_cymbal),

    _31(31, EnumMidiDrum.GROUP_CLICK_STICK_RIM, "Sticks", "STS", "S\nT\nC", "#2196f3", R.drawable.icon_drumset_37_stick),
    _32(32, EnumMidiDrum.GROUP_CLICK_STICK_RIM, "Square Click", "SC", "S\nC", "#2196f3", R.drawable.icon_percussion_32_square_click),
    _33(33, EnumMidiDrum.GROUP_CLICK_STICK_RIM, "Metronom Click", "MC", "M\nC", "#2196f3", R.drawable.icon_percussion_33_metronom_click),
    _34(34, EnumMidiDrum.GROUP_CLICK_STICK_RIM, "Metronom Bell", "MB", "M\nB", "#2196f3", R.drawable.icon_percussion_34_metronom_bell),
    _37(37, EnumMidiDrum.GROUP_CLICK_STICK_RIM, "Side Stick", "ST", "S\nT", "#ff9800", R.drawable.icon_drumset_37_stick),

    _41(41, EnumMidiDrum.GROUP_TOMS, "Low Floor Tom", "LFT", "L\nF\nT", "#3e2723", R.drawable.icon_drumset_43_low_tom),
        _43(43, EnumMidiDrum.GROUP_TOMS, "High Floor Tom", "HFT", "H\nF\nT", "#3e2723", R.drawable.icon_drumset_43_low_tom),

    _45(45, EnumMidiDrum.GROUP_TOMS, "Low Tom", "LT", "L\nT", "#5d4037", R.drawable.icon_drumset_47_mid_tom),
        _47(47, EnumMidiDrum.GROUP_TOMS, "Low Mid Tom", "LMT", "L\nM\nT", "#5d4037", R.drawable.icon_drumset_47_mid_tom),

        _48(48, EnumMidiDrum.GROUP_TOMS, "High Mid Tom", "HMT", "H\nM\nT", "#795548", R.drawable.icon_drumset_50_high_tom_1),
    _50(50, EnumMidiDrum.GROUP_TOMS, "High Tom", "HT", "H\nT", "#795548", R.drawable.icon_drumset_50_high_tom_1),


    _60(60, EnumMidiDrum.GROUP_LATIN, "High bongo", "HB", "H\nB", "#795548", R.drawable.icon_drumset_60_high_bongo),
    _61(61, EnumMidiDrum.GROUP_LATIN, "Low bongo", "LB", "L\nB", "#3e2723", R.drawable.icon_drumset_61_low_bongo),
    _62(62, EnumMidiDrum.GROUP_LATIN, "Mute High Conga", "MHC", "M\nH\nC", "#9c27b0", R.drawable.icon_drumset_64_low_conga),
        _63(63, EnumMidiDrum.GROUP_LATIN, "Open High Conga", "OHC", "O\nH\nC", "#9c27b0", R.drawable.icon_drumset_64_low_conga),
    _64(64, EnumMidiDrum.GROUP_LATIN, "Low Conga", "LC", "L\nC", "#512da8", R.drawable.icon_drumset_64_low_conga),
    _65(65, EnumMidiDrum.GROUP_LATIN, "High timbale", "HT", "H\nT", "#ffeb3b", R.drawable.icon_drumset_65_high_timbale),
    _66(66, EnumMidiDrum.GROUP_LATIN, "Low timbale", "LT", "L\nT", "#ffeb3b", R.drawable.icon_drumset_66_low_timbale),
    _67(67, EnumMidiDrum.GROUP_LATIN, "High Agogô", "HA", "H\nA", "#9c27b0", R.drawable.icon_question_000000),
        _68(68, EnumMidiDrum.GROUP_LATIN, "Low Agogô", "LA", "L\nA", "#9c27b0", R.drawable.icon_question_000000),
    _69(69, EnumMidiDrum.GROUP_LATIN, "Cabasa", "CB", "C\nB", "#4caf50", R.drawable.icon_drumset_69_cabasa),
    _70(70, EnumMidiDrum.GROUP_LATIN, "Maracas", "MA", "M\nA", "#388e3c", R.drawable.icon_drumset_70_maracas),
    _71(71, EnumMidiDrum.GROUP_LATIN, "Short Whistle", "SW", "S\nW", "#9c27b0", R.drawable.icon_drumset_71_short_whistle),
        _72(72, EnumMidiDrum.GROUP_LATIN, "Long Whistle", "LW", "L\nW", "#9c27b0", R.drawable.icon_drumset_72_long_whistle),
    _73(73, EnumMidiDrum.GROUP_LATIN, "Short Güiro", "SG", "S\nG", "#9c27b0", R.drawable.icon_question_000000),
        _74(74, EnumMidiDrum.GROUP_LATIN, "Long Güiro", "LG", "L\nG", "#9c27b0", R.drawable.icon_question_000000),
    _75(75, EnumMidiDrum.GROUP_LATIN, "Claves", "CL", "C\nL", "#9c27b0", R.drawable.icon_question_000000),
    _76(76, EnumMidiDrum.GROUP_LATIN, "High Wood Block", "HWB", "H\nW\nB", "#9c27b0", R.drawable.icon_question_000000),
        _77(77, EnumMidiDrum.GROUP_LATIN, "Low Wood Block", "LWB", "L\nW\nB", "#9c27b0", R.drawable.icon_question_000000),
    _78(78, EnumMidiDrum.GROUP_LATIN, "Mute Cuíca", "MC", "M\nC", "#9c27b0", R.drawable.icon_question_000000),
        _79(79, EnumMidiDrum.GROUP_LATIN, "Open Cuíca", "OC", "O\nC", "#9c27b0", R.drawable.icon_question_000000),

    _54(54, EnumMidiDrum.GROUP_MISCELLANOUS, "Tambourine", "TA", "T\nA", "#388e3c", R.drawable.icon_drumset_54_tambourine),
    _56(56, EnumMidiDrum.GROUP_MISCELLANOUS, "Cowbell", "CB", "C\nB", "#9c27b0", R.drawable.icon_drumset_56_cowbell),
    _58(58, EnumMidiDrum.GROUP_MISCELLANOUS, "Vibra Slap", "VS", "V\nS", "#d32f2f", R.drawable.icon_question_000000),
    _28(28, EnumMidiDrum.GROUP_MISCELLANOUS, "Slap", "SL", "S\nL", "#2196f3", R.drawable.icon_question_000000),
    _29(29, EnumMidiDrum.GROUP_MISCELLANOUS, "Scratch Push", "CPS", "C\nP\nS", "#2196f3", R.drawable.icon_question_000000),
        _30(30, EnumMidiDrum.GROUP_MISCELLANOUS, "Scratch Pull", "CPL", "C\nP\nL", "#2196f3", R.drawable.icon_question_000000),
    _80(80, EnumMidiDrum.GROUP_MISCELLANOUS, "Mute Triangle", "MT", "M\nT", "#9c27b0", R.drawable.icon_question_000000),
        _81(81, EnumMidiDrum.GROUP_MISCELLANOUS, "Open Triangle", "OT", "O\nT", "#9c27b0", R.drawable.icon_question_000000),
    _82(82, EnumMidiDrum.GROUP_MISCELLANOUS, "Shaker", "SH", "S\nH", "#388e3c", R.drawable.icon_question_000000),
    _83(83, EnumMidiDrum.GROUP_MISCELLANOUS, "Jingle Bell", "JB", "J\nB", "#388e3c", R.drawable.icon_question_000000),
        _84(84, EnumMidiDrum.GROUP_MISCELLANOUS, "Belltree", "BT", "B\nT", "#388e3c", R.drawable.icon_question_000000),
    _85(85, EnumMidiDrum.GROUP_MISCELLANOUS, "Castanets", "CA", "C\nA", "#388e3c", R.drawable.icon_question_000000),
        _86(86, EnumMidiDrum.GROUP_MISCELLANOUS, "Mute Surdo", "MS", "M\nS", "#388e3c", R.drawable.icon_question_000000),
    _87(87, EnumMidiDrum.GROUP_MISCELLANOUS, "Open Surdo", "OS", "O\nS", "#388e3c", R.drawable.icon_question_000000);

    /**
     * These are compile-time constants, so their values are already fixed when the constants above
     * are built. That is why the constant list can use them, qualified, even though they are
     * declared below it.
     */
    public final static int GROUP_BASS_SNARE = 0;
    public final static int GROUP_CYMBALS = 1;
    public final static int GROUP_TOMS = 2;
    public final static int GROUP_LATIN = 3;
    public final static int GROUP_CLICK_STICK_RIM = 4;
    public final static int GROUP_MISCELLANOUS = 5;


    public int MidiNote;
    /**
     * Holds one of the GROUP_ values declared above.
     */
    public int Group;
    public String DrumTitle;
    public String DrumTitleShort;
    /**
     * The same letters as the short title, with a newline between each letter, so the label reads
     * top to bottom.
     */
    public String DrumTitleShortVertical;
    public String Color;
    /**
     * Android drawable resource id used as the drum's icon.
     */
    public int IconRessId;
    public int[] AllowedSamplesMidiNotes; // Собственная нота барабана первой, затем дополнительные

    /**
     * Every constant sets this to true through the seven-argument constructor.
     */
    public boolean SelectableInDrumset; // При выборе куда можно посадить ноту
    /**
     * Package-private range. Every constructor that delegates to the main one sets it to 2 through
     * 4.
     */
    int OctaveStart;
    int OctaveEnd;

    /**
     * Copies the extra notes into a new array, so later changes to the caller's array do not reach
     * this constant.
     */
    EnumMidiDrum(int _MidiNote, int _Group, String _DrumTitle, String _DrumTitleShort, String _DrumTitleShortVertical, String _Color, int _IconRessId, int[] _AllowedSamplesMidiNotes, boolean _SelectableInDrumset, int _OctaveStart, int _OctaveEnd) {

        MidiNote = _MidiNote;
        Group = _Group;
        DrumTitle = _DrumTitle;
        DrumTitleShort = _DrumTitleShort;
        DrumTitleShortVertical = _DrumTitleShortVertical;
        Color = _Color;
        IconRessId = _IconRessId;
        // One slot longer than the extras, to fit the drum's own note at slot 0. Example: note 36
        // with extras {35} gives {36, 35}; with no extras it gives {36}.
        AllowedSamplesMidiNotes = new int[_AllowedSamplesMidiNotes.length+1];
        AllowedSamplesMidiNotes[0] = _MidiNote;
        for(int i=0; i<_AllowedSamplesMidiNotes.length; i++){

            AllowedSamplesMidiNotes[i+1] = _AllowedSamplesMidiNotes[i];
        }
        SelectableInDrumset = _SelectableInDrumset;

        OctaveStart = _OctaveStart;
        OctaveEnd = _OctaveEnd;
    }

    /**
     * Puts the entry in GROUP_MISCELLANOUS and uses octaves 2 to 4; the caller supplies the extra
     * notes and the selectable flag.
     */
    EnumMidiDrum(int _MidiNote, String _DrumTitle, String _DrumTitleShort, String _DrumTitleShortVertical, String _Color, int _IconRessId, int[] _AllowedSamplesMidiNotes, boolean _SelectableInDrumset) {

        this(_MidiNote, GROUP_MISCELLANOUS, _DrumTitle, _DrumTitleShort, _DrumTitleShortVertical, _Color, _IconRessId, _AllowedSamplesMidiNotes, _SelectableInDrumset, 2, 4);
    }

    /**
     * The form every constant uses. It passes no extra notes, selectable true and octaves 2 to 4.
     */
    EnumMidiDrum(int _MidiNote, int _Group, String _DrumTitle, String _DrumTitleShort, String _DrumTitleShortVertical, String _Color, int _IconRessId) {

        this(_MidiNote, _Group, _DrumTitle, _DrumTitleShort, _DrumTitleShortVertical, _Color, _IconRessId, new int[]{}, true, 2, 4);
    }

    /**
     * Like the form above, but puts the entry in GROUP_MISCELLANOUS and lets the caller choose
     * whether it is selectable.
     */
    EnumMidiDrum(int _MidiNote, String _DrumTitle, String _DrumTitleShort, String _DrumTitleShortVertical, String _Color, int _IconRessId, boolean _SelectableInDrumset) {

        this(_MidiNote, GROUP_MISCELLANOUS, _DrumTitle, _DrumTitleShort, _DrumTitleShortVertical, _Color, _IconRessId, new int[]{}, _SelectableInDrumset, 2, 4);
    }

    /**
     * Returns the declaration position of the drum with this note, or -1 for a note outside 27 to
     * 87. Example: 36 gives 0 and 27 gives 4, because _36, _35, _38 and _40 are declared first.
     */
    public static int getEnumMidiPositionByMidiNote(int _MidiNote){

        int foundPosition = -1;
        for(int i=0; i<EnumMidiDrum.values().length; i++){

            // The foundPosition < 0 test keeps the first match, even though the loop runs to the
            // end.
            if(EnumMidiDrum.values()[i].MidiNote == _MidiNote && foundPosition < 0){

                foundPosition = i;
            }
        }

        return foundPosition;
    }

    /**
     * Works like getEnumMidiPositionByMidiNote, but returns the constant itself, or null when no
     * drum has that note.
     */
    public static EnumMidiDrum getEnumMidiByMidiNote(int _MidiNote){

        EnumMidiDrum foundEnumMidiDrum = null;
        for(int i=0; i<EnumMidiDrum.values().length; i++){

            if(EnumMidiDrum.values()[i].MidiNote == _MidiNote && foundEnumMidiDrum == null){

                foundEnumMidiDrum = EnumMidiDrum.values()[i];
            }
        }

        return foundEnumMidiDrum;
    }

    /**
     * Finds e by identity. For a non-null e the result equals e.ordinal(); null matches no
     * constant and returns -1.
     */
    public static int getEnumMidiPosition(EnumMidiDrum e){

        int foundPosition = -1;
        for(int i=0; i<EnumMidiDrum.values().length; i++){

            if(EnumMidiDrum.values()[i] == e){

                foundPosition = i;
            }
        }

        return foundPosition;
    }
}

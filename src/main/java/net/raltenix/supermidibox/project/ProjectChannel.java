/*
 * Serializable settings of one MIDI channel in a project: name, program and sound-font bank, mute,
 * pad velocity, octave range, display toggles, output redirection, local-synth routing, chord
 * auto-fill options and a 128-slot controller value table. Most setters store what they are given.
 * setProgram, setProgramBanknum, setCc and the two bass-range setters silently ignore out-of-range
 * input, and the bass-range setters keep the range at least 12 notes wide. getDisplayName turns
 * the name, channel number and program into list text.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;

import net.raltenix.supermidibox.enums.EnumProgram;

public class ProjectChannel implements Serializable {

    public static final int TYPE_NOTES = 0;
    public static final int TYPE_DRUMS = 1;

    public static final int AUTO_FILL_TYPE_CHORDS = 0;
    public static final int AUTO_FILL_TYPE_BASS = 1;

    private boolean AutoFillFromChords = false;
    private int AutoFillFromChordsType = AUTO_FILL_TYPE_CHORDS;

    /**
     * Only the deprecated getters read these; their defaults 127, 127 and 64 match the values
     * initCc puts at indices 7, 11 and 10.
     */
    @Deprecated
    private int Volume = 127;
    @Deprecated
    private int Expression = 127;
    @Deprecated
    private int Pan = 64;
    private int[] CcValues;

    private String Name = "";

    private int Number;
    private int Type;
    private int Program;
    private String ProgramSoundFontPath;
    private int ProgramBanknum;

    private int AutoFillFromChordsBassNotesRangeStart;
    private int AutoFillFromChordsBassNotesRangeEnd;

    private boolean Mute;
    private int PadsVelocity;
    private int OctaveStart;
    private int OctaveEnd;
    private boolean SlideMode;

    private boolean DisplayPitchbend;
    private boolean DisplayPan;

    private int MidiRedirectOutputChannelNumber;

    /** If we send to any app or if it have tu us internal synth */
    private boolean SendMidiToLocalSynth;

    public ProjectChannel(int number, int type, int padsVelocity) {
        Number = number;
        Type = type;
        Program = 0;
        ProgramSoundFontPath = null;
        ProgramBanknum = 0;
        // The bass auto-fill range starts at 24 to 36, exactly the minimum width of 12 that the
        // range setters maintain.
        AutoFillFromChordsBassNotesRangeStart = 24;
        AutoFillFromChordsBassNotesRangeEnd = AutoFillFromChordsBassNotesRangeStart + 12;
        initCc();
        Mute = false;
        PadsVelocity = padsVelocity;
        OctaveStart = 4;
        OctaveEnd = 4;
        SlideMode = false;
        // Starts at -1; the setter stores any value without a range check.
        MidiRedirectOutputChannelNumber = -1;
        SendMidiToLocalSynth = true;
    }

    public String getName() {
        return Name;
    }

    public String getDisplayName(String notesName, String drumsName) {
        String name = getName();

        // Priority is a non-empty custom name, then drumsName for channel number 9, then the
        // program's EnumProgram title. notesName is only the fallback. Example: no name, number 9,
        // program 0 gives drumsName + " [0]".
        if (name != null && name.length() > 0) {
            notesName = name;
        } else if (Number == 9) {
            notesName = drumsName;
        } else {
            // The program number is used directly as the enum ordinal.
            EnumProgram program = EnumProgram.values()[getProgram()];
            if (program != null) {
                notesName = program.title;
            }
        }

        return notesName + " [" + getProgram() + "]";
    }

    public void setName(String name) {
        Name = name;
    }

    public int getNumber() {
        return Number;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public int getProgram() {
        return Program;
    }

    void setProgram(int program) {
        // Values outside 0 to 127 are ignored and the previous program stays.
        if (program >= 0 && program < 128) {
            Program = program;
        }
    }

    public String getProgramSoundFontPath() {
        return ProgramSoundFontPath;
    }

    void setProgramSoundFontPath(String programSoundFontPath) {
        ProgramSoundFontPath = programSoundFontPath;
    }

    public int getProgramBanknum() {
        return ProgramBanknum;
    }

    void setProgramBanknum(int programBanknum) {
        // Accepts 0 to 128 inclusive; anything else leaves the bank unchanged.
        if (programBanknum >= 0 && programBanknum < 129) {
            ProgramBanknum = programBanknum;
        }
    }

    public boolean getMute() {
        return Mute;
    }

    public void setMute(boolean mute) {
        Mute = mute;
    }

    public int getPadsVelocity() {
        return PadsVelocity;
    }

    public void setPadsVelocity(int padsVelocity) {
        PadsVelocity = padsVelocity;
    }

    public int getOctaveStart() {
        return OctaveStart;
    }

    public void setOctaveStart(int octaveStart) {
        OctaveStart = octaveStart;
    }

    int getOctaveEnd() {
        return OctaveEnd;
    }

    void setOctaveEnd(int octaveEnd) {
        OctaveEnd = octaveEnd;
    }

    /**
     * Sets both ends at once with no check that start is not above end.
     */
    void setOctaves(int octaveStart, int octaveEnd) {
        OctaveStart = octaveStart;
        OctaveEnd = octaveEnd;
    }

    boolean getSlideMode() {
        return SlideMode;
    }

    void setSlideMode(boolean slideMode) {
        SlideMode = slideMode;
    }

    boolean getDisplayPitchbend() {
        return DisplayPitchbend;
    }

    void setDisplayPitchbend(boolean displayPitchbend) {
        DisplayPitchbend = displayPitchbend;
    }

    boolean getDisplayPan() {
        return DisplayPan;
    }

    void setDisplayPan(boolean displayPan) {
        DisplayPan = displayPan;
    }

    public int getRedirectOutputChannelNumber() {
        return MidiRedirectOutputChannelNumber;
    }

    public void setMidiRedirectOutputChannelNumber(int midiRedirectOutputChannelNumber) {
        MidiRedirectOutputChannelNumber = midiRedirectOutputChannelNumber;
    }

    public boolean getSendMidiToLocalSynth() {
        return SendMidiToLocalSynth;
    }

    public void setSendMidiToLocalSynth(boolean sendMidiToLocalSynth) {
        SendMidiToLocalSynth = sendMidiToLocalSynth;
    }

    public boolean isAutoFillFromChords() {
        return AutoFillFromChords;
    }

    public void setAutoFillFromChords(boolean autoFillFromChords) {
        AutoFillFromChords = autoFillFromChords;
    }

    public int getAutoFillFromChordsType() {
        return AutoFillFromChordsType;
    }

    public void setAutoFillFromChordsType(int autoFillFromChordsType) {
        AutoFillFromChordsType = autoFillFromChordsType;
    }

    public int getAutoFillFromChordsBassNotesRangeStart() {
        return AutoFillFromChordsBassNotesRangeStart;
    }

    public void setAutoFillFromChordsBassNotesRangeStart(int autoFillFromChordsBassNotesRangeStart) {
        // Start must be 0 to 115, so start + 12 still fits below 128. If the range would become
        // narrower than 12, end is pushed up: with start 24 and end 36, a new start of 30 gives
        // end 42.
        if (autoFillFromChordsBassNotesRangeStart >= 0 && autoFillFromChordsBassNotesRangeStart < 128 - 12) {
            AutoFillFromChordsBassNotesRangeStart = autoFillFromChordsBassNotesRangeStart;

            if (AutoFillFromChordsBassNotesRangeEnd - AutoFillFromChordsBassNotesRangeStart < 12) {
                AutoFillFromChordsBassNotesRangeEnd = AutoFillFromChordsBassNotesRangeStart + 12;
            }
        }
    }

    public int getAutoFillFromChordsBassNotesRangeEnd() {
        return AutoFillFromChordsBassNotesRangeEnd;
    }

    public void setAutoFillFromChordsBassNotesRangeEnd(int autoFillFromChordsBassNotesRangeEnd) {
        // End must be 12 to 127; a range narrower than 12 pulls start down: with start 30 and end
        // 42, a new end of 40 gives start 28.
        if (autoFillFromChordsBassNotesRangeEnd >= 12 && autoFillFromChordsBassNotesRangeEnd < 128) {
            AutoFillFromChordsBassNotesRangeEnd = autoFillFromChordsBassNotesRangeEnd;

            if (AutoFillFromChordsBassNotesRangeEnd - AutoFillFromChordsBassNotesRangeStart < 12) {
                AutoFillFromChordsBassNotesRangeStart = AutoFillFromChordsBassNotesRangeEnd - 12;
            }
        }
    }

    /**
     * Returns the live array, and unlike getCc it does not rebuild a null table.
     */
    int[] getCcs() {
        return CcValues;
    }

    /** Default controller values, indexed by CC number */
    void initCc() {
        // A fresh 128-entry table starts at zero, so only the listed entries carry non-zero
        // defaults; calling initCc again discards every stored value.
        CcValues = new int[128];
        CcValues[5] = 5;
        CcValues[7] = 127;
        CcValues[10] = 64;
        CcValues[11] = 127;
        CcValues[65] = 0;
        CcValues[84] = 127;
        CcValues[91] = 0;
        CcValues[93] = 0;
    }

    public int getCc(int ccNumber) {
        // Rebuilds the defaults when the table is null, so the read below never meets a null
        // array.
        if (CcValues == null) initCc();

        // Numbers outside 0 to 127 read as 0 instead of throwing.
        if (ccNumber >= 0 && ccNumber < 128) {
            return CcValues[ccNumber];
        }

        return 0;
    }

    public void setCc(int ccNumber, int ccValue) {
        if (CcValues == null) initCc();

        // The value itself is stored without any range check.
        if (ccNumber >= 0 && ccNumber < 128) {
            CcValues[ccNumber] = ccValue;
        }
    }

    @Deprecated
    public int getVolume() {
        return Volume;
    }

    @Deprecated
    public int getExpression() {
        return Expression;
    }

    @Deprecated
    public int getPan() {
        return Pan;
    }
}

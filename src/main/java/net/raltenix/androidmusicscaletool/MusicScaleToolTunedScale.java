/*
 * Holds a concrete scale or chord: a root note, interval offsets, a chord flag, a label and a
 * short name template, in the same shape as the entries of MusicScaleToolEnumScale.
 */
package net.raltenix.androidmusicscaletool;

public class MusicScaleToolTunedScale {

    /**
     * rootNote is a boxed Integer, so it may be null.
     */
    public Integer rootNote;
    public int [] intervals;
    public boolean isChord;
    public String intervalsLabel;
    public String templateLabelShort;

    @Deprecated
    private MusicScaleToolEnumScale enumScale;

    // CONSTRUCTOR ====================

    public MusicScaleToolTunedScale(Integer root,
                                    int [] newIntervals,
                                    boolean newIsChord,
                                    String newLabel,
                                    String newStringTemplateShort) {
        rootNote = root;
        // The interval array is stored as passed, not copied.
        intervals = newIntervals;
        isChord = newIsChord;
        intervalsLabel = newLabel;
        templateLabelShort = newStringTemplateShort;
    }
}

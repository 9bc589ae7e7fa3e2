package net.raltenix.androidmusicscaletool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the scales and chords of MusicScaleToolEnumScale from sets of pitch classes, given as 12
 * booleans (index 0 to 11). The Empty scale has no notes and is never returned.
 */
public class MusicScaleTool {

    /**
     * Scales and chords whose intervals are exactly the given set, relative to the root, in
     * declaration order. The root is not known here, so rootNote is null.
     */
    public static List<MusicScaleToolTunedScale> getScales(boolean[] intervals) {
        List<MusicScaleToolTunedScale> result = new ArrayList<>();
        for (MusicScaleToolEnumScale scale : MusicScaleToolEnumScale.values()) {
            // Empty maps to 12 false values and would match an all-false input without the length
            // check; inputs not of length 12 never match.
            if (scale.intervals.length > 0 && Arrays.equals(getNotes(scale.intervals), intervals)) {
                result.add(new MusicScaleToolTunedScale(null, scale.intervals, scale.isChord, scale.title, scale.templateString));
            }
        }
        return result;
    }

    /**
     * Scales and chords on every root 0 to 11 whose notes all lie inside the given absolute pitch
     * classes. For example, C E G gives the C major chord and the C 5th chord, among others.
     */
    public static List<MusicScaleToolTunedScale> getScalesContainedInNotes(boolean[] notes) {
        List<MusicScaleToolTunedScale> result = new ArrayList<>();
        for (int root = 0; root < 12; root++) {
            for (MusicScaleToolEnumScale scale : MusicScaleToolEnumScale.values()) {
                // Starting from false for a scale with no intervals keeps Empty out; otherwise it
                // would be contained on every root.
                boolean contained = scale.intervals.length > 0;
                for (int interval : scale.intervals) {
                    // notes needs at least 12 entries. For example root 7 and interval 4 look at
                    // pitch class 11.
                    if (!notes[(root + interval) % 12]) {
                        contained = false;
                    }
                }
                if (contained) {
                    result.add(new MusicScaleToolTunedScale(root, scale.intervals, scale.isChord, scale.title, scale.templateString));
                }
            }
        }
        return result;
    }

    private static boolean[] getNotes(int[] intervals) {
        boolean[] notes = new boolean[12];
        for (int interval : intervals) {
            // Intervals of 12 or more fold onto their pitch class, and two intervals on one class
            // count once.
            notes[interval % 12] = true;
        }
        return notes;
    }
}

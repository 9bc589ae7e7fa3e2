/*
 * Defines named scales and chords as sets of semitone offsets from a root at 0, within one octave.
 * Each entry's isChord flag separates the two kinds. The static methods match a set of pitch
 * classes against those sets. They find the exact match (getScaleIndexByIntervals) or every entry
 * contained in it (getAllScalesIn, getScalesIn, getChordsIn). Every lookup walks values() in
 * declaration order, and all scales are declared before all chords, so the results keep that
 * order.
 */
package net.raltenix.supermidibox.enums;

import java.util.ArrayList;
import java.util.List;

public enum EnumScale {

	/**
	 * Scales leave templateString empty and only fill templateStringLong. Chords fill both, and
	 * each template has one %s where the root name goes.
	 */
	Chromatic(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, false, "Chromatic", "", "%s chromatic"),
	M(new int[] {0, 2, 4, 5, 7, 9, 11}, false, "Major", "", "%s major"),
	mNatural(new int[] {0, 2, 3, 5, 7, 8, 10}, false, "Minor natural", "", "%s minor natural"),
	mMelodic(new int[] {0, 2, 3, 5, 7, 9, 11}, false, "Minor melodic", "", "%s minor melodic"),
	mHarmonic(new int[] {0, 2, 3, 5, 7, 8, 11}, false, "Minor harmonic", "", "%s minor harmonic"),
	PentatonicMinor(new int[] {0, 3, 5, 7, 10}, false, "Pentatonic minor", "", "%s pentatonic minor"),
	PentatonicMajor(new int[] {0, 2, 4, 7, 9}, false, "Pentatonic major", "", "%s pentatonic major"),
	WholeTone(new int[] {0, 2, 4, 6, 8, 10}, false, "Whole tone", "", "%s whole tone"),
	Persian(new int[] {0, 1, 3, 5, 7, 8, 10}, false, "Persian", "", "%s persian"),
	M7(new int[] {0, 2, 4, 5, 7, 9, 10}, false, "Major 7th", "", "%s major seventh"),
	m7(new int[] {0, 2, 3, 5, 7, 9, 10}, false, "Minor 7th", "", "%s minor seventh"),
	Chord5(new int[] {0, 7}, true, "5", "%s5", "%s 5"),
	ChordM(new int[] {0, 4, 7}, true, "Major", "%s", "%s major"),
	Chordm(new int[] {0, 3, 7}, true, "Minor", "%sm", "%s minor"),
	ChordAug(new int[] {0, 4, 8}, true, "Augmented", "%saug", "%s augmented"),
	ChordDim(new int[] {0, 3, 6}, true, "Diminished", "%sdim", "%s diminished"),
	ChordSus4(new int[] {0, 5, 7}, true, "Suspended 4", "%ssus4", "%s suspended 4"),
	ChordSus2(new int[] {0, 2, 7}, true, "Suspended 2", "%ssus2", "%s suspended 2"),
	ChordM7(new int[] {0, 4, 7, 10}, true, "Dominant 7th", "%s7", "%s dominant 7th"),
	Chordm7(new int[] {0, 3, 7, 10}, true, "Minor 7th", "%sm7", "%s minor 7th"),
	ChordM7M(new int[] {0, 4, 7, 11}, true, "Major 7th", "%s7M", "%s major 7th"),
	Chordm7M(new int[] {0, 3, 7, 11}, true, "m7M", "%sm7M", "%s m7M"),
	ChordM7m5b(new int[] {0, 4, 6, 10}, true, "Dominant 7th flat 5", "%s7(b5)", "%s dominant 7th flat 5"),
	ChordM7m5d(new int[] {0, 4, 8, 10}, true, "7m5#", "%sM7m5#", "%s 7m5#"),
	Chordm5b7bb(new int[] {0, 3, 6, 9}, true, "Diminished 7th", "%sdim7", "%s diminished 7th"),
	ChordM9(new int[] {0, 2, 4, 7, 11}, true, "Major 9th", "%s9", "%s major 9th"),
	Chordm9(new int[] {0, 2, 3, 7, 10}, true, "Minor 9th", "%sm9", "%s minor 9th"),
	ChordM11(new int[] {0, 2, 4, 5, 7, 11}, true, "Major 11th", "%s11", "%s major 11th"),
	Chordm11(new int[] {0, 2, 3, 5, 7, 10}, true, "Minor 11th", "%sm11", "%s minor 11th"),
	ChordM4(new int[] {0, 4, 5, 7}, true, "4", "%s4", "%s 4"),
	Chordm4(new int[] {0, 3, 5, 7}, true, "m4", "%sm4", "%s m4"),
	ChordM6M(new int[] {0, 4, 7, 9}, true, "Major 6th", "%s6", "%s major 6th"),
	Chordm6M(new int[] {0, 3, 7, 9}, true, "Minor 6th", "%sm6", "%s minor 6th");

	/**
	 * Offsets are shifted by 60 before taking the remainder by 12. Since 60 is a multiple of 12,
	 * non-negative offsets are unchanged modulo 12, while negatives down to -60 become
	 * non-negative. For example, -5 becomes 55, which gives 7.
	 */
	private static final int BASE_PITCH = 60;
	private static final int NB_NOTES = 12;

	public int[] intervals;
	public boolean isChord;
	public String title;
	public String templateString;
	public String templateStringLong;

	EnumScale(int[] intervals, boolean isChord, String title, String templateString, String templateStringLong) {
		this.intervals = intervals;
		this.isChord = isChord;
		this.title = title;
		this.templateString = templateString;
		this.templateStringLong = templateStringLong;
	}

	/**
	 * Reduces each offset to a pitch class, so 14 becomes 2, and then does the exact-set lookup.
	 * Offsets below -60 still leave a negative remainder and therefore match no entry.
	 */
	public static int getScaleIndexByIntervals(List<Integer> intervals) {
		int[] intervalsArray = new int[intervals.size()];
		for (int i = 0; i < intervals.size(); i++) {
			intervalsArray[i] = (intervals.get(i) + BASE_PITCH) % NB_NOTES;
		}
		return getScaleIndexByIntervals(intervalsArray);
	}

	// Index of the last scale whose intervals are exactly the given set, or -1.
	public static int getScaleIndexByIntervals(int[] intervalsSorted) {
		// An entry matches when every given value is among its intervals and every interval is
		// among the given values. This is set equality, so order and duplicates in the input do
		// not matter. An empty array gives -1, because each entry has at least two intervals.
		int scaleIndex = -1;
		if (intervalsSorted != null) {
			EnumScale[] scales = values();
			for (int i = 0; i < scales.length; i++) {
				boolean scaleOk = true;
				for (int interval : intervalsSorted) {
					if(!intArraycontains(scales[i].intervals, interval)) {
						scaleOk = false;
					}
				}
				for (int j = 0; j < scales[i].intervals.length; j++) {
					if (!intArraycontains(intervalsSorted, scales[i].intervals[j])) {
						scaleOk = false;
					}
				}
				if (scaleOk) {
					scaleIndex = i;
				}
			}
		}
		return scaleIndex;
	}

	/**
	 * Returns each entry, scale or chord, whose intervals are all present in the given set. For
	 * example, {0, 4, 7} yields [Chord5, ChordM]. A null array yields an empty list.
	 */
	public static List<EnumScale> getAllScalesIn(int[] intervalsSorted) {
		List<EnumScale> scales = new ArrayList<EnumScale>();
		if (intervalsSorted != null) {
			EnumScale[] scalesEnum = values();
			for (int i = 0; i < scalesEnum.length; i++) {
				boolean scaleOk = true;
				for (int j = 0; j < scalesEnum[i].intervals.length; j++) {
					if (!intArraycontains(intervalsSorted, scalesEnum[i].intervals[j])) {
						scaleOk = false;
					}
				}
				if (scaleOk) {
					scales.add(scalesEnum[i]);
				}
			}
		}
		return scales;
	}

	/**
	 * Same containment test as getAllScalesIn, restricted to entries with isChord false.
	 * getChordsIn keeps the complementary entries.
	 */
	public static List<EnumScale> getScalesIn(int[] intervalsSorted) {
		List<EnumScale> scales = new ArrayList<EnumScale>();
		if (intervalsSorted != null) {
			EnumScale[] scalesEnum = values();
			for (int i = 0; i < scalesEnum.length; i++) {
				if (!scalesEnum[i].isChord) {
					boolean scaleOk = true;
					for (int j = 0; j < scalesEnum[i].intervals.length; j++) {
						if (!intArraycontains(intervalsSorted, scalesEnum[i].intervals[j])) {
							scaleOk = false;
						}
					}
					if (scaleOk) {
						scales.add(scalesEnum[i]);
					}
				}
			}
		}
		return scales;
	}

	public static List<EnumScale> getChordsIn(int[] intervalsSorted) {
		List<EnumScale> chords = new ArrayList<EnumScale>();
		if (intervalsSorted != null) {
			EnumScale[] scalesEnum = values();
			for (int i = 0; i < scalesEnum.length; i++) {
				if (scalesEnum[i].isChord) {
					boolean scaleOk = true;
					for (int j = 0; j < scalesEnum[i].intervals.length; j++) {
						if (!intArraycontains(intervalsSorted, scalesEnum[i].intervals[j])) {
							scaleOk = false;
						}
					}
					if (scaleOk) {
						chords.add(scalesEnum[i]);
					}
				}
			}
		}
		return chords;
	}

	/**
	 * Exact linear search with no octave reduction, so 12 does not match 0. A null array throws
	 * NullPointerException, which is why the callers check for null first.
	 */
	public static boolean intArraycontains(int[] array, int value) {
		for (int n : array) {
			if (n == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares by remainder modulo 12, so interval 16 matches a scale containing 4. Java keeps the
	 * sign of the dividend in %, so -8 gives -8 and does not match 4.
	 */
	public static boolean scaleContainsIntervalAbsolute(int[] scale, int interval) {
		for (int i = 0; i <  scale.length; i++) {
			if (scale[i]%12 == interval%12) {
				return true;
			}
		}
		return false;
	}
}

// Stand-in for the MIDI library's time signature meta event (FF 58): the denominator is kept as its power of two.
package com.leff.smb_midi.event.meta;

public class TimeSignature extends MetaEvent {

    private final int mNumerator;
    private final int mDenominatorValue;
    private final int mMeter;
    private final int mDivision;

    /** denominator is the real one (4 for 3/4); meter is MIDI clocks per click, division 32nd notes per quarter. */
    public TimeSignature(long tick, long delta, int numerator, int denominator, int meter, int division) {
        super(tick, delta);
        mNumerator = numerator;
        mDenominatorValue = 31 - Integer.numberOfLeadingZeros(denominator);
        mMeter = meter;
        mDivision = division;
    }

    public int getNumerator() {
        return mNumerator;
    }

    /** The power of two of the denominator, as stored in the file. */
    public int getDenominatorValue() {
        return mDenominatorValue;
    }

    public int getRealDenominator() {
        return 1 << mDenominatorValue;
    }

    public int getMeter() {
        return mMeter;
    }

    public int getDivision() {
        return mDivision;
    }

    @Override
    public int getSize() {
        return metaSize(4);
    }
}

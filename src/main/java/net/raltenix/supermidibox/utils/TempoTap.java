/*
 * Turns taps into a tempo. Each tap within 2000 ms of the previous one records the gap in a
 * sliding window of the last four gaps. Once four gaps are held, tap returns 60000 divided by
 * their average; otherwise it returns -1.
 */
package net.raltenix.supermidibox.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TempoTap implements Serializable {

    private static int NUMBER_OF_TAP = 4;
    private long mLastTimeMilli;
    private int mTapCount;
    private List<Long> mTapDelays;

    public TempoTap() {
        mLastTimeMilli = 0;
        mTapCount = 0;
        mTapDelays = new ArrayList<>();
    }

    public int tap() {
        int calculatedBPM = -1;
        long delay = System.currentTimeMillis() - mLastTimeMilli;
        // The first tap after construction, or after a pause longer than two seconds, only sets
        // the starting time, so five quick taps are needed for the first BPM.
        if (delay > 2000) {
            // Reset to zero
            mTapCount = 0;
            mTapDelays = new ArrayList<>();
        } else {
            ++mTapCount;
            if (mTapCount > NUMBER_OF_TAP) {
                mTapCount = NUMBER_OF_TAP;
            }
            addDelayToEndOfList(delay);
            if (mTapCount == NUMBER_OF_TAP) {
                int averageDelay = 0;
                for (int i = 0; i < mTapDelays.size(); ++i) {
                    averageDelay += mTapDelays.get(i);
                }
                averageDelay /= NUMBER_OF_TAP;
                // Uses integer math: gaps of 500 ms average 500 and give 120, and an average of
                // 700 gives 85.
                calculatedBPM = 60000/averageDelay;
            }
        }
        mLastTimeMilli = System.currentTimeMillis();
        return calculatedBPM;
    }

    private void addDelayToEndOfList(long delay) {
        if (mTapDelays.size() < NUMBER_OF_TAP) {
            mTapDelays.add(delay);
        } else {
            for (int i = 1; i < mTapDelays.size(); ++i) {
                mTapDelays.set(i-1, mTapDelays.get(i));
            }
            mTapDelays.set(mTapDelays.size()-1, delay);
        }
    }

}

/*
 * A chord as a root plus a list of intervals. The list is copied on construction, and the add and
 * set methods keep it free of duplicates. It can be folded into 12 pitch-class flags.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectChord implements Serializable {

    private int Root;
    private List<Integer> Intervals;


    public ProjectChord(int root, List<Integer> intervals) {
        Root = root;

        Intervals = new ArrayList<>();
        Intervals.addAll(intervals);
    }

    public int getRoot() {
        return Root;
    }

    public void setRoot(int root) {
        Root = root;
    }

    public List<Integer> getIntervals() {
        return Intervals;
    }

    public boolean[] getIntervalsBoolean() {
        boolean[] booleans = new boolean[12];
        // Negatives are raised by 12 until non-negative, then reduced mod 12: intervals 0, 4, 16
        // and -5 set flags 0, 4 and 7.
        for (int i : Intervals) {
            while (i < 0) {
                i += 12;
            }

            booleans[i % 12] = true;
        }

        return booleans;
    }

    public void setIntervals(int[] intervals) {
        Intervals.clear();

        Integer int2;
        for (int i : intervals) {
            int2 = i;
            if (!Intervals.contains(int2)) {
                Intervals.add(int2);
            }
        }
    }

    public void addInterval(Integer interval) {
        if (!Intervals.contains(interval)) {
            Intervals.add(interval);
        }
    }

    public void removeInterval(Integer interval) {
        // Takes an Integer, so List.remove(Object) removes that value rather than the element at
        // that index.
        Intervals.remove(interval);
    }

    public void toggleInterval(Integer interval) {
        if (Intervals.contains(interval)) {
            removeInterval(interval);
        } else {
            addInterval(interval);
        }
    }
}

/*
 * Delivers clock ticks to a listener, either timed locally at 24 per quarter note or relayed from
 * an outside source. In master mode a single-thread scheduler runs Player every 10 ms; each pass
 * measures its lateness, fires the ticks the time budget allows, then adds the real elapsed time.
 * Slave ticks arrive through slaveClock and reach the listener only between slaveStart and
 * slaveStop.
 */
package net.raltenix.supermidibox.clock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class MasterClock {

    private static final int DEFAULT_SLEEP_TIME_MILLI = 10;

    private ScheduledExecutorService scheduler = null;

    private boolean mSlaveStarted = false;
    private long mLastSystemTimeMilli = -1L;

    private int mElapsedTimeMilli = 0;
    private int mDelay = 0;

    private float mClockDurationMilli;
    private float mClockMilli;
    private float mBpm;

    private ClockListener mClockListener;

    interface ClockListener {
        void OnClock(MasterClock clock);
    }

    void start(float bpm, boolean slave) {
        // Ignored while a scheduler exists or slave mode is on, so stop() must come first to
        // restart at another tempo.
        if (scheduler == null && mSlaveStarted == false) {
            new Player().start(bpm, slave);
        }
    }

    void stop() {
        if (scheduler != null) {
            // A running pass finishes but no new ones start; clearing the field lets start() build
            // a fresh scheduler.
            scheduler.shutdown();
            scheduler = null;
        }
    }

    void slaveStart() {
        mSlaveStarted = true;
    }
    void slaveStop() {
        mSlaveStarted = false;
    }

    void slaveClock() {
        if (mSlaveStarted == true) {
            clockEventSent();
        }
    }

    boolean isSchedulerRunning() {
        return (scheduler!=null ? true : false);
    }

    boolean isSlaveStarted() {
        return mSlaveStarted;
    }

    private void clockEventSent() {
        if (mClockListener!=null)
            mClockListener.OnClock(this);
    }

    void setBpm(float bpm) {mBpm = bpm;}
    void setOnClockListener(ClockListener clockListener) {mClockListener = clockListener;}

    private class Player implements Runnable {

        boolean Slave;

        public Player() {}

        public void start(float bpm, boolean slave) {
            if (scheduler == null) {

                mBpm = bpm;
                Slave = slave;

                mClockDurationMilli = 0;
                mClockMilli = 0;

                scheduler = Executors.newSingleThreadScheduledExecutor();
                mLastSystemTimeMilli = -1L;
                mElapsedTimeMilli = 0;
                mDelay = 0;

                scheduler.scheduleAtFixedRate(this, 0, DEFAULT_SLEEP_TIME_MILLI, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void run() {
            // The first pass after start has no earlier timestamp, so it counts as exactly on
            // time.
            if (mLastSystemTimeMilli>=0L) {
                mElapsedTimeMilli = (int) (System.currentTimeMillis() - mLastSystemTimeMilli);
                mDelay = mElapsedTimeMilli-DEFAULT_SLEEP_TIME_MILLI;
            } else {
                mElapsedTimeMilli = 0;
                mDelay = 0;
            }
            mLastSystemTimeMilli = System.currentTimeMillis();

            if (Slave==false) {
                // 24 clock ticks per quarter note
                mClockDurationMilli = 60000 / mBpm / 24;

                // Fires ticks until the budget goes negative, so a long stall yields a catch-up
                // burst.
                while (mClockMilli >= 0) {
                    mClockMilli -= mClockDurationMilli;
                    clockEventSent();
                }

                // The budget grows by one nominal period plus this pass's lateness; a pass 4 ms
                // late at 10 ms adds 14 ms, so late passes catch up.
                mClockMilli += (DEFAULT_SLEEP_TIME_MILLI+mDelay);
            }
        }
    }
}

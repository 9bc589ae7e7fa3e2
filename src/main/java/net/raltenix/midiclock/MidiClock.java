/*
 * Generates MIDI timing clocks at 24 per quarter note of mBpm, either by itself on a 10 ms
 * scheduled executor (master) or by relaying clocks fed in through slaveClock (slave), and reports
 * each one to a single ClockListener. A non-null mScheduler marks master mode and mSlaveStarted
 * marks slave mode. Every start method checks both, so the two modes cannot run at the same time.
 * start and continueClock reset or resume the shared MidiClockCalculator and then launch a Player;
 * stop shuts the executor down, and the slave methods only flip the flag and drive the calculator.
 */
package net.raltenix.midiclock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MidiClock {

	public interface ClockListener {
		void OnClock(MidiClock midiClock);
	}
	
	/**
	 * Period of the scheduled Player task; each run adds this many milliseconds of clock time,
	 * plus any lateness, to the budget.
	 */
	private static final int DEFAULT_SLEEP_TIME_MILLI = 10; 
	
	private float mBpm;
    private ScheduledExecutorService mScheduler = null;
    private ClockListener mClockListener;
    private float mClockDurationMilli;
	/**
	 * Running clock budget in milliseconds: while it is non-negative another clock is due.
	 */
	private float mClockMilli;
    private long mLastSystemTimeMilli;
    private int mElapsedTimeMilli;
    private int mDelay;
    /**
     * Callers read its counters; it is built with resolution 96, 4/4 time, four bars and quantize
     * 16.
     */
    public MidiClockCalculator Calculator;

	
    
    private boolean mSlaveStarted;
    
    

	public MidiClock(float bpm) {
    	mBpm = bpm;
    	Calculator = new MidiClockCalculator(24*4, 4, 4, 4, 16);
    	mSlaveStarted = false;
    	mLastSystemTimeMilli = -1;
    	mElapsedTimeMilli = 0;
    	mDelay = 0;
    }
    
   
    /**
     * Returns false with no side effect when either mode is already active; the tempo used comes
     * from mBpm, set by the constructor or setBpm.
     */
    public boolean start(float bpm, boolean startTempo) 
    {
    	if (!mSlaveStarted && mScheduler == null)
    	{
    		Calculator.start(startTempo);
    		Player player = new Player();
    		player.start(false);
    		return true;
    	}
    	else
    		return false;
    }
    
    /**
     * Unlike start, leaves the calculator's counters in place so counting resumes from the last
     * position.
     */
    public boolean continueClock(float bpm) 
    {
    	if (!mSlaveStarted && mScheduler == null)
    	{
    		Calculator.continuePlaying();
    		Player player = new Player();
    		player.start(false);
    		return true;
    	}
    	else
    		return false;
    }
    
    /**
     * Only ends master mode; a slave session has to be ended with slaveStop.
     */
    public boolean stop() 
    {
    	// if I am a master
    	if (mScheduler != null)
    	{
	    	mScheduler.shutdown();
	    	mScheduler = null;
	    	Calculator.stop();
    		return true;
    	}
    	else
    		return false;
    }
    
    /**
     * No executor is created in slave mode, so clocks arrive only through slaveClock.
     */
    public boolean slaveStart() { 
    	// if I am a slave
    	if (mScheduler == null && !mSlaveStarted)
    	{
    		mSlaveStarted = true;
    		Calculator.start(false);
    		return true;
    	}
    	else
    		return false;
    }
    
    public boolean slaveContinue() {
     	// if I am a slave
    	if (mScheduler == null && !mSlaveStarted)
    	{
    		mSlaveStarted = true;
    		Calculator.continuePlaying();
    		return true;
    	}
    	else
    		return false;
    }

    public boolean slaveStop() 
    {
    	// if I am a slave
    	if (mSlaveStarted)
    	{
    		mSlaveStarted = false;
    		Calculator.stop();
    		return true;
    	}
    	else 
    		return false;
    }

    /**
     * Clocks received while no slave session is active are dropped.
     */
    public void slaveClock()
    {
    	if (mSlaveStarted)
    	{
    		clockEventSent();
    	}
    }
    
    /**
     * In master mode this runs on the executor thread; in slave mode it runs on the thread that
     * calls slaveClock.
     */
    private void clockEventSent() 
    {
        if (mClockListener != null) { 
        	mClockListener.OnClock(MidiClock.this);
        }
    }
    
    public boolean isSchedulerRunning()
    {
    	return (mScheduler != null);
    }
    
    public boolean isSlaveStarted()
    {
    	return mSlaveStarted;
    }
    
    public boolean isRunning()
    {
    	return (mScheduler != null && !mSlaveStarted);
    }
    
    private class Player implements Runnable {
        boolean Slave;
        
        
        
		Player() {
		}

		/**
		 * Does nothing if a scheduler already exists; otherwise it resets all timing state and
		 * schedules run every 10 ms, starting at once.
		 */
		public void start(boolean slave) {
	    	if (mScheduler == null) {
	    		Slave = slave;
	    		mClockDurationMilli = 0;
	    		mClockMilli = 0;
	            mScheduler = Executors.newSingleThreadScheduledExecutor();
	            mLastSystemTimeMilli = -1;
		    	mElapsedTimeMilli = 0;
		    	mDelay = 0;
	            mScheduler.scheduleAtFixedRate(this, 
	                    0, 
	                    DEFAULT_SLEEP_TIME_MILLI, 
	                    TimeUnit.MILLISECONDS);
	        }
		}

		@Override
        public void run() {
			// The first run after start has no previous timestamp, so no lateness is counted for
			// it.
			if (mLastSystemTimeMilli >= 0)
			{
				mElapsedTimeMilli = (int)(System.currentTimeMillis() - mLastSystemTimeMilli);
		    	// Positive when the executor fired late; it is added to the next budget so
		    	// later ticks catch up.
		    	mDelay = mElapsedTimeMilli - DEFAULT_SLEEP_TIME_MILLI;
			}
			else
			{
				mElapsedTimeMilli = 0;
				mDelay = 0;
			}
			mLastSystemTimeMilli = System.currentTimeMillis();
	    	
			if (!Slave)
			{
				// Recomputed on every run so setBpm takes effect on the next tick; at 60 bpm a
				// clock lasts 1000/24 ≈ 41.7 ms, which averages one clock per 4.17 runs.
				mClockDurationMilli = 60000/MidiClock.this.mBpm/24;
		        // A late run can emit several clocks in a row to catch up, because each iteration
		        // pays for exactly one clock.
		        while (mClockMilli >= 0) {
		        	mClockMilli -= mClockDurationMilli;
    				clockEventSent();
				}
		        // Adds back the nominal 10 ms plus the lateness; with a 20.8 ms clock, roughly
		        // every second tick emits one clock.
		        mClockMilli += DEFAULT_SLEEP_TIME_MILLI + mDelay;
			}
        }
    }
    
    public float getBpm() {    		
		return mBpm;
	}

	public void setBpm(float bpm) { 
		mBpm = bpm;
	}
    
    /**
     * Only one listener is kept: a later call replaces it, and null silences the clocks.
     */
    public void setOnClockListener(ClockListener clockLister) {
    	mClockListener = clockLister;
    }
}

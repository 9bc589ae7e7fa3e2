/*
 * Tracks the musical position of a stream of MIDI clocks. Each nextClock call advances one clock
 * and recomputes the sequence, bar, beat and quantize indexes, an optional one-bar count-in, a
 * one-clock window in which a sequence change is allowed, and one-clock start and continue flags.
 * calculateSettingsVars turns the settings (resolution, time signature, bars per sequence,
 * arpeggiator quantize) into clock counts, and each setter calls it. start resets the counters,
 * continuePlaying keeps them, and stop clears the count-in and the flags. The class also keeps the
 * list of notes held for an arpeggiator, keyed by channel and note.
 */
package net.raltenix.midiclock;

import java.util.ArrayList;
import java.util.List;

public class MidiClockCalculator {

	/**
	 * Selects which one-clock flag nextClock raises once the count-in is over.
	 */
	public static final int START_TYPE_START = 0;
	public static final int START_TYPE_CONTINUE = 1;
	
	/**
	 * Clocks per whole note; dividing by TimeSignatureDenominator gives clocks per beat, 96/4 = 24
	 * with the values MidiClock passes.
	 */
	private int Resolution;
	private int SequenceNumberOfBars;
	/**
	 * Quantize steps per whole note; 96/16 gives 6 clocks per step.
	 */
	private int ArpeggiatorQuantize;
	
	private int TimeSignatureNumerator;
	private int TimeSignatureDenominator;
	
    /**
     * True while the one-bar count-in runs; the sequence indexes do not advance during it.
     */
    public boolean StartTempo; 
    public int StartTempoClockIndex;
    public int StartTempoQuantizedClockIndex;
    public int StartTempoNumberOfClocks;
	
	public int BarBeatIndex;
	public int BarQuantizeIndex;
	public int StartTempoNbBeats; 
	public int StartTempoBeatCpt;
    public int BarNumberOfBeats; 
    public int BarNumberOfClocks; 
    public int BarNumberOfQuantizes; 
    
    public int SequenceBarIndex;
    public int SequenceBeatIndex;
	public int SequenceQuantizeIndex;
    public int SequenceNumberOfBeats; 
    public int SequenceNumberOfClocks; 
    public int SequenceNumberOfQuantizes; 
    
    public int BarClockEventsIndex; // clock event index (align on bar)
    public int BeatClockEventsIndex; // clock event index (align on beat)
    public int QuantizeClockEventsIndex; // clock event index (align on quantize)
    public int SequenceClockEventsIndex; // clock event index (align on sequence)
    public int SequenceQuantizedClockEventsIndex; // clock event index (align on quantize and sequence)
    
    
    public int BeatNumberOfClocks;
    private int QuantizeNumberOfClocks;
    
	public int ClockIndex;
	
	
    public int ArpeggiatorCurrentNoteIndex;
    public int ArpeggiatorLastNote;
    public int ArpeggiatorLastNoteChannel;
    public int ArpeggiatorOctave;
    
    
    /**
     * Held notes in the order they were added; addArpeggiatorPlayingNotes keeps each channel and
     * note pair at most once.
     */
    public List<MyNote>ArpeggiatorPlayingNotes;

    public int mStartType;
    
    private boolean SendStartExpandedEvent;
    public boolean StartExpandedEventSent;
    private boolean SendContinueExpandedEvent;
    public boolean ContinueExpandedEventSent;
    private boolean CanChangeSequence;
    
    /**
     * Set on the last clock of a sequence and consumed on the next clock 0 to open the change
     * window.
     */
    private boolean EndOfSequenceReached;
    
	public MidiClockCalculator(int resolution, int timeSignatureNumerator, int timeSineatureDenominator, int sequenceNumberOfBars, int arpeggiatorQuantize) {
		Resolution = resolution;
		TimeSignatureNumerator = timeSignatureNumerator;
		TimeSignatureDenominator = timeSineatureDenominator;
		SequenceNumberOfBars = sequenceNumberOfBars;
		ArpeggiatorQuantize = arpeggiatorQuantize;
		
		StartTempo = false;

		StartTempoNbBeats = 4; 
		StartTempoBeatCpt = 0;
	    
	    BarNumberOfBeats = TimeSignatureNumerator;
	    BarNumberOfQuantizes = ArpeggiatorQuantize * BarNumberOfBeats / TimeSignatureDenominator; 
	    
	    SequenceNumberOfBeats = BarNumberOfBeats * SequenceNumberOfBars; 
	    SequenceNumberOfQuantizes = BarNumberOfQuantizes * SequenceNumberOfBars; 
	    
	    
        initVars();

        if (ArpeggiatorPlayingNotes == null) {
        	ArpeggiatorPlayingNotes = new ArrayList<MyNote>();
        }
        clearArpeggiatorPlayingNotes();
        
        mStartType = START_TYPE_START;
        SendStartExpandedEvent = false;
        StartExpandedEventSent = false;
        SendContinueExpandedEvent = false;
        ContinueExpandedEventSent = false;

	}
	
	/**
	 * Indexes start at -1 so that the first increment in nextClockRefreshVars lands on clock 0.
	 */
	private void initVars() {
	    ClockIndex = -1;
	    StartTempoClockIndex = -1;
	    StartTempoQuantizedClockIndex = -1;
	    
	    SequenceBeatIndex = 0;
	    SequenceQuantizeIndex = 0;
		BarBeatIndex = 0;
		BarQuantizeIndex = 0;
		SequenceClockEventsIndex = -1; 
		SequenceQuantizedClockEventsIndex = -1; // clock event index
		BarClockEventsIndex = -1; // clock event index
		BeatClockEventsIndex = -1; // clock event index
		QuantizeClockEventsIndex = -1; // clock event index
		StartExpandedEventSent = false;
	    calculateSettingsVars();
	}

	/**
	 * With startTempo true, the first bar is a count-in and sequence counting begins only after
	 * it.
	 */
	public void start(boolean startTempo) {
		mStartType = START_TYPE_START;
		initVars();
		setStartTempo(startTempo);
	}
	
	/**
	 * Counters are not reset, so the next nextClock continues from the stored sequence position.
	 */
	public void continuePlaying() {
		mStartType = START_TYPE_CONTINUE;
	}	

	public void stop() {
		SendStartExpandedEvent = false;
		StartExpandedEventSent = false;
		SendContinueExpandedEvent = false;
		ContinueExpandedEventSent = false;
		StartTempo = false;
		StartTempoBeatCpt = 0;
		StartTempoClockIndex = -1;
		StartTempoQuantizedClockIndex = -1;
	}

    /**
     * Must be called once per MIDI clock; callers then read the public indexes and the getters.
     * After the count-in with START_TYPE_START, getSendStartExpandedEvent is true for exactly one
     * call, and StartExpandedEventSent then stays true until stop. Continue works the same way but
     * is skipped if a start or continue flag was already sent.
     */
    public void nextClock() {

    	nextClockRefreshVars();

	    if (!StartTempo) {
	    	// if last clock of the start/continue was sent
	        // send the start expanded if needed	  
	    	if (mStartType == START_TYPE_START) {
	    		if (!SendStartExpandedEvent) {
	    			if (!StartExpandedEventSent) {
	                    SendStartExpandedEvent = true;
	    			}
    	    	}
	    		else {
	    	        SendStartExpandedEvent = false;
	    	        StartExpandedEventSent = true;
	    			
	    		}
	    	}
	    	else if (mStartType == START_TYPE_CONTINUE) {
	    		if (!SendContinueExpandedEvent) {
	    			if (!StartExpandedEventSent && !ContinueExpandedEventSent) {
	    			
	                    SendContinueExpandedEvent = true;
	    			}
    	    	}
	    		else {
	    	        SendContinueExpandedEvent = false;
	    	        ContinueExpandedEventSent = true;
	    			
	    		}
	    	}
	    }

    }
    
    
	/**
	 * Applies new settings. If the current clock is the last of the sequence, it first rewinds the
	 * counters to -1 and 0, so the next clock starts the sequence from its beginning with the new
	 * lengths.
	 */
	@Deprecated
	public void setCurrentInfo(int resolution, int timeSignatureNumerator, int timeSineatureDenominator, int sequenceNumberOfBars) {
		
        if (SequenceClockEventsIndex == SequenceNumberOfClocks - 1) {
        	SequenceClockEventsIndex = -1; // clock event index
        	SequenceQuantizedClockEventsIndex = -1; // clock event index
        	BarClockEventsIndex = -1; // clock event index
        	
        	SequenceBeatIndex = 0;
        	SequenceQuantizeIndex = 0;
    		BarBeatIndex = 0;
    		BarQuantizeIndex = 0;
        }	

        
        
		Resolution = resolution;
		TimeSignatureNumerator = timeSignatureNumerator;
		TimeSignatureDenominator = timeSineatureDenominator;
		SequenceNumberOfBars = sequenceNumberOfBars;
	    calculateSettingsVars();
	}

    /**
     * Derives every clock count from the settings. With 96, 3/4, four bars and 16 this gives 72
     * clocks per bar, 24 per beat, 288 per sequence, 12 quantize steps per bar and 6 clocks per
     * step. TimeSignatureDenominator must be nonzero, because the quantize count uses integer
     * division by it.
     */
    public void calculateSettingsVars() {
    	
	    BarNumberOfBeats = TimeSignatureNumerator;
	    BarNumberOfQuantizes = ArpeggiatorQuantize * BarNumberOfBeats / TimeSignatureDenominator; 

	    BarNumberOfClocks = (int)((float)Resolution * BarNumberOfBeats / TimeSignatureDenominator); 
	    
	    SequenceNumberOfBeats = BarNumberOfBeats * SequenceNumberOfBars; 
	    SequenceNumberOfQuantizes = BarNumberOfQuantizes * SequenceNumberOfBars; 
	    SequenceNumberOfClocks = BarNumberOfClocks * SequenceNumberOfBars; 
	    
	    BeatNumberOfClocks = (int)((float)Resolution / TimeSignatureDenominator);
	    
	    StartTempoNbBeats = (int)(1 * TimeSignatureNumerator); // 1 measure for next beat count
	    StartTempoNumberOfClocks = (int)(1 * BarNumberOfClocks); // 1 measure for next beat count

	    QuantizeNumberOfClocks = (int)((float)Resolution / ArpeggiatorQuantize);
    }
    
    
    /**
     * With the defaults 96, 4/4, four bars and 16, the count-in runs StartTempoClockIndex from 0
     * to 95 and counts a beat at 0, 24, 48 and 72. On the next call it wraps to 0 with four beats
     * counted, so the count-in ends and that same call becomes sequence clock 0.
     */
    private void nextClockRefreshVars() {
	    ///// Sequence and start Tempo index //////////
    	
	    ClockIndex++;
	    
	    if (StartTempo) { // if bar beat at start of the play button
	    	StartTempoClockIndex = (StartTempoClockIndex + 1) % StartTempoNumberOfClocks;
	    	StartTempoQuantizedClockIndex = quantize(StartTempoClockIndex, QuantizeNumberOfClocks, SequenceNumberOfClocks) % StartTempoNumberOfClocks;
	        BarClockEventsIndex = (int)(StartTempoClockIndex % BarNumberOfClocks);
	    }
	    else {
	    	// Wraps at the sequence length, so with the defaults 383 is followed by 0.
	    	SequenceClockEventsIndex = (SequenceClockEventsIndex + 1) % SequenceNumberOfClocks;
	        BarClockEventsIndex = (int)(SequenceClockEventsIndex % BarNumberOfClocks);
	    }

	    // During a count-in begun by start, SequenceClockEventsIndex is still -1, and quantize
	    // returns negative values unchanged, so this stays -1.
	    SequenceQuantizedClockEventsIndex = quantize(SequenceClockEventsIndex, QuantizeNumberOfClocks, SequenceNumberOfClocks);
	    BeatClockEventsIndex = (int)(BarClockEventsIndex % BeatNumberOfClocks);
	    QuantizeClockEventsIndex = (int)(BarClockEventsIndex % QuantizeNumberOfClocks);
	    
	    // if on first clock of beat
	    if (BeatClockEventsIndex == 0)
	    {
	    	// if end of start tempo
	    	if (StartTempoBeatCpt >= StartTempoNbBeats && StartTempo)
	    	{
		    	// The count-in ends only here, where BeatClockEventsIndex is 0, so the sequence
		    	// always begins on a beat.
		    	StartTempo = false;
		    	StartTempoClockIndex = -1;
		    	StartTempoQuantizedClockIndex = -1;
			    SequenceClockEventsIndex = 0;
			    SequenceQuantizedClockEventsIndex = 0;
			    BarClockEventsIndex = 0;
	    	}
	    	
	    	if (StartTempo) { // if bar beat at start of the play button
	    		StartTempoBeatCpt++;
		        BarBeatIndex = (int)(StartTempoClockIndex / ((float)Resolution / TimeSignatureDenominator));
		        BarBeatIndex = BarBeatIndex % TimeSignatureNumerator;
	    	}
	    	else {
		        // Example with the defaults at sequence clock 216: bar 216/96 = 2, bar beat 216/24
		        // = 9 mod 4 = 1, sequence beat 9 mod 16 = 9.
		        SequenceBarIndex = SequenceClockEventsIndex / (Resolution * TimeSignatureNumerator / TimeSignatureDenominator);
	    		BarBeatIndex = (int)(SequenceClockEventsIndex / ((float)Resolution / TimeSignatureDenominator));
		        BarBeatIndex = BarBeatIndex % TimeSignatureNumerator;
		        SequenceBeatIndex = (int)(SequenceClockEventsIndex / ((float)Resolution / TimeSignatureDenominator));
		        SequenceBeatIndex = SequenceBeatIndex % (TimeSignatureNumerator * SequenceNumberOfBars);
	    	}
	        
	    	// On the first beat of the sequence this forces the quantize indexes below to refresh.
	    	if (SequenceBeatIndex == 0)
	    		QuantizeClockEventsIndex = 0;
	    }
	    
	    // if on first clock of quantize
	    if (QuantizeClockEventsIndex == 0)
	    {
	    	// At clock 216 with 6 clocks per step this gives sequence step 36, and bar clock 24
	    	// gives bar step 4.
	    	SequenceQuantizeIndex = (int)(SequenceClockEventsIndex / ((float)Resolution / ArpeggiatorQuantize));
	        
	        BarQuantizeIndex = (int)(BarClockEventsIndex / ((float)Resolution / ArpeggiatorQuantize));
	    }
	        

	    // sequence change is allowed only on the first clock after the end of the sequence
	    if (EndOfSequenceReached) {
	    	// CanChangeSequence becomes true only on the clock 0 that follows a clock at the last
	    	// sequence index, and the next call clears it again, so the window lasts one clock.
	    	if (SequenceClockEventsIndex == 0) {
	    		EndOfSequenceReached = false;
	    		CanChangeSequence = true;
	    	}
	    }
	    if (CanChangeSequence) {
	    	if (SequenceClockEventsIndex != 0) {
		    	CanChangeSequence = false;
	    	}
	    }
	    if (SequenceClockEventsIndex == SequenceNumberOfClocks - 1) {
	    	EndOfSequenceReached = true;
	    }
	}
	    

	public int getArpeggiatorQuantize() {
		return ArpeggiatorQuantize;
	}

	/**
	 * Recomputes the derived counts at once; the running indexes are not rescaled.
	 */
	public void setArpeggiatorQuantize(int arpeggiatorQuantize) {
		ArpeggiatorQuantize = arpeggiatorQuantize;
		calculateSettingsVars();
	}

	public int getQuantizeNumberOfClocks() {
		return QuantizeNumberOfClocks;
	}

	/**
	 * An existing channel and note pair only has its velocity updated; adding the first note to an
	 * empty list resets the arpeggiator position and octave to -1.
	 */
	public void addArpeggiatorPlayingNotes(int channel, int note, int velocity) {
		int index = -1;
		for (int i = 0; i < ArpeggiatorPlayingNotes.size(); i++) {
			if (ArpeggiatorPlayingNotes.get(i).Channel == channel && ArpeggiatorPlayingNotes.get(i).Note == note) {
				ArpeggiatorPlayingNotes.get(i).Velocity = velocity;
				index = i;
			}
		}
		if (index < 0) {
			ArpeggiatorPlayingNotes.add(new MyNote(channel, note, velocity));
			if (ArpeggiatorPlayingNotes.size() == 1) {
				ArpeggiatorCurrentNoteIndex = -1;
				ArpeggiatorOctave = -1;
			}
		}
	}

	/**
	 * Removing an absent pair does nothing; emptying the list resets the position and octave to
	 * -1.
	 */
	public void removeArpeggiatorPlayingNotes(int channel, int note) {
		int index = -1;
		for (int i = 0; i < ArpeggiatorPlayingNotes.size(); i++) {
			if (ArpeggiatorPlayingNotes.get(i).Channel == channel && ArpeggiatorPlayingNotes.get(i).Note == note) {
				index = i;
			}
		}
		if (index >= 0) {
			ArpeggiatorPlayingNotes.remove(index);
			if (ArpeggiatorPlayingNotes.size() == 0) {
				ArpeggiatorCurrentNoteIndex = -1;
				ArpeggiatorOctave = -1;
			}
		}
	}	

	public void clearArpeggiatorPlayingNotes() {
		ArpeggiatorPlayingNotes.clear();
		ArpeggiatorCurrentNoteIndex = -1;
		ArpeggiatorLastNote = -1;
		ArpeggiatorOctave = 0;
	}	
	
	/**
	 * Rounds value to the nearest multiple of per, rounding halfway cases up. With per 6, 7 gives
	 * 6 and 9 gives 12; 382 gives 384, which is past the last sequence clock 383 and so wraps to
	 * 0. The wrap limit is SequenceNumberOfClocks. Negative values, such as the -1 before the
	 * first clock, are returned unchanged.
	 */
	int quantize(int value, int per, int max) {
		if (value >= 0) {
			int mod = value % per;
			if (mod < per / 2) {
				value -= mod;
			} 
			else {
				value += (per - mod);
				if (value > SequenceNumberOfClocks-1) {
					value = 0;
				}
			}
		}
		return value;
	}
	
	
	/**
	 * Held arpeggiator note; add and remove match on Channel and Note, and add overwrites Velocity
	 * in place.
	 */
	public class MyNote {
		
		int Channel;
		int Note;
		int Velocity;
		
		MyNote(int channel, int note, int velocity) {
			Channel = channel;
			Note = note;
			Velocity = velocity;
		}

		public int getChannel() {
			return Channel;
		}

		public int getNote() {
			return Note;
		}

		
		public int getVelocity() {
			return Velocity;
		}
		
		
	}

	public int getResolution() {
		return Resolution;
	}

	@Deprecated
	public void setResolution(int resolution) {
		Resolution = resolution;
	    calculateSettingsVars();
	}

	public int getSequenceNumberOfBars() {
		return SequenceNumberOfBars;
	}

	public void setSequenceNumberOfBars(int sequenceNumberOfBars) {
		SequenceNumberOfBars = sequenceNumberOfBars;
	    calculateSettingsVars();
	}

	public int getTimeSignatureNumerator() {
		return TimeSignatureNumerator;
	}

	public void setTimeSignatureNumerator(int timeSignatureNumerator) {
		TimeSignatureNumerator = timeSignatureNumerator;
	    calculateSettingsVars();
	}

	public int getTimeSignatureDenominator() {
		return TimeSignatureDenominator;
	}

	public void setTimeSignatureDenominator(int timeSineatureDenominator) {
		TimeSignatureDenominator = timeSineatureDenominator;
	    calculateSettingsVars();
	}

	/**
	 * Also zeroes the count of count-in beats already played.
	 */
	public void setStartTempo(boolean startTempo) {
		StartTempo = startTempo;
		StartTempoBeatCpt = 0;
	}

	public int getSequenceBarIndex() {
		return SequenceBarIndex;
	}

	public boolean getSendStartExpandedEvent() {
		return SendStartExpandedEvent;
	}


	public boolean getSendContinueExpandedEvent() {
		return SendContinueExpandedEvent;
	}


	/**
	 * True for the single clock described at the change-window step of nextClockRefreshVars.
	 */
	public boolean getCanChangeSequence() {
		return CanChangeSequence;
	}



}

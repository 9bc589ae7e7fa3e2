/*
 * Stores a pattern as a list of equal-sized ticks, each holding note-on, note-off and CC events,
 * and edits, generates and imports those events. The tick count follows from Resolution, the time
 * signature and the bar count; refreshArrays keeps the list that long and the setters call it
 * before storing their value. Unless built as a plain body, a pattern also owns two fill patterns
 * (break and end), each wrapping its own tick-only pattern. Notes come from direct edits, from a
 * MIDI file mapped onto ticks, or from a drum or chord pattern. deepClone copies the whole tree
 * through Java serialization.
 */
package net.raltenix.supermidibox.project;

import android.text.TextUtils;

import com.leff.smb_midi.MidiFile;
import com.leff.smb_midi.MidiTrack;
import com.leff.smb_midi.event.MidiEvent;
import com.leff.smb_midi.event.NoteOff;
import com.leff.smb_midi.event.NoteOn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectPattern implements Serializable {

	private int Id;
	private String Name;
	private int Resolution;
	private int TimeSignatureNumerator;
	private int TimeSignatureDenominator;
	private int NumberOfBars;
	/**
	 * Index is the tick position; its size always equals the value computed in refreshArrays.
	 */
	private List<ProjectPatternTick> Ticks;
	
	/**
	 * Starts at -1 from the constructor.
	 */
	private int ReferencePatternId;
	
	@Deprecated
	private boolean FillPatternEnable;
	@Deprecated
	private ProjectPattern FillPattern;
	@Deprecated
	private int FillPatternStartInTicks;

    /**
     * Null for patterns built with onlyNormalPattern true, which is how getFillPatternCount
     * reports -1.
     */
    private List<ProjectFillPattern> FillPatterns;

	private List<String> ActionsLogs;
	
	public ProjectPattern(int id, int resolution, int timeSignatureNumerator, int timeSignatureDenominator, int numberOfBars, boolean onlyNormalPattern) {
		Id = id;
		Resolution = resolution;

        // Runs before the signature fields are set, so they are still 0 and differ from the
        // arguments, which builds the list; Resolution must already be assigned because the size
        // depends on it.
        refreshArrays(timeSignatureNumerator, timeSignatureDenominator, numberOfBars);
		
		TimeSignatureNumerator = timeSignatureNumerator;
		TimeSignatureDenominator = timeSignatureDenominator;
		NumberOfBars = numberOfBars;
		ReferencePatternId = -1;

		if(!onlyNormalPattern) {
            FillPatterns = new ArrayList<>();
            // one break fill and one end fill
            for(int i = 0; i<2; i++) {
                // onlyNormalPattern true here stops the fill bodies from building fills of their
                // own, which would recurse without end.
                ProjectPattern fillPatternBody = new ProjectPattern(-1, resolution, timeSignatureNumerator, timeSignatureDenominator, numberOfBars, true);
                ProjectFillPattern fillPattern = new ProjectFillPattern(Id, i==0?Project.FILL_MODE_BREAK:Project.FILL_MODE_END, fillPatternBody);
                FillPatterns.add(fillPattern);
            }
        }

		ActionsLogs = new ArrayList<>();
	}

	/**
	 * Resizes in place: it appends empty ticks or drops them from the end, so events on surviving
	 * ticks keep their positions. Integer math runs left to right, e.g. Resolution 4, 3/4, 2 bars
	 * gives 4*3=12, 12/4=3, 3*2=6 ticks. It does nothing when all three values are unchanged.
	 */
	private void refreshArrays(int timeSignatureNumerator, int timeSignatureDenominator, int numberOfBars) {
		if(timeSignatureNumerator!=TimeSignatureNumerator || timeSignatureDenominator!=TimeSignatureDenominator || numberOfBars!=NumberOfBars) {
			int numberOfTicks = Resolution * timeSignatureNumerator/timeSignatureDenominator * numberOfBars;
			if(Ticks==null) {
				Ticks = new ArrayList<>();
			}
			while(Ticks.size()<numberOfTicks) {
				Ticks.add(new ProjectPatternTick());
			}
			while(Ticks.size()>numberOfTicks) {
				Ticks.remove(Ticks.size()-1);
			}

			// Only the bar count is stored here; the numerator and denominator are stored by the
			// caller after this returns.
			NumberOfBars = numberOfBars;
		}
	}
	
	public int getId() {
		return Id;
	}
	
	public void setId(int id) {
		Id = id;
	}

    public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

    public int getTimeSignatureNumerator() {
		return TimeSignatureNumerator;
	}

	public void setTimeSignatureNumerator(int timeSignatureNumerator) {
        refreshArrays(timeSignatureNumerator, TimeSignatureDenominator, NumberOfBars);
        TimeSignatureNumerator = timeSignatureNumerator;
	}

	public int getTimeSignatureDenominator() {
		return TimeSignatureDenominator;
	}

	public void setTimeSignatureDenominator(int timeSignatureDenominator) {
        refreshArrays(TimeSignatureNumerator, timeSignatureDenominator, NumberOfBars);
        TimeSignatureDenominator = timeSignatureDenominator;
	}

	public int getNumberOfBars() {
		return NumberOfBars;
	}

	public void setNumberOfBars(int numberOfBars) {
		refreshArrays(TimeSignatureNumerator, TimeSignatureDenominator, numberOfBars);
		NumberOfBars = numberOfBars;
	}

	public int getNumberOfBeats() {
		return NumberOfBars * TimeSignatureNumerator;
	}

	public List<ProjectPatternTick> getTicks() {
		return Ticks;
	}
	
	public int getTicksCount() {
		return Ticks.size();
	}
	
	/**
	 * Integer division, e.g. 24 ticks over 2 bars gives 12.
	 */
	public int getBarTicksCount() {
		return Ticks.size() / NumberOfBars;
	}
	
	/**
	 * Out-of-range indexes give null rather than an exception.
	 */
	public ProjectPatternTick getTick(int index) {
		if(index>=0 && index<Ticks.size())
			return Ticks.get(index);
		else
			return null;
	}

    @Deprecated
    public boolean getFillPatternEnableDeprecated() {
        return FillPatternEnable;
    }

    @Deprecated
    public ProjectPattern getFillPatternDeprecated() {
        return FillPattern;
    }

	@Deprecated
    public void setFillPatternDeprecated(ProjectPattern fillPattern) {
        FillPattern = fillPattern;
    }

    @Deprecated
    public int getFillPatternStartInTicksDeprecated() {
        return FillPatternStartInTicks;
    }

	@Deprecated
    void setFillPatternStartInTicksDeprecated(int value) {
        FillPatternStartInTicks = value;
    }

    /**
     * -1 means there is no fill list at all, which is distinct from an empty list (0).
     */
    public int getFillPatternCount() {
        if (FillPatterns != null) {
            return FillPatterns.size();
        }
        return -1;
    }

    List<ProjectFillPattern> getFillPatterns() {
        return  FillPatterns;
    }

    public void setFillPatterns(List<ProjectFillPattern> fillPatterns ) {
        FillPatterns = fillPatterns;
    }

    public ProjectFillPattern getFillPattern(int index) {
        if ((index < 0) || (FillPatterns == null) || (index >= FillPatterns.size())) {
            return null;
        }
        return FillPatterns.get(index);
    }

    public int getReferencePatternId() {
		return ReferencePatternId;
	}
	
	public void setReferencePatternId(int referencePatternId) {
		ReferencePatternId = referencePatternId;
	}

    public void clear() {
        clear(0);
    }

    /**
     * Ticks before fromTick keep their events; later ticks lose notes and CC events alike. The
     * action log is reset even when nothing is cleared.
     */
    private void clear(int fromTick) {
        for (int i = 0; i < Ticks.size(); i++) {
            if(i>=fromTick) {
                Ticks.get(i).clear();
            }
        }
        ActionsLogs = new ArrayList<>();
    }

    /**
     * Unlike clear, this keeps every tick's CC events.
     */
    private void clearNotes() {
        for(int i = 0; i<Ticks.size(); i++) {
            Ticks.get(i).clearNotes();
        }
        ActionsLogs = new ArrayList<>();
    }
	
	public void clearNote(int noteValue) {
		for(int i = 0; i<Ticks.size(); i++) {
			Ticks.get(i).clearNote(noteValue);
		}
	    ActionsLogs = new ArrayList<>();
	}
	
	/**
	 * A start outside the pattern or a negative end drops the note; an end past the last tick is
	 * clamped, e.g. with 16 ticks an end of 20 puts the note-off on tick 15.
	 */
	public void addNote(int startTick, int noteValue, int velocity, int endTick) {
		if(startTick<0 || startTick>=Ticks.size() || endTick<0) return;
		if(endTick>=Ticks.size()) endTick = Ticks.size()-1;
		
		Ticks.get(startTick).addNoteOn(noteValue, velocity);
		Ticks.get(endTick).addNoteOff(noteValue);
		
	}

	/**
	 * Both note-ons and note-offs are shifted by the same amount, so each off still matches its
	 * on.
	 */
	public void pitchNotesEvents(int value) {
		for(int i = 0; i<Ticks.size(); i++) {
			ProjectPatternTick tick = Ticks.get(i);
			for (int j = 0; j < tick.getNotesOnEventsCount(); j++) {
				ProjectNoteOn evt = tick.getNoteOnEvent(j);
				evt.setNoteValue(evt.getNoteValue() + value);
			}
			for (int j = 0; j < tick.getNotesOffEventsCount(); j++) {
				ProjectNoteOff evt = tick.getNoteOffEvent(j);
				evt.setNoteValue(evt.getNoteValue() + value);
			}
		}
	}

	/**
	 * Returns the index of the first note-on with this value within that tick's list, or -1 when
	 * there is none or the tick is past the end.
	 */
	private int getNoteOnPosition(int noteValue, int tick) {
		if(tick<Ticks.size()) {
			ProjectPatternTick _tick = Ticks.get(tick);
			for(int i = 0; i<_tick.getNotesOnEvents().size(); i++) {
				if(_tick.getNotesOnEvents().get(i).getNoteValue()==noteValue) {
					return i;
				}
			}
		}
		return -1;
	}

    /**
     * Histogram indexed by note value; values of 128 or more are skipped.
     */
    public int[] getNotesOnCounts() {
        int[] result = new int[128];

        for(int i = 0; i<Ticks.size(); i++) {
            ProjectPatternTick tick = Ticks.get(i);
            for(int j = 0; j<tick.getNotesOnEventsCount(); j++) {
                ProjectNoteOn noteOn = tick.getNotesOnEvents().get(j);
                if(noteOn.getNoteValue()<result.length) {
                    result[noteOn.getNoteValue()]++;
                }
            }
        }

        return  result;
    }


    public int getNotesOnCount() {
        int result = 0;
        for(int i =0; i<Ticks.size(); i++) {
            ProjectPatternTick tick = Ticks.get(i);
            for(int j = 0; j<tick.getNotesOnEventsCount(); j++) {
                ProjectNoteOn noteOn = tick.getNotesOnEvents().get(j);
                result++;
            }
        }
        return  result;
    }
	
	/**
	 * The matching note-off is searched from the next tick first, so an off on this same tick that
	 * ends an earlier note is not taken; only if none follows is the same tick searched. The
	 * note-on is then removed from this tick.
	 */
	public void deleteNoteOn(int tick, int noteValue) {
		NotePosition position = findNoteOffTick(noteValue, tick+1);
		if(position==null) {
			position = findNoteOffTick(noteValue, tick);
		}
		if (position!=null) {
			Ticks.get(position.Tick).getNotesOffEvents().remove(position.EventIndex);
		}
		int eventPosition = getNoteOnPosition(noteValue, tick);
		if(eventPosition>=0) {
			Ticks.get(tick).getNotesOnEvents().remove(eventPosition);
		}
	}
	
	/**
	 * Returns the first note-off with this value at or after fromTick, as its tick and its index
	 * in that tick's note-off list, or null.
	 */
	public NotePosition findNoteOffTick(int noteValue, int fromTick) {
		for(int tickLoop = fromTick; tickLoop<Ticks.size(); tickLoop++) {
			ProjectPatternTick tick = Ticks.get(tickLoop);
			for(int i = 0; i<tick.getNotesOffEvents().size(); i++) {
				if(tick.getNotesOffEvents().get(i).getNoteValue()==noteValue) {
					return new NotePosition(tickLoop, i);
				}
			}
		}
		return null;
	}

    public void clearCcEvents() {
        for (int tickLoop = 0; tickLoop<Ticks.size(); tickLoop++) {
            ProjectPatternTick tick = Ticks.get(tickLoop);
            tick.clearCcEvents();
        }
    }

    /**
     * Removes only the given controller number from every tick.
     */
    public void clearCcEvents(int ccNumber) {
        for (int tickLoop = 0; tickLoop<Ticks.size(); tickLoop++) {
            ProjectPatternTick tick = Ticks.get(tickLoop);
            tick.deleteCc(ccNumber);
        }
    }

	@Deprecated
    void addActionLog(String message) {
		if(ActionsLogs==null) ActionsLogs = new ArrayList<>();
	    ActionsLogs.add(message);
	}

	@Deprecated
    void clearActionLog() {
	    ActionsLogs = new ArrayList<>();
	}
	
	/**
	 * One log entry per line.
	 */
	public String getActionsLogs() {
		return TextUtils.join("\n", ActionsLogs);
	}
	
	/**
	 * Starts with a scheme offset of 0, so a plain import places file tick startTick on pattern
	 * tick 0.
	 */
	public void importFromMidiFile(String filePath, List<Integer> notesFilter, long startTick, int resolution, float playSpeed, int pitch, boolean overwrite, boolean usePatternFillScheme) {
	    importFromMidiFile(filePath, notesFilter, startTick, resolution, playSpeed, pitch, overwrite, usePatternFillScheme, 0);
    }

	private void importFromMidiFile(String filePath, List<Integer> notesFilter, long startTick, int resolution, float playSpeed, int pitch, boolean overwrite, boolean usePatternFillScheme, long currentSchemeStartTick) {

        MidiFile mf = null;
		File f = new File(filePath);
		// Stays false if the file is missing, cannot be read, or has no tracks; in each case the
		// import does nothing.
		boolean fileLoadResult = false;
		if(f.exists()) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(f);
				mf = new MidiFile(fis);
				fileLoadResult = mf.getTrackCount()>0;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		if(fileLoadResult) {
            if(!usePatternFillScheme && overwrite) {
                // With the fill scheme, clearing happens in the recursive call instead, once the
                // start tick is known.
                clear((int)currentSchemeStartTick);
            }
            // Per note value, note-ons minus note-offs seen so far; anything still above 0 at the
            // end is closed on the last tick.
            int[] lastTicksWithoutNoteOnOff = new int[128];
			// Converts file ticks into ticks at the given resolution, e.g. 24 over a file
			// resolution of 96 gives 0.25.
			float multiplier = (float) resolution / mf.getResolution();

            // Aligns the end of the file with the end of the pattern. Example: 64 ticks over 4
            // bars with multiplier 0.25 gives 64/0.25*4/4 = 256 file ticks per bar; a 600-tick
            // file spans ceil(600/256) = 3 bars, so the start is 64 - 16*3 = tick 16. The
            // recursive call then clears from tick 16 and imports without the scheme.
            if(usePatternFillScheme) {
                // bar length expressed in MIDI file ticks
                int phraseTicksCount = getTicksCount();
                long barLengthInMidiTicks = (long)((phraseTicksCount / multiplier) * 4) / NumberOfBars;
                // number of bars the MIDI file spans
                long fileBarsCount = (long)Math.ceil((mf.getLengthInTicks()*1f) / barLengthInMidiTicks);
                // import so that the file ends together with the pattern
                currentSchemeStartTick = getTicksCount() - (getTicksCount() / NumberOfBars) * fileBarsCount;
                importFromMidiFile(filePath, notesFilter, startTick, resolution, playSpeed, pitch, true, false, currentSchemeStartTick);
		    } else {
                for (int trackIndex = 0; trackIndex < mf.getTracks().size(); trackIndex++) {
                MidiTrack track = mf.getTracks().get(trackIndex);
                // notesFilter is compared with track indexes, so it selects which tracks are
                // imported.
                if (track != null && notesFilter.contains(trackIndex)) {
                    for (MidiEvent e : track.getEvents()) {
                        if (e.getTick() >= startTick) {
                            // Example: file tick 480, startTick 0, multiplier 0.25, playSpeed 1
                            // and scheme start 16 gives 480*0.25/4/1+16 = 46.
                            long time = (long) ((((e.getTick() - startTick) * multiplier)) / 4 / playSpeed + currentSchemeStartTick);
                            if (e instanceof NoteOn) {
                                NoteOn eOn = (NoteOn) e;
                                int note = eOn.getNoteValue() + pitch;
                                int tick = (int) time;
                                // Events landing outside the pattern, or shifted by pitch outside
                                // 0..127, are dropped.
                                if (tick < 0 || tick >= Ticks.size()) continue;
                                if (note < 0 || note >= lastTicksWithoutNoteOnOff.length) continue;
                                // A note-on with velocity 0 is handled as a note-off, as MIDI
                                // allows.
                                if (eOn.getVelocity() > 0) {
                                    // Replacing an existing note-on of the same value also removes
                                    // its note-off, so a tick never holds the note twice.
                                    if (Ticks.get(tick).hasNoteOnEvent(note))
                                        deleteNoteOn(tick, note);

                                    Ticks.get(tick).addNoteOn(note, eOn.getVelocity());
                                    lastTicksWithoutNoteOnOff[note]++;
                                } else {
                                    Ticks.get(tick).addNoteOff(note);
                                    lastTicksWithoutNoteOnOff[note]--;
                                }
                            }

                            if (e instanceof NoteOff) {
                                NoteOff eOff = (NoteOff) e;
                                int note = eOff.getNoteValue() + pitch;
                                if (note >= 0 && note < lastTicksWithoutNoteOnOff.length) {
                                    int tick = (int) time;
                                    if (tick < 0 || tick >= Ticks.size()) continue;
                                    Ticks.get(tick).addNoteOff(note);
                                    lastTicksWithoutNoteOnOff[note]--;
                                }
                            }
                        }
                    }
                }
            }

                // close notes still sounding at the end of the pattern
                for (int i = 0; i < lastTicksWithoutNoteOnOff.length; i++) {
                    if (lastTicksWithoutNoteOnOff[i] > 0) {
                        Ticks.get(getTicksCount() - 1).addNoteOff(i);
                    }
                }
            }
		}
	}

	/**
	 * Pairs a tick index with an index into that tick's note-off list, as produced by
	 * findNoteOffTick and used by deleteNoteOn.
	 */
	public class NotePosition {
		public int Tick;
		public int EventIndex;
		NotePosition(int tick, int index) {
			Tick = tick;
			EventIndex = index;
		}
	}

	/**
	 * Rebuilds the notes so that each drum hit that passes notesStartFilter starts a new note on
	 * the same tick, ending the previous one there. A chord found at a tick replaces the root
	 * until the next chord. The fifth is used only when every passing hit is in notesFifthFilter;
	 * a null or empty fifth filter never uses it. Octave shifts bring the note into range, e.g.
	 * root 36 in 40..60 becomes 48, and its fifth 43 stays.
	 */
	public void fillFromDrum(int firstNote, ProjectPattern drumPattern, ProjectChordsPattern chordsPattern, int rangeFrom, int rangeTo, int velocity, List<Integer> notesStartFilter, List<Integer> notesFifthFilter) {
		// CC events are kept; only notes are rebuilt.
		clearNotes();
		int currentNote = -1;
		for(int i = 0; i<drumPattern.getTicksCount(); i++) {
			if(chordsPattern!=null) {
				ProjectChord c = chordsPattern.getChord(i);
				if(c!=null)
					firstNote = c.getRoot();
			}
			ProjectPatternTick drumTick = drumPattern.getTick(i);
			if(drumTick!=null) {
				List<ProjectNoteOn> evts = drumTick.getNotesOnEvents();
				if(evts!=null && evts.size()>0) {
					List<Integer> drumNotes = new ArrayList<>();
					boolean useFifth = true;
					for(int j = 0; j<drumTick.getNotesOnEventsCount(); j++) {
						ProjectNoteOn evt = evts.get(j);
						if(notesStartFilter==null || notesStartFilter.size()==0 || notesStartFilter.contains(evt.getNoteValue())) {
							drumNotes.add(evt.getNoteValue());
							if(notesFifthFilter==null || notesFifthFilter.size()==0 || !notesFifthFilter.contains(evt.getNoteValue()))
								useFifth = false;
						}
					}
					if(drumNotes.size()>0) {
						if(currentNote>0)
							Ticks.get(i).addNoteOff(currentNote);
						currentNote = useFifth ? firstNote+7 : firstNote;
						while(currentNote<rangeFrom) currentNote+=12;
						while(currentNote>rangeTo) currentNote-=12;
						Ticks.get(i).addNoteOn(currentNote, velocity);
					}
				}
			}
		}
		// The last sounding note is closed on the final tick.
		if(currentNote>0)
			Ticks.get(Ticks.size()-1).addNoteOff(currentNote);
	}

	/**
	 * Each chord's notes are root plus each interval, ended on the tick just before the next
	 * chord. Example: a chord at tick 0 with root 48 and intervals 0, 4, 7 puts note-ons 48, 52
	 * and 55 on tick 0, and a chord at tick 8 puts their note-offs on tick 7.
	 */
	public void fillFromChords(ProjectChordsPattern chords, int velocity) {
		clearNotes();
		List<Integer> currentNotes = new ArrayList<>();
		int lastChordTick = -1;
		for(int i = 0; i<getTicksCount(); i++) {
			ProjectChord c = chords.getChord(i);
			if(c!=null) {
				if(i>0) {
					ProjectPatternTick tick = Ticks.get(i-1);
					if(tick!=null) {
						for(int j = 0; j<currentNotes.size(); j++) {
							tick.addNoteOff(currentNotes.get(j));
						}
						currentNotes = new ArrayList<>();
					}
				}
				ProjectPatternTick tick = Ticks.get(i);
				if(tick!=null) {
					List<Integer> intervals = c.getIntervals();
					for(int j = 0; j<intervals.size(); j++) {
						int note = c.getRoot() + intervals.get(j);
						tick.addNoteOn(note, velocity);
						currentNotes.add(note);
					}
					lastChordTick = i;
				}
			}
		}

		// lastChordTick only records whether any chord was placed; the final notes are closed on
		// the last tick.
		if(lastChordTick>=0) {
			ProjectPatternTick tick = Ticks.get(getTicksCount()-1);
			if(tick!=null) {
				for(int i = 0; i<currentNotes.size(); i++) {
					tick.addNoteOff(currentNotes.get(i));
				}
			}
		}
	}

	/**
	 * The serialization round trip copies ticks, fill patterns and logs into new objects. Any
	 * IOException or ClassNotFoundException yields null, so callers must handle that.
	 */
	public ProjectPattern deepClone() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);

			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			return (ProjectPattern)ois.readObject();
		} catch (IOException|ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Distinct note values, in the order they first appear when scanning ticks from the start.
	 */
	public List<Integer> getUsedNotes() {
		List<Integer> notes = new ArrayList<>();
		for(int i = 0; i<Ticks.size(); i++) {
			ProjectPatternTick tick = Ticks.get(i);
			for(int j = 0; j<tick.getNotesOnEventsCount(); j++) {
				ProjectNoteOn noteOn = tick.getNotesOnEvents().get(j);
				if(!notes.contains(noteOn.getNoteValue()))
					notes.add(noteOn.getNoteValue());
			}
		}
		return notes;
	}
}

/*
 * Holds the events of one pattern step: note-ons and note-offs in their own lists, and CC events
 * in two parallel lists where CcEvents and CcEventTypes share an index. addCc keeps at most one
 * value per controller number and resets both lists if their sizes drift apart. The CC lists start
 * null and are created on first use.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectPatternTick implements Serializable {
	
	private List<ProjectNoteOn> NotesOnEvents;
	private List<ProjectNoteOff> NotesOffEvents;
	private List<ProjectCc> CcEvents;
	/**
	 * Controller number of the CcEvents entry at the same index.
	 */
	private List<Integer> CcEventTypes;
	
	public ProjectPatternTick() {
		NotesOnEvents = new ArrayList<>();
		NotesOffEvents = new ArrayList<>();
	}

	public void clear() {
		clearNotes();
		clearCcEvents();
	}

	public void clearNotes() {
		NotesOnEvents = new ArrayList<>();
		NotesOffEvents = new ArrayList<>();
	}
	
	/**
	 * Each inner pass removes at most one match, and the outer loop repeats until none is left, so
	 * every on and off for the value is removed.
	 */
	public void clearNote(int noteValue) {
		while(hasNoteOnEvent(noteValue)) {
			boolean deleted = false;
			for(int i = 0; i<NotesOnEvents.size(); i++) {
				if(!deleted && NotesOnEvents.get(i).getNoteValue()==noteValue) {
					NotesOnEvents.remove(i);
					deleted = true;
				}
			}
		}
		while(hasNoteOffEvent(noteValue)) {
			boolean deleted = false;
			for(int i = 0; i<NotesOffEvents.size(); i++) {
				if(!deleted && NotesOffEvents.get(i).getNoteValue()==noteValue) {
					NotesOffEvents.remove(i);
					deleted = true;
				}
			}
		}
	}

	public List<ProjectNoteOn> getNotesOnEvents() {
		return NotesOnEvents;
	}
	
	public int getNotesOnEventsCount() {
		return NotesOnEvents.size();
	}
	
	public ProjectNoteOn getNoteOnEvent(int index) {
		if(index>=0 && index<NotesOnEvents.size())
			return NotesOnEvents.get(index);
		else
			return null;
	}

	/**
	 * Returns the first match or null.
	 */
	public ProjectNoteOn getNoteOnEventByNoteValue(int noteValue) {
		for(ProjectNoteOn note : NotesOnEvents) {
			if(note.getNoteValue()==noteValue)
				return note;
		}
		return null;
	}
	
	public boolean hasNoteOnEvent(int noteValue) {
		for(int i = 0; i<NotesOnEvents.size(); i++) {
			if(NotesOnEvents.get(i).getNoteValue()==noteValue)
				return true;
		}
		return false;
	}
	
	public void addNoteOn(int noteValue, int velocity) {
		if(NotesOnEvents==null)
			NotesOnEvents = new ArrayList<>();
		NotesOnEvents.add(new ProjectNoteOn(noteValue, velocity));
	}

	public List<ProjectNoteOff> getNotesOffEvents() {
		return NotesOffEvents;
	}
	
	public int getNotesOffEventsCount() {
		return NotesOffEvents.size();
	}
	
	public ProjectNoteOff getNoteOffEvent(int index) {
		if(index>=0 && index<NotesOffEvents.size())
			return NotesOffEvents.get(index);
		else
			return null;
	}
	
	private boolean hasNoteOffEvent(int noteValue) {
		for(int i = 0; i<NotesOffEvents.size(); i++) {
			if(NotesOffEvents.get(i).getNoteValue()==noteValue)
				return true;
		}
		return false;
	}
	
	public void addNoteOff(int noteValue) {
		if(NotesOffEvents==null)
			NotesOffEvents = new ArrayList<>();
		NotesOffEvents.add(new ProjectNoteOff(noteValue));
	}
	
	
	public List<ProjectCc> getCcEvents() {
		if(CcEvents==null)
			CcEvents = new ArrayList<>();
		return CcEvents;
	}
	
	/**
	 * Values outside 0..127 are ignored. A repeated controller number updates its value in place,
	 * e.g. addCc(7,100) then addCc(7,64) leaves one entry with value 64.
	 */
	public void addCc(int ccNumber, int ccValue) {
		if(ccNumber<0 || ccNumber>=128 || ccValue<0 || ccValue>=128) return;
		if(CcEvents==null)
			CcEvents = new ArrayList<>();
		if(CcEventTypes==null)
			CcEventTypes = new ArrayList<>();

		// Mismatched sizes would break the index pairing, so both lists are emptied, dropping
		// every CC on this tick.
		if(CcEvents.size()!=CcEventTypes.size()) {
			CcEvents = new ArrayList<>();
			CcEventTypes = new ArrayList<>();
		}

		if(!CcEventTypes.contains(ccNumber)) {
			CcEventTypes.add(ccNumber);
			CcEvents.add(new ProjectCc(ccNumber, ccValue));
		} else {
			int index = CcEventTypes.indexOf(ccNumber);
			if(index<CcEvents.size())
				CcEvents.get(index).setValue(ccValue);
		}
	}
	
	/**
	 * Removes the same index from both lists to keep them paired.
	 */
	public void deleteCc(int ccNumber) {
		if(ccNumber<0 || ccNumber>=128 || CcEvents==null || CcEventTypes==null) return;
		if(CcEventTypes.contains(ccNumber)) {
			int index = CcEventTypes.indexOf(ccNumber);
			if(index>=0) {
				if(index<CcEvents.size())
					CcEvents.remove(index);
				CcEventTypes.remove(index);
			}
		}
	}
	
	public void clearCcEvents() {
		CcEvents = new ArrayList<>();
		CcEventTypes = new ArrayList<>();
	}
}

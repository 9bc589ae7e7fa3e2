/*
 * Reads a MIDI file from a path and flattens it into public lists that callers read after
 * construction: per-track summaries, tempo events, time-signature spans, markers, lyric syllables
 * grouped into words and sentences, and the remaining textual meta events. The constructor parses
 * the file and then calls loadAllInformation once. That method rebuilds every list, walks each
 * track's events in order, and then runs separate passes that give time signatures, sentences and
 * markers an end tick. Each span ends where the next one in its list starts, and the last one ends
 * at the file length in ticks.
 */
package net.raltenix.supermidibox.utils;

import android.util.Log;

import com.leff.smb_midi.MidiFile;
import com.leff.smb_midi.MidiTrack;
import com.leff.smb_midi.event.MidiEvent;
import com.leff.smb_midi.event.NoteOn;
import com.leff.smb_midi.event.ProgramChange;
import com.leff.smb_midi.event.meta.CopyrightNotice;
import com.leff.smb_midi.event.meta.CuePoint;
import com.leff.smb_midi.event.meta.Lyrics;
import com.leff.smb_midi.event.meta.Marker;
import com.leff.smb_midi.event.meta.Tempo;
import com.leff.smb_midi.event.meta.Text;
import com.leff.smb_midi.event.meta.TextualMetaEvent;
import com.leff.smb_midi.event.meta.TimeSignature;
import com.leff.smb_midi.event.meta.TrackName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyMidiParser {

    /**
     * Summary of one track: Title stays null when the track has no TrackName event, and
     * ProgramNumber stays -1 when it has no ProgramChange. When several appear, the last one in
     * event order wins.
     */
    public class MyMidiParserTrack {
        public String Title;
        public int ProgramNumber;
        /**
         * Counts every NoteOn event in the track, whatever its velocity.
         */
        public int NotesOnCount;

        MyMidiParserTrack() {
            Title = null;
            ProgramNumber = -1;
            NotesOnCount = 0;
        }

        void setTitle(String title) {
            Title = title.trim();
        }

        void setProgramNumber(int programNumber) {
            ProgramNumber = programNumber;
        }

        void addNotesOnCount() {
            ++NotesOnCount;
        }
    }

    /**
     * Copies the fields of one TimeSignature event. TickEnd and TickDuration stay 0 until
     * loadAllInformation closes the block.
     */
    public class TimeSignatureBlock {
        public final int Numerator, DenominatorValue, RealDenominator, Division, Meter;
        public final long Tick;
        public long TickEnd, TickDuration;

        TimeSignatureBlock(TimeSignature ts) {
            Tick = ts.getTick();
            Meter = ts.getMeter();
            Division = ts.getDivision();
            Numerator = ts.getNumerator();
            DenominatorValue = ts.getDenominatorValue();
            RealDenominator = ts.getRealDenominator();
        }

        void setTickEnd(long tickEnd) {
            TickEnd = tickEnd;
            // Duration is derived on each call; for example, a block at tick 480 ended at 2400
            // gets a duration of 1920.
            TickDuration = TickEnd - Tick;
        }
    }

    public class MyMidiParserMarker {
        public final long Tick;
        public long TickEnd;
        public final String Text;

        MyMidiParserMarker(Marker m) {
            Tick = m.getTick();
            TickEnd = 0;
            Text = m.getMarkerName();
        }

        void setTickEnd(long tickEnd) {
            TickEnd = tickEnd;
        }
    }

    /**
     * Text comes from the event's toString(), so its format is whatever the library prints for
     * that event.
     */
    public class MyMidiParsermTextualMetaEvent {
        public final long Tick;
        public final String Text;

        MyMidiParsermTextualMetaEvent(TextualMetaEvent tme) {
            Tick = tme.getTick();
            Text = tme.toString();
        }
    }

    /**
     * A run of syllables from one sentence-start symbol up to the next. TickEnd is the next
     * sentence's start tick, or the file length for the last sentence.
     */
    public class LyricsSentence {
        public final long Tick;
        public long TickEnd;
        public String Text;

        LyricsSentence(long tick, String text) {
            Tick = tick;
            Text = text;
        }

        void appendText(String text) {
            Text += text;
        }

        void setTickEnd(long tickEnd) {
            TickEnd = tickEnd;
        }
    }

    /**
     * A word begins at a syllable whose text starts with a backslash and keeps that backslash in
     * Text; later syllables are appended until the next backslash. No end tick is kept.
     */
    class LyricsWord {
        final long Tick;
        String Text;

        LyricsWord(long tick, String text) {
            Tick = tick;
            Text = text;
        }

        void appendText(String text) {
            Text += text;
        }
    }

    /**
     * Both Lyrics and Text events become syllables, so plain text events feed the word and
     * sentence passes exactly like lyric events.
     */
    class LyricsSyllable {
        final long Tick;
        final String Text;

        LyricsSyllable(Lyrics l) {
            Tick = l.getTick();
            Text = l.getLyric();
        }

        LyricsSyllable(Text t) {
            Tick = t.getTick();
            Text = t.getText();
        }
    }

    private MidiFile mMidiFile;
    public List<MyMidiParserTrack> mTracks;
    public List<Tempo> mTempos;
    public List<TimeSignatureBlock> mTimeSignatures;
    public List<LyricsSentence> mLyricsSentences;
    public List<LyricsWord> mLyricsWords;
    public List<MyMidiParsermTextualMetaEvent> mTextualMetaEvents;
    public List<MyMidiParserMarker> mMarkers;

    /**
     * Stays 0 when the file could not be read, because loadAllInformation only sets it when a
     * MidiFile exists.
     */
    public int mResolution;
    public long mLengthInTicks;
    public List<LyricsSyllable> mLyricsSyllables;

    /**
     * On IOException mMidiFile stays null and loadAllInformation leaves every list empty.
     */
    public MyMidiParser(String midiFileFullPath) {
        mTempos = new ArrayList<>();
        mTimeSignatures = new ArrayList<>();
        File file = new File(midiFileFullPath);
        try {
            FileInputStream fis = new FileInputStream(file);
            mMidiFile = new MidiFile(fis);
        } catch (IOException e) {
            Log.d("LYDE", "LYDE MyMidiParser::MyMidiParser IOException " + e.getMessage());
            e.printStackTrace();
        }
        loadAllInformation();
    }

    private void loadAllInformation() {
        // Every list is recreated here, so the lists are empty rather than null even when
        // mMidiFile is missing.
        mTracks = new ArrayList<>();
        mTempos = new ArrayList<>();
        mTimeSignatures = new ArrayList<>();
        mLyricsSyllables = new ArrayList<>();
        mLyricsWords = new ArrayList<>();
        mLyricsSentences = new ArrayList<>();
        mTextualMetaEvents = new ArrayList<>();
        mMarkers = new ArrayList<>();
        if (mMidiFile != null) {
            mResolution = mMidiFile.getResolution();
            mLengthInTicks = mMidiFile.getLengthInTicks();
            for (int t = 0; t < mMidiFile.getTracks().size(); ++t) {
                MidiTrack currentTrack = mMidiFile.getTracks().get(t);
                // Create the parser track class based on parsed midi track
                MyMidiParserTrack currentMyTrack = new MyMidiParserTrack();
                // Let's loop all events
                for (MidiEvent ev : currentTrack.getEvents()) {
                    // Set the track name
                    boolean isTrackName = ev instanceof TrackName;
                    // isTrackName is kept so the textual branch below can keep track names out of
                    // mTextualMetaEvents.
                    if (isTrackName) {
                        currentMyTrack.setTitle(((TrackName) ev).getTrackName());
                    }
                    // Search for program change
                    if (ev instanceof ProgramChange) {
                        currentMyTrack.setProgramNumber(((ProgramChange) ev).getProgramNumber());
                    }
                    // Check for time signature
                    if (ev instanceof TimeSignature) {
                        TimeSignature ts = (TimeSignature) ev;
                        // Time signatures and tempos from all tracks share one list each, filled
                        // track by track and then in event order; the end-tick pass below works on
                        // that list order.
                        mTimeSignatures.add(new TimeSignatureBlock(ts));
                    }
                    // Check for Tempo
                    if (ev instanceof Tempo) {
                        mTempos.add((Tempo) ev);
                    }
                    // Check for Text/Lyrics
                    if (ev instanceof TextualMetaEvent) {
                        TextualMetaEvent textEv = (TextualMetaEvent) ev;
                        if (ev instanceof Lyrics) {
                            Lyrics l = (Lyrics) ev;
                            mLyricsSyllables.add(new LyricsSyllable(l));
                        } else if (ev instanceof Text) {
                            Text te = (Text) ev;
                            mLyricsSyllables.add(new LyricsSyllable(te));
                        } else if (ev instanceof Marker) {
                            Marker m = (Marker) ev;
                            mMarkers.add(new MyMidiParserMarker(m));
                        } else if (!(isTrackName || ev instanceof CuePoint || ev instanceof CopyrightNotice)) {
                            mTextualMetaEvents.add(new MyMidiParsermTextualMetaEvent(textEv));
                        }
                    }
                    // Check for note on
                    if (ev instanceof NoteOn) {
                        currentMyTrack.addNotesOnCount();
                    }
                }
                // Track completed, add it to the main list
                mTracks.add(currentMyTrack);
            }
            // Set the end of time signatures block
            for (int i = 0; i < mTimeSignatures.size(); ++i) {
                // Each block ends where the next block in the list starts, and the last one ends
                // at the file length. For example, blocks at 0 and 1920 in a 3840-tick file span
                // 0–1920 and 1920–3840.
                if (i < mTimeSignatures.size() - 1) {
                    mTimeSignatures.get(i).setTickEnd(mTimeSignatures.get((i + 1)).Tick);
                } else {
                    mTimeSignatures.get(i).setTickEnd(mMidiFile.getLengthInTicks());
                }
            }
            // Check for the lyrics words with the list composed by symblos and words
            for (int i = 0; i < mLyricsSyllables.size(); ++i) {
                String currentSymbol = mLyricsSyllables.get(i).Text;
                // Empty syllables are skipped, which also keeps substring(0, 1) from throwing.
                if (currentSymbol.length() > 0) {
                    long currentTime = mLyricsSyllables.get(i).Tick;
                    // For example, \Hel at 0, lo at 120 and \you at 480 give the words \Hello at 0
                    // and \you at 480.
                    boolean startNewWord = currentSymbol.substring(0, 1).equals("\\");
                    if (startNewWord) {
                        // Add a new lyric word
                        mLyricsWords.add(new LyricsWord(currentTime, currentSymbol));
                    } else {
                        // Append the current text to the last inserted lyric word
                        if (mLyricsWords.size() == 0) {
                            // A first syllable without a backslash gets an empty word at its own
                            // tick, so there is always a last word to append to.
                            mLyricsWords.add(new LyricsWord(currentTime, ""));
                        }
                        mLyricsWords.get(mLyricsWords.size() - 1).appendText(currentSymbol);
                    }
                }
            }
            // Check for the lyrics sentences with the list composed by symblos and words
            for (int i = 0; i < mLyricsSyllables.size(); ++i) {
                String currentSymbol = mLyricsSyllables.get(i).Text;
                if (currentSymbol.length() > 0) {
                    long currentTime = mLyricsSyllables.get(i).Tick;
                    // Sentences break on either / or \, while words break only on \. The symbol is
                    // dropped from the sentence text: \Hel at 0, lo at 120 and /World at 480 in a
                    // 960-tick file give Hello over 0–480 and World over 480–960.
                    boolean newSentenceSimplified = currentSymbol.substring(0, 1).equals("/");
                    boolean newSentenceCarraigeReturn = currentSymbol.substring(0, 1).equals("\\");
                    boolean startNewSentence = newSentenceSimplified || newSentenceCarraigeReturn;
                    if (startNewSentence) {
                        // Starting a sentence closes the previous one at this tick, so only the
                        // final sentence needs closing after the loop.
                        if (mLyricsSentences.size() > 0) {
                            // Close the last lirycs sentence
                            mLyricsSentences.get(mLyricsSentences.size() - 1).setTickEnd(currentTime);
                        }
                        // Create a new sentence without the leading symbol
                        mLyricsSentences.add(new LyricsSentence(currentTime, currentSymbol.substring(1)));
                    } else {
                        // Append the current text to the last inserted lyric sentence
                        if (mLyricsSentences.size() == 0) {
                            mLyricsSentences.add(new LyricsSentence(currentTime, ""));
                        }
                        mLyricsSentences.get(mLyricsSentences.size() - 1).appendText(currentSymbol);
                    }
                }
            }
            // The final sentence ends at the file length, the same way the last time signature and
            // the last marker are closed.
            if (mLyricsSentences.size() > 0) {
                // Close the last lyrics sentence
                mLyricsSentences.get(mLyricsSentences.size() - 1).setTickEnd(mLengthInTicks);
            }
            // Set the end of the markers
            for (int i = 1; i < mMarkers.size(); ++i) {
                // Starting at 1 lets each marker be closed by its successor's tick; a lone marker
                // only gets the file-length end set below.
                mMarkers.get((i - 1)).setTickEnd(mMarkers.get((i)).Tick);
            }
            if (mMarkers.size() > 0) {
                mMarkers.get(mMarkers.size() - 1).setTickEnd(mLengthInTicks);
            }
            // Debug
            for (int i = 0; i < mTextualMetaEvents.size(); ++i) {
                Log.d("LYDE", "LYDE MyMidiParser::loadAllInformation mTextualMetaEvents[" + i + "]: " + mTextualMetaEvents.get(i).Tick + ", " + mTextualMetaEvents.get(i).Text);
            }
        } else {
            Log.d("LYDE", "LYDE MyMidiParser::loadAllInformation midi file is null");
        }
    }

}

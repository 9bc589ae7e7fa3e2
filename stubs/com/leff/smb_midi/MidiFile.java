// Stand-in for the MIDI library's Standard MIDI File: reads MThd and every MTrk, and writes a format 1 file.
package com.leff.smb_midi;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MidiFile {

    private static final int MTHD = 0x4D546864;
    private static final int MTRK = 0x4D54726B;

    private final int mResolution;
    private final List<MidiTrack> mTracks;

    /** resolution is in ticks per quarter note. */
    public MidiFile(int resolution, List<MidiTrack> tracks) {
        mResolution = resolution;
        mTracks = tracks;
    }

    /** Reads a whole file (format 0 or 1); tracks stay in file order, other chunk kinds are skipped. */
    public MidiFile(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        if (in.readInt() != MTHD) {
            throw new IOException("Not a MIDI file");
        }
        int headerLength = in.readInt();
        in.readUnsignedShort();                     // format
        int trackCount = in.readUnsignedShort();
        mResolution = in.readUnsignedShort();
        in.skipBytes(headerLength - 6);
        mTracks = new ArrayList<>();
        while (mTracks.size() < trackCount) {
            int id = in.readInt();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            if (id == MTRK) {
                mTracks.add(new MidiTrack(data));
            }
        }
    }

    public int getResolution() {
        return mResolution;
    }

    /** The last tick over all tracks. */
    public long getLengthInTicks() {
        long length = 0;
        for (MidiTrack track : mTracks) {
            length = Math.max(length, track.getLengthInTicks());
        }
        return length;
    }

    public List<MidiTrack> getTracks() {
        return mTracks;
    }

    public int getTrackCount() {
        return mTracks.size();
    }

    public void writeToFile(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(MTHD);
            out.writeInt(6);
            out.writeShort(1);
            out.writeShort(mTracks.size());
            out.writeShort(mResolution);
            for (MidiTrack track : mTracks) {
                track.writeTo(out);
            }
        }
    }
}

// Stand-in for the native software synthesizer service (a FluidSynth binding). It reads the preset
// lists of SF2 files for real (javax.sound.midi), keeps per-channel state and settings, records the
// raw messages it is sent, and renders MIDI files as plain sine tones (no sample playback).
package net.raltenix.fluidsynth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.midi.Instrument;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Patch;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Track;

/**
 * Keeps loaded fonts, their sorted preset lists, per-channel program and controller arrays and the
 * settings maps in plain Java. findPreset serves programSelect, the program changes seen by send,
 * and programReset, which reruns it for every channel after each font load or unload. Note
 * messages given to send are only recorded and make no sound, whereas FluidSynth plays them.
 * render also ignores the gain, the reverb and chorus settings and each channel's preset: every
 * channel, the drum channel included, becomes pitched sine tones.
 */
public class FluidSynthService extends Service {

    private static final int CHANNELS = 16;
    private static final int DRUM_CHANNEL = 9;
    private static final int SAMPLE_RATE = 44100;

    public class LocalBinder extends Binder {
        public FluidSynthService getService() {
            return FluidSynthService.this;
        }
    }

    public interface OnLoadSoundFontListener {
        void onLoaded();
        void onError();
    }

    private final IBinder mBinder = new LocalBinder();
    // One loader thread, so fonts are added in the order they were asked for
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FluidSynthService loader");
        thread.setDaemon(true);
        return thread;
    });
    private OnLoadSoundFontListener mListener;
    private int mNextSoundFontId = 1;
    private final List<SoundFont> mSoundFonts = new ArrayList<>();
    private final Map<Integer, List<Preset>> mSoundFontPresets = new HashMap<>();
    private final Preset[] mChannelPresets = new Preset[CHANNELS];
    private final int[] mChannelPrograms = new int[CHANNELS];
    private final int[][] mCcs = new int[CHANNELS][128];
    private final Map<String, Integer> mIntSettings = new HashMap<>();
    private final Map<String, Double> mNumSettings = new HashMap<>();
    private float mGain = 0.2f;
    private final List<byte[]> mSentMessages = Collections.synchronizedList(new ArrayList<>());

    public FluidSynthService() {
        // FluidSynth's documented defaults
        mIntSettings.put("synth.midi-channels", CHANNELS);
        mIntSettings.put("synth.reverb.active", 1);
        mIntSettings.put("synth.chorus.active", 1);
        mIntSettings.put("synth.chorus.nr", 3);
        mIntSettings.put("synth.chorus.type", 0);
        mNumSettings.put("synth.chorus.level", 2.0);
        mNumSettings.put("synth.chorus.speed", 0.3);
        mNumSettings.put("synth.chorus.depth", 8.0);
        mNumSettings.put("synth.reverb.room-size", 0.2);
        mNumSettings.put("synth.reverb.damp", 0.0);
        mNumSettings.put("synth.reverb.width", 0.5);
        mNumSettings.put("synth.reverb.level", 0.9);
        for (int channel = 0; channel < CHANNELS; channel++) {
            mCcs[channel][7] = 100;
            mCcs[channel][10] = 64;
            mCcs[channel][11] = 127;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnLoadSoundFontListener(OnLoadSoundFontListener listener) {
        mListener = listener;
    }

    /**
     * Reads the font's preset list on a worker thread, then adds the font and calls the listener
     * on the main thread. A null, missing or unreadable file gives onError.
     */
    public void addSoundFont(final String path) {
        final int id = mNextSoundFontId++;
        final Handler handler = new Handler(Looper.getMainLooper());
        mLoader.execute(() -> {
            List<Preset> presets = null;
            try {
                presets = readPresets(id, path);
            } catch (Exception e) {
                Log.d("Volcano", "Volcano FluidSynthService::addSoundFont not loaded " + path + ": " + e);
            }
            final List<Preset> loaded = presets;
            handler.post(() -> {
                if (loaded != null) {
                    mSoundFonts.add(new SoundFont(id, path));
                    mSoundFontPresets.put(id, loaded);
                    programReset();
                }
                if (mListener != null) {
                    if (loaded != null)
                        mListener.onLoaded();
                    else
                        mListener.onError();
                }
            });
        });
    }

    private static List<Preset> readPresets(int id, String path) throws Exception {
        Soundbank soundbank = MidiSystem.getSoundbank(new File(path));
        List<Preset> presets = new ArrayList<>();
        for (Instrument instrument : soundbank.getInstruments()) {
            Patch patch = instrument.getPatch();
            // javax.sound gives an SF2 bank b as b << 7, and a drum kit (bank 128) as a percussion
            // patch of bank 0, which a plain Patch lookup does not find
            boolean drums = soundbank.getInstrument(new Patch(patch.getBank(), patch.getProgram())) != instrument;
            int bank = drums ? 128 : patch.getBank() >> 7;
            presets.add(new Preset(id, bank, patch.getProgram(), instrument.getName()));
        }
        presets.sort(Comparator.comparingInt((Preset p) -> p.banknum).thenComparingInt(p -> p.num));
        return presets;
    }

    public int getSoundFontCount() {
        return mSoundFonts.size();
    }

    public SoundFont getSoundFont(int index) {
        return (index >= 0 && index < mSoundFonts.size()) ? mSoundFonts.get(index) : null;
    }

    public SoundFont getSoundFontById(int id) {
        for (SoundFont soundFont : mSoundFonts) {
            if (soundFont.id == id)
                return soundFont;
        }
        return null;
    }

    public void unloadSoundFont(int id) {
        SoundFont soundFont = getSoundFontById(id);
        if (soundFont != null) {
            mSoundFonts.remove(soundFont);
            mSoundFontPresets.remove(id);
            programReset();
        }
    }

    public void nativeUnloadAllSoundFonts() {
        mSoundFonts.clear();
        mSoundFontPresets.clear();
        programReset();
    }

    /** The presets of every loaded font, font by font in load order, each by bank then program. */
    public Preset[] getPresets() {
        List<Preset> presets = new ArrayList<>();
        for (SoundFont soundFont : mSoundFonts) {
            presets.addAll(mSoundFontPresets.get(soundFont.id));
        }
        return presets.toArray(new Preset[0]);
    }

    public Preset getChannelPreset(int channel) {
        return mChannelPresets[channel];
    }

    public void programSelect(int channel, int sfId, int bank, int program) {
        Preset preset = findPreset(sfId, bank, program);
        if (preset != null) {
            mChannelPresets[channel] = preset;
            mChannelPrograms[channel] = program;
        }
    }

    /** The font loaded last is searched first, as on the synth's font stack; sfId < 0 means any font. */
    private Preset findPreset(int sfId, int bank, int program) {
        for (int i = mSoundFonts.size() - 1; i >= 0; i--) {
            int id = mSoundFonts.get(i).id;
            if (sfId >= 0 && id != sfId)
                continue;
            for (Preset preset : mSoundFontPresets.get(id)) {
                if (preset.banknum == bank && preset.num == program)
                    return preset;
            }
        }
        return null;
    }

    private int getChannelBank(int channel) {
        return channel == DRUM_CHANNEL ? 128 : mCcs[channel][0];
    }

    // Like the synth after a font is loaded or unloaded: each channel takes its program again
    private void programReset() {
        for (int channel = 0; channel < CHANNELS; channel++) {
            mChannelPresets[channel] = findPreset(-1, getChannelBank(channel), mChannelPrograms[channel]);
        }
    }

    /** A raw 2- or 3-byte channel message: controllers and programs change the channel state. */
    public void send(byte[] data, int offset, int count) {
        byte[] message = new byte[count];
        System.arraycopy(data, offset, message, 0, count);
        mSentMessages.add(message);
        int status = message[0] & 0xF0;
        int channel = message[0] & 0x0F;
        if (status == 0xB0 && count >= 3) {
            mCcs[channel][message[1] & 0x7F] = message[2] & 0x7F;
        } else if (status == 0xC0 && count >= 2) {
            mChannelPrograms[channel] = message[1] & 0x7F;
            mChannelPresets[channel] = findPreset(-1, getChannelBank(channel), mChannelPrograms[channel]);
        }
    }

    /** Every raw message passed to send, in order (for tests). */
    public List<byte[]> getSentMessages() {
        synchronized (mSentMessages) {
            return new ArrayList<>(mSentMessages);
        }
    }

    public void cc(int channel, int ctrl, int value) {
        mCcs[channel][ctrl] = value;
    }

    public int getCc(int channel, int ctrl) {
        return mCcs[channel][ctrl];
    }

    /**
     * The gain is only stored: render mixes each note at a fixed amplitude, whereas FluidSynth
     * scales its output by its gain.
     */
    public void setGain(float gain) {
        mGain = gain;
    }

    public float getGain() {
        return mGain;
    }

    public int settingsGetInt(String key) {
        Integer value = mIntSettings.get(key);
        return value != null ? value : 0;
    }

    public void settingsSetInt(String key, int value) {
        mIntSettings.put(key, value);
    }

    public double settingsGetNum(String key) {
        Double value = mNumSettings.get(key);
        return value != null ? value : 0.0;
    }

    public void settingsSetNum(String key, double value) {
        mNumSettings.put(key, value);
    }

    public int getChorusType() {
        return settingsGetInt("synth.chorus.type");
    }

    public double getChorusLevel() {
        return settingsGetNum("synth.chorus.level");
    }

    /** The stand-in has no effects to apply; the chorus it reports is the one in the settings. */
    public void setChorus(int nr, double level, double speed, double depth, int type) {
    }

    /**
     * Renders the MIDI file as 16-bit stereo PCM at 44100 Hz into pcmTmpPath, then writes it as a
     * WAV file at wavPath. Each note is a sine tone of its pitch, its amplitude following its
     * velocity; the length follows the file's ticks and tempo changes.
     */
    public void render(String midiPath, String pcmTmpPath, String wavPath) {
        try {
            Sequence sequence = MidiSystem.getSequence(new File(midiPath));
            TreeMap<Long, Integer> tempos = new TreeMap<>();
            tempos.put(0L, 500000);
            for (Track track : sequence.getTracks()) {
                for (int i = 0; i < track.size(); i++) {
                    MidiEvent event = track.get(i);
                    if (event.getMessage() instanceof MetaMessage && ((MetaMessage) event.getMessage()).getType() == 0x51) {
                        byte[] d = ((MetaMessage) event.getMessage()).getData();
                        tempos.put(event.getTick(), ((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF));
                    }
                }
            }
            long lengthTicks = sequence.getTickLength();
            float[] mix = new float[(int) Math.ceil(seconds(tempos, sequence.getResolution(), lengthTicks) * SAMPLE_RATE)];

            for (Track track : sequence.getTracks()) {
                long[][] startTicks = new long[16][128];
                int[][] velocities = new int[16][128];
                for (int i = 0; i < track.size(); i++) {
                    MidiEvent event = track.get(i);
                    if (!(event.getMessage() instanceof ShortMessage))
                        continue;
                    ShortMessage message = (ShortMessage) event.getMessage();
                    int channel = message.getChannel();
                    int key = message.getData1();
                    // Only note on and note off change the output; pitch bend, controllers and
                    // program changes in the file are skipped here, whereas FluidSynth applies
                    // them.
                    boolean noteOn = message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0;
                    boolean noteOff = message.getCommand() == ShortMessage.NOTE_OFF || (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() == 0);
                    if ((noteOn || noteOff) && velocities[channel][key] > 0) {
                        addTone(mix, tempos, sequence.getResolution(), startTicks[channel][key], event.getTick(), key, velocities[channel][key]);
                        velocities[channel][key] = 0;
                    }
                    if (noteOn) {
                        startTicks[channel][key] = event.getTick();
                        velocities[channel][key] = message.getData2();
                    }
                }
                // Notes left sounding end with the file
                for (int channel = 0; channel < 16; channel++) {
                    for (int key = 0; key < 128; key++) {
                        if (velocities[channel][key] > 0)
                            addTone(mix, tempos, sequence.getResolution(), startTicks[channel][key], lengthTicks, key, velocities[channel][key]);
                    }
                }
            }

            try (OutputStream pcm = new BufferedOutputStream(new FileOutputStream(pcmTmpPath))) {
                for (float value : mix) {
                    int sample = Math.max(-32768, Math.min(32767, Math.round(value * 32767)));
                    for (int c = 0; c < 2; c++) {
                        pcm.write(sample & 0xFF);
                        pcm.write((sample >> 8) & 0xFF);
                    }
                }
            }

            int dataSize = mix.length * 4;
            try (DataOutputStream wav = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(wavPath)));
                 InputStream pcm = new BufferedInputStream(new FileInputStream(pcmTmpPath))) {
                wav.writeBytes("RIFF");
                wav.writeInt(Integer.reverseBytes(36 + dataSize));
                wav.writeBytes("WAVEfmt ");
                wav.writeInt(Integer.reverseBytes(16));
                wav.writeShort(Short.reverseBytes((short) 1));
                wav.writeShort(Short.reverseBytes((short) 2));
                wav.writeInt(Integer.reverseBytes(SAMPLE_RATE));
                wav.writeInt(Integer.reverseBytes(SAMPLE_RATE * 4));
                wav.writeShort(Short.reverseBytes((short) 4));
                wav.writeShort(Short.reverseBytes((short) 16));
                wav.writeBytes("data");
                wav.writeInt(Integer.reverseBytes(dataSize));
                byte[] buffer = new byte[8192];
                int read;
                while ((read = pcm.read(buffer)) > 0) {
                    wav.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            Log.d("Volcano", "Volcano FluidSynthService::render ERROR " + midiPath + ": " + e);
        }
    }

    private static void addTone(float[] mix, TreeMap<Long, Integer> tempos, int resolution, long startTick, long endTick, int key, int velocity) {
        int start = (int) (seconds(tempos, resolution, startTick) * SAMPLE_RATE);
        int end = Math.min(mix.length, (int) (seconds(tempos, resolution, endTick) * SAMPLE_RATE));
        double frequency = 440.0 * Math.pow(2.0, (key - 69) / 12.0);
        float amplitude = 0.2f * velocity / 127f;
        for (int i = start; i < end; i++) {
            mix[i] += amplitude * (float) Math.sin(2.0 * Math.PI * frequency * (i - start) / SAMPLE_RATE);
        }
    }

    // Seconds from the start to the tick, through each tempo (microseconds per quarter) in force
    private static double seconds(TreeMap<Long, Integer> tempos, int resolution, long tick) {
        double seconds = 0;
        long previousTick = 0;
        int mpqn = 500000;
        for (Map.Entry<Long, Integer> tempo : tempos.headMap(tick, false).entrySet()) {
            seconds += (tempo.getKey() - previousTick) * mpqn / 1e6 / resolution;
            previousTick = tempo.getKey();
            mpqn = tempo.getValue();
        }
        return seconds + (tick - previousTick) * mpqn / 1e6 / resolution;
    }
}

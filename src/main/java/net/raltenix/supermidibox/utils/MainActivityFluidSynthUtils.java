/*
 * Helpers that bind to the FluidSynth service and query its sound fonts and presets through the
 * activity. Binding goes through the activity's service connection, and every query checks the
 * activity's bound flag before touching the service. When the service is unavailable the queries
 * return null, -1 or an empty array. The bank helpers build on the preset query and collect
 * distinct bank numbers in the order they are first seen.
 */
package net.raltenix.supermidibox.utils;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.fluidsynth.FluidSynthService;
import net.raltenix.fluidsynth.Preset;
import net.raltenix.fluidsynth.SoundFont;
import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.fluidsynth.FluidSynthBank;

public class MainActivityFluidSynthUtils {

    public static void bindFluidSynthService(final MainActivity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, FluidSynthService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. This method does not set
            // the bound flag.
            activity.bindService(intent, activity.getFluidSynthServiceConnection(), Context.BIND_AUTO_CREATE);
        }
    }

    public static void unbindFluidSynthService(final MainActivity activity) {
        if (activity != null && activity.getFluidSynthServiceBound()) {
            activity.unbindService(activity.getFluidSynthServiceConnection());
            // The flag is cleared so later queries stop using the service.
            activity.setFluidSynthServiceBound(false);
        }
    }

    public static SoundFont getSoundFont(final MainActivity activity, int soundFontIndex) {
        // Returns null when there is no activity or the service is not bound.
        if (activity != null && activity.getFluidSynthServiceBound()) {
            return activity.getFluidSynthService().getSoundFont(soundFontIndex);
        }
        return null;
    }

    public static SoundFont getSoundFontById(final MainActivity activity, int soundFontId) {
        if (activity != null && activity.getFluidSynthServiceBound()) {
            return activity.getFluidSynthService().getSoundFontById(soundFontId);
        }
        return null;
    }

    /**
     * Searches sound fonts by index and matches their name field against the given path. It
     * returns the id of the first match, or -1 when nothing matches or the service is unbound.
     */
    public static int getSoundFontId(final MainActivity activity, String soundFontPath) {
        int soundFontId = -1;
        if (activity != null && activity.getFluidSynthServiceBound()) {
            int soundFontCount = activity.getFluidSynthService().getSoundFontCount();
            for (int n=0; n<soundFontCount; n++) {
                SoundFont soundFont = activity.getFluidSynthService().getSoundFont(n);
                if (soundFont != null && soundFont.name.equals(soundFontPath)) {
                    return soundFont.id;
                }
            }
        }
        return soundFontId;
    }

    public static int getSoundFontCount(final MainActivity activity) {
        // -1 marks an unbound service, which keeps it apart from a bound service holding 0 sound
        // fonts.
        int soundFontCount = -1;
        if (activity != null && activity.getFluidSynthServiceBound()) {
            soundFontCount = activity.getFluidSynthService().getSoundFontCount();
        }
        return soundFontCount;
    }

    public static Preset[] getFluidSynthPresets(final MainActivity activity) {
        // Presets are fetched only while the loading value reads 0. Otherwise the result is an
        // empty array rather than null.
        if (activity != null && activity.getFluidSynthServiceBound() && activity.getFluidSynthServiceLoadingSoundFont() == 0) {
            return activity.getFluidSynthService().getPresets();
        }
        return new Preset[]{};
    }

    /**
     * soundFontIds must not be null. For presets (font 1, bank 0), (font 2, bank 0) and (font 1,
     * bank 128), asking for fonts [1] gives [0, 128].
     */
    public static List<Integer> getFluidSynthBankNumbers(final MainActivity activity, List<Integer> soundFontIds) {
        List<Integer> fluidSynthBankNumbers = new ArrayList<>();
        if (activity != null) {
            Preset[] presets = getFluidSynthPresets(activity);
            if (presets != null) {
                for (Preset preset : presets) {
                    if (soundFontIds.contains(preset.soundfontId) && !fluidSynthBankNumbers.contains(preset.banknum))
                        fluidSynthBankNumbers.add(preset.banknum);
                }

            }
        }
        return fluidSynthBankNumbers;
    }

    /**
     * Banks are deduplicated by bank number alone, so the first preset seen with a number supplies
     * its sound font id. For presets (font 1, bank 0), (font 2, bank 0) and (font 2, bank 1), the
     * result is (1, 0) then (2, 1).
     */
    public static List<FluidSynthBank> getFluidSynthBanks(final MainActivity activity) {
        List<FluidSynthBank> fluidSynthBanks = new ArrayList<>();
        if (activity != null) {
            List<Integer> bankNumbers = new ArrayList<>();
            Preset[] presets = getFluidSynthPresets(activity);
            if (presets != null) {
                for (Preset preset : presets) {
                    if (!bankNumbers.contains(preset.banknum)) {
                        bankNumbers.add(preset.banknum);
                        fluidSynthBanks.add(new FluidSynthBank(preset.soundfontId, preset.banknum));
                    }
                }

            }
        }
        return fluidSynthBanks;
    }

}

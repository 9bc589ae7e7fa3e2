/*
 * Immutable, serializable pair of a SoundFont id and a bank number, set once in the constructor
 * and only read afterwards.
 */
package net.raltenix.supermidibox.fluidsynth;

import java.io.Serializable;

public class FluidSynthBank implements Serializable {

    private int SoundFontId;
    private int Number;

    public FluidSynthBank(int soundFontId, int number) {
        this.SoundFontId = soundFontId;
        this.Number = number;
    }

    public int getNumber() {
        return Number;
    }

    public int getSoundFontId() {
        return SoundFontId;
    }
}

/*
 * Twelve constants, one per semitone step, each with an id equal to its ordinal (0 to 11), a
 * roman-numeral label that is lowercase for the minor variants, and a hex colour string.
 */
package net.raltenix.androidmusicscaletool;

public enum MusicScaleToolEnumModes {

    I(0, "I", "#000000"),
    IIm(1, "ii", "#B71C1C"),
    II(2, "II", "#F44336"),
    IIIm(3, "iii", "#1B5E20"),
    III(4, "III", "#4CAF50"),
    IV(5, "IV", "#FDD835"),
    Vm(6, "v", "#0D47A1"),
    V(7, "V", "#2196F3"),
    VIm(8, "vi", "#4A148C"),
    VI(9, "VI", "#9C27B0"),
    VIIm(10, "vii", "#5D4037"),
    VII(11, "VII", "#795548");

    public int id;
    public String titleRoman;
    public String color;

    MusicScaleToolEnumModes(int _id, String _title, String _color) {

        this.id = _id;
        this.titleRoman = _title;
        this.color = _color;

    }


}

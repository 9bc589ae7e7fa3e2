/*
 * Serializable pair of a controller type and its value; the type is fixed at construction and only
 * the value can change.
 */
package net.raltenix.supermidibox.project;

import java.io.Serializable;

public class ProjectCc implements Serializable {

    private int Type;
    private int Value;

    public ProjectCc(int type, int value) {
        Type = type;
        Value = value;
    }

    public int getType() {
        return Type;
    }

    public int getValue() {
        return Value;
    }

    public void setValue(int value) {
        Value = value;
    }
}

/*
 * Holds a serializable control description whose type, group, name and short name are read-only
 * from outside the package. Only the short name is set in the constructor, so the others keep Java
 * defaults (0 or null).
 */
package net.raltenix.supermidibox.constructor_device;

import java.io.Serializable;

public class ConstructorDeviceControl implements Serializable {

    private int Type;
    private String Group;
    private String Name;
    private String NameShort;

    ConstructorDeviceControl(){

        NameShort = "Whot?";
    }

    public int getType() {
        return Type;
    }

    public String getGroup() {
        return Group;
    }

    public String getName() {
        return Name;
    }

    public String getNameShort() {
        return NameShort;
    }

}

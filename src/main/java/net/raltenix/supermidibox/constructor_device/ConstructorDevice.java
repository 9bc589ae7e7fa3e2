/*
 * Describes a named device as an ordered list of controls and can be serialized together with
 * them. Only code in this package can create a device or set its name, because the constructor and
 * setter are package-private. Code outside the package can read the name, the control count and
 * each control by position.
 */
package net.raltenix.supermidibox.constructor_device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConstructorDevice implements Serializable {

    private String Name;
    private int Version;
    private List<ConstructorDeviceControl> Controls;

    /**
     * Starts with an empty name and an empty, growable list, so getControlsCount() returns 0
     * before any control is added.
     */
    ConstructorDevice(){

        Version = 0;
        Name = "";
        Controls = new ArrayList<>();
    }

    public void checkVersion(){
    }


    public String getName() {
        return Name;
    }

    void setName(String name) {
        Name = name;
    }


    /**
     * Returns the device's own list rather than a copy, so changes made through it alter the
     * device's controls.
     */
    public List<ConstructorDeviceControl> getControls() {
        return Controls;
    }

    public int getControlsCount(){

        return Controls.size();
    }

    /**
     * Valid indexes run from 0 to getControlsCount() - 1; any other index makes the list throw
     * IndexOutOfBoundsException.
     */
    public ConstructorDeviceControl getControl(int _index){

        return Controls.get(_index);
    }
}

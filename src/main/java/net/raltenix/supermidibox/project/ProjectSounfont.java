package net.raltenix.supermidibox.project;

import java.io.Serializable;

/**
 * A sound font of the project, by file path. A null path means the default sound font.
 */
public class ProjectSounfont implements Serializable {

    private String Path;

    public ProjectSounfont(String path) {
        Path = path;
    }

    public String getPath() {
        return Path;
    }

    /**
     * Setting null switches the slot back to the default sound font.
     */
    public void setPath(String path) {
        Path = path;
    }
}

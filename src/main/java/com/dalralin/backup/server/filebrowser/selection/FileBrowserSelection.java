package com.dalralin.backup.server.filebrowser.selection;

import java.io.Serializable;

/**
 * The value of a selection tree node: one path component and its state.
 */
public class FileBrowserSelection implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private TriState state;

    public FileBrowserSelection(String name, TriState state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public TriState getState() {
        return state;
    }

    public void setState(TriState state) {
        this.state = state;
    }

    /** The name, by which a tree finds this node among its siblings. */
    @Override
    public String toString() {
        return name;
    }
}

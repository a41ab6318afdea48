package com.dalralin.backup.server.filebrowser.selection;

/**
 * Selection state of an entry in the file browser: fully selected, partly (something beneath it) or not at all.
 */
public enum TriState {
    FULL, PARTIAL, NONE
}

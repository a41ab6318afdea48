package com.dalralin.backup.server.fs;

import java.io.Serializable;

/**
 * Points at one entry of a directory of a recovery point's file tree.
 */
public class InodePtr implements Serializable {

    static final long serialVersionUID = 1L;

    private final FsObject fsObject;

    public InodePtr(FsObject fsObject) {
        this.fsObject = fsObject;
    }

    public FsObject getFsObject() {
        return fsObject;
    }
}

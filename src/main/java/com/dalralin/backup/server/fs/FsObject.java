package com.dalralin.backup.server.fs;

import java.io.Serializable;

/**
 * An object of a recovery point's file tree: a directory, a file or a symbolic link.
 */
public abstract class FsObject implements Serializable {

    static final long serialVersionUID = 1L;

    /** The file type bits of an inode mode. */
    public static final int S_IFDIR = 040000;
    public static final int S_IFREG = 0100000;
    public static final int S_IFLNK = 0120000;

    protected String name;
    protected long modifyTime;
    protected long accessTime;

    protected FsObject(String name, long modifyTime, long accessTime) {
        this.name = name;
        this.modifyTime = modifyTime;
        this.accessTime = accessTime;
    }

    public String getName() {
        return name;
    }

    /** Milliseconds since the epoch. */
    public long getModifyTime() {
        return modifyTime;
    }

    /** Milliseconds since the epoch. */
    public long getAccessTime() {
        return accessTime;
    }

    public long getSize() {
        return 0;
    }

    public abstract int getInodeType();
}

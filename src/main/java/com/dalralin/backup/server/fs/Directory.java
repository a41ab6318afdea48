package com.dalralin.backup.server.fs;

/**
 * A directory of a recovery point's file tree.
 */
public class Directory extends BaseDirectory {

    static final long serialVersionUID = 1L;

    public Directory(String name, long modifyTime, long accessTime) {
        super(name, modifyTime, accessTime);
    }
}

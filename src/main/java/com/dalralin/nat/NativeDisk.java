package com.dalralin.nat;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The disk (file store) that holds a path on this machine, with its capacity
 * and free space as java.nio reports them.
 */
public class NativeDisk implements Serializable {

    static final long serialVersionUID = 1L;

    /** The type of a local disk. */
    public static final Integer TYPE_LOCAL = 1;

    /** The type of a network file system (nfs, cifs, smb, ...). */
    public static final Integer TYPE_NETWORK = 2;

    protected String path;
    protected String device;
    protected Integer type;
    protected Long capacityBytes;
    protected Long freeBytes;

    /**
     * Reads the file store of the given path, or of its nearest existing
     * parent when the path does not exist yet.
     *
     * @param path an absolute path on this machine
     * @throws IOException if no file store can be read for the path
     */
    public NativeDisk(String path) throws IOException {
        Path p = Paths.get(path).toAbsolutePath();
        while (p != null && !Files.exists(p)) {
            p = p.getParent();
        }
        if (p == null) {
            throw new IOException("No existing folder above " + path);
        }
        FileStore store = Files.getFileStore(p);
        this.path = path;
        this.device = store.name();
        this.type = store.type().matches("(?i).*(nfs|cifs|smb|fuse\\.sshfs).*") ? TYPE_NETWORK : TYPE_LOCAL;
        this.capacityBytes = store.getTotalSpace();
        this.freeBytes = store.getUsableSpace();
    }

    public String getPath() {
        return path;
    }

    public String getDevice() {
        return device;
    }

    public Integer getType() {
        return type;
    }

    public Long getCapacityBytes() {
        return capacityBytes;
    }

    public Long getFreeBytes() {
        return freeBytes;
    }

    public Long getUsageBytes() {
        return capacityBytes - freeBytes;
    }
}

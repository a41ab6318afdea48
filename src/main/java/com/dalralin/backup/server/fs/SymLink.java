package com.dalralin.backup.server.fs;

/**
 * A symbolic link of a recovery point's file tree.
 */
public class SymLink extends FsObject {

    static final long serialVersionUID = 1L;

    private final String link;

    public SymLink(String name, String link, long modifyTime, long accessTime) {
        super(name, modifyTime, accessTime);
        this.link = link;
    }

    /** The link target, absolute or relative to the link's folder. */
    public String getLink() {
        return link;
    }

    @Override
    public int getInodeType() {
        return S_IFLNK;
    }
}

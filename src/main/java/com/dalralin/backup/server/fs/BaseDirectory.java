/*
 * Keeps a directory's entries in a map keyed by name and sorted by a case-insensitive comparator
 * with an exact tie-break, and offers lookup, insertion and an ordered name-to-pointer view.
 */
package com.dalralin.backup.server.fs;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A directory of a recovery point's file tree, its children kept by name.
 */
public abstract class BaseDirectory extends FsObject {

    static final long serialVersionUID = 1L;

    /** The order of directory entry names: case-insensitive, then exact. */
    public static final Comparator<? super String> DEFAULT_INODE_PTR_MAP_SORT = new NameComparator();

    /**
     * Serializable because the TreeMap of a serialized directory writes its comparator too.
     */
    private static class NameComparator implements Comparator<String>, java.io.Serializable {
        static final long serialVersionUID = 1L;

        @Override
        public int compare(String o1, String o2) {
            // "B" against "a" compares 'b' with 'a' and is positive; "A" against "a" is 0 here,
            // then exact order puts "A" first, so both stay distinct keys.
            int c = o1.compareToIgnoreCase(o2);
            return c != 0 ? c : o1.compareTo(o2);
        }
    }

    protected TreeMap<String, FsObject> children = new TreeMap<String, FsObject>(DEFAULT_INODE_PTR_MAP_SORT);

    protected BaseDirectory(String name, long modifyTime, long accessTime) {
        super(name, modifyTime, accessTime);
    }

    public FsObject getChild(String childName) {
        return children.get(childName);
    }

    public void addChild(FsObject child) {
        // A child whose name is already present replaces the earlier entry.
        children.put(child.getName(), child);
    }

    public Collection<FsObject> getChildren() {
        return children.values();
    }

    /** Child name to inode, in name order. */
    public Map<String, InodePtr> getInodePtrMap() {
        // A LinkedHashMap keeps the TreeMap's sorted order for callers.
        Map<String, InodePtr> map = new LinkedHashMap<String, InodePtr>();
        for (FsObject child : children.values()) {
            map.put(child.getName(), new InodePtr(child));
        }
        return map;
    }

    @Override
    public int getInodeType() {
        return S_IFDIR;
    }
}

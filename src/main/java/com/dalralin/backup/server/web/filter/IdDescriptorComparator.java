package com.dalralin.backup.server.web.filter;

import java.util.Comparator;

/**
 * Orders IdDescriptor objects by the natural order of their descriptors, with null objects and
 * null descriptors placed last; it holds no state, so the shared INSTANCE serves every caller.
 */
public class IdDescriptorComparator implements Comparator<IdDescriptor> {

    public final static IdDescriptorComparator INSTANCE = new IdDescriptorComparator();

    @Override
    public int compare(IdDescriptor o1, IdDescriptor o2) {
        // Example: sorting [null, "b", "a"] by descriptor gives "a", "b", null; two nulls compare
        // equal.
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return 1;
        } else if (o2 == null) {
            return -1;
        } else if (o1.getDescriptor() == null && o2.getDescriptor() == null) {
            return 0;
        } else if (o1.getDescriptor() == null) {
            return 1;
        } else if (o2.getDescriptor() == null) {
            return -1;
        }
        return o1.getDescriptor().compareTo(o2.getDescriptor());
    }

}

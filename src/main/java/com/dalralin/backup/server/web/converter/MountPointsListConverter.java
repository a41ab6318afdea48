/*
 * Joins a device's mount points into one comma-separated line, longest path first. Null gives an
 * empty string. The list is copied before sorting, so the caller's list keeps its order.
 */
package com.dalralin.backup.server.web.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Joins a device's mount points, longest first, with ", ".
 */
public class MountPointsListConverter {

    public static final Comparator<String> MNT_POINT_LEN_COMPARATOR = new Comparator<String>() {
        public int compare(String o1, String o2) {
            // Sorts by descending length. Collections.sort is stable, so equal-length entries keep
            // their input order: ["/", "/boot", "/var/log"] gives "/var/log, /boot, /".
            return o2.length() - o1.length();
        }
    };

    public static String getString(List<String> mountPoints) {
        if (mountPoints == null) {
            return "";
        }
        List<String> sorted = new ArrayList<String>(mountPoints);
        Collections.sort(sorted, MNT_POINT_LEN_COMPARATOR);
        StringBuilder builder = new StringBuilder();
        for (String mountPoint : sorted) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(mountPoint);
        }
        return builder.toString();
    }
}

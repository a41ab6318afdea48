package com.dalralin.backup.server.web.filter;

/**
 * Something shown and sorted by a descriptive name.
 */
public interface IdDescriptor {

    /**
     * The same text is used both to show the object and to sort it.
     */
    String getDescriptor();
}

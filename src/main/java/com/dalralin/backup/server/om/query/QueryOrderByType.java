package com.dalralin.backup.server.om.query;

/**
 * Sort direction of a query.
 */
public enum QueryOrderByType {
    ASCENDING,
    DESCENDING;

    public String getJpql() {
        return this == DESCENDING ? " DESC" : " ASC";
    }
}

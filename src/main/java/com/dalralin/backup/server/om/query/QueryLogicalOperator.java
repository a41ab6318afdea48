package com.dalralin.backup.server.om.query;

/**
 * How several {@link QueryParameter}s are joined.
 */
public enum QueryLogicalOperator {
    AND,
    OR;

    /** @return the operator with spaces, ready to join predicates */
    public String getJpql() {
        return " " + name() + " ";
    }
}

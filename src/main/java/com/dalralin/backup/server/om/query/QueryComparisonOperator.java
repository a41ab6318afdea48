/*
 * Lists the comparisons a query predicate may use, each carrying its JPQL operator text;
 * QueryParameter writes IN and null tests without this text.
 */
package com.dalralin.backup.server.om.query;

/**
 * Comparison of a {@link QueryParameter}, with its JPQL operator.
 */
public enum QueryComparisonOperator {
    EQUAL("="),
    NOT_EQUAL("<>"),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LIKE("LIKE"),
    IN("IN");

    private final String jpql;

    private QueryComparisonOperator(String jpql) {
        this.jpql = jpql;
    }

    public String getJpql() {
        return jpql;
    }
}

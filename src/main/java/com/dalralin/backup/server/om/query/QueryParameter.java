package com.dalralin.backup.server.om.query;

import java.io.Serializable;

/**
 * One predicate of a JPQL query against the alias {@code x}: a property path of the queried entity,
 * compared with a named parameter. A null value tests IS NULL (EQUAL) or IS NOT NULL (any other
 * operator) and binds no parameter. With LIKE the caller supplies the wildcards; with IN the value is
 * a collection.
 */
public class QueryParameter<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** the alias of the queried entity in every query built from parameters */
    public static final String ALIAS = "x";

    private final String propertyPath;
    private final String parameterName;
    private final T value;
    private final QueryComparisonOperator operator;

    public QueryParameter(String propertyPath, String parameterName, T value, QueryComparisonOperator operator) {
        this.propertyPath = propertyPath;
        this.parameterName = parameterName;
        this.value = value;
        this.operator = operator;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    public String getParameterName() {
        return parameterName;
    }

    public T getValue() {
        return value;
    }

    public QueryComparisonOperator getOperator() {
        return operator;
    }

    /** @return true when {@link #getQueryText()} holds the placeholder {@code :parameterName} */
    public boolean hasPlaceholder() {
        return value != null;
    }

    /**
     * @return the predicate, e.g. {@code x.hostname = :hostname}. A path ending in {@code .size}
     * compares the size of a collection; a path through a collection attribute (e.g.
     * {@code taskLogMessageCollection.messageLevel}) tests whether any element matches.
     */
    public String getQueryText() {
        String path = ALIAS + "." + propertyPath;
        String prefix = "";
        String suffix = "";
        int dot = propertyPath.indexOf('.');
        if (propertyPath.endsWith(".size")) {
            path = "SIZE(" + ALIAS + "." + propertyPath.substring(0, propertyPath.length() - 5) + ")";
        } else if (dot > 0 && propertyPath.substring(0, dot).endsWith("Collection")) {
            prefix = "EXISTS (SELECT e FROM " + ALIAS + "." + propertyPath.substring(0, dot) + " e WHERE ";
            path = "e" + propertyPath.substring(dot);
            suffix = ")";
        }
        String predicate;
        if (value == null) {
            predicate = path + (operator == QueryComparisonOperator.EQUAL ? " IS NULL" : " IS NOT NULL");
        } else if (operator == QueryComparisonOperator.IN) {
            predicate = path + " IN (:" + parameterName + ")";
        } else {
            predicate = path + " " + operator.getJpql() + " :" + parameterName;
        }
        return prefix + predicate + suffix;
    }

    @Override
    public String toString() {
        return getQueryText();
    }
}

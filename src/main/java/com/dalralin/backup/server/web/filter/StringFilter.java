/*
 * Matches a value's string form against a fixed text by prefix, substring or suffix, with both
 * sides lower-cased. By default the type is contains, the text is empty and null values fail.
 */
package com.dalralin.backup.server.web.filter;

/**
 * Matches a string property that starts with, contains or ends with the
 * filter value, ignoring case.
 */
public class StringFilter implements Filter<String> {

    static final long serialVersionUID = 1L;

    protected StringFilterType filterType = StringFilterType.CONTAINS;
    protected String value = "";
    protected Boolean allowNull = false;

    public StringFilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(StringFilterType filterType) {
        this.filterType = filterType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getAllowNull() {
        return allowNull;
    }

    public void setAllowNull(Boolean allowNull) {
        this.allowNull = allowNull;
    }

    @Override
    public boolean matches(Object obj) {
        if (obj == null) {
            return allowNull;
        }
        // Any object is accepted through toString, so non-string properties can be filtered too.
        // Lower-casing both sides makes "Admin" match the text "ad" under STARTS_WITH.
        String string = obj.toString().toLowerCase();
        // A null text counts as empty, and the empty text fits every string, so such a filter
        // passes every non-null value.
        String part = value == null ? "" : value.toLowerCase();
        switch (filterType) {
        case STARTS_WITH:
            return string.startsWith(part);
        case ENDS_WITH:
            return string.endsWith(part);
        // CONTAINS, and any other type, land here.
        default:
            return string.contains(part);
        }
    }
}

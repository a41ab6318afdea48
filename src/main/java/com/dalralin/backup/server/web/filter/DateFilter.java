/*
 * Tests one value against an inclusive date range with optional bounds, for use as a property
 * filter. A null value is decided by allowNull alone, before the type check and the bounds.
 */
package com.dalralin.backup.server.web.filter;

import java.util.Date;

/**
 * Matches a date within [begin, end]; either bound may be missing. With no
 * bound at all only a null date can match (when nulls are allowed).
 */
public class DateFilter implements Filter<Date> {

    static final long serialVersionUID = 1L;

    protected Date begin;
    protected Date end;
    /**
     * Starts false, so a null property value is filtered out unless this is set.
     */
    protected Boolean allowNull = false;

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Boolean getAllowNull() {
        return allowNull;
    }

    public void setAllowNull(Boolean allowNull) {
        this.allowNull = allowNull;
    }

    @Override
    public boolean matches(Object value) {
        if (value == null) {
            return allowNull;
        }
        if (!(value instanceof Date)) {
            // Any other type throws instead of simply failing the match.
            throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
                    + "; expected type: " + Date.class.getName());
        }
        if (begin == null && end == null) {
            return false;
        }
        long time = ((Date) value).getTime();
        // Both bounds compare epoch milliseconds inclusively: with begin 1000 and end 2000, the
        // times 1000 and 2000 match, while 999 and 2001 do not.
        if (begin != null && time < begin.getTime()) {
            return false;
        }
        return end == null || time <= end.getTime();
    }
}

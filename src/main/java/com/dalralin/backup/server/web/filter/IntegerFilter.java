/*
 * Inclusive range filter for Integer values, where a null bound leaves that side open and
 * allowNull decides null input.
 */
package com.dalralin.backup.server.web.filter;

public class IntegerFilter implements Filter<Integer> {
    static final long serialVersionUID = 1L;
    protected Integer minValue;
    protected Integer maxValue;
    protected Boolean allowNull = false;

    public Integer getMinValue() {
	return minValue;
    }

    public void setMinValue(Integer minValue) {
	this.minValue = minValue;
    }

    public Integer getMaxValue() {
	return maxValue;
    }

    public void setMaxValue(Integer maxValue) {
	this.maxValue = maxValue;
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

	// A Long or any other non-Integer input throws instead of being converted.
	if (!(value instanceof Integer) && !int.class.isInstance(value)) {
	    throw new IllegalArgumentException();
	}

	Integer l = (Integer) value;
	// Example with min 5 and no max: 4 fails, while 5 and Integer.MAX_VALUE both match.
	if (minValue != null && l < minValue) {
	    return false;
	} else if (maxValue != null && l > maxValue) {
	    return false;
	}

	return true;
    }
}

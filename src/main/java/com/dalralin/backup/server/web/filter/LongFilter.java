/*
 * Inclusive range filter for Long values, where a null bound leaves that side open and allowNull
 * decides null input.
 */
package com.dalralin.backup.server.web.filter;

public class LongFilter implements Filter<Long> {

    static final long serialVersionUID = 1L;

    protected Long minValue;

    protected Long maxValue;

    protected Boolean allowNull = false;

    public Long getMinValue() {
	return minValue;
    }

    public void setMinValue(Long minValue) {
	this.minValue = minValue;
    }

    public Long getMaxValue() {
	return maxValue;
    }

    public void setMaxValue(Long maxValue) {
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

	// An Integer input throws here even though its value would fit, since only Long objects are
	// accepted.
	if (!(value instanceof Long) && !long.class.isInstance(value)) {
	    throw new IllegalArgumentException();
	}

	Long l = (Long) value;
	// Example with min 10 and max 20: 10 and 20 match, while 9 and 21 do not.
	if (minValue != null && l < minValue) {
	    return false;
	} else if (maxValue != null && l > maxValue) {
	    return false;
	}

	return true;
    }
}

/*
 * Inclusive range filter for Double values, where a null bound leaves that side open and allowNull
 * decides null input.
 */
package com.dalralin.backup.server.web.filter;

public class DoubleFilter implements Filter<Double> {

    static final long serialVersionUID = 1L;

    protected Double minValue;
    protected Double maxValue;
    protected Boolean allowNull = false;

    public Double getMinValue() {
	return minValue;
    }

    public void setMinValue(Double minValue) {
	this.minValue = minValue;
    }

    public Double getMaxValue() {
	return maxValue;
    }

    public void setMaxValue(Double maxValue) {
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
	// Only Double objects are accepted; any other type, such as an Integer, throws.
	if (!(value instanceof Double) && !double.class.isInstance(value)) {
	    throw new IllegalArgumentException();
	}
	Double d = (Double) value;
	// Both bounds are inclusive: with min 1.0 and max 2.0, both 1.0 and 2.0 match but 2.5 does
	// not. A NaN value fails both comparisons and so matches.
	if (minValue != null && d < minValue) {
	    return false;
	} else if (maxValue != null && d > maxValue) {
	    return false;
	}
	return true;
    }
}

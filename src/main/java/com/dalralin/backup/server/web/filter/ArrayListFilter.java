/*
 * Filter that tests whether a value is in, or not in, a configured list: shouldContain picks
 * which, allowNull answers for null values, and list membership uses equals.
 */
package com.dalralin.backup.server.web.filter;

import java.io.Serializable;
import java.util.ArrayList;

public class ArrayListFilter implements
	Filter<ArrayList<? extends Serializable>> {

    static final long serialVersionUID = 1L;

    protected ArrayList<? extends Serializable> values;
    protected Boolean shouldContain = true;
    protected Boolean allowNull = false;

    public ArrayList<? extends Serializable> getValue() {
	return values;
    }

    public void setValue(ArrayList<? extends Serializable> value) {
	this.values = value;
    }

    public Boolean getShouldContain() {
	return shouldContain;
    }

    public void setShouldContain(Boolean shouldContain) {
	this.shouldContain = shouldContain;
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
	    // Null input is answered before the list is looked at, so allowNull decides it whatever
	    // the list holds.
	    return allowNull;
	}
	// A null list acts as an empty one: membership always fails and exclusion always passes.
	if (shouldContain && values == null) {
	    return false;
	} else if (!shouldContain && values == null) {
	    return true;
	}

	// Example with values [1, 2]: 2 matches when shouldContain is true and fails when it is false;
	// 3 gives the reverse.
	if (shouldContain && values.contains(value)) {
	    return true;
	} else if (!shouldContain && !values.contains(value)) {
	    return true;
	}

	return false;
    }
}

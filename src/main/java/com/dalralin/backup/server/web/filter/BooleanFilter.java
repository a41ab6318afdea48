/*
 * Filter that accepts Boolean values by three flags; by default only true matches, and false and
 * null are rejected.
 */
package com.dalralin.backup.server.web.filter;

public class BooleanFilter implements Filter<Boolean> {

    static final long serialVersionUID = 1L;
    protected Boolean allowTrue = true;
    protected Boolean allowFalse = false;
    protected Boolean allowNull = false;

    public Boolean getAllowFalse() {
	return allowFalse;
    }

    public void setAllowFalse(Boolean allowFalse) {
	this.allowFalse = allowFalse;
    }

    public Boolean getAllowTrue() {
	return allowTrue;
    }

    public void setAllowTrue(Boolean allowTrue) {
	this.allowTrue = allowTrue;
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
	    // Null is answered before the type check, so a null input never throws.
	    return allowNull;
	}

	// Any non-Boolean input is a usage error, reported with its value and class.
	if (!(obj instanceof Boolean)) {
	    throw new IllegalArgumentException("object:" + obj + " of type:"
		    + obj.getClass().getName() + "; expected type: "
		    + Boolean.class.getName());
	}

	Boolean value = (Boolean) obj;
	// Example with allowTrue false and allowFalse true: true gives false and false gives true.
	if (allowTrue && value) {
	    return true;
	} else if (allowFalse && !value) {
	    return true;
	}

	return false;
    }

}

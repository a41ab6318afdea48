/*
 * Filter that matches a Class object equal to propertyValue, with allowNull deciding null input.
 */
package com.dalralin.backup.server.web.filter;

public class ClassFilter implements Filter<Class<?>> {

    static final long serialVersionUID = 1L;
    protected Class<?> propertyValue;
    protected Boolean allowNull = false;

    public Class<?> getPropertyValue() {
	return propertyValue;
    }

    public void setPropertyValue(Class<?> propertyValue) {
	this.propertyValue = propertyValue;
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

	if (value instanceof Class<?>) {
	    Class<?> clazz = (Class<?>) value;
	    // Equality, not assignability: a subclass of propertyValue does not match, and when
	    // propertyValue is null no non-null class matches.
	    return clazz.equals(propertyValue);
	} else {
	    // Anything other than a Class is a usage error.
	    throw new IllegalArgumentException();
	}
    }
}

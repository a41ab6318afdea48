/*
 * Filter over a collection: for each element it reads a property through the getter chain that
 * ReflectionFilter resolves from propertyName, and checks whether that value is in propertyValues.
 * shouldContain chooses between requiring a hit and forbidding one, and matchAll requires every
 * element to hit. allowNull and allowEmpty answer for null and empty collections. The resolved
 * getter chain is cached in methodChain on the first non-empty call and reused after that.
 */
package com.dalralin.backup.server.web.filter;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SublistArrayListFilter extends ReflectionFilter
	implements Filter<ArrayList<? extends Serializable>> {
    static final long serialVersionUID = 1L;
    protected String propertyName;

    protected ArrayList<?> propertyValues;
    protected Boolean shouldContain = true;
    protected Boolean matchAll = false;
    protected Boolean allowNull = false;
    protected Boolean allowEmpty = false;
    /**
     * Cached after the first non-empty collection, so later calls reuse it even when elements of
     * another class are passed or propertyName changes.
     */
    protected List<Method> methodChain = null;

    public String getPropertyName() {
	return propertyName;
    }

    public void setPropertyName(String propertyName) {
	this.propertyName = propertyName;
    }

    public ArrayList<?> getPropertyValues() {
	return propertyValues;
    }

    public void setPropertyValues(ArrayList<?> propertyValues) {
	this.propertyValues = propertyValues;
    }

    public Boolean getShouldContain() {
	return shouldContain;
    }

    public void setShouldContain(Boolean shouldContain) {
	this.shouldContain = shouldContain;
    }

    public Boolean getMatchAll() {
	return matchAll;
    }

    public void setMatchAll(Boolean matchAll) {
	this.matchAll = matchAll;
    }

    public Boolean getAllowNull() {
	return allowNull;
    }

    public void setAllowNull(Boolean allowNull) {
	this.allowNull = allowNull;
    }

    public Boolean getAllowEmpty() {
	return allowEmpty;
    }

    public void setAllowEmpty(Boolean allowEmpty) {
	this.allowEmpty = allowEmpty;
    }

    @Override
    public boolean matches(Object value) {

	if (value == null) {
	    return allowNull;
	}
	if (!(value instanceof Collection<?>)) {
	    throw new IllegalArgumentException();
	}
	Collection<?> list = (Collection<?>) value;

	if (list.isEmpty()) {
	    // An empty collection is answered by allowEmpty alone, before any getter is resolved.
	    return allowEmpty;
	}
	// the getter chain is resolved once, from the class of the first element
	if (methodChain == null) {
	    Class<?> clazz = list.iterator().next().getClass();
	    try {
		methodChain = getMethodChain(clazz, propertyName);
	    } catch (NoSuchMethodException e) {
		// A property name that cannot be resolved becomes an unchecked exception on the first
		// non-empty call.
		throw new RuntimeException(e);
	    }
	}

	boolean matches = false;
	// This local shadows the field: it tracks whether every element so far hit, while
	// this.matchAll holds the configured mode.
	boolean matchAll = true;
	for (Object o : list) {
	    Object val = getValue(o, methodChain);

	    // Membership uses the equals method of propertyValues' elements.
	    if (propertyValues.contains(val)) {
		matches = true;
	    } else {
		matchAll = false;
	    }
	    // In exclusion mode the first hit fails the whole collection at once.
	    if (matches && !shouldContain) {
		return false;
	    }
	    // In all mode the first miss fails the whole collection at once.
	    if (!matchAll && this.matchAll) {
		return false;
	    }
	}
	if (this.matchAll) {
	    return matchAll;
	}

	if (matches && !shouldContain) {
	    return false;
	}

	// Example with propertyValues ["x"] and element values "y","z": with shouldContain false, no
	// hit occurs and the result is true; with shouldContain true, the result is false.
	return matches == shouldContain;
    }
}

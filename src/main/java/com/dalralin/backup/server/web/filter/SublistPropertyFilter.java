/*
 * Decides whether a collection-valued property passes a filter. It reads one named property from
 * each element through a reflected method chain and compares it with propertyValue. Null and empty
 * collections are settled by allowNull and allowEmpty. Otherwise shouldContain asks whether some
 * element matches, and matchAll demands that every element match.
 */
package com.dalralin.backup.server.web.filter;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SublistPropertyFilter extends ReflectionFilter 
	implements Filter<ArrayList<? extends Serializable>> 
{
	static final long serialVersionUID = 1L;
	protected String propertyName;
	protected Object propertyValue;
	protected Boolean shouldContain = true;
	protected Boolean matchAll = false;
	protected Boolean allowNull = false;
	protected Boolean allowEmpty = false;
	protected List<Method> methodChain = null;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public Object getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(Object propertyValue) {
	    this.propertyValue = propertyValue;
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
	    // Null and empty inputs are decided by flags before any reflection, so an empty collection
	    // never resolves the method chain.
	    if (value == null)
	    	return allowNull;
	    if (!(value instanceof Collection<?>))
	    	throw new IllegalArgumentException();
	    Collection<?> list = (Collection<?>)value;
	    if (list.isEmpty())
	    	return allowEmpty;
	    
	    // The chain is resolved from the first element's class and cached. Later calls reuse it,
	    // even for collections whose elements are of another class.
	    if (methodChain == null) {
	    	Class<?> clazz = list.iterator().next().getClass();
	    	try {
				methodChain = getMethodChain(clazz, propertyName);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
	    }

	    // The local matchAll shadows the field: it records whether every element so far matched,
	    // while this.matchAll is the setting. Equality is null-safe, so a null property value
	    // matches a null propertyValue.
	    boolean matches = false;
	    boolean matchAll = true;
	    for (Object o : list) {
	    	Object val = getValue(o, methodChain);
	    	if (val == null ? propertyValue == null : val.equals(propertyValue)) {
	    		matches = true;
	    	} else {
	    		matchAll = false;
	    	}
	    	// Early exits: with shouldContain false, one matching element is enough to reject;
	    	// with the matchAll setting on, one mismatch is enough.
	    	if (matches && !shouldContain)
	    		return false;
	    	if (!matchAll && this.matchAll)
	    		return false;
	    }
	    
	    // Reaching this point with the setting on means no element mismatched, so the local flag
	    // is true.
	    if (this.matchAll) {
	    	return matchAll;
	    }
	    
	    if (matches && !shouldContain)
    		return false;
	    
	    return matches == shouldContain; // nothing matched: true only if it should not contain
    }
}

package com.dalralin.backup.server.web.filter;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list filter made of property filters: an element passes when the value
 * of every filtered property (a dotted getter path on the list class)
 * matches its filter.
 */
public abstract class AbstractListFilter<T extends Serializable> extends ReflectionFilter implements ListFilter<T> {

    static final long serialVersionUID = 1L;

    protected Map<String, Filter<?>> propertyFilters = new LinkedHashMap<String, Filter<?>>();

    // the getter chains, resolved once per property
    protected transient Map<String, List<Method>> methodChains;

    /**
     * @return the class of the list elements, whose getters are filtered
     */
    protected abstract Class<?> getListClass();

    @Override
    public void addPropertyFilter(String propertyName, Filter<?> filter) {
        propertyFilters.put(propertyName, filter);
    }

    @Override
    public List<T> filter(List<T> list) {
        List<T> filtered = new ArrayList<T>();
        for (T element : list) {
            if (matches(element)) {
                filtered.add(element);
            }
        }
        return filtered;
    }

    /**
     * Tests one element against all property filters.
     */
    public boolean matches(T element) {
        for (Map.Entry<String, Filter<?>> entry : propertyFilters.entrySet()) {
            Object value = getValue(element, getMethodChain(entry.getKey()));
            if (!entry.getValue().matches(value)) {
                return false;
            }
        }
        return true;
    }

    protected List<Method> getMethodChain(String propertyName) {
        if (methodChains == null) {
            methodChains = new HashMap<String, List<Method>>();
        }
        List<Method> chain = methodChains.get(propertyName);
        if (chain == null) {
            try {
                chain = getMethodChain(getListClass(), propertyName);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("no property " + propertyName + " in " + getListClass().getName(), e);
            }
            methodChains.put(propertyName, chain);
        }
        return chain;
    }
}

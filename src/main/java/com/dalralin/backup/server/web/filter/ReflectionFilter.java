package com.dalralin.backup.server.web.filter;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the filters that read a (dotted) bean property path through its
 * chain of getters, e.g. "recoveryPoint.createdOnTimestamp".
 */
public abstract class ReflectionFilter implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Resolves the getters of a dotted property path, each looked up on the
     * return type of the one before: getX(), or isX() for booleans.
     */
    public List<Method> getMethodChain(Class<?> clazz, String propertyName) throws NoSuchMethodException {
        List<Method> chain = new ArrayList<Method>();
        for (String property : propertyName.split("\\.")) {
            String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
            Method method;
            try {
                method = clazz.getMethod("get" + suffix);
            } catch (NoSuchMethodException e) {
                method = clazz.getMethod("is" + suffix);
            }
            chain.add(method);
            clazz = method.getReturnType();
        }
        return chain;
    }

    /**
     * Invokes the getter chain on the target; a null along the way gives null.
     */
    public Object getValue(Object target, List<Method> methodChain) {
        Object value = target;
        for (Method method : methodChain) {
            if (value == null) {
                return null;
            }
            try {
                value = method.invoke(value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
        return value;
    }
}

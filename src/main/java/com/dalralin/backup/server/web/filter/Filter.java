/*
 * Serializable predicate whose matches takes any Object, so each implementation checks the runtime
 * type itself.
 */
package com.dalralin.backup.server.web.filter;

import java.io.Serializable;

public interface Filter<T extends Serializable> extends Serializable {
    public boolean matches(Object o);
}

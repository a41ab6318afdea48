/*
 * Contract for filtering a list with per-property Filter objects registered under property names.
 */
package com.dalralin.backup.server.web.filter;

import java.io.Serializable;
import java.util.List;

public interface ListFilter<T extends Serializable> {
	public List<T> filter(List<T> list);
	public void addPropertyFilter(String propertyName, Filter<?> filter);
}

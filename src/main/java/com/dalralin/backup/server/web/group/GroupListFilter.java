/*
 * Specializes AbstractListFilter for groups by returning Controller.SelectableGroup, its own type
 * parameter, from getListClass.
 */
package com.dalralin.backup.server.web.group;

import com.dalralin.backup.server.web.filter.AbstractListFilter;

/**
 * The Class GroupListFilter.
 */
public class GroupListFilter extends AbstractListFilter<Controller.SelectableGroup> {


	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.web.filter.AbstractListFilter#getListClass()
	 */
	@Override
	protected Class<?> getListClass() {
		return Controller.SelectableGroup.class;
	}
}

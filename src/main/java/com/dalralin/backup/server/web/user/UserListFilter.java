/*
 * List filter over SelectableUser rows; it only names that element class to the shared filter
 * base.
 */
package com.dalralin.backup.server.web.user;

import com.dalralin.backup.server.web.filter.AbstractListFilter;
import com.dalralin.backup.server.web.user.Controller.SelectableUser;

public class UserListFilter extends AbstractListFilter<SelectableUser> {

	@Override
	protected Class<?> getListClass() {
		return SelectableUser.class;
	}

}

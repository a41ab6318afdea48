/*
 * Window that holds one selectable user, null until setUser is called, for later code to read.
 */
package com.dalralin.backup.server.web.user;

import com.dalralin.backup.server.web.user.Controller.SelectableUser;

import org.zkoss.zul.Window;

public class SelectedUserWindow extends Window {

	static final long serialVersionUID = 1L;
	
	protected SelectableUser user;
	
	public void setUser(SelectableUser user) {
		this.user = user;
	}
	
	public SelectableUser getUser() {
		return this.user;
	}

}

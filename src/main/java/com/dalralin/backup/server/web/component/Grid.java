/*
 * Grid whose autohide property reads and writes its paging child's autohide flag.
 */
package com.dalralin.backup.server.web.component;

public class Grid extends org.zkoss.zul.Grid {

	static final long serialVersionUID = 1L;

	public boolean isAutohide() {
		return getPagingChild().isAutohide();
	}

	public void setAutohide(boolean autohide) {
		getPagingChild().setAutohide(autohide);
	}
}

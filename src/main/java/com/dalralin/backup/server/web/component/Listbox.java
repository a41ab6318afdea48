/*
 * Listbox that exposes its paging child's autohide flag and can find and reapply the current
 * header sort.
 */
package com.dalralin.backup.server.web.component;

import com.dalralin.backup.server.web.WebUtil;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.api.Listheader;

public class Listbox extends org.zkoss.zul.Listbox {
	static final long serialVersionUID = 1L;
	
	public boolean isAutohide() {
		return getPagingChild().isAutohide();
	}

	public void setAutohide(boolean autohide) {
		getPagingChild().setAutohide(autohide);
	}
	public boolean isSorted() {
		return getSortedHeader() != null;
	}
	/**
	 * Remembers the direction, resets it to natural and sorts again the same way, so the rows are
	 * resorted in the current order.
	 */
	public void sort() {
		Listheader hdr = getSortedHeader();
		if (hdr != null) {
			boolean asc = hdr.getSortDirection().equals("ascending");
			hdr.setSortDirection("natural");
			hdr.sort(asc);
		}
	}
	/**
	 * The first Listheader whose direction is not "natural" is the sorted one. The method returns
	 * null when every header is natural.
	 */
	public Listheader getSortedHeader() {
		Listhead listhead = getListhead();
		for(Component c: WebUtil.getChildrenByClass(listhead, Listheader.class)) {
			Listheader hdr = (Listheader) c;
			if (!hdr.getSortDirection().equals("natural")) {
				return hdr;
			}
		}
		return null;
	}
}

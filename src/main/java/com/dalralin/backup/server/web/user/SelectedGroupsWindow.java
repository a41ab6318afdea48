/*
 * Window that carries a list of selectable groups, empty until callers replace it through the
 * setter.
 */
package com.dalralin.backup.server.web.user;

import java.util.ArrayList;
import java.util.List;

import com.dalralin.backup.server.web.group.Controller.SelectableGroup;

import org.zkoss.zul.Window;

public class SelectedGroupsWindow extends Window {

	static final long serialVersionUID = 1L;
	protected List<SelectableGroup> groups = new ArrayList<SelectableGroup>();
	
	public List<SelectableGroup> getGroups() {
		return groups;
	}
	
	/**
	 * The given list replaces the reference outright, including with null.
	 */
	public void setGroups(List<SelectableGroup> groups) {
		this.groups = groups;
	}
	
}

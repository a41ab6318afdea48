package com.dalralin.backup.server.web.group;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zul.Window;

/**
 * The Class SelectedGroupsWindow.
 */
public class SelectedGroupsWindow extends Window {

	static final long serialVersionUID = 1L;
	
	/** The groups. */
	protected List<Controller.SelectableGroup> groups = new ArrayList<Controller.SelectableGroup>();
	
	/**
	 * Gets the groups.
	 *
	 * @return the groups
	 */
	public List<Controller.SelectableGroup> getGroups() {
		return this.groups;
	}
	
	/**
	 * Sets the groups.
	 *
	 * @param models the new groups
	 */
	public void setGroups(List<Controller.SelectableGroup> models) {
		// The list is stored as given, not copied, so later changes by the caller show through
		// getGroups.
		this.groups = models;
	}
}

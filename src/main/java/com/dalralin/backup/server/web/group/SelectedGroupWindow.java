package com.dalralin.backup.server.web.group;

import org.zkoss.zul.Window;

/**
 * The Class SelectedGroupWindow.
 */
public class SelectedGroupWindow extends Window {

	static final long serialVersionUID = 1L;
	
	/**
	 * Holds the group given by the caller; this class adds no other logic.
	 */
	protected Controller.SelectableGroup group;
	
	/**
	 * Sets the group.
	 *
	 * @param group the new group
	 */
	public void setGroup(Controller.SelectableGroup group) {
		this.group = group;
	}
	
	/**
	 * Gets the group.
	 *
	 * @return the group
	 */
	public Controller.SelectableGroup getGroup() {
		return this.group;
	}
}

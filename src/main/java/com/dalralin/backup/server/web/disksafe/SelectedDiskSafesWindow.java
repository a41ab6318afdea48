/*
 * ZK window that carries a list of selected disk-safe cache entries, which callers set and read,
 * and that wires its children and event forwards after composition.
 */
package com.dalralin.backup.server.web.disksafe;

import java.util.LinkedList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Window;

public class SelectedDiskSafesWindow extends Window implements AfterCompose {
	static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so getDiskSafes returns an empty list rather than null before any
	 * set.
	 */
	protected LinkedList<Controller.SelectableDiskSafeCacheEntry> diskSafes = new LinkedList<Controller.SelectableDiskSafeCacheEntry>();

	public void setDiskSafes(List<Controller.SelectableDiskSafeCacheEntry> diskSafes) {
		// Copies the caller's list, so later changes to it do not reach this window; a null
		// argument makes the LinkedList constructor throw.
		this.diskSafes = new LinkedList<Controller.SelectableDiskSafeCacheEntry>(diskSafes);
	}

	public List<Controller.SelectableDiskSafeCacheEntry> getDiskSafes() {
		// Returns the internal list itself, so changes made through it alter this window's state.
		return this.diskSafes;
	}

	@Override
	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}
}

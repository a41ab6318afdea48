/*
 * Pairs an inode pointer with a selection flag that starts false, so a browser list can track
 * which inodes the user checked.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.fs.InodePtr;

public class FileBrowserEntryPtr{
	private InodePtr inodePtr;
	private boolean selected = false;
	public FileBrowserEntryPtr(InodePtr inodePtr) {
		this.inodePtr = inodePtr;
	}
	public InodePtr getInodePtr() {
		return inodePtr;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean isChecked) {
		this.selected = isChecked;
	}
}

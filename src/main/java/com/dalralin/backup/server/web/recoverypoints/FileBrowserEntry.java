/*
 * Wraps a file system entry for a file browser view. It copies the entry's attributes, adds a
 * selection flag and a flag for whether the entry may be checked, and offers Date views of its
 * times.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.facade.FileSystemEntry;

import java.io.Serializable;
import java.util.Date;

public class FileBrowserEntry extends FileSystemEntry implements Serializable {
	static final long serialVersionUID = 1L;
	private Boolean selected = false;
	private Boolean canBeChecked = true;
	/**
	 * Copies the five attributes from the given entry; selected starts false and canBeChecked
	 * starts true.
	 */
	public FileBrowserEntry(FileSystemEntry entry) {
		this.accessTime = entry.getAccessTime();
		this.filePath = entry.getFilePath();
		this.fileSize = entry.getFileSize();
		this.isDirectory = entry.getIsDirectory();
		this.modifyTime = entry.getModifyTime();
	}
	public FileBrowserEntry(FileSystemEntry entry , Boolean canBeChecked) {
		this(entry);
		this.canBeChecked = canBeChecked;
	}
	public Boolean getSelected() {
		return selected;
	}
	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	/**
	 * Date reads accessTime as milliseconds since the epoch, and modifyTime is read the same way
	 * below.
	 */
	public Date getAccessTimeAsDate() {
		return new Date(accessTime);
	}
	public Date getModifyTimeAsDate() {
		return new Date(modifyTime);
	}
	public Boolean getCanBeChecked() {
		return canBeChecked;
	}
	public void setCanBeChecked(Boolean canBeChecked) {
		this.canBeChecked = canBeChecked;
	}
}

/*
 * Chooses a small icon URL for an entry in a file browser: a drive icon for bare drive-letter
 * paths, otherwise a folder or file icon. Null gives an empty string.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.facade.FileSystemEntry;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class FileBrowserEntryImageURLConverter implements TypeConverter {

	
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	public Object coerceToUi(Object value, Component component) {
		if (value == null) {
			return ("");
		}

		if (value instanceof FileSystemEntry) {
			FileSystemEntry fse = (FileSystemEntry)value;
			// The pattern needs the whole path to be one letter and a colon. So "C:" matches,
			// while "C:\" or "C:\data" fall through to the folder or file check.
			if(fse.getFilePath().matches("^[a-zA-Z]:$")){
				return ELFunctions.getImageURL("disk","small");
			}
			return fse.getIsDirectory()
					? ELFunctions.getImageURL("folder-closed","small") : ELFunctions.getImageURL("file","small");
		} else
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
					+ "; expected type: " + FileSystemEntry.class.getName());
	}

}

/*
 * Shows how a file exclusion was made as a small icon: advanced exclusions get the configuration
 * icon and all others the file-folder icon. Null gives an empty string, and other types raise
 * IllegalArgumentException.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class FileExclusionTypeImageURLConverter implements TypeConverter {

	
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	public Object coerceToUi(Object value, Component component) {
		if (value == null) {
			return ("");
		}

		if (value instanceof FileExclusion) {
			FileExclusion exclusion = (FileExclusion)value;
			return exclusion.getIsAdvanced() ? 
					ELFunctions.getImageURL("configuration","small")
				: ELFunctions.getImageURL("file-folder","small");
		} else
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
					+ "; expected type: " + FileExclusion.class.getName());
	}

}

/*
 * Gives the localized message describing how a file exclusion came about: advanced ones get the
 * "defined" message and the rest the "selected" one. Messages are looked up through
 * ELFunctions.getMessage without an explicit locale, and null gives an empty string.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class FileExclusionTypeMessageConverter implements TypeConverter {

	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	public Object coerceToUi(Object value, Component component) {
		if (value == null) {
			return ("");
		}

		if (value instanceof FileExclusion) {
			FileExclusion exclusion = (FileExclusion) value;
			return exclusion.getIsAdvanced() ? ELFunctions.getMessage("Messages.UI.exclude-was-defined") : ELFunctions
					.getMessage("Messages.UI.exclude-was-selected");
		} else
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
					+ "; expected type: " + FileExclusion.class.getName());
	}

}

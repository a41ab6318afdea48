/*
 * Negates a Boolean in both binding directions, so a true bean property shows as false in the UI
 * and the reverse; null passes through unchanged.
 */
package com.dalralin.backup.server.web.converter;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class BooleanReverseConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object value, Component comp) {
		if (value == null) {
			return null;
		}
		return !((Boolean) value);
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if (value == null) {
			return null;
		}

		return !((Boolean) value);
	}

}

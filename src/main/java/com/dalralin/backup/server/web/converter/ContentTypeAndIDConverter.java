/*
 * Renders a device as its content type followed by its unique ID in parentheses. The text is built
 * from a localized message in the session's selected locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class ContentTypeAndIDConverter implements TypeConverter {

	/**
	 * Message key. The annotation gives the default pattern, in which {0} takes the content type
	 * and {1} the unique ID.
	 */
	@I18NMessage("{0} ({1})")
	public final static String CONTENT_TYPE_ID = "Labels.UI.content-type-id";

	public static String getString(Device val, Locale locale) {
		// A null device, or a device missing either part, shows as empty text rather than a
		// half-filled pattern.
		if (val == null || val.getContentType() == null
				|| val.getUniqueID() == null) {
			return "";
		}
		return ELFunctions.getLabelWithParams(locale, CONTENT_TYPE_ID,
				val.getContentType(), val.getUniqueID()).toString();
	}

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object object, Component comp) {
		// Null binds to empty text, and any type other than Device is rejected.
		if (object == null) {
			return "";
		}
		if (object instanceof Device) {
			Device o = (Device) object;
			return getString(o, SessionUtil.getSelectedLocale());
		}
		throw new IllegalArgumentException("object:" + object + " of type:"
				+ object.getClass().getName() + "; expected type: "
				+ Device.class.getName());
	}
}

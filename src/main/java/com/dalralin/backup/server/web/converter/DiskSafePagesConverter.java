/*
 * Formats the total page count of a disk safe and the size of those pages as one localized string.
 * It has the same shape as DiskSafeFreePagesConverter but covers all pages.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DiskSafePagesConverter implements TypeConverter {

	/**
	 * With the default pattern, the page count is {0} and the friendly byte size is {1}, so 40
	 * pages render as "40 (x)", with x from ByteSizeFormatter.
	 */
	public static final @I18NMessage("{0} ({1})")String DISK_SAFE_PAGES_BYTES = "Labels.UI.disk-safe-pages-bytes";
	
	public static String getString(DiskSafeSizeStats val, Locale locale) {
		String friendlyBytes = ByteSizeFormatter.getFriendlyString(
				val.getTotalPageBytes(),locale);
		return ELFunctions.getLabelWithParams(locale,DISK_SAFE_PAGES_BYTES ,val.getTotalPageCount(),friendlyBytes).toString();
	}

	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	public Object coerceToUi(Object object, Component comp) {
		if (object == null) {
			return "";
		}
		if (object instanceof DiskSafeSizeStats) {
			DiskSafeSizeStats o = (DiskSafeSizeStats) object;

			
			// The locale comes from the session only, and a null result is handed unchanged to
			// ByteSizeFormatter and the label lookup.
			return (getString(o, SessionUtil.getSelectedLocale()));

		} else
			throw new IllegalArgumentException("object:" + object + " of type:" + object.getClass().getName()
					+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}

}

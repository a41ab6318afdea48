/*
 * Formats a disk safe's block usage as one localized string: the bytes held by blocks in friendly
 * size form plus the block count, filled into the value-paren label.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DiskSafeDeltasConverter implements TypeConverter {


	public static String getString(DiskSafeSizeStats val, Locale locale) {
		String friendlyBytes = ByteSizeFormatter.getFriendlyString(
				val.getBlockBytesInDiskSafe(),locale);
		// The friendly byte string is the first parameter and the raw block count the second.
		// toString turns the label result into the returned String.
		return ELFunctions.getLabelWithParams(locale, "Labels.UI.value-paren",friendlyBytes,val.getBlocksInDiskSafe()).toString();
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
			// The locale comes only from the session, with no desktop fallback, so whatever
			// SessionUtil returns, null included, is passed on to the formatting.
			return (getString(o, SessionUtil.getSelectedLocale()));

		} else
			throw new IllegalArgumentException("object:" + object + " of type:" + object.getClass().getName()
					+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}

}

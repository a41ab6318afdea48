/*
 * Formats a volume's hard quota for display in the session locale. A DELTA_COUNT quota prints as a
 * locale-formatted number followed by the "deltas" label; every other quota type prints as a
 * friendly byte size. coerceToUi takes a Volume or a Controller.SelectableVolume and renders null
 * as an empty string.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.text.NumberFormat;
import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class VolumeHardQuotaConverter implements TypeConverter {

	public static final String getString(Volume volume, Locale locale) {
		// For example, a DELTA_COUNT volume with a hard quota of 1500 shows "1,500" plus the
		// deltas label in an English locale. Other types pass the same number to ByteSizeFormatter
		// as a byte count.
		if (volume.getVolumeQuotaType() == Volume.VolumeQuotaType.DELTA_COUNT) {
			return NumberFormat.getInstance(locale).format(volume.getHardQuota()) + " " + 
				ELFunctions.getLabel(locale, "Labels.UI.deltas");
		}
		return ByteSizeFormatter.getFriendlyString(volume.getHardQuota(),
				locale);
	}

	@Override
	public Object coerceToBean(Object value, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if (value == null) {
			return "";
		}

		if (value instanceof Volume) {
			return getString((Volume) value, SessionUtil.getSelectedLocale());
		} else if (value instanceof Controller.SelectableVolume) {
			return getString(((Controller.SelectableVolume) value).getVolume(),
					SessionUtil.getSelectedLocale());
		}
		// Any other type throws, naming the value and the two accepted types.
		throw new IllegalArgumentException("object" + ":" + value
				+ " of type:" + value.getClass().getName()
				+ "; expected type: " + Volume.class.getName() + " or "
				+ Controller.SelectableVolume.class.getName());

	}

}

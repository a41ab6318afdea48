/*
 * Maps a volume quota type to its localized label for data binding. Each of on-disk size, size of
 * deltas and delta count has its own label key, read in the session locale. Null yields a single
 * space, and any object that is not a quota type throws an IllegalArgumentException.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class VolumeQuotaTypeLabelConverter implements TypeConverter {

	public static String getString(Locale locale, Volume.VolumeQuotaType value) {
		switch (value) {
			case ON_DISK_SIZE:
				return ELFunctions.getLabel(locale, "Labels.UI.on-disk-size");
			case DELTA_SIZE:
				return ELFunctions.getLabel(locale, "Labels.UI.size-of-deltas-in-disk-safe");
			case DELTA_COUNT:
				return ELFunctions.getLabel(locale, "Labels.UI.delta-quota");
		}
		// Reached only by a constant that none of the cases names.
		return " ";
	}

	@Override
	public Object coerceToBean(Object value, Component comp) {
		
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		
		if(value == null ) {
			// This returns a single space, not the empty string the other volume converters return
			// for null.
			return " ";
		}
		
		if( value instanceof Volume.VolumeQuotaType) {
		return getString(SessionUtil.getSelectedLocale(),(Volume.VolumeQuotaType)value);
		
		}
		throw new IllegalArgumentException(
				"object" + ":" + value + " of type:"
						+ value.getClass().getName() + "; expected type: "
						+ Volume.VolumeQuotaType.class.getName());
	}

}

/*
 * Formats how much a vacuum processed: the total uncompressed bytes as a friendly size, then the
 * page count, filling the "{0} ({1})" pattern. coerceToUi supplies the session locale and
 * getString accepts any locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.VacuumStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class VacuumPagesVacuumedConverter implements TypeConverter {
	@I18NMessage("{0} ({1})")
	public static final String VACUUM_BYTES_PAGES_DELTAS_RECEIVED = "Labels.UI.vacuum-bytes-pages-deltas-received";
	public static String getString(VacuumStats val, Locale locale) {
		// The page count goes into the message unformatted as the second parameter; only the byte
		// total is made friendly.
		Long pagesVacuumed = val.getTotalPages();
		// Uses the uncompressed byte total from the stats.
		Long bytesVacuumed = val.getTotalUnCompressedBytes();

		String friendlyBytes = ByteSizeFormatter.getFriendlyString(bytesVacuumed,locale);
		return ELFunctions.getLabelWithParams(locale,VACUUM_BYTES_PAGES_DELTAS_RECEIVED, friendlyBytes, pagesVacuumed).toString();
	}
	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object object, Component comp) {
		if(object == null) {
			// Null shows as an empty string.
			return "";
		}
		if(object instanceof VacuumStats) {
			VacuumStats o = (VacuumStats)object;
			return getString(o, SessionUtil.getSelectedLocale());
		}
		throw new IllegalArgumentException("object:"+object+" of type:"+object.getClass().getName()+"; expected type: "+VacuumStats.class.getName());
	}

}

/*
 * Formats a vacuum's average throughput as one localized string that combines bytes per second and
 * pages per second. getString formats each rate with its own formatter and then fills the pattern
 * of the BYTES_PAGES key. coerceToUi supplies the session locale, while getString accepts any
 * locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.VacuumStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class VacuumAverageThroughputConverter implements TypeConverter {
	/**
	 * Pattern for this key: {0} takes the byte rate and {1} the page rate, in the order getString
	 * passes them.
	 */
	@I18NMessage("{0} ({1})")
	public static final String BYTES_PAGES = "Labels.UI.average-throughput-bytes-pages";

	public static String getString(VacuumStats vacuumStats, Locale locale) {
		String bytesPerSecond = ByteSizeFormatter.getFriendlyPerSecondString(vacuumStats.getTotalBytesPerSecond(), locale);
		String pagesPerSecond = PagesPerSecondConverter.getFriendlyPagesPerSecondString(vacuumStats.getTotalPagesPerSecond(), locale);

		// Both rates are formatted in the same locale as the label, so numbers and text agree.
		return ELFunctions.getLabelWithParams(locale,BYTES_PAGES, bytesPerSecond,pagesPerSecond).toString();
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
		// Only VacuumStats is accepted.
		throw new IllegalArgumentException("object:"+object+" of type:"+object.getClass().getName()+"; expected type: "+VacuumStats.class.getName());
	}

}

/*
 * Summarizes a volume cache entry's deltas as a friendly total size plus the delta count, using
 * the "Labels.UI.value-paren" key. coerceToUi supplies the session locale and getString accepts
 * any locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class VolumeCacheEntryDeltasConverter implements TypeConverter {
	public static String getString(VolumeCacheEntry val, Locale locale) {
		
		// Only the size is made friendly; the count is passed unformatted as the second message
		// parameter.
		String friendlyBytes = ByteSizeFormatter.getFriendlyString(val.getTotalDeltaSize(),locale);
		return ELFunctions.getLabelWithParams(locale,"Labels.UI.value-paren", friendlyBytes,val.getTotalDeltaCount()).toString();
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
		if(object instanceof VolumeCacheEntry) {
			VolumeCacheEntry o = (VolumeCacheEntry)object;
			return getString(o, SessionUtil.getSelectedLocale());
		}
		// Only VolumeCacheEntry is accepted.
		throw new IllegalArgumentException("object:"+object+" of type:"+object.getClass().getName()+"; expected type: "+VolumeCacheEntry.class.getName());
	}

}

/*
 * Formats a quota record's soft limit as text: the friendly size of the limit, followed in
 * parentheses by the bytes still left before it. A null value gives an empty string.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.dashboard.DiskQuotasPanel.QuotaInfo;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class SoftQuotaLimitConverter implements TypeConverter {

	private static final String FORMAT_STRING = "%s (%s)";

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if(value == null){
			return "";
		}
		if(value instanceof QuotaInfo){
			QuotaInfo info = (QuotaInfo)value;
			// For example, if ByteSizeFormatter yields "10 GB" for the limit and "2 GB" for the
			// remainder, the result is "10 GB (2 GB)".
			return String.format(
					FORMAT_STRING,
					ByteSizeFormatter.getFriendlyString(info.getSoftQuotaLimit()),
					ByteSizeFormatter.getFriendlyString(info.getBytesLeftTillSoftQuota())
					);

		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + QuotaInfo.class.getName());
		}
	}

}

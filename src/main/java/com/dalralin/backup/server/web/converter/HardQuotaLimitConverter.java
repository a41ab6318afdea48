/*
 * Read-only ZK converter that shows a quota entry's hard limit followed by the bytes still left
 * before that limit, both as friendly byte strings.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.dashboard.DiskQuotasPanel;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class HardQuotaLimitConverter implements TypeConverter {
	private static final String FORMAT_STRING = "%s (%s)";

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }


    public Object coerceToUi(Object value, Component comp) {
		if(value == null)
			return "";

		if(value instanceof DiskQuotasPanel.QuotaInfo) {
			DiskQuotasPanel.QuotaInfo info = (DiskQuotasPanel.QuotaInfo)value;

			// The first placeholder takes the limit and the second the bytes remaining, giving
			// "limit (remaining)"; no locale is passed to the formatter here.
			return String.format(FORMAT_STRING, ByteSizeFormatter.getFriendlyString(info.getHardQuotaLimit()),
					ByteSizeFormatter.getFriendlyString(info.getBytesLeftTillHardQuota()));

		} else
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ DiskQuotasPanel.QuotaInfo.class.getName());

	}
}

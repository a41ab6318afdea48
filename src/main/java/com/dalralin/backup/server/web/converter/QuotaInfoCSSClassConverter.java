/*
 * Read-only ZK converter that picks a CSS class for a quota entry, so rows over their hard or soft
 * quota can be styled differently.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.dashboard.DiskQuotasPanel;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class QuotaInfoCSSClassConverter implements TypeConverter {
	private static final String OVER_SOFT_CLASS = "r1-over-soft-quota";
	private static final String OVER_HARD_CLASS = "r1-over-hard-quota";
	private static final String DEFAULT_CLASS = "";

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }


    public Object coerceToUi(Object value, Component comp) {
		if(value == null)
			return "";

		if(value instanceof DiskQuotasPanel.QuotaInfo) {
			DiskQuotasPanel.QuotaInfo qInfo = (DiskQuotasPanel.QuotaInfo)value;
			// Hard is checked first, so an entry over both quotas gets only the hard class; an
			// entry within both gets the empty default class.
			if(qInfo.getOverHardQuota()) {
				return OVER_HARD_CLASS;
			} else if(qInfo.getOverSoftQuota()) {
				return OVER_SOFT_CLASS;
			} else {
				return DEFAULT_CLASS;
			}

		} else
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ DiskQuotasPanel.QuotaInfo.class.getName());

	}

}

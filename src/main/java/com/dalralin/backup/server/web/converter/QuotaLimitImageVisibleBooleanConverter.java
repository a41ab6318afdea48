/*
 * Decides whether the quota warning image is shown, returning true when the record is over either
 * quota limit; a null value yields an empty string rather than a Boolean.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.dashboard.DiskQuotasPanel.QuotaInfo;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class QuotaLimitImageVisibleBooleanConverter implements TypeConverter{

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if(value == null){
			return "";
		}
		// Input that is not a QuotaInfo is rejected with an IllegalArgumentException.
		if(value instanceof QuotaInfo){
			QuotaInfo qInfo = (QuotaInfo)value;
			//over hard quota OR over soft quota
			return (qInfo.getOverHardQuota()||qInfo.getOverSoftQuota());
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + QuotaInfo.class.getName());
		}
	}

}

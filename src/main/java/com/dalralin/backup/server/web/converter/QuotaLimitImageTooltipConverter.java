/*
 * Turns a quota record into tooltip text for the quota warning image in a one-way ZK data binding.
 * The hard quota is checked before the soft one, so a device over both gets the hard-quota
 * message. A null value, or a record with no limit reached, gives an empty string.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.dashboard.DiskQuotasPanel.QuotaInfo;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class QuotaLimitImageTooltipConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		// Only the UI direction is supported, so any value coming back from the UI maps to null.
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if(value == null){
			return "";
		}
		if(value instanceof QuotaInfo){
			QuotaInfo qInfo = (QuotaInfo)value;
			if(qInfo.getOverHardQuota()){
				return ELFunctions.getMessage("Messages.UI.device-is-below-hard-quota");
			}else if(qInfo.getOverSoftQuota()){
				return ELFunctions.getMessage("Messages.UI.device-is-below-soft-quota");
			}else{
				//no quota limit reached
				return "";
			}
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + QuotaInfo.class.getName());
		}
	}

}

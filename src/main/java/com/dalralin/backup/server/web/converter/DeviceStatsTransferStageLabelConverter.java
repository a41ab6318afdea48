/*
 * Names the kind of replica a device is taking (initial, change tracking or full block scan) as a
 * localized label for ZK binding. The locale comes from the user's session settings or from the
 * current desktop.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zkplus.databind.TypeConverter;

public class DeviceStatsTransferStageLabelConverter implements TypeConverter {

	/**
	 * The null check must come first because a switch on a null enum throws NullPointerException.
	 * CHECKSUM and any value without its own case share the full-block-scan label.
	 */
	public static String getLabel(DataProtectionPolicyDeviceStats devStat, Locale locale){
		if(devStat.getBackupType() == null){
			return ELFunctions.getLabel(locale, "Labels.UI.unknown-replica-type");
		}
		switch(devStat.getBackupType()){
		case SEED:
			return ELFunctions.getLabel(locale, "Labels.UI.initial-replica");
		case CHANGE_TRACKING:
			return ELFunctions.getLabel(locale, "Labels.UI.change-tracking");
		case CHECKSUM:
			return ELFunctions.getLabel(locale, "Labels.UI.full-block-scan");
		default:
			return ELFunctions.getLabel(locale, "Labels.UI.full-block-scan");
		}
	}
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	public Object coerceToUi(Object value, Component comp) {
		if (value == null) {
			return ("");
		}

		if (value instanceof DataProtectionPolicyDeviceStats) {

			// As in DeviceStatsStateLabelConverter, settings that exist but have a null selected
			// locale get no desktop fallback and lead to IllegalStateException.
			UserSessionSettings sessionSettings = SessionUtil.getUserSessionSettings();
			Locale locale;
			if(sessionSettings == null) {
				locale = (Locale)Executions.getCurrent().getDesktop().getAttribute("locale") ; 
			} else {
			 locale = sessionSettings.getSelectedLocale();
			}
			if(locale == null){
				throw new IllegalStateException("Could not determine locale");
			}
			DataProtectionPolicyDeviceStats devStat = (DataProtectionPolicyDeviceStats) value;
			return getLabel(devStat, locale);
		} else
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
					+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}

}

/*
 * Turns a device's replication statistics into localized tooltip text for ZK data binding.
 * coerceToUi resolves a locale for the current user and passes the stats to the static getLabel,
 * which other code can also call with its own locale. Converting back to the bean returns null.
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

public class DeviceStatsStateLabelConverter implements TypeConverter {

	/**
	 * A running device always gets the running text, whatever its state. Otherwise the state picks
	 * the label key, and states without a case here fall to the default key. A null state on a
	 * device that is not running throws NullPointerException from the switch.
	 */
	public static final String getLabel(DataProtectionPolicyDeviceStats devStat, Locale locale) {

		if (devStat.isRunning()) {
			return ELFunctions.getLabel(locale, "Labels.UI.device-button-tooltip-running");
		}
		
		switch (devStat.getState()) {
		case FINISHED:
			return ELFunctions.getLabel(locale, "Labels.UI.device-button-tooltip-finished");
		case ERROR:
			return ELFunctions.getLabel(locale, "Labels.UI.device-button-tooltip-error");
		case EXPECTED_AND_NOT_FOUND:
			return ELFunctions.getLabel(locale, "Labels.UI.device-button-tooltip-not-found");
		case DISABLED_IN_DISK_SAFE:
			return ELFunctions.getLabel(locale, "Labels.UI.device-button-tooltip-disabled");
		case NOT_MOUNTED:
			// Only this state takes a parameter: the device's last known path is filled into the
			// label.
			return ELFunctions.getLabelWithParams(locale, "Labels.UI.device-button-tooltip-not-mounted", devStat.getDevice().getLastDevicePath());
		default:
			return ELFunctions.getLabel(locale, "Labels.UI.device-button-tooltip-todo");
		}
		
	}
	
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	public Object coerceToUi(Object value, Component component) {
		if (value == null) {
			return ("");
		}

		if (value instanceof DataProtectionPolicyDeviceStats) {
			DataProtectionPolicyDeviceStats devStat = (DataProtectionPolicyDeviceStats) value;
			UserSessionSettings sessionSettings = SessionUtil.getUserSessionSettings();
			Locale locale;
			// Session settings win. The desktop's locale attribute is used only when there are no
			// settings, so settings whose selected locale is null end in the exception below
			// rather than in the fallback.
			if(sessionSettings == null) {
				locale = (Locale)Executions.getCurrent().getDesktop().getAttribute("locale") ; 
			} else {
			 locale = sessionSettings.getSelectedLocale();
			}
			if(locale == null){
				throw new IllegalStateException("Could not determine locale");
			}
			return getLabel(devStat, locale);
		} else
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
					+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());

	}

}

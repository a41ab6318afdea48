/*
 * Produces the localized stage word for a device's transfer: waiting, running, finished or error.
 * It uses the same branch order as the transfer icon converter, so icon and text agree.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceState;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DeviceStatsTransferStageConverter implements TypeConverter {

	/**
	 * Starts from the waiting label and overrides it with the first matching branch. For example,
	 * a completed count with state TRANSFER_ENDED still reads as running, and a count that has
	 * started but not completed reads as running whatever the state.
	 */
	public static String getLabel(Locale locale, DataProtectionPolicyDeviceStats devStat) {
		String label = ELFunctions.getLabel(locale, "Labels.UI.waiting");

		if (devStat.isHasPerfCountingStarted() && !devStat.isPerfCountingComplete())
			label = ELFunctions.getLabel(locale, "Labels.UI.running");
		else if (devStat.isPerfCountingComplete() && devStat.getState() == DataProtectionPolicyDeviceState.FINISHED)
			label = ELFunctions.getLabel(locale, "Labels.UI.finished");
		else if (devStat.isPerfCountingComplete() &&
				devStat.getState() == DataProtectionPolicyDeviceState.TRANSFER_ENDED)
			label = ELFunctions.getLabel(locale, "Labels.UI.running");
		else if (devStat.getState() == DataProtectionPolicyDeviceState.ERROR)
			label = ELFunctions.getLabel(locale, "Labels.UI.error");
		return label;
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
			// The bound component's desktop attribute is read whenever the session lookup yields
			// null. If neither source gives a locale, IllegalStateException is raised.
			Locale locale = SessionUtil.getSelectedLocale();
			if(locale == null)
				locale = (Locale)component.getDesktop().getAttribute("locale");
			
			if(locale == null)
				throw new IllegalStateException("Could not identify locale");

			return getLabel(locale, devStat);
		} else
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
					+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}

}

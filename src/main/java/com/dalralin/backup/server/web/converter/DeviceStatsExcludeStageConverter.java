/*
 * Labels the excludes stage of a device as waiting, running, finished or error. getLabel checks
 * the started and finished flags before the device state, so ERROR shows only when excludes have
 * not started. A device with no flags and no error stays waiting. coerceToUi gets the locale from
 * the session, falls back to the component's desktop attribute, and throws if neither gives one.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceState;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zkplus.databind.TypeConverter;

public class DeviceStatsExcludeStageConverter implements TypeConverter
{

	public static String getLabel(Locale locale, DataProtectionPolicyDeviceStats devStat)
	{
		// Waiting is the default left in place when none of the branches below match.
		String label = ELFunctions.getLabel(locale, "Labels.UI.waiting");
		// Example: started true and finished false gives running, while finished true gives
		// finished whatever the started flag or device state.
		if (devStat.isHasStartedExcludes() && !devStat.isHasFinishedExcludes())
		{
			label = ELFunctions.getLabel(locale, "Labels.UI.running");
		} else if (devStat.isHasFinishedExcludes())
		{
			label = ELFunctions.getLabel(locale, "Labels.UI.finished");
		} else if (devStat.getState() == DataProtectionPolicyDeviceState.ERROR)
		{
			label = ELFunctions.getLabel(locale, "Labels.UI.error");
		}
		return label;
	}

	public Object coerceToBean(Object val, Component comp)
	{
		return null;
	}

	public Object coerceToUi(Object value, Component comp)
	{
		if (value == null)
		{
			return "";
		}

		if (value instanceof DataProtectionPolicyDeviceStats)
		{
			DataProtectionPolicyDeviceStats devStat = (DataProtectionPolicyDeviceStats) value;
			Locale locale = SessionUtil.getSelectedLocale();
			if (locale == null)
			{
				// We are not in a standard ZUL page layout
				Desktop desktop = comp.getDesktop();
				locale = (Locale) desktop.getAttribute("locale");
			}

			if (locale == null)
			{
				throw new IllegalStateException("Could not identify locale");
			}
			return DeviceStatsExcludeStageConverter.getLabel(locale, devStat);
		}
		throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
				+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}
}

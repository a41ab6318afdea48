/*
 * Shows a device's progress as a percentage string, or an empty string while the stats report no
 * progress.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DPPProgressPercentConverter implements TypeConverter
{

	public static String getString(DataProtectionPolicyDeviceStats val, Locale locale)
	{
		// Checking availability first means a device without progress shows a blank cell rather
		// than whatever percent value it holds.
		if (val.isProgressAvailable())
		{
			// The value is multiplied before formatting, so a progress value of 0.375 is passed on
			// as 37.5.
			return PercentageConverter.getString(val.getProgressPercent() * 100);
		}
		return "";
	}

	public Object coerceToBean(Object val, Component comp)
	{
		return null;
	}

	public Object coerceToUi(Object object, Component comp)
	{
		if (object == null)
		{
			return "";
		}

		if (object instanceof DataProtectionPolicyDeviceStats)
		{
			DataProtectionPolicyDeviceStats o = (DataProtectionPolicyDeviceStats) object;
			return getString(o, SessionUtil.getSelectedLocale());
		}
		throw new IllegalArgumentException("object:" + object + " of type:" + object.getClass().getName()
				+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}
}

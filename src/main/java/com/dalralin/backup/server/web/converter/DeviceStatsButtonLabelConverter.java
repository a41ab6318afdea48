/*
 * Produces a device button's text: its primary mount point, or a localized "unknown" placeholder
 * when the device is not mounted, followed by its friendly size. coerceToUi must find a locale
 * before calling getLabel. It prefers the user's session settings and, when there are none, reads
 * a "locale" attribute from the current ZK desktop. If neither gives a locale it throws
 * IllegalStateException.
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

public class DeviceStatsButtonLabelConverter implements TypeConverter
{

	public static String getLabel(DataProtectionPolicyDeviceStats devStat, Locale locale)
	{
		// The size is formatted up front because both branches put it in the second slot of the
		// same label key.
		String deviceSize = ByteSizeFormatter
				.getFriendlyString(devStat.getDevice().getLastDeviceSize(), locale);
		// Only a mounted device has its mount point read from the last file-system properties.
		if (devStat.getDevice().isMounted())
		{
			return ELFunctions.getLabelWithParams(locale, "Labels.UI.device-button-description", devStat
					.getDevice().getLastFileSystemProperties().getPrimaryMountPoint(), deviceSize);
		}
		return ELFunctions.getLabelWithParams(locale, "Labels.UI.device-button-description", ELFunctions
				.getLabel(locale, "Labels.UI.device-button-device-mount-point-unknown"), deviceSize);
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

			// The desktop fallback below reaches the desktop through Executions.getCurrent(), so
			// it depends on running inside a ZK execution.
			UserSessionSettings sessionSettings = SessionUtil.getUserSessionSettings();
			Locale locale = null;
			if (sessionSettings == null)
			{
				// Not using standard sessions
				locale = (Locale) Executions.getCurrent().getDesktop().getAttribute("locale");
			} else
			{
				locale = sessionSettings.getSelectedLocale();
			}
			if (locale == null)
			{
				// Failing here keeps getLabel from ever formatting with a null locale.
				throw new IllegalStateException("Could not determine locale");
			}

			return getLabel(devStat, locale);
		}
		throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
				+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}
}

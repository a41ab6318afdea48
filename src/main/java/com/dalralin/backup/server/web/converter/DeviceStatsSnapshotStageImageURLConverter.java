/*
 * Chooses the small icon for the snapshot stage with the same order of checks as
 * DeviceStatsSnapshotStageConverter, so icon and label agree: process while running, check once
 * finished, error only before the snapshot starts with the device in ERROR, and an empty clipboard
 * otherwise.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceState;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DeviceStatsSnapshotStageImageURLConverter implements TypeConverter
{

	public static String getImageURL(DataProtectionPolicyDeviceStats devStat)
	{
		// Default kept when no snapshot flag is set and the device is not in ERROR.
		String image = "clipboard-empty";
		if (devStat.isHasStartedSnapshot() && !devStat.isHasFinishedSnapshot())
		{
			image = "process";
		} else if (devStat.isHasFinishedSnapshot())
		{
			image = "check";

		} else if (devStat.getState() == DataProtectionPolicyDeviceState.ERROR)
		{
			image = "error";
		}
		return ELFunctions.getImageURL(image, "small");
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
			return getImageURL(devStat);
		} else
		{
			// Values that are not device stats are rejected with their runtime class named.
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
					+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
		}
	}
}

/*
 * Maps a device's overall state to a medium-sized disk icon URL for ZK binding, and supplies the
 * base image that DeviceStatsDetailImageURLConverter refines. The running flag is checked before
 * the state, so a running device shows the process icon whatever its state value. Five states have
 * their own icons, and every other state falls through to the to-do icon.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DeviceStatsStateImageURLConverter implements TypeConverter
{
	/**
	 * Image names are combined with ICON_SIZE by ELFunctions.getImageURL; being protected, they
	 * are also visible to subclasses and other classes in this package.
	 */
	protected static final String DEVICE_IMAGE_TODO = "disk-todo";
	protected static final String DEVICE_IMAGE_NOT_MOUNTED = "disk-not-mounted";
	protected static final String DEVICE_IMAGE_ERROR = "disk-error";
	protected static final String DEVICE_IMAGE_PROCESS = "disk-process";
	protected static final String DEVICE_IMAGE_CHECK = "disk-check";
	protected static final String DEVICE_IMAGE_NOT_FOUND = "disk-not-found";
	protected static final String DEVICE_IMAGE_DISABLED = "disk-disabled";

	protected static final String ICON_SIZE = "medium";

	/**
	 * This function earmarks a Volume with an appropriate image
	 */
	public static String getStateImageURL(DataProtectionPolicyDeviceStats devStat)
	{
		// Checked before the switch: for example, a running device whose state is ERROR shows the
		// process icon, not the error icon.
		if (devStat.isRunning())
		{
			return ELFunctions.getImageURL(DEVICE_IMAGE_PROCESS, ICON_SIZE);
		}

		switch (devStat.getState())
		{
		case FINISHED:
			return ELFunctions.getImageURL(DEVICE_IMAGE_CHECK, ICON_SIZE);
		case ERROR:
			return ELFunctions.getImageURL(DEVICE_IMAGE_ERROR, ICON_SIZE);
		case EXPECTED_AND_NOT_FOUND:
			return ELFunctions.getImageURL(DEVICE_IMAGE_NOT_FOUND, ICON_SIZE);
		case DISABLED_IN_DISK_SAFE:
			return ELFunctions.getImageURL(DEVICE_IMAGE_DISABLED, ICON_SIZE);
		case NOT_MOUNTED:
			return ELFunctions.getImageURL(DEVICE_IMAGE_NOT_MOUNTED, ICON_SIZE);
		// Covers every state without its own case, including the excludes, snapshot and transfer
		// stages, so any enum value without a case shows the to-do icon.
		default:
			return ELFunctions.getImageURL(DEVICE_IMAGE_TODO, ICON_SIZE);
		}
	}

	public Object coerceToBean(Object val, Component comp)
	{
		return null;
	}

	public Object coerceToUi(Object value, Component comp)
	{
		// Null yields an empty URL string instead of an exception.
		if (value == null)
		{
			return "";
		}

		if (value instanceof DataProtectionPolicyDeviceStats)
		{
			DataProtectionPolicyDeviceStats devStat = (DataProtectionPolicyDeviceStats) value;
			return DeviceStatsStateImageURLConverter.getStateImageURL(devStat);
		} else
		{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
					+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
		}
	}
}

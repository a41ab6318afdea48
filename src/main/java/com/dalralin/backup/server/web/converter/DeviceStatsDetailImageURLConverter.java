/*
 * Picks the small icon for a device's detail view by refining the general state icon. getImageURL
 * starts from DeviceStatsStateImageURLConverter's medium state image and replaces it only for the
 * excludes, snapshot and transfer stages. During or just after a transfer, the backup type chooses
 * between the initial-replica, change-tracking and block-scan icons. Every other state keeps the
 * state image, whose size differs from the stage icons.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DeviceStatsDetailImageURLConverter implements TypeConverter
{

	public static final String DEVICE_IMAGE_CDP_REPLICA = "disk-cdp-replica";
	public static final String DEVICE_IMAGE_BLOCK_SCAN = "disk-block-scan";
	public static final String DEVICE_IMAGE_INITIAL_REPLICA = "disk-initial-replica";
	public static final String DEVICE_IMAGE_EXCLUDES = "disk-excludes";
	public static final String DEVICE_IMAGE_SNAPSHOT = "disk-snapshot";

	/**
	 * Applies only to the stage icons chosen here; the fallback from the state converter keeps
	 * that class's own size.
	 */
	public static final String ICON_SIZE = "small";

	public static String getImageURL(DataProtectionPolicyDeviceStats devStat)
	{
		// Computed first as the default, so states without a case below, and backup types without
		// a case in the inner switch, return it unchanged.
		String imageURL = DeviceStatsStateImageURLConverter.getStateImageURL(devStat);
		switch (devStat.getState())
		{
		case EXCLUDES:
			imageURL = ELFunctions.getImageURL(DEVICE_IMAGE_EXCLUDES, ICON_SIZE);
			break;
		case SNAPSHOT:
			imageURL = ELFunctions.getImageURL(DEVICE_IMAGE_SNAPSHOT, ICON_SIZE);
			break;
		case TRANSFER:
		case TRANSFER_ENDED:
			// Example: state TRANSFER_ENDED with backup type CHECKSUM yields the block-scan icon,
			// while an unlisted backup type leaves the state image in place.
			switch (devStat.getBackupType())
			{
			case SEED:
				imageURL = ELFunctions.getImageURL(DEVICE_IMAGE_INITIAL_REPLICA, ICON_SIZE);
				break;
			case CHANGE_TRACKING:
				imageURL = ELFunctions.getImageURL(DEVICE_IMAGE_CDP_REPLICA, ICON_SIZE);
				break;
			case CHECKSUM:
				imageURL = ELFunctions.getImageURL(DEVICE_IMAGE_BLOCK_SCAN, ICON_SIZE);
				break;
			}
			break;
		}
		return imageURL;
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
			return DeviceStatsDetailImageURLConverter.getImageURL(devStat);
		}
		throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
				+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}
}

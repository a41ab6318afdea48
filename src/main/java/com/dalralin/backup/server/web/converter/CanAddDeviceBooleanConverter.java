/*
 * Tells the UI whether a live device may be added to a disk safe. The device needs at least one
 * mount point in its last file-system properties, must not already be stored in the disk safe, and
 * must have file-system content.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.disksafe.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CanAddDeviceBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if (value instanceof Controller.LiveDevice) {
			Controller.LiveDevice device = ((Controller.LiveDevice) value);
			// Missing properties, a null mount-point list or an empty list each lead straight to
			// false.
			if (device.getLastFileSystemProperties() != null && device.getLastFileSystemProperties().getMountPoints() != null 
					&& !device.getLastFileSystemProperties().getMountPoints().isEmpty() ) {
				
				if (!device.isStoredInDiskSafe() && device.isFileSystemContentType()) {
					return true;
				}
				return false;
				
			
			} else {
				return false;
			}
		} else {
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: " + Controller.LiveDevice.class.getName());
		}
	}
}

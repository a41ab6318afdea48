package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.disksafe.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CanAddDeviceBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object arg0, Component arg1) {
		return null;
	}

	@Override
	public Object coerceToUi(Object arg0, Component arg1) {
		if (arg0 instanceof Controller.LiveDevice) {
			Controller.LiveDevice device = ((Controller.LiveDevice) arg0);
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
			throw new IllegalArgumentException("object:" + arg0
					+ " of type:" + arg0.getClass().getName()
					+ "; expected type: " + Controller.LiveDevice.class.getName());
		}
	}
}

package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.disksafe.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class BackupAllDevicesBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object arg0, Component arg1) {
		return null;
	}

	@Override
	public Object coerceToUi(Object arg0, Component arg1) {
		if (arg0 instanceof Controller.SelectableDiskSafeCacheEntry) {
			Controller.SelectableDiskSafeCacheEntry data = (Controller.SelectableDiskSafeCacheEntry) arg0;
			return data.getOpen() && data.getLoaded()
					&& !data.hasLoadException() && data.getBackupAllDevices();
		} else {
			throw new IllegalArgumentException("object:" + arg0
					+ " of type:" + arg0.getClass().getName()
					+ "; expected type: "
					+ Controller.SelectableDiskSafeCacheEntry.class.getName());
		}
	}
}

/*
 * Decides whether a disk safe cache entry's backup-all-devices flag shows as set in the UI. The
 * flag only counts when the entry is open, loaded and has no load exception.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.disksafe.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class BackupAllDevicesBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		// Only the bean-to-UI direction is supported, so any UI value maps back to null.
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if (value instanceof Controller.SelectableDiskSafeCacheEntry) {
			Controller.SelectableDiskSafeCacheEntry data = (Controller.SelectableDiskSafeCacheEntry) value;
			// An entry that is still closed, unloaded or failed reads false, whatever its stored
			// flag.
			return data.getOpen() && data.getLoaded()
					&& !data.hasLoadException() && data.getBackupAllDevices();
		} else {
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ Controller.SelectableDiskSafeCacheEntry.class.getName());
		}
	}
}

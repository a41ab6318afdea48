/*
 * Read-only ZK converter that is true for a disk safe cache entry that is open, loaded and has no
 * load exception; among open, loaded entries it is the opposite of the load-failed check.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.disksafe.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class LoadedDiskSafeBooleanConverter implements TypeConverter {

	public Object coerceToBean(Object val, Component comp) {
		return null;  //read-only
	}


	public Object coerceToUi(Object value, Component comp) {
		// A null entry counts as not loaded.
		if(value == null)
			return false;
		
		if(value instanceof Controller.SelectableDiskSafeCacheEntry) {
			Controller.SelectableDiskSafeCacheEntry row = (Controller.SelectableDiskSafeCacheEntry)value;
            return row.getOpen() && row.getLoaded() && !row.hasLoadException();
		} else
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ Controller.SelectableDiskSafeCacheEntry.class.getName());

	}
}

/*
 * Reports, as a Boolean, whether a disk-safe row counts as using compression, for one-way ZK
 * binding.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.web.disksafe.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class UsingCompressionBooleanConverter implements TypeConverter {
	@Override
	public Object coerceToBean(Object value, Component component) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component component) {
		if(value == null) {
			// A missing row counts as false, never null.
			return false;
		}
		if(value instanceof Controller.SelectableDiskSafeCacheEntry) {
			Controller.SelectableDiskSafeCacheEntry data = (Controller.SelectableDiskSafeCacheEntry)value;
			// All four must hold: open, loaded, no load exception, and a compression type other
			// than NONE. The checks short-circuit, so the compression type is read only for a row
			// that is open, loaded and free of load errors. A null compression type also passes
			// the last test, since null is not NONE.
			return data.getOpen() && data.getLoaded() && !data.hasLoadException() && data.getCompressionType() != CompressionType.NONE ? true : false;
		}
		throw new IllegalArgumentException("object:"+value+" of type:"+value.getClass().getName()+"; expected type: "+Controller.SelectableDiskSafeCacheEntry.class.getName());
	}

}

/*
 * Read-only ZK converter that picks a small error, warning or info icon URL for a logging Level.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.ELFunctions;

import java.util.logging.Level;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class LevelImageURLConverter implements TypeConverter {

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }


    public Object coerceToUi(Object value, Component comp) {
		if(value == null)
			return "";

		if(value instanceof Level) {
			// Comparison is by reference, so only the SEVERE and WARNING constants themselves
			// match; every other Level, FINE or a custom one alike, gets the info icon.
			if(value == Level.SEVERE) {
				return ELFunctions.getImageURL("error", "small");
			} else if(value == Level.WARNING) {
				return ELFunctions.getImageURL("warning", "small");
			} else {
				return ELFunctions.getImageURL("info", "small");
			}
			
		} else
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ Level.class.getName());

	}
}

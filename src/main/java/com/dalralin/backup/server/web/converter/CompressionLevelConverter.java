/*
 * Turns a compression level number into a localized label for display: 1 maps to low, 3 to medium
 * and 5 to high.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CompressionLevelConverter implements TypeConverter {

	public static String getString(Integer compLevel){
		switch(compLevel){
		case 1:
			return ELFunctions.getLabel("Labels.UI.low");
		case 3:
			return ELFunctions.getLabel("Labels.UI.medium");
		case 5:
			return ELFunctions.getLabel("Labels.UI.high");
		}
		// Any other level, for example 0 or 2, yields an empty string instead of a label.
		return "";
	}
	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		// A null level shows as empty text. It is handled here because the switch in getString
		// unboxes its argument.
		if(value == null){
			return "";
		}
		if(value instanceof Integer){
			return getString((Integer)value);
		}
		
		throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
				+ "; expected type: " + Integer.class.getName());
	}

}

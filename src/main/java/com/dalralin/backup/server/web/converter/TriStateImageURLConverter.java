/*
 * Chooses the checkbox icon for a file-browser selection state (full, partial or none), each
 * mapped to a small image URL for one-way ZK binding.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.filebrowser.selection.TriState;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class TriStateImageURLConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object value, Component component) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component component) {
		if (value == null) {
			return "";
		}
		if (value instanceof TriState) {
			// FULL and PARTIAL both use a checked box, told apart by light versus dark; any other
			// constant gives an empty URL, as null does.
			switch((TriState)value){
				case FULL:
					return ELFunctions.getImageURL("checkbox-checked-light", "small");
				case PARTIAL:
					return ELFunctions.getImageURL("checkbox-checked-dark", "small");
				case NONE:
					return ELFunctions.getImageURL("checkbox-unchecked", "small");
				default:
					return "";
			}
		}
		throw new IllegalArgumentException("object:"+value+" of type:"+value.getClass().getName()+"; expected type: "+TriState.class.getName());
	}

}

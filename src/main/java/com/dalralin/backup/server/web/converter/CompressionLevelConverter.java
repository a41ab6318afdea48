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
		return "";
	}
	@Override
	public Object coerceToBean(Object arg0, Component arg1) {
		return null;
	}

	@Override
	public Object coerceToUi(Object arg0, Component arg1) {
		if(arg0 == null){
			return "";
		}
		if(arg0 instanceof Integer){
			return getString((Integer)arg0);
		}
		
		throw new IllegalArgumentException("object:" + arg0 + " of type:" + arg0.getClass().getName()
				+ "; expected type: " + Integer.class.getName());
	}

}

package com.dalralin.backup.server.web.converter;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class BooleanReverseConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object arg0, Component arg1) {
		if (arg0 == null) {
			return null;
		}
		return !((Boolean) arg0);
	}

	@Override
	public Object coerceToUi(Object arg0, Component arg1) {
		if (arg0 == null) {
			return null;
		}

		return !((Boolean) arg0);
	}

}

package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.recoverypoints.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CanBrowseBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object arg0, Component arg1) {
		return null;
	}

	@Override
	public Object coerceToUi(Object arg0, Component arg1) {
		if (arg0 instanceof Controller.RecoveryPointInfo) {
			Controller.RecoveryPointInfo rpi = (Controller.RecoveryPointInfo) arg0;
			return rpi.getRecoveryPoint().isAnyMemberComplete();
		} else {
			throw new IllegalArgumentException("object:" + arg0
					+ " of type:" + arg0.getClass().getName()
					+ "; expected type: "
					+ Controller.RecoveryPointInfo.class.getName());
		}
	}

}

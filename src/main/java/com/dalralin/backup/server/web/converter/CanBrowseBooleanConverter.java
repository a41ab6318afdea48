/*
 * Enables browsing of a recovery point when any member of it is complete. The flag is read through
 * the RecoveryPointInfo wrapper's recovery point.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.recoverypoints.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CanBrowseBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		// The bean direction is not supported and always yields null.
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if (value instanceof Controller.RecoveryPointInfo) {
			Controller.RecoveryPointInfo rpi = (Controller.RecoveryPointInfo) value;
			return rpi.getRecoveryPoint().isAnyMemberComplete();
		} else {
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ Controller.RecoveryPointInfo.class.getName());
		}
	}

}

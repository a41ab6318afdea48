/*
 * Decides whether a recovery point row may be locked. The answer is true only when at least one
 * member is complete and the point's state is AVAILABLE, with both checks reading the
 * RecoveryPoint held by the RecoveryPointInfo.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.web.recoverypoints.Controller.RecoveryPointInfo;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class RecoveryPointIsLockableBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if(value instanceof RecoveryPointInfo){
			RecoveryPointInfo rpi = (RecoveryPointInfo)value;
			// The completeness check runs first, so an AVAILABLE point with no complete member
			// still yields false.
			if(!rpi.getRecoveryPoint().isAnyMemberComplete()){
				//No members with completed state... don't allow ability to lock
				return false;
			}
			RecoveryPointState state = rpi.getRecoveryPoint().getState();
			return (state == RecoveryPointState.AVAILABLE);
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + RecoveryPointInfo.class.getName());
		}
	}
}

/*
 * Maps a recovery point state to a Boolean that is true only for AVAILABLE, for one-way ZK
 * binding; the reverse conversion always returns null.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class RecoveryPointIsAvailableBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		// Any value that is not a RecoveryPointState is rejected with an IllegalArgumentException
		// naming the expected type.
		if(value instanceof RecoveryPointState){
			RecoveryPointState state = (RecoveryPointState)value;
			return (state==RecoveryPointState.AVAILABLE);
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + RecoveryPointState.class.getName());
		}
	}
}

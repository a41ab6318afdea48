/*
 * Produces the localized text of a task alert by resolving its alert key with its stored message
 * parameters; null stays null.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.web.ELFunctions;

import java.io.Serializable;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class TaskAlertMsgStringConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if(value==null){
			return null;
		}
		if(value instanceof TaskAlert){
			TaskAlert alert = (TaskAlert)value;
			
			// Parameters are handed over as a Serializable array in list order; no locale is
			// passed here, unlike the running-status converter, so locale choice rests with
			// ELFunctions.
			return ELFunctions.getMessageWithParams(alert.getAlertKey(),alert.getMessageParameters().toArray(new Serializable[]{}));
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + TaskAlert.class.getName());

		}
	}

}

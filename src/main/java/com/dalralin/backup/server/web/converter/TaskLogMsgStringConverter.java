/*
 * Renders a task log entry as its localized text for one-way ZK binding, by passing the entry's
 * message key and stored parameters to ELFunctions.getMessageWithParams.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.web.ELFunctions;

import java.io.Serializable;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class TaskLogMsgStringConverter implements TypeConverter {

	public Object coerceToBean(Object value, Component component) {
		return null;
	}

	public Object coerceToUi(Object value, Component component) {
		if(value == null) {
			return null;
		}
		if(value instanceof TaskLogMessage) {
			TaskLogMessage msg = (TaskLogMessage)value;
			// The parameter list becomes a Serializable array for the varargs call; an empty list
			// gives an empty array.
			return ELFunctions.getMessageWithParams(msg.getMessageKey(), msg.getMessageParameters().toArray(new Serializable[] {}));
		}
		throw new IllegalArgumentException("object:"+value+" of type:"+value.getClass().getName()+"; expected type: "+TaskLogMessage.class.getName());
	}

}

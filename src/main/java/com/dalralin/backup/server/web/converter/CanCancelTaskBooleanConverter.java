/*
 * Reports whether a task can still be cancelled: true for the QUEUED and RUNNING states and false
 * for every other TaskState.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskState;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CanCancelTaskBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if (value instanceof TaskState) {
			TaskState state = (TaskState) value;
			return state == TaskState.QUEUED || state == TaskState.RUNNING;
		} else {
			// Values that are not a TaskState are rejected with an exception naming the expected
			// type.
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: " + TaskState.class.getName());
		}
	}

}

package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskState;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CanCancelTaskBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object arg0, Component arg1) {
		return null;
	}

	@Override
	public Object coerceToUi(Object arg0, Component arg1) {
		if (arg0 instanceof TaskState) {
			TaskState state = (TaskState) arg0;
			return state == TaskState.QUEUED || state == TaskState.RUNNING;
		} else {
			throw new IllegalArgumentException("object:" + arg0
					+ " of type:" + arg0.getClass().getName()
					+ "; expected type: " + TaskState.class.getName());
		}
	}

}

/*
 * Picks the small icon URL for a task state, for one-way ZK binding. getImageURL holds the choice
 * of icon for each state, and coerceToUi guards the value and then calls it.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class TaskStateImageURLConverter implements TypeConverter {

	/**
	 * value must not be null, because switching on a null enum throws NullPointerException;
	 * coerceToUi checks for null first. A state with no case falls through to the empty string.
	 */
	public static String getImageURL(TaskState value) {
		switch (value) {
		case RUNNING:
			return ELFunctions.getImageURL("process","small");
		case CANCELLED:
			return ELFunctions.getImageURL("cancel","small");
		case QUEUED:
			return ELFunctions.getImageURL("queued","small");
		case ERROR:
			return ELFunctions.getImageURL("error","small");
		case FINISHED:
			return ELFunctions.getImageURL("check","small");
		case DUPLICATE:
			return ELFunctions.getImageURL("duplicate","small");
		}
		return "";
	}

	@Override
	public Object coerceToBean(Object value, Component component) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component component) {
		if (value == null) {
			// Null gives an empty string, matching the fallback in getImageURL.
			return "";
		}
		if(value instanceof TaskState) {
			return getImageURL((TaskState)value);
		}
		throw new IllegalArgumentException("object:"+value+" of type:"+value.getClass().getName()+"; expected type: "+TaskState.class.getName());
	}

}

/*
 * Converts a TaskState to its localized label. A static table holds one message key per state.
 * convert looks up the key and resolves it through ELFunctions.getLabel in the given locale.
 * coerceToUi supplies the session's selected locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class TaskStateConverter implements TypeConverter {
	/**
	 * Has entries for six states; a state without an entry here passes a null key to getLabel.
	 */
	private static Map<TaskState,String> stateMap = new HashMap<TaskState,String>();
	static {
		stateMap.put(TaskState.CANCELLED,"Labels.UI.cancelled");
		stateMap.put(TaskState.ERROR,"Labels.UI.error");
		stateMap.put(TaskState.FINISHED,"Labels.UI.finished");
		stateMap.put(TaskState.QUEUED,"Labels.UI.queued");
		stateMap.put(TaskState.RUNNING, "Labels.UI.running");
		stateMap.put(TaskState.DUPLICATE, "Labels.UI.duplicate");
	}
	/**
	 * Takes the locale explicitly, unlike coerceToUi, which reads it from the session.
	 */
	public static String convert(TaskState state, Locale locale) {
		return ELFunctions.getLabel(locale, stateMap.get(state));
	}
	@Override
	public Object coerceToBean(Object value, Component component) {
		return null;
	}
	@Override
	public Object coerceToUi(Object value, Component component) {
		// Null maps to null, not to a label.
		if(value == null) {
			return null;
		}
		// Anything other than a TaskState is rejected with IllegalArgumentException.
		if(value instanceof TaskState) {
			TaskState state = (TaskState) value;
			return convert(state, SessionUtil.getSelectedLocale());
		}
		throw new IllegalArgumentException("object:"+value+" of type:"+value.getClass().getName()+"; expected type: "+TaskState.class.getName());
	}

}

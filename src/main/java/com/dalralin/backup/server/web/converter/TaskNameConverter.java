/*
 * Yields the name of the task instance behind a task execution, for one-way ZK binding. It accepts
 * either a task-history row wrapper or a bare TaskExecutionContext and unwraps either one to the
 * context. It then reads the TaskInstance stored under the "taskInstanceDetails" context-data key.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.backup.server.web.taskhistory.Controller;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class TaskNameConverter implements TypeConverter {

	public Object coerceToBean(Object value, Component component) {
		return null;
	}

	public Object coerceToUi(Object value, Component component) {
		if(value == null) {
			// A null value shows the localized unknown label. A wrapper holding no context, or a
			// context without task details, shows null instead.
			return ELFunctions.getLabel(SessionUtil.getSelectedLocale(), "Labels.UI.stat-field-unknown");
		}
		TaskExecutionContext c = null;
		if(value instanceof Controller.SelectableTaskExecutionContext) {
			c = ((Controller.SelectableTaskExecutionContext)value).getTaskExecutionContext();
		} else if (value instanceof TaskExecutionContext) {
			c = (TaskExecutionContext)value;
		} else {
			throw new IllegalArgumentException("object:"+value+" of type:"+value.getClass().getName()+"; expected type: "+Controller.SelectableTaskExecutionContext.class.getName());
		}
		if(c == null) {
			return null;
		}
		// The stored data is cast to TaskInstance, so any other type under this key throws
		// ClassCastException.
		TaskInstance task = (TaskInstance)c.getContextData("taskInstanceDetails");
		if(task == null) {
			return null;
		}
		return task.getName();
	}

}

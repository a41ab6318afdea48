/*
 * Shows the detailed status line of a running task, for one-way ZK binding. getString resolves the
 * context's status key with its parameters in a locale. It returns an empty string when the task
 * is not running or has no key. coerceToUi supplies the session locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.Serializable;
import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class VerboseRunningStatusStringConverter implements TypeConverter {
	public static String getString(TaskExecutionContext ctx, Locale locale) {
		// Both tests are needed: a key left on a task that is no longer running is not shown, and
		// a running task with no key shows nothing.
		if (ctx.getVerboseRunningStatusKey() != null && ctx.isRunning()) {
			return ELFunctions.getMessageWithParams(
					locale,
					ctx.getVerboseRunningStatusKey(),
					ctx.getVerboseRunningStatusParameters().toArray(
							new Serializable[] {}));
		}
		return "";
	}

	@Override
	public Object coerceToBean(Object value, Component component) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component component) {
		if(value == null) {
			// Null yields null, yet a context that is not running yields an empty string.
			return null;
		}
		if(value instanceof TaskExecutionContext) {
			TaskExecutionContext ctx = (TaskExecutionContext)value;
			return getString(ctx,SessionUtil.getSelectedLocale());
		}
		throw new IllegalArgumentException("object:"+value+" of type:"+value.getClass().getName()+"; expected type: "+TaskExecutionContext.class.getName());
	}

}

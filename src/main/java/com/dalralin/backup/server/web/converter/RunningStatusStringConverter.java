/*
 * Builds the localized running-status text of a task execution from the status key and parameters
 * the context carries. coerceToUi resolves it in the session's selected locale. The static
 * getRunningStatusString lets other code produce the same text for a chosen locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.Serializable;
import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class RunningStatusStringConverter implements TypeConverter {
	public static String getRunningStatusString(TaskExecutionContext ctx, Locale locale){
		// Parameters go over as a Serializable array in list order; ctx must not be null here, as
		// the null check lives only in coerceToUi.
		return ELFunctions.getMessageWithParams(locale, ctx.getRunningStatusKey(),ctx.getRunningStatusParameters().toArray(new Serializable[]{}));
	}

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}
	@Override
	public Object coerceToUi(Object value, Component comp) {
		if(value==null){
			return null;
		}
		if(value instanceof TaskExecutionContext){
			TaskExecutionContext ctx = (TaskExecutionContext)value;
			return getRunningStatusString(ctx, SessionUtil.getSelectedLocale());
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + TaskExecutionContext.class.getName());

		}
	}

}

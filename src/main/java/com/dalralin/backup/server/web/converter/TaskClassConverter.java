/*
 * Turns a Task subclass into its localized display label for one-way ZK data binding. A static
 * table maps each known task class to a message key. getString resolves that key in a given
 * locale, or by default in the session's selected locale. coerceToUi checks the bound value and
 * then hands it to getString.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mazz.i18n.Msg;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class TaskClassConverter implements TypeConverter {
	/**
	 * Keys match by exact Class equality, so a subclass of a listed task has no entry and the
	 * lookup yields a null key.
	 */
	final static Map<Class<? extends Task>, String> classMap = new HashMap<Class<? extends Task>, String>();
	static {
		classMap.put(DataProtectionPolicyTask.class,
				"Labels.UI.data-protection-policy");
		classMap.put(FileRestoreTask.class, "Labels.UI.restore-files");
		classMap.put(MergeRecoveryPointsTask.class,
				"Labels.UI.merge-recovery-points");
		classMap.put(VacuumTask.class, "Labels.UI.vacuum");
	}

	/**
	 * Reads the locale from the current session, so it needs a request with a session.
	 */
	public static String getString(Class<? extends Task> c) {
		return getString(c, SessionUtil.getSelectedLocale());
	}

	public static String getString(Class<? extends Task> c, Locale locale) {
		return Msg.createMsg(locale, classMap.get(c)).toString();
	}

	@SuppressWarnings("unchecked")
	public Object coerceToBean(Object value, Component component) {
		// Conversion runs one way only: edits in the UI are never written back to the bean.
		return null;
	}

	@SuppressWarnings("unchecked")
	public Object coerceToUi(Object value, Component component) {
		if (value == null) {
			return null;
		}
		// The value must be a Class object for Task or a subtype, not a Task instance;
		// VacuumTask.class passes, while a VacuumTask object reaches the exception.
		if (value instanceof Class<?>
				&& Task.class.isAssignableFrom((Class<?>) value)) {
			Class<? extends Task> c = (Class<? extends Task>) value;
			return getString(c);
		}
		throw new IllegalArgumentException("object:" + value + " of type:"
				+ value.getClass().getName() + "; expected type: "
				+ Task.class.getName());
	}
}

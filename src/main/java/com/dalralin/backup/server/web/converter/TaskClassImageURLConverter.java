/*
 * Maps a Task subclass to the URL of its small icon for one-way ZK binding. The four URLs are
 * built once, when the class loads, and kept in a static table. getImageURL is a plain lookup, and
 * coerceToUi checks the bound value before calling it.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;
import com.dalralin.backup.server.web.ELFunctions;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class TaskClassImageURLConverter implements TypeConverter {
	/**
	 * Each URL is computed once in the static block and reused for every later call.
	 */
	final static Map<Class<? extends Task>, String> classMap = new HashMap<Class<? extends Task>, String>();
	static {
		classMap.put(DataProtectionPolicyTask.class,
				ELFunctions.getImageURL("data-protection-policy", "small"));
		classMap.put(FileRestoreTask.class,
				ELFunctions.getImageURL("restore", "small"));
		classMap.put(MergeRecoveryPointsTask.class,
				ELFunctions.getImageURL("recovery-points", "small"));
		classMap.put(VacuumTask.class,
				ELFunctions.getImageURL("vacuum", "small"));
	}

	public static String getImageURL(Class<? extends Task> c) {
		// Returns null for any class without an exact entry, including subclasses of the listed
		// tasks.
		return classMap.get(c);
	}

	@SuppressWarnings("unchecked")
	public Object coerceToBean(Object value, Component component) {
		return null;
	}

	@SuppressWarnings("unchecked")
	public Object coerceToUi(Object value, Component component) {
		if(value == null) {
			// Null maps to null here, whereas the state icon converters return an empty string.
			return null;
		}
		// Only Class objects for Task or its subtypes are accepted; a Task instance is rejected.
		if (value instanceof Class<?>
				&& Task.class.isAssignableFrom((Class<?>) value)) {
			Class<? extends Task> c = (Class<? extends Task>) value;
			return getImageURL(c);
		}
		throw new IllegalArgumentException("object:"+value+" of type:"+value.getClass().getName()+"; expected type: "+Task.class.getName());
	}
}

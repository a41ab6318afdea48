/*
 * Translates a backup type into a localized label by looking up its label key in a fixed table and
 * resolving it in a given locale. Data binding calls coerceToUi, which uses the locale selected in
 * the current session. Other callers can pass any locale to the static getString.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class RecoveryPointTypeConverter implements TypeConverter {
	/**
	 * Three backup types map to label keys; the table is filled once at class load and not changed
	 * elsewhere in this class.
	 */
	private static Map<BackupType, String> stateMap = new HashMap<BackupType, String>();

	static{
		stateMap.put(BackupType.CHANGE_TRACKING, "Labels.UI.change-tracking");
		stateMap.put(BackupType.CHECKSUM, "Labels.UI.full-block-scan");
		stateMap.put(BackupType.SEED, "Labels.UI.initial-replica");
	}

	public static String getString(BackupType state, Locale locale){
		return ELFunctions.getLabel(locale, stateMap.get(state));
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
		if(value instanceof BackupType){
			BackupType state = (BackupType)value;
			return getString(state, SessionUtil.getSelectedLocale());
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + BackupType.class.getName());

		}
	}

}

/*
 * Turns a recovery point state into a localized label: a static table gives the label key, and
 * ELFunctions resolves it. The static getString lets other code reuse the same mapping outside
 * data binding. coerceToUi delegates to getString after its null and type checks.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.web.ELFunctions;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class RecoveryPointStateConverter implements TypeConverter {
	/**
	 * Package-visible and filled once at class load with label keys for seven states.
	 */
	final static Map<RecoveryPointState, String> stateMap = new HashMap<RecoveryPointState, String>();

	static {
		stateMap.put(RecoveryPointState.AVAILABLE, "Labels.UI.available");
		stateMap.put(RecoveryPointState.BACKINGUP, "Labels.UI.backing-up");
		stateMap.put(RecoveryPointState.BACKUP_INTERRUPTED, "Labels.UI.backup-interrupted");
		stateMap.put(RecoveryPointState.DELETE_INTERRUPTED, "Labels.UI.delete-interrupted");
		stateMap.put(RecoveryPointState.DELETED, "Labels.UI.deleted");
		stateMap.put(RecoveryPointState.DELETING, "Labels.UI.deleting");
		stateMap.put(RecoveryPointState.LOCKED, "Labels.UI.locked");
	}

	/**
	 * Takes no locale argument, so the choice of locale is left to ELFunctions.getLabel; a state
	 * not in the table passes a null key.
	 */
	public static String getString(RecoveryPointState state){
		return ELFunctions.getLabel(stateMap.get(state));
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
		if(value instanceof RecoveryPointState){
			RecoveryPointState state = (RecoveryPointState)value;
			return getString(state);
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + RecoveryPointState.class.getName());

		}
	}

}

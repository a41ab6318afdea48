/*
 * Translates a recovery point member's state into a localized label, using a fixed table of label
 * keys, with ELFunctions doing the lookup. Null stays null, so the bound component shows nothing.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.web.ELFunctions;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class RecoveryPointMemberStateConverter implements TypeConverter {
	/**
	 * Filled once in the static initializer, mapping six member states to keys under Labels.UI.
	 */
	private static Map<MemberState, String> stateMap = new HashMap<MemberState, String>();

	static{
		stateMap.put(MemberState.ERROR, "Labels.UI.error");
		stateMap.put(MemberState.COMPLETE, "Labels.UI.finished");
		stateMap.put(MemberState.INCOMPLETE, "Labels.UI.incomplete");
		stateMap.put(MemberState.DELETING, "Labels.UI.deleting");
		stateMap.put(MemberState.DELETED, "Labels.UI.deleted");
		stateMap.put(MemberState.REMOVED, "Labels.UI.removed");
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
		if(value instanceof MemberState){
			MemberState state = (MemberState)value;
			// A state missing from the table gives a null key from the map, which is passed to
			// getLabel unchanged.
			return ELFunctions.getLabel(stateMap.get(state));
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + MemberState.class.getName());

		}
	}

}

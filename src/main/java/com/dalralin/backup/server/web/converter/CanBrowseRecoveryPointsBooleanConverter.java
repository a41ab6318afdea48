/*
 * Maps a bound value to whether it grants the BROWSE agent permission. The check is delegated to
 * GrantedAgentPermissionBooleanConverter.hasPermission, and the reverse direction returns null.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.GrantedAgentPermission;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CanBrowseRecoveryPointsBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		return GrantedAgentPermissionBooleanConverter.hasPermission(value,
				GrantedAgentPermission.BROWSE);
	}

}

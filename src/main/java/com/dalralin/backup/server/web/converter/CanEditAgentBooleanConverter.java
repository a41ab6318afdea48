package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.GrantedAgentPermission;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class CanEditAgentBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object arg0, Component arg1) {
		return null;
	}

	@Override
	public Object coerceToUi(Object arg0, Component arg1) {
		return GrantedAgentPermissionBooleanConverter.hasPermission(arg0,
				GrantedAgentPermission.AGENT);
	}

}

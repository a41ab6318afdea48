/*
 * Shared helper for the permission converters: it takes the granted permission set from a user or
 * group agent permission and tests it for one permission.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.UserAgentPermission;

import java.util.Set;

public abstract class GrantedAgentPermissionBooleanConverter  {


    /**
     * Returns false for null; FULL in the set satisfies a check for any permission, so a set
     * holding only FULL passes every call, while any other set must contain the requested
     * permission itself.
     */
    public static boolean hasPermission(Object value,GrantedAgentPermission permission) {
		
		if (value == null)
			return false;

		Set<GrantedAgentPermission> permissions = null;
		if (value instanceof UserAgentPermission) {
			permissions = ((UserAgentPermission) value).getPermissions();
		} else if (value instanceof GroupAgentPermission) {
			permissions = ((GroupAgentPermission) value).getPermissions();
		}

		if (permissions == null) {
			throw new IllegalArgumentException("object:" + value + " of type:"
					+ value.getClass().getName() + "; expected type: "
					+ UserAgentPermission.class.getName() + " or "
					+  GroupAgentPermission.class.getName());
		}
		return (permissions.contains(GrantedAgentPermission.FULL) || permissions
				.contains(permission));
	}
}

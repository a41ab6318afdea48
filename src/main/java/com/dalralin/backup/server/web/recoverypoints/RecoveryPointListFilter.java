/*
 * Filters the recovery point list, telling the base filter that its items are
 * Controller.RecoveryPointInfo objects.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class RecoveryPointListFilter extends AbstractListFilter<Controller.RecoveryPointInfo> {
	@Override
	protected Class<?> getListClass() {
		return Controller.RecoveryPointInfo.class;
	}
}

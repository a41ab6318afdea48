/*
 * List filter over selectable policy entries that reports their class to its base.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class PolicyListFilter extends
		AbstractListFilter<Controller.SelectableDPPInfo> {
	protected Class<?> getListClass() {
		return Controller.SelectableDPPInfo.class;
	}
}

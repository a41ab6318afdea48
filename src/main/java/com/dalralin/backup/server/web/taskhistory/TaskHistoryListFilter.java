/*
 * Ties the generic list filter to task-history rows by reporting
 * Controller.SelectableTaskExecutionContext as the listed class.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class TaskHistoryListFilter extends AbstractListFilter<Controller.SelectableTaskExecutionContext> {

	@Override
	protected Class<?> getListClass() {
		return Controller.SelectableTaskExecutionContext.class;
	}

}

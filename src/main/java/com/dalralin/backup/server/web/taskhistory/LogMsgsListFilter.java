/*
 * Filter for task log message lists that reports TaskLogMessage as the class it filters.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class LogMsgsListFilter extends AbstractListFilter<TaskLogMessage> {

	@Override
	protected Class<?> getListClass() {
		return TaskLogMessage.class;
	}
}

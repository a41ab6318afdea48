/*
 * Summary window for a merge recovery points task run that shows the compression level row only
 * when the run's stored compression type is something other than NONE.
 */
package com.dalralin.backup.server.web.taskhistory.mergerp;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.util.Map;

import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Row;

public class SummaryWindow extends com.dalralin.backup.server.web.taskhistory.SummaryWindow {

	static final long serialVersionUID = 1L;

	protected Row compLevelRow;

	@Override
	public void afterCompose() {
		super.afterCompose();
	}

	public void doAfterCompose(Page page) throws Exception {

	}

	public boolean doCatch(Throwable ex) throws Exception {
		return false;
	}

	public void doFinally() throws Exception {

	}

	public void onCreate(Event evt) {
		TaskExecutionContext ctx = (TaskExecutionContext) getPage()
				.getAttribute("ctx");
		if (ctx == null) {
			return;
		}

		// The context is updated here and then fetched again inside refresh.
		this.ctx = TaskFacade.getUpdatedTaskExecutionContext(ctx);
		refresh();
	}

	@Override
	public void doInit(Page page, Map args) throws Exception {

	}

	@Override
	public void refresh() {
		// Calling afterCompose first binds the components, including compLevelRow, before they are
		// used.
		afterCompose();
		ctx = TaskFacade.getUpdatedTaskExecutionContext(ctx);

		CompressionType compType = (CompressionType) ctx
				.getContextData("compressionType");

		// The row is hidden only for CompressionType.NONE; any other value, or nothing stored
		// under compressionType, shows it.
		if (compType == CompressionType.NONE) {
			compLevelRow.setVisible(false);
		} else {
			compLevelRow.setVisible(true);
		}

	}

}

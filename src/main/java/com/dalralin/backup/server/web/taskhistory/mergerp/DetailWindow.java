/*
 * Detail window for a merge recovery points task run. It places its summary, built from a
 * merge-specific page, in the summary tab. It builds the merged recovery points view only when
 * that tab is first selected.
 */
package com.dalralin.backup.server.web.taskhistory.mergerp;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Window;

public class DetailWindow extends com.dalralin.backup.server.web.taskhistory.DetailWindow {
	static final long serialVersionUID = 1L;
	protected static final String SUMMARY_WINDOW_URL = "/TaskHistory/mergerp/summary.zul";
	protected static final String MERGED_RECOVERY_POINTS_WINDOW_URL = "/TaskHistory/mergerp/merged-rps.zul";

	public static final String MERGED_RECOVERY_POINTS_TAB_ID = "mergedRecoveryPointsTab";
	public static final String MERGED_RECOVERY_POINTS_TAB_PANEL_ID = "mergedRecoveryPointsTabPanel";

	protected Window mergedRecoveryPointsWindow;

	@Override
	public void afterCompose() {
		super.afterCompose();
	}

	@Override
	public void setTaskExecutionContext(TaskExecutionContext ctx) {
		super.setTaskExecutionContext(ctx);
	}

	@Override
	public com.dalralin.backup.server.web.taskhistory.SummaryWindow createSummaryWindow() {
		// Loads the summary page into the inherited summary tab panel; the cast relies on that
		// page's root component being the base summary window type.
		return (com.dalralin.backup.server.web.taskhistory.SummaryWindow) Executions.createComponents(SUMMARY_WINDOW_URL,
				getTabPanelByID(SUMMARY_TAB_PANEL_ID), null);
	}

	public void onSelect$mergedRecoveryPointsTab(Event evt) {
		// Creates the merged points window only on the first selection and keeps it, so selecting
		// the tab again does not add a second copy.
		if (mergedRecoveryPointsWindow == null) {
			mergedRecoveryPointsWindow = (Window) Executions.createComponents(
					MERGED_RECOVERY_POINTS_WINDOW_URL,
					getTabPanelByID(MERGED_RECOVERY_POINTS_TAB_PANEL_ID), null);
		}

	}

}

/*
 * Vacuum-task version of the task history detail window. It keeps the base window's behaviour,
 * loads the vacuum summary page into the summary tab panel, and refreshes that summary window
 * after the base push-tab update whenever the summary tab is the selected one.
 */
package com.dalralin.backup.server.web.taskhistory.vacuum;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import org.zkoss.zk.ui.Executions;

public class DetailWindow extends com.dalralin.backup.server.web.taskhistory.DetailWindow {

    static final long serialVersionUID = 1L;
    /**
     * ZUL page that createSummaryWindow builds as the content of the summary tab.
     */
    protected static final String SUMMARY_WINDOW_URL = "/TaskHistory/vacuum/summary.zul";
    protected MergedRecoveryPointsWindow mergedRecoveryPointsWindow;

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
        // The page's root component is cast to the base SummaryWindow type, so summary.zul must
        // have such a window as its root or a ClassCastException is thrown.
        return (com.dalralin.backup.server.web.taskhistory.SummaryWindow) Executions.createComponents(
                SUMMARY_WINDOW_URL, getTabPanelByID(SUMMARY_TAB_PANEL_ID), null);
    }

    @Override
    protected void updatePushTabs(final TaskExecutionContext ctx, final String selectedDetailTabID,
            final UserSessionSettings settings) {
        super.updatePushTabs(ctx, selectedDetailTabID, settings);

        // With no selected tab, only the base update applies.
        if (selectedDetailTabID == null) {
            return;
        }
        
        if (SUMMARY_TAB_ID.equals(selectedDetailTabID)) {
            // The lookup yields null when the window has not been created yet, and the refresh is
            // then skipped.
            com.dalralin.backup.server.web.taskhistory.SummaryWindow window = WebUtil.getFellowIfAnySafe(this,
                    SUMMARY_WINDOW_ID, com.dalralin.backup.server.web.taskhistory.SummaryWindow.class);

            if (window != null) {
                window.refresh();
            }
        } 
    }
}

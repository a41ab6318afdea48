/*
 * Base for a modal detail view of one task execution context, arranged as a tabbox with summary,
 * log-message and alert tabs. After composition, fields are wired to child components with the
 * same IDs, and onXxx$id methods are forwarded to the events of those components. Tab content
 * windows are created from ZUL pages the first time their tab is selected. The static getters
 * reach them by absolute component path under the detail window's ID. Subclasses supply the
 * summary window, and the context must be set before onCreate for the summary tab to be built up
 * front.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.web.component.BaseDetailWindow;
import com.dalralin.backup.server.web.component.Grid;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Path;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.api.Tab;

public abstract class DetailWindow extends BaseDetailWindow implements AfterCompose {
	static final long serialVersionUID = 1L;
	/**
	 * Height and width handed to the base class through getModalHeight and getModalWidth.
	 */
	final static Integer MODAL_HEIGHT = 450;
	final static Integer MODAL_WIDTH = 450;

	/**
	 * ZUL pages instantiated into the log-message and alert tab panels on first selection of their
	 * tab.
	 */
	public final static String ALERTS_WINDOW_URL = "/TaskHistory/alerts.zul";
	public final static String LOG_MSGS_WINDOW_URL = "/TaskHistory/log-msgs.zul";
	/**
	 * These IDs must match component IDs in the ZUL pages, because the static getters build
	 * absolute paths from them and wiring matches fields by the same names, so renaming one side
	 * alone breaks the lookup.
	 */
	public final static String DETAIL_WINDOW_ID = "detailWindow";
	public final static String DETAIL_TABBOX_ID = "detailTabbox";
	public final static String SUMMARY_TAB_ID = "summaryTab";
	public final static String ALERTS_TAB_ID = "alertsTab";
	public final static String LOG_MSGS_TAB_ID = "logMsgsTab";
	public final static String SUMMARY_TAB_PANEL_ID = "summaryTabPanel";
	public final static String ALERTS_TAB_PANEL_ID = "alertsTabPanel";
	public final static String LOG_MSGS_TAB_PANEL_ID = "logMsgsTabPanel";
	public final static String LOG_MSGS_WINDOW_ID = "logMsgsWindow";
	public final static String ALERTS_WINDOW_ID = "alertsWindow";
	public final static String SUMMARY_WINDOW_ID = "summaryWindow";

	/**
	 * The window fields stay null until first created, and the onSelect handlers use null to
	 * choose between creating and reusing.
	 */
	protected SummaryWindow summaryWindow;
	protected LogMsgsWindow logMsgsWindow;
	protected AlertsWindow alertsWindow;
	protected Tabbox detailTabbox;
	protected Tab summaryTab;
	protected Tabpanel summaryTabPanel;
	/**
	 * Execution context shown by this window; without it, onCreate leaves the summary unbuilt.
	 */
	protected TaskExecutionContext _ctx;

	/**
	 * Binds fields such as detailTabbox and summaryTabPanel to same-ID child components and
	 * registers the onSelect$ handlers; those fields are null until this has run.
	 */
	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

	}

	public TaskExecutionContext getTaskExecutionContext() {
		return _ctx;
	}

	public void setTaskExecutionContext(TaskExecutionContext ctx) {
		_ctx = ctx;
	}

	/**
	 * Called from onCreate, and from the summary tab handler when no summary exists yet.
	 */
	public abstract SummaryWindow createSummaryWindow();

	/**
	 * Refreshes only the selected tab: the log tab gets an onLogMsgsUpdate event posted to its
	 * window, and the alerts tab merges new alerts in place. A null ID or the summary tab ID does
	 * nothing, and the settings argument is not read here.
	 */
	protected void updatePushTabs(TaskExecutionContext ctx, String selectedDetailTabID, UserSessionSettings setting) {
		if (selectedDetailTabID == null) {
			return;
		}

		if (LOG_MSGS_TAB_ID.equals(selectedDetailTabID)) {
			// Posted rather than sent, so the log window reloads after the current event has been
			// processed.
			Events.postEvent("onLogMsgsUpdate", logMsgsWindow, null);
		}

		if (ALERTS_TAB_ID.equals(selectedDetailTabID)) {
			updateAlertsTab(ctx);
		}

	}

	/**
	 * With a context present, builds the summary at once and selects its panel, so the window
	 * opens on the summary tab.
	 */
	public void onCreate(Event evt) {
		if (_ctx != null) {
			summaryWindow = createSummaryWindow();
			detailTabbox.setSelectedPanel(summaryTabPanel);
		}
	}

	/**
	 * The first selection builds the summary and later selections refresh it.
	 */
	public void onSelect$summaryTab(Event evt) {
		if (summaryWindow == null) {
			summaryWindow = createSummaryWindow();
		} else {
			summaryWindow.refresh();
		}
	}

	public void onSelect$logMsgsTab(Event evt) {

		if (logMsgsWindow == null) {
			// The panel is found by a path relative to this window, and the page's root component
			// becomes the log window.
			Tabpanel tabpanel = this.getTabPanelByID(LOG_MSGS_TAB_PANEL_ID);
			logMsgsWindow = (LogMsgsWindow) Executions.createComponents(LOG_MSGS_WINDOW_URL, tabpanel, null);
		} else {
			// Otherwise the window is fetched again by absolute path from the desktop root instead
			// of being taken from the field.
			logMsgsWindow = DetailWindow.getLogMsgsWindow();
		}
		// The posted event makes the log window load its current page.
		Events.postEvent("onLogMsgsActivated", logMsgsWindow, null);
	}

	public void onSelect$alertsTab(Event evt) {

		if (alertsWindow == null) {
			Tabpanel tabpanel = this.getTabPanelByID(DetailWindow.ALERTS_TAB_PANEL_ID);
			alertsWindow = (AlertsWindow) Executions.createComponents(ALERTS_WINDOW_URL, tabpanel, null);
		} else {
			alertsWindow = DetailWindow.getAlertsWindow();
		}
		Events.postEvent("onAlertsActivated", alertsWindow, null);
	}

	protected Tabpanel getTabPanelByID(String tabPanelID) {
		// Joins this window's own path with the panel ID, so the lookup works wherever this window
		// sits.
		return (Tabpanel) Path.getComponent(Path.getPath(this) + "/" + tabPanelID);
	}

	/**
	 * Absolute paths such as /detailWindow/logMsgsWindow/logMsgsGrid resolve only when the detail
	 * window carries DETAIL_WINDOW_ID and the target sits in its ID space.
	 */
	public static DetailWindow getDetailWindow() {
		return (DetailWindow) Path.getComponent("/" + DETAIL_WINDOW_ID);
	}

	public static LogMsgsWindow getLogMsgsWindow() {
		return (LogMsgsWindow) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + LOG_MSGS_WINDOW_ID);
	}

	public static SummaryWindow getSummaryWindow() {
		return (SummaryWindow) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + SUMMARY_WINDOW_ID);
	}

	public static AlertsWindow getAlertsWindow() {
		return (AlertsWindow) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + ALERTS_WINDOW_ID);
	}

	protected static Grid getLogMsgsGrid() {
		return (Grid) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + LOG_MSGS_WINDOW_ID + "/" + LogMsgsWindow.LOG_MSGS_GRID_ID);
	}

	protected static org.zkoss.zul.Grid getAlertsGrid() {
		return (org.zkoss.zul.Grid) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + ALERTS_WINDOW_ID + "/" + AlertsWindow.ALERTS_GRID_ID);
	}

	protected static Tabbox getDetailTabbox() {
		return (Tabbox) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + DETAIL_TABBOX_ID);
	}

	protected static Label getSummaryElapsedTimeLabel() {
		return (Label) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + SUMMARY_WINDOW_ID + "/" + SummaryWindow.ELAPSED_TIME_LABEL_ID);
	}

	protected static Label getSummaryEndTimeLabel() {
		return (Label) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + SUMMARY_WINDOW_ID + "/" + SummaryWindow.END_TIME_LABEL_ID);
	}

	protected static Label getSummaryAlertCountLabel() {
		return (Label) Path.getComponent("/" + DETAIL_WINDOW_ID + "/" + SUMMARY_WINDOW_ID + "/" + SummaryWindow.ALERT_COUNT_LABEL_ID);
	}

	/**
	 * Adds to the alerts grid's model each alert of ctx that the model does not already contain,
	 * leaving existing rows and their order untouched. It does nothing when the grid or its model
	 * is missing, and alerts gone from ctx stay in the grid.
	 */
	protected static void updateAlertsTab(TaskExecutionContext ctx) {
		ListModelList listModel = null;
		org.zkoss.zul.Grid grid = getAlertsGrid();
		if (grid != null) {
			listModel = (ListModelList) grid.getListModel();
		}
		if (listModel != null) {
			for (TaskAlert alert : ctx.getTaskAlertCollection()) {
				if (!listModel.contains(alert)) {
					listModel.add(alert);
				}
			}
		}
	}

	@Override
	protected Integer getModalHeight() {
		return MODAL_HEIGHT;
	}

	@Override
	protected Integer getModalWidth() {
		return MODAL_WIDTH;
	}

}

/*
 * Shows a task execution's log messages in a paged, sortable list whose rows are fetched one page
 * at a time. Source and level checkboxes rebuild query parameters that are stored on the desktop.
 * Paging, page-size and activation events all lead to updateLogMsgsModel, which counts the
 * matching messages, sets the pager total, and reloads the page only when needed. Desktop
 * attributes holding the last count and last first item decide whether a reload is skipped, and
 * handlers clear the count to force one. The detail window must already hold the execution
 * context.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.Listbox;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Window;
import org.zkoss.zul.api.Listheader;

public class LogMsgsWindow extends Window implements AfterCompose {
	static final long serialVersionUID = 1L;
	public final static String LOG_MSGS_GRID_ID = "logMsgsGrid";
	/**
	 * Desktop attribute keys for the filter parameters and for the total and first item of the
	 * last load, which are used to skip reloads.
	 */
	public static final String LOG_MSGS_FILTER_KEY = "logMsgsFilter";
	public static final String LOG_MSGS_FILTER_PARAMS_KEY = LOG_MSGS_FILTER_KEY + "Params";
	public static final String LOG_MSGS_LAST_COUNT_KEY = "logMsgsLastCount";
	public static final String LOG_MSGS_LAST_FIRST_KEY = "logMsgsLastFirst";

	protected Checkbox sourceAgent;
	protected Checkbox sourceServer;
	protected Checkbox levelInfo;
	protected Checkbox levelWarn;
	protected Checkbox levelError;
	protected Paging logMsgsPager;
	protected Intbox logMsgsPerPage;
	protected Listbox logMsgsGrid;

	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	/**
	 * Posted by the detail window when the log tab is selected; onLogMsgsUpdate is posted when the
	 * tab is refreshed while it is selected.
	 */
	public void onLogMsgsActivated(Event evt) {
		updateLogMsgsModel(evt.getTarget().getDesktop());
	}

	public void onLogMsgsUpdate(Event evt) {
		updateLogMsgsModel(evt.getTarget().getDesktop());
	}

	/**
	 * Each checkbox change rebuilds the whole filter from all five boxes.
	 */
	public void onCheck$sourceAgent(Event evt) {
		updateLogMsgsListFilter();
	}

	public void onCheck$sourceServer(Event evt) {
		updateLogMsgsListFilter();
	}

	public void onCheck$levelInfo(Event evt) {
		updateLogMsgsListFilter();
	}

	public void onCheck$levelWarn(Event evt) {
		updateLogMsgsListFilter();
	}

	public void onCheck$levelError(Event evt) {
		updateLogMsgsListFilter();
	}

	public void onChange$logMsgsPerPage(Event evt) {
		evt.getTarget().getDesktop().removeAttribute(LOG_MSGS_LAST_COUNT_KEY); // reload with the new page size
		updateLogMsgsModel(evt.getTarget().getDesktop());
	}

	/**
	 * Pressing Enter in the page-size box does the same as a change: it drops the cached count so
	 * the next load is not skipped.
	 */
	public void onOK$logMsgsPerPage(Event evt) {
		evt.getTarget().getDesktop().removeAttribute(LOG_MSGS_LAST_COUNT_KEY);
		updateLogMsgsModel(evt.getTarget().getDesktop());
	}

	/**
	 * The pager's new active page feeds the first-item computation.
	 */
	public void onPaging$logMsgsPager(Event evt) {
		updateLogMsgsModel(evt.getTarget().getDesktop());
	}

	/**
	 * Builds three parameters that are combined with AND: message source IN the checked sources,
	 * level IN the checked levels, and the current execution context. It then stores them on the
	 * desktop and reloads. An entirely unchecked group gives an empty list for its IN parameter.
	 */
	protected void updateLogMsgsListFilter() {
		List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();

		ArrayList<TaskLogMessage.LogMessageSource> sources = new ArrayList<TaskLogMessage.LogMessageSource>();
		if (sourceAgent.isChecked()) {
			sources.add(TaskLogMessage.LogMessageSource.AGENT);
		}

		if (sourceServer.isChecked()) {
			sources.add(TaskLogMessage.LogMessageSource.SERVER);
		}

		params.add(new QueryParameter<ArrayList<TaskLogMessage.LogMessageSource>>("messageSource", "messageSource", sources, QueryComparisonOperator.IN));

		ArrayList<Level> levels = new ArrayList<Level>();
		if (levelInfo.isChecked()) {
			levels.add(Level.INFO);
		}

		if (levelWarn.isChecked()) {
			levels.add(Level.WARNING);
		}

		if (levelError.isChecked()) {
			levels.add(Level.SEVERE);
		}

		params.add(new QueryParameter<ArrayList<Level>>("messageLevel", "messageLevel", levels, QueryComparisonOperator.IN));

		TaskExecutionContext ctx = DetailWindow.getDetailWindow().getTaskExecutionContext();
		// The context from the detail window is replaced by a reference looked up by its class and
		// ID before it is used in the query.
		ctx = EntityManagerFacade.getReference(ctx.getClass(), ctx.getId());
		params.add(new QueryParameter<TaskExecutionContext>("taskExecutionContext", "taskExecutionContext", ctx, QueryComparisonOperator.EQUAL));

		Executions.getCurrent().getDesktop().setAttribute(LOG_MSGS_FILTER_PARAMS_KEY, params);
		Executions.getCurrent().getDesktop().removeAttribute(LOG_MSGS_LAST_COUNT_KEY); // reload with the new filter
		updateLogMsgsModel(Executions.getCurrent().getDesktop());
	}

	/**
	 * Convenience overloads that take the desktop from the current execution.
	 */
	protected void updateLogMsgsModel() {
		this.updateLogMsgsModel(Executions.getCurrent().getDesktop());
	}

	protected void updateLogMsgsModel(int firstItem) {
		this.updateLogMsgsModel(firstItem, Executions.getCurrent().getDesktop());
	}

	/**
	 * The first item is the active page times the page size; for example, zero-based page 2 with
	 * 10 per page starts at item 20. Components are looked up on the desktop by ID, not through
	 * the wired fields.
	 */
	protected void updateLogMsgsModel(Desktop desktop) {
		Paging listPager = (Paging) WebUtil.getComponentById(desktop, "logMsgsPager");
		Intbox itemsPerPage = (Intbox) WebUtil.getComponentById(desktop, "logMsgsPerPage");
		this.updateLogMsgsModel(listPager.getActivePage() * itemsPerPage.getValue().intValue(), desktop);
	}

	protected void updateLogMsgsModel(int firstItem, Desktop desktop) {
		Paging logMsgsPager = (Paging) WebUtil.getComponentById(desktop, "logMsgsPager");
		Intbox logMsgsPerPage = (Intbox) WebUtil.getComponentById(desktop, "logMsgsPerPage");

		// The page size also serves as the query's maximum result count.
		int maxResults = logMsgsPerPage.getValue().intValue();
		@SuppressWarnings("unchecked")
		List<QueryParameter<?>> params = (List<QueryParameter<?>>) desktop.getAttribute(LOG_MSGS_FILTER_PARAMS_KEY);
		// A sorted header supplies its sortProperty attribute and direction; any direction other
		// than ascending maps to descending.
		Listheader listheader = logMsgsGrid.getSortedHeader();
		String sortProperty = null;
		QueryOrderByType orderByType = null;
		if (listheader != null) {
			sortProperty = (String) listheader.getAttribute("sortProperty");
			orderByType = (listheader.getSortDirection().equals("ascending") ? QueryOrderByType.ASCENDING : QueryOrderByType.DESCENDING);
		} else {
			// set default of messageTime, ascending
			sortProperty = "messageTime";
			orderByType = QueryOrderByType.ASCENDING;
		}
		TaskExecutionContext ctx = null;
		// No filter is stored before the first checkbox change, so only the execution context
		// restricts the query.
		if (params == null) {
			ctx = DetailWindow.getDetailWindow().getTaskExecutionContext();
			params = new ArrayList<QueryParameter<?>>();
			params.add(new QueryParameter<TaskExecutionContext>("taskExecutionContext", "taskExecutionContext", ctx, QueryComparisonOperator.EQUAL));
		}

		// Counted on every call, so the pager total stays current even when the rows are not
		// reloaded.
		Long totalCount = EntityManagerFacade.getEntityCount(TaskLogMessage.class, QueryLogicalOperator.AND, params);
		logMsgsPager.setTotalSize(totalCount.intValue());

		Long lastCount = (Long) desktop.getAttribute(LOG_MSGS_LAST_COUNT_KEY);
		Integer lastFirst = (Integer) desktop.getAttribute(LOG_MSGS_LAST_FIRST_KEY);
		// reload only if nothing was loaded before, the first item changed, or
		// the last loaded page reached past the previous count and the total
		// count has changed since
		ListModelList listModel = (ListModelList) logMsgsGrid.getModel();
		// The && binds tighter than ||, so the last two tests form one clause. Example: the last
		// load started at 20 with 10 per page and a count of 25. Since 30 > 25, a new total of 27
		// reloads the page to show the new rows. With a count of 50, a change in the total alone
		// does not reload.
		if ((listModel == null) || (lastCount == null) || (lastFirst == null) || (!(lastFirst.intValue() == firstItem))
				|| ((lastFirst.intValue() + logMsgsPerPage.getValue().intValue()) > lastCount) && (!totalCount.equals(lastCount))) {
			List<TaskLogMessage> logMsgs = EntityManagerFacade.findByQueryParameters(TaskLogMessage.class, QueryLogicalOperator.AND, params, null,
					orderByType, sortProperty, firstItem, maxResults);

			if (listModel == null) {
				// The model is created once and reused; later loads clear and refill the same
				// model.
				listModel = new BindingListModelList(new ArrayList<TaskLogMessage>(), false);
				logMsgsGrid.setModel(listModel);
			}
			listModel.clear();
			listModel.addAll(logMsgs);
			// After refilling, the grid is redrawn and every row of the page is rendered at once.
			logMsgsGrid.invalidate();
			logMsgsGrid.renderAll();
		}
		// Stored after every call, whether or not a reload happened, so the next call compares
		// against the latest count and first item.
		desktop.setAttribute(LOG_MSGS_LAST_COUNT_KEY, totalCount);
		desktop.setAttribute(LOG_MSGS_LAST_FIRST_KEY, Integer.valueOf(firstItem));
	}
}

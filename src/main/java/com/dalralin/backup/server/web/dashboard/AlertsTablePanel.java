/*
 * Dashboard panel listing the most recent task executions that raised alerts. refresh wires the
 * panel's child components onto its fields, queries up to TASK_LIMIT execution contexts that have
 * at least one alert, newest execution first, and sets them on taskGrid as a fresh list model. A
 * detail button in a grid row opens a separate alerts window for that row's execution context.
 */
package com.dalralin.backup.server.web.dashboard;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.converter.TaskClassConverter;
import com.dalralin.backup.server.web.taskhistory.AlertsWindow;

import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Grid;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Panel;

public class AlertsTablePanel extends Panel implements DashboardComponent, AfterCompose
{
	private static final String ALERTS_WINDOW_URL = "/TaskHistory/alerts.zul";
	private static final Integer TASK_LIMIT = 10;
	private static final String ALERTS_WINDOW_HEIGHT = "300px";
	private static final String ALERTS_WINDOW_WIDTH = "700px";
	static final long serialVersionUID = 1;
	protected Grid taskGrid;
		
	public void onCreate(Event evt)
	{
		// The title label takes TASK_LIMIT as its parameter, so the title and the query limit stay
		// in step when the constant changes.
		setTitle(ELFunctions.getLabelWithParams("Labels.UI.last-tasks-with-alerts", TASK_LIMIT));
	}
	
	public void afterCompose()
	{
		Components.wireVariables(this, this);
    	Components.addForwards(this, this);
	}
	
	@Override
	public void refresh()
	{
		// Wiring is repeated on each refresh so that taskGrid is bound before its model is set
		// below.
		afterCompose();		
		List<TaskExecutionContext> ctxs = getTasks();
		taskGrid.setModel(new ListModelList(ctxs));
	}
	
	public List<TaskExecutionContext> getTasks()
	{
		// Matches contexts whose alert collection size is greater than 0, so executions without
		// alerts are left out.
		QueryParameter<Integer> param = new QueryParameter<Integer>("taskAlertCollection.size", "alertSize", 0, QueryComparisonOperator.GREATER_THAN);
		return EntityManagerFacade.findByQueryParameter(TaskExecutionContext.class, param, 0, TASK_LIMIT, QueryOrderByType.DESCENDING, "executionTime");
	}
	
	public void onClick$alertDetailButton(Event evt)
	{
		TaskExecutionContext ctx = (TaskExecutionContext) WebUtil.getRowBindingData(evt);
		// The chosen context is put in page scope before the alerts window is created from its zul
		// page.
		setAttribute("ctx", ctx, PAGE_SCOPE);
		
		// An execution with no task instance falls back to a readable name of its task class for
		// the window title.
		String taskIdentifier = ctx.getTaskInstance() == null ? TaskClassConverter.getString(ctx.getTaskClass()) : ctx.getTaskInstance().getName();
		
		AlertsWindow alertsWindow = (AlertsWindow) Executions.createComponents(ALERTS_WINDOW_URL, null, null);
		alertsWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.alerts-for", taskIdentifier));
		alertsWindow.setMaximizable(true); 
		alertsWindow.setClosable(true);
		alertsWindow.setMinimizable(true);
		alertsWindow.setSizable(true);
		alertsWindow.setHeight(ALERTS_WINDOW_HEIGHT);
		alertsWindow.setWidth(ALERTS_WINDOW_WIDTH);
		alertsWindow.setBorder("normal");
		
		// Make sure it isn't minimized
		alertsWindow.doHighlighted();
	}
}

/*
 * Dashboard panel listing the most recent finished data protection policy runs. refresh wires the
 * panel's components onto its fields, asks for up to TASK_LIMIT execution contexts whose task
 * instance has class DataProtectionPolicyTask and whose state is FINISHED, newest execution first,
 * and sets them as a new model on replicationsTaskGrid. A detail button in a row opens a summary
 * window for that run.
 */
package com.dalralin.backup.server.web.dashboard;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.converter.TaskClassConverter;
import com.dalralin.backup.server.web.taskhistory.dpp.SummaryWindow;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Grid;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Panel;

public class ReplicationsTablePanel extends Panel implements DashboardComponent, AfterCompose
{
	private static final String WINDOW_URL = "/TaskHistory/dpp/summary.zul";
	private static final Integer TASK_LIMIT = 10;
	/**
	 * Relative sizes, so the summary window scales with the browser area, unlike the fixed pixel
	 * size of the alerts window.
	 */
	private static final String REPLICATIONS_WINDOW_HEIGHT = "95%";
	private static final String REPLICATIONS_WINDOW_WIDTH = "95%";
	
	static final long serialVersionUID = 1;
	protected Grid replicationsTaskGrid;
		
	public void onCreate(Event evt)
	{
		setTitle(ELFunctions.getLabelWithParams("Labels.UI.last-finished-replication-tasks", TASK_LIMIT));
	}
	
	public void afterCompose()
	{
		Components.wireVariables(this, this);
    	Components.addForwards(this, this);
	}
	
	@Override
	public void refresh()
	{
		// Wiring is repeated on each refresh so that replicationsTaskGrid is bound before its
		// model is set.
		afterCompose();		
		List<TaskExecutionContext> contexts = getTasks();
		replicationsTaskGrid.setModel(new ListModelList(contexts));
	}

	public List<TaskExecutionContext> getTasks()
	{
		List<QueryParameter<?>> parameters = new ArrayList<QueryParameter<?>>();
		
		// Both parameters must hold, since they are combined with AND below: a run of the policy
		// task class that is also in FINISHED state.
		parameters.add(new QueryParameter("taskInstance.taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
		parameters.add(new QueryParameter<TaskState>("state", "taskState", TaskState.FINISHED, QueryComparisonOperator.EQUAL));
		
		// Results are ordered by executionTime descending and bounded by 0 and TASK_LIMIT,
		// matching the count shown in the panel title.
		return EntityManagerFacade.findByQueryParameters(TaskExecutionContext.class, QueryLogicalOperator.AND, parameters, null, QueryOrderByType.DESCENDING, "executionTime", 0, TASK_LIMIT);
	}
	
	public void onClick$replicationDetailButton(Event evt)
	{
		TaskExecutionContext ctx = (TaskExecutionContext) WebUtil.getRowBindingData(evt);
		// The selected context is put in page scope before the summary window is created.
		setAttribute("ctx", ctx, PAGE_SCOPE);
		
		// Without a task instance the title falls back to a readable name of the run's task class.
		String taskIdentifier = ctx.getTaskInstance() == null ? TaskClassConverter.getString(ctx.getTaskClass()) : ctx.getTaskInstance().getName();
		
		SummaryWindow window = (SummaryWindow) Executions.createComponents(WINDOW_URL, null, null);
		window.setTitle(ELFunctions.getLabelWithParams("Labels.UI.summary-for", taskIdentifier));
		window.setMaximizable(true);
		window.setClosable(true);
		window.setMinimizable(true);
		window.setSizable(true);
		window.setHeight(REPLICATIONS_WINDOW_HEIGHT);
		window.setWidth(REPLICATIONS_WINDOW_WIDTH);
		window.setBorder("normal");
		
		// Make sure it isn't minimized
		window.doHighlighted();
	}
}

/*
 * Controls the basic task history filter form. Each criterion (task state, task type, task name,
 * start and end time ranges, agents) is enabled by a checkbox, and only enabled criteria produce
 * filters. Task types and agents are picked from comboboxes into grid-backed list models, and each
 * grid is shown while it holds at least one entry. getQueryParameters turns the form into query
 * parameters, and getListFilter turns it into an in-memory list filter. validate checks that an
 * enabled state or type criterion has at least one value, and afterCompose must run first because
 * it wires the component fields.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.filter.ArrayListFilter;
import com.dalralin.backup.server.web.filter.DateFilter;
import com.dalralin.backup.server.web.filter.StringFilter;
import com.dalralin.backup.server.web.filter.StringFilterType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * 
 * 
 * GUI controller for the Task History Basic Filter Window.
 * 
 */
public class BasicFilterWindow extends Window implements AfterCompose
{
	static final long serialVersionUID = 1L;	


	protected Checkbox taskStateCheckbox;
	protected Checkbox error;
	protected Checkbox finished;
	protected Checkbox queued;
	protected Checkbox running;
	protected Checkbox duplicate;
	protected Checkbox cancelled;			
	
	protected Checkbox taskTypeCheckbox;
	protected Combobox taskTypes;
	protected Grid taskTypesGrid;
	/**
	 * Collects the task classes chosen in the taskTypes combobox; addTaskType keeps duplicates
	 * out.
	 */
	protected ListModelList taskTypesModel = new BindingListModelList(new ArrayList<Class<? extends Task>>(), true);
	
	protected Checkbox taskNameCheckbox;
	protected Combobox taskNameType;
	protected Textbox taskName;
	
	protected Checkbox startTimeCheckbox;
	protected Datebox startTimeBegin;
	protected Datebox startTimeEnd;
	
	protected Checkbox endTimeCheckbox;
	protected Datebox endTimeBegin;
	protected Datebox endTimeEnd;	
	
	protected Checkbox agentsCheckbox;
	protected Combobox agents;
	protected Grid agentsGrid;
	/**
	 * Collects the agents chosen in the agents combobox; addAgent keeps duplicates out.
	 */
	protected ListModelList agentsModel = new BindingListModelList(new ArrayList<Agent>(), true);
	
		
	
	/**
	 * Seconds in a minute, an hour and a day: 60, 3600 and 86400.
	 */
	private static final Integer MINUTES_MULTIPLIER = 60;
	private static final Integer HOURS_MULTIPLIER = 60 * 60;
	private static final Integer DAYS_MULTIPLIER = 60 * 60 * 24;	
	
	public void afterCompose()
	{		
		// wireVariables binds the protected fields to child components with matching ids, and
		// addForwards hooks handlers named like onClick$addAgentButton to those components'
		// events. Without this, every component field stays null.
		Components.wireVariables(this,this);
		Components.addForwards(this,this);
		
		// Gives the name criterion a match type before the user picks one, so reading the selected
		// item does not return null.
		taskNameType.setSelectedIndex(0);
	}
	

	public ListModelList getAgentsModel()
	{
		return agentsModel;
	}

	public void setAgentsModel(ListModelList agentsModel)
	{
		this.agentsModel = agentsModel;
	}	
	
	/**
	 * Pressing Enter in the agents combobox and clicking the add button both go through addAgent.
	 */
	public void onOK$agents(Event evt)
	{
		addAgent(evt);
	}
	
	public void onClick$addAgentButton(Event evt)
	{
		addAgent(evt);
	}
	
	protected void addAgent(Event evt)
	{
		// With no agent selected, the grid and model are left unchanged.
		if(agents.getSelectedItem() == null)
			return;
		
		Agent agent = (Agent) agents.getSelectedItem().getValue();
		// Loads the agent by id so the model holds the instance returned by find.
		agent = EntityManagerFacade.find( Agent.class, agent.getId() );
		// Reads the model from the grid, which is also where getQueryParameters and getListFilter
		// read the selected agents.
		ListModelList agentsModel = (ListModelList) agentsGrid.getModel();
		if(!agentsModel.contains(agent))
			agentsModel.add(agent);		
		// The grid is shown after any add, even when the agent was already present.
		agentsGrid.setVisible(true);
	}
	
	
	public void onClick$removeAgentButton(Event evt)
	{
		// The agent is the data bound to the row whose remove button was clicked.
		Agent agent = WebUtil.getRowBindingData(evt);
		ListModelList agentsModel = (ListModelList) agentsGrid.getModel();
		if(agentsModel.contains(agent))
			agentsModel.remove(agent);
		// Hides the grid once its last agent is removed, keeping it visible only while non-empty.
		if(agentsModel.isEmpty())
			agentsGrid.setVisible(false);
	}	
	
	
	public ListModelList getTaskTypesModel() {
		return taskTypesModel;
	}

	public void setTaskTypesModel(ListModelList typesModel) {
		this.taskTypesModel = typesModel;
	}

	public void onOK$taskTypes(Event evt)
	{
		addTaskType(evt);	
	}
	
	public void onClick$addTaskTypeButton(Event evt)
	{
		addTaskType(evt);
	}
	
	protected void addTaskType(Event evt)
	{
		// With no type selected, nothing is added.
		if(taskTypes.getSelectedItem() == null)
			return;

		@SuppressWarnings("unchecked")
		Class<? extends Task> taskClass = (Class<? extends Task>) taskTypes.getSelectedItem().getValue();
		if(!taskTypesModel.contains(taskClass))
			taskTypesModel.add(taskClass);
		taskTypesGrid.setVisible(true);
	}
	
	
	public void onClick$removeTaskTypeButton(Event evt)
	{
		// The class is the data bound to the row whose remove button was clicked.
		Class<? extends Task> taskClass = WebUtil.getRowBindingData(evt);
		ListModelList taskTypesModel = (ListModelList) taskTypesGrid.getModel();
		if(taskTypesModel.contains(taskClass))
			taskTypesModel.remove(taskClass);

		// Hides the grid once its last task type is removed.
		if(taskTypesModel.isEmpty())
			taskTypesGrid.setVisible(false);
	}

	/**
	 * Each parameter pairs a property path, a parameter name, a value and a comparison operator.
	 * Only checked criteria add parameters, except task state, which always adds one.
	 */
	public List<QueryParameter<?>> getQueryParameters()
	{
		List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();
		if(taskStateCheckbox.isChecked())
		{
			ArrayList<TaskState> states = new ArrayList<TaskState>();
			if(error.isChecked())
				states.add( TaskState.ERROR );
			if(finished.isChecked())
				states.add( TaskState.FINISHED );
			if(queued.isChecked())
				states.add( TaskState.QUEUED );
			if(running.isChecked())
				states.add( TaskState.RUNNING );
			if(duplicate.isChecked())
				states.add( TaskState.DUPLICATE );
			if(cancelled.isChecked())
				states.add( TaskState.CANCELLED );
			// validate rejects an enabled state criterion with no state ticked, so this list is
			// not empty after validation.
			params.add( new QueryParameter<List<TaskState>>( "state", "state", states, QueryComparisonOperator.IN) );
		}
		else
		{
			// With the state criterion off, DUPLICATE tasks are still excluded. Enabling it with
			// "duplicate" ticked is the only way to list them.
			params.add( new QueryParameter<TaskState>("state", "state", TaskState.DUPLICATE, QueryComparisonOperator.NOT_EQUAL) );
		}	
		
		
		if(taskTypeCheckbox.isChecked())
		{
			@SuppressWarnings("unchecked")
			ArrayList<Class<? extends Task>> types = new ArrayList( ((ListModelList)taskTypesGrid.getModel()).getInnerList() );
			params.add( new QueryParameter<List<Class<? extends Task>>>( "taskClass", "taskClass", types, QueryComparisonOperator.IN) );
		}
		
		if(taskNameCheckbox.isChecked())
		{
			StringFilterType type 	= (StringFilterType) taskNameType.getSelectedItem().getValue();
			// The input is trimmed, then wrapped in % wildcards for LIKE by getStringParamValue.
			String value 			= getStringParamValue( type, taskName.getValue().trim() );
									
			params.add( new QueryParameter<String>( "taskInstance.name", "taskName", value, QueryComparisonOperator.LIKE ) );
		}
		
		if( startTimeCheckbox.isChecked() ){
			if( startTimeBegin.getValue() != null ){
				// Moves the begin date to the start of its day, so a pick of 5 March 14:20:07
				// becomes 5 March 00:00:00.
				Calendar begin = Calendar.getInstance();
				begin.setTime( startTimeBegin.getValue() );
				begin.set( Calendar.HOUR_OF_DAY, 0 );
				begin.set( Calendar.MINUTE, 0 );
				begin.set( Calendar.SECOND, 0 );
				
				params.add( new QueryParameter<Date>( "executionTime", "executionStart", begin.getTime(), QueryComparisonOperator.GREATER_THAN_OR_EQUAL ) );				
			}
			
			if( startTimeEnd.getValue() != null ){
				// Moves the end date to 23:59:59, so picking the same day for both bounds covers
				// that whole day.
				Calendar end = Calendar.getInstance();
				end.setTime( startTimeEnd.getValue() );
				end.set( Calendar.HOUR_OF_DAY, 23 );
				end.set( Calendar.MINUTE, 59 );
				end.set( Calendar.SECOND, 59 );
				
				params.add( new QueryParameter<Date>( "executionTime", "executionEnd", end.getTime(), QueryComparisonOperator.LESS_THAN_OR_EQUAL ) );								
			}
		}
		
		// Completion time uses the same whole-day widening as start time; either bound may be left
		// empty and is then skipped.
		if( endTimeCheckbox.isChecked() ){
			if( endTimeBegin.getValue() != null ){
				Calendar begin = Calendar.getInstance();
				begin.setTime( endTimeBegin.getValue() );
				begin.set( Calendar.HOUR_OF_DAY, 0 );
				begin.set( Calendar.MINUTE, 0 );
				begin.set( Calendar.SECOND, 0 );
				
				params.add( new QueryParameter<Date>( "completionTime", "completionStart", begin.getTime(), QueryComparisonOperator.GREATER_THAN_OR_EQUAL ) );				
			}
			
			if( endTimeEnd.getValue() != null ){
				Calendar end = Calendar.getInstance();
				end.setTime( endTimeEnd.getValue() );
				end.set( Calendar.HOUR_OF_DAY, 23 );
				end.set( Calendar.MINUTE, 59 );
				end.set( Calendar.SECOND, 59 );
				
				params.add( new QueryParameter<Date>( "completionTime", "completionEnd", end.getTime(), QueryComparisonOperator.LESS_THAN_OR_EQUAL ) );								
			}
		}			
				
		// The agent criterion applies only when multiple agents are available; otherwise the
		// agents checkbox has no effect.
		if( FeatureUtil.hasMultipleAgents() && agentsCheckbox.isChecked() ){
			params.add( new QueryParameter( "agent", "agent", null, QueryComparisonOperator.NOT_EQUAL ) );			
			ArrayList<Agent> agents  = new ArrayList( ((ListModelList)agentsGrid.getModel() ).getInnerList() );
			params.add( new QueryParameter<List<Agent>>( "agent", "agent", agents, QueryComparisonOperator.IN ) );
		}		
		
		return params;
	}
	
	/**
	 * Builds a LIKE pattern from the match type. "abc" becomes "%abc%" for CONTAINS, "abc%" for
	 * STARTS_WITH and "%abc" for ENDS_WITH; any other type leaves the value bare.
	 */
	protected String getStringParamValue( StringFilterType type, String value ){
		StringBuilder builder = new StringBuilder();
		if( type == StringFilterType.CONTAINS || type == StringFilterType.ENDS_WITH ){
			builder.append("%");
		}
		builder.append( value );
		if( type == StringFilterType.CONTAINS || type == StringFilterType.STARTS_WITH ){
			builder.append("%");
		}
		return builder.toString();
	}
	
	
	/**
	 * Builds the in-memory counterpart from the same checkboxes, keyed by property path. Unlike
	 * getQueryParameters, an unchecked state criterion adds no state filter here.
	 */
	public TaskHistoryListFilter getListFilter()
	{
		TaskHistoryListFilter listFilter = new TaskHistoryListFilter();
		if(taskStateCheckbox.isChecked())
		{
			ArrayList<TaskState> states = new ArrayList<TaskState>();
			if(error.isChecked())
				states.add( TaskState.ERROR );
			if(finished.isChecked())
				states.add( TaskState.FINISHED );
			if(queued.isChecked())
				states.add( TaskState.QUEUED );
			if(running.isChecked())
				states.add( TaskState.RUNNING );
			if(duplicate.isChecked())
				states.add( TaskState.DUPLICATE );
			if(cancelled.isChecked())
				states.add( TaskState.CANCELLED );
			
			ArrayListFilter filter = new ArrayListFilter();
			filter.setValue(states);
			listFilter.addPropertyFilter("state", filter);
		}
		
		
		if(taskTypeCheckbox.isChecked())
		{
			@SuppressWarnings("unchecked")
			ArrayList<Class<? extends Task>> types = new ArrayList( ((ListModelList)taskTypesGrid.getModel()).getInnerList() );
			ArrayListFilter filter = new ArrayListFilter();
			filter.setValue(types);
			listFilter.addPropertyFilter("taskClass", filter);
		}
		
		if(taskNameCheckbox.isChecked())
		{
			StringFilter filter = new StringFilter();
			StringFilterType type = (StringFilterType) taskNameType.getSelectedItem().getValue();
			filter.setFilterType(type);
			
			// Unlike the query path, the trimmed text and the match type go to StringFilter
			// without wildcards added.
			filter.setValue( taskName.getValue().trim() );
			listFilter.addPropertyFilter("taskInstance.name", filter);
		}
		
		if( startTimeCheckbox.isChecked() ){
			DateFilter filter = new DateFilter();
			
			// Either bound may be empty; only the bounds that are set are passed to the
			// DateFilter, and the begin bound is moved to midnight.
			if( startTimeBegin.getValue() != null ){
				Calendar begin = Calendar.getInstance();
				begin.setTime( startTimeBegin.getValue() );
				begin.set( Calendar.HOUR_OF_DAY, 0 );
				begin.set( Calendar.MINUTE, 0 );
				begin.set( Calendar.SECOND, 0 );
				
				filter.setBegin( begin.getTime() );
			}
			
			if( startTimeEnd.getValue() != null ){
				Calendar end = Calendar.getInstance();
				end.setTime( startTimeEnd.getValue() );
				end.set( Calendar.HOUR_OF_DAY, 0 );
				end.set( Calendar.MINUTE, 0 );
				end.set( Calendar.SECOND, 0 );
				
				filter.setEnd( end.getTime() );
			}
			
			listFilter.addPropertyFilter("executionTime", filter);
		}			
		
		if( endTimeCheckbox.isChecked() ){
			DateFilter filter = new DateFilter();
			
			if( endTimeBegin.getValue() != null ){
				Calendar begin = Calendar.getInstance();
				begin.setTime( endTimeBegin.getValue() );
				begin.set( Calendar.HOUR_OF_DAY, 0 );
				begin.set( Calendar.MINUTE, 0 );
				begin.set( Calendar.SECOND, 0 );
				
				filter.setBegin( begin.getTime() );
			}
			
			if( endTimeEnd.getValue() != null ){
				Calendar end = Calendar.getInstance();
				end.setTime( endTimeEnd.getValue() );
				end.set( Calendar.HOUR_OF_DAY, 0 );
				end.set( Calendar.MINUTE, 0 );
				end.set( Calendar.SECOND, 0 );
				
				filter.setEnd( end.getTime() );
			}
			
			listFilter.addPropertyFilter("completionTime", filter);
		}			
				
		// As in getQueryParameters, the agent filter depends on multiple agents being available.
		if( FeatureUtil.hasMultipleAgents() && agentsCheckbox.isChecked() ){
			ArrayListFilter agentsFilter = new ArrayListFilter();
			agentsFilter.setAllowNull( false );
			agentsFilter.setShouldContain( true );
			agentsFilter.setValue( new ArrayList( ((ListModelList)agentsGrid.getModel() ).getInnerList()  ) );
			listFilter.addPropertyFilter("agent", agentsFilter);
		}
		
		return listFilter;
	}
	
	/**
	 * Collects every problem first, then throws a single WrongValuesException holding them all, so
	 * each offending checkbox can be marked at once. The name and date inputs are not checked
	 * here.
	 */
	public void validate()
	{
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		if(taskStateCheckbox.isChecked())
		{
			if(
					!error.isChecked() &&
					!finished.isChecked() && 
					!queued.isChecked() && 
					!running.isChecked() && 
					!duplicate.isChecked() &&
					!cancelled.isChecked() 					
			)
			{
				exs.add(new WrongValueException(taskStateCheckbox, ELFunctions.getMessage("Messages.UI.you-must-select-at-least-one-task-state")) );
			}
		
		}
		
		if(taskTypeCheckbox.isChecked())
		{
			List types = ((ListModelList)taskTypesGrid.getModel()).getInnerList();
			// A null list and an empty list are both rejected.
			if(types == null || types.size() == 0)
				exs.add(new WrongValueException(taskTypeCheckbox, ELFunctions.getMessage("Messages.UI.task-type-require-one")) );
		}
		
		if( !exs.isEmpty() )
			throw new WrongValuesException( exs.toArray(new WrongValueException[]{}));
	}

	
	/**
	 * Selects the first task type when the combobox's onInitRenderLater event fires, so
	 * addTaskType has a selection to read.
	 */
	public void onInitRenderLater$taskTypes(Event e){
		taskTypes.setSelectedIndex(0);
	}
}

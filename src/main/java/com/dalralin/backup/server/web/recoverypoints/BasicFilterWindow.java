/*
 * Backs a ZK filter dialog for the recovery point list and turns its options into a
 * RecoveryPointListFilter. Users pick agents and disk safes into two grids through comboboxes, and
 * the agent grid limits which disk safes the disk safe combobox offers. Every agent change
 * rebuilds that combobox and drops picked disk safes whose agent is no longer chosen.
 * getListFilter then reads the checkboxes, both grids' models and the date boxes, adding one
 * property filter per enabled section. All component fields are filled by afterCompose, which must
 * run before any handler or getListFilter.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.filter.ArrayListFilter;
import com.dalralin.backup.server.web.filter.DateFilter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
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
import org.zkoss.zul.Window;

public class BasicFilterWindow extends Window implements AfterCompose{

	static final long serialVersionUID = 1L;

	//State
	protected Checkbox stateCheckbox;
	protected Checkbox backingUp;
	protected Checkbox available;
	protected Checkbox deleting;
	protected Checkbox deleted;
	protected Checkbox locked;
	protected Checkbox backupInterrupted;
	protected Checkbox deleteInterrupted;
	
	//Agents
	protected Checkbox agentsCheckbox;
	protected Combobox agents;
	protected Grid agentsGrid;
	/**
	 * The handlers below always read the grid's current model through getModel, not these fields.
	 */
	protected ListModelList agentsModel = new BindingListModelList(new ArrayList<Agent>(), true);
	
	//DiskSafes
	protected Checkbox diskSafesCheckbox;
	protected Combobox diskSafes;
	protected Grid diskSafesGrid;
	protected ListModelList diskSafesModel = new BindingListModelList(new ArrayList<DiskSafePointer>(), true);
	
	//createdOn
	protected Checkbox createdOnCheckbox;
	protected Datebox createdOnBegin;
	protected Datebox createdOnEnd;
	
	/**
	 * Orders disk safe pointers by description. Null pointers sort after all others, then pointers
	 * with a null description, so descriptions b, null, a end up as a, b, null.
	 */
	protected Comparator<DiskSafePointer> POINTER_COMPARATOR = new Comparator<DiskSafePointer>() {
		@Override
		public int compare(DiskSafePointer o1, DiskSafePointer o2) {
			if(o1 == null && o2 == null) {
				return 0;
			}else if(o1 == null) {
				return 1;
			}else if(o2 == null) {
				return -1;
			}else if(o1.getDescription() == null && o2.getDescription() == null) {
				return 0;
			}else if(o1.getDescription() == null) {
				return 1;
			}else if(o2.getDescription() == null) {
				return -1;
			}
			return o1.getDescription().compareTo(o2.getDescription());
		}
	};
	
	
	@Override
	public void afterCompose() {
		// wireVariables assigns child components to the fields of the same name, and addForwards
		// connects methods named like onClick$addAgentButton to events of the component with that
		// id. Without both, the fields stay null and the handlers never fire.
		Components.wireVariables(this, this);			
		Components.addForwards(this, this);
	}

	public ListModelList getAgentsModel() {
		return agentsModel;
	}

	public void setAgentsModel(ListModelList agentsModel) {
		this.agentsModel = agentsModel;
	}
	
	public void onOK$agents(Event evt) {
		addAgent(evt);
	}
	
	public void onClick$addAgentButton(Event evt) {
		addAgent(evt);
	}
	protected void addAgent(Event evt) {
		if (agents.getSelectedItem() == null) {
			return;
		}
		Agent agent = (Agent) agents.getSelectedItem().getValue();
		// The combobox value is replaced by the entity found by its id, so the grid holds the
		// looked-up instance and the contains check compares against it.
		agent  = EntityManagerFacade.find(Agent.class, agent.getId());
		ListModelList agentsModel = (ListModelList) agentsGrid.getModel();
		if(agentsModel.contains(agent) == false) {
			agentsModel.add(agent);
		}
		agentsGrid.setVisible(true);
		// A new agent changes which disk safes may be chosen, so the combobox and the already
		// picked disk safes are rebuilt from the agent grid.
		flushDiskSafeModels();
	}
	
	public void onClick$removeAgentButton(Event evt) {
		Agent agent = WebUtil.getRowBindingData(evt);
		ListModelList agentsModel = (ListModelList) agentsGrid.getModel();
		if(agentsModel.contains(agent)) {
			agentsModel.remove(agent);
		}
		// Once the last agent is gone there is no agent restriction, so flushDiskSafeModels offers
		// all permitted disk safes again and keeps every picked one.
		if(agentsModel.isEmpty()) {
			agentsGrid.setVisible(false);
		}
		flushDiskSafeModels();
	}


	public ListModelList getDiskSafesModel() {
		return diskSafesModel;
	}

	public void setDiskSafesModel(ListModelList diskSafesModel) {
		this.diskSafesModel = diskSafesModel;
	}

	public void onCreate(Event evt) {

		// Fills the disk safe combobox at creation time from the agent grid's current model, so
		// that grid must already have a model.
		diskSafes.setModel(new ListModelList(getSelectableDiskSafes(), true));
	}
	// Refreshes the selectable disk safes and drops selected ones whose agent is no longer selected
	protected void flushDiskSafeModels() {
		diskSafes.setModel(new ListModelList(getSelectableDiskSafes(), true));
		List<Agent> agents = ((ListModelList) agentsGrid.getModel()).getInnerList();
		ListModelList diskSafesModel = (ListModelList) diskSafesGrid.getModel();
		// With no agents picked nothing is pruned. Otherwise only pointers whose agent is in the
		// grid survive, and the grid gets a fresh model built from them.
		if(!agents.isEmpty()) {
			List<DiskSafePointer> newList = new ArrayList<DiskSafePointer>();
			for(DiskSafePointer pointer : (List<DiskSafePointer>)diskSafesModel.getInnerList()) {
				if(agents.contains(pointer.getAgent())) {
					newList.add(pointer);
				}
			}
			diskSafesGrid.setModel(new ListModelList(newList, true));
		}
	}
	

	public void onOK$diskSafes(Event evt){
		addDiskSafe(evt);
	}
	
	public void onClick$addDiskSafeButton(Event evt)
	{
		addDiskSafe(evt);
	}
	
	public List<DiskSafePointer> getSelectableDiskSafes()
	{
		List<DiskSafePointer> pointers = new ArrayList<DiskSafePointer>();
		ListModelList agentsModel = (ListModelList) agentsGrid.getModel();
		// An empty agent grid means no agent restriction: super users see the disk safes of all
		// agents, and other users only those of agents they hold policy permissions on.
		if(agentsModel.isEmpty()) {
			User currentUser = SessionUtil.getCurrentUser();
			List<Agent> agents;
			if(!currentUser.isSuperUser()) {
				agents = UserFacade.getAgentsWithPolicyPermissions(currentUser);
			}else {
				agents = EntityManagerFacade.findAll(Agent.class);
			}
			for(Agent agent : agents) {
				pointers.addAll(agent.getDiskSafePointerCollection());
			}
		}else {
			for(Agent agent : (List<Agent>)agentsModel.getInnerList())
			{
				agent = EntityManagerFacade.find(Agent.class, agent.getId());
				pointers.addAll(agent.getDiskSafePointerCollection());
			}
		}
		Collections.sort(pointers,POINTER_COMPARATOR);
		return pointers;
	}
	
	/**
	 * Unlike addAgent, this neither looks the pointer up again nor touches the agent grid. A
	 * duplicate pick is ignored, and the grid is shown once it has an entry.
	 */
	protected void addDiskSafe(Event evt) {
		if (diskSafes.getSelectedItem() == null) {
			return;
		}
		DiskSafePointer pointer = (DiskSafePointer) diskSafes.getSelectedItem().getValue();
		ListModelList diskSafesModel = (ListModelList) diskSafesGrid.getModel();
		if(diskSafesModel.contains(pointer) == false) {
			diskSafesModel.add(pointer);
		}
		diskSafesGrid.setVisible(true);
	}
	
	public void onClick$removeDiskSafeButton(Event evt) {
		DiskSafePointer pointer = WebUtil.getRowBindingData(evt);
		ListModelList diskSafesModel = (ListModelList) diskSafesGrid.getModel();
		if(diskSafesModel.contains(pointer)) {
			diskSafesModel.remove(pointer);
		}
		if(diskSafesModel.isEmpty()) {
			diskSafesGrid.setVisible(false);
		}
	}
	

	public RecoveryPointListFilter getListFilter()
	{
		RecoveryPointListFilter listFilter = new RecoveryPointListFilter();
		if(stateCheckbox.isChecked()) {
			ArrayList<RecoveryPoint.RecoveryPointState> states = new ArrayList<RecoveryPoint.RecoveryPointState>();
			if(backingUp.isChecked()) {
				states.add(RecoveryPoint.RecoveryPointState.BACKINGUP);
			}
			if(available.isChecked()) {
				states.add(RecoveryPoint.RecoveryPointState.AVAILABLE);
			}
			if(deleting.isChecked()) {
				states.add(RecoveryPoint.RecoveryPointState.DELETING);
			}
			if(deleted.isChecked()) {
				states.add(RecoveryPoint.RecoveryPointState.DELETED);
			}
			if(locked.isChecked()) {
				states.add(RecoveryPoint.RecoveryPointState.LOCKED);
			}
			if(backupInterrupted.isChecked()) {
				states.add(RecoveryPoint.RecoveryPointState.BACKUP_INTERRUPTED);
			}
			if(deleteInterrupted.isChecked()) {
				states.add(RecoveryPoint.RecoveryPointState.DELETE_INTERRUPTED);
			}
			ArrayListFilter filter = new ArrayListFilter();
			filter.setValue(states);
			listFilter.addPropertyFilter("recoveryPoint.state", filter);
		}
		// The agent filter is added only when FeatureUtil reports multiple agents, even if the
		// checkbox is checked.
		if(FeatureUtil.hasMultipleAgents() && agentsCheckbox.isChecked()) {
			ArrayListFilter agentsFilter = new ArrayListFilter();
			agentsFilter.setAllowNull(false);
			agentsFilter.setShouldContain(true);
			// The grid's inner list is copied, so later edits to the grid do not change a filter
			// that was already built.
			agentsFilter.setValue(new ArrayList<Agent>(((ListModelList)agentsGrid.getModel()).<Agent>getInnerList()));
			
			listFilter.addPropertyFilter("diskSafePointer.agent", agentsFilter);
		}
		if(diskSafesCheckbox.isChecked()) {
			@SuppressWarnings("unchecked")
			List<DiskSafePointer> pointers = ((ListModelList)diskSafesGrid.getModel()).getInnerList();
			ArrayListFilter filter = new ArrayListFilter();
			filter.setValue(new ArrayList<DiskSafePointer>(pointers));
			listFilter.addPropertyFilter("diskSafePointer", filter);
		}
		// Dates widen to whole days: picking the 5th in both boxes gives 00:00:00 to 23:59:59 on
		// the 5th. An empty box leaves that bound unset on the filter.
		if(createdOnCheckbox.isChecked()) {
			
			DateFilter filter = new DateFilter();
			if(createdOnBegin.getValue() != null) {
				Calendar begin = Calendar.getInstance();
				begin.setTime(createdOnBegin.getValue());
				begin.set(Calendar.HOUR_OF_DAY, 0);
				begin.set(Calendar.MINUTE, 0);
				begin.set(Calendar.SECOND, 0);
				filter.setBegin(begin.getTime());
			}
			if(createdOnEnd.getValue() != null) {
				Calendar end = Calendar.getInstance();
				end.setTime(createdOnEnd.getValue());
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);
				filter.setEnd(end.getTime());
			}
			listFilter.addPropertyFilter("recoveryPoint.createdOnTimestamp", filter);
		}
		
		return listFilter;
	}
	
	public void validate() {
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		if(!exs.isEmpty()) {
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}
	
}

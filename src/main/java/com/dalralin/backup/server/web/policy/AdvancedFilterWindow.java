/*
 * Extends the basic policy filter window with filters on disk safes, schedule frequency, and last
 * and next execution dates. The disk safe choices depend on the agents picked in the inherited
 * agents grid: getSelectableDiskSafes builds the combobox options from them. Adding or removing an
 * agent calls flushDiskSafeModels, which rebuilds those options and drops chosen disk safes whose
 * agent is no longer picked. getListFilter starts from the basic filter and adds a property filter
 * for each section that is switched on.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.filter.ArrayListFilter;
import com.dalralin.backup.server.web.filter.DateFilter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.ListModelList;

public class AdvancedFilterWindow extends BasicFilterWindow {
	static final long serialVersionUID = 1l;
	protected Checkbox diskSafesCheckbox;

	protected Combobox diskSafes;
	protected Grid diskSafesGrid;
	/**
	 * This field is exposed only through its getter and setter; the handlers below read and change
	 * whatever model diskSafesGrid currently holds.
	 */
	protected ListModelList diskSafesModel = new BindingListModelList(new ArrayList<DiskSafePointer>(), true);
	protected Checkbox noDiskSafeCheckbox;

	protected Checkbox frequencyTypeCheckbox;
	protected Checkbox onDemand, minutely, hourly, daily, weekly, monthly,
			yearly;

	protected Checkbox lastExecutionCheckbox;
	protected Datebox lastExecutionBegin, lastExecutionEnd;
	protected Checkbox haveNotRunCheckbox;

	protected Checkbox nextExecutionCheckbox;
	protected Datebox nextExecutionBegin, nextExecutionEnd;
	protected Checkbox willNotRunCheckbox;
	
	/**
	 * Orders disk safes by description with String.compareTo, which is case-sensitive. Null
	 * descriptions sort after all named ones, and null pointers sort last. For descriptions B,
	 * null and A the order is A, B, null.
	 */
	protected Comparator<DiskSafePointer> POINTER_COMPARATOR = new Comparator<DiskSafePointer>(){

		@Override
		public int compare(DiskSafePointer o1, DiskSafePointer o2) {
			if(o1 == null && o2 == null){
				return 0;
			}else if(o1 == null){
				return 1;
			}else if(o2 == null){
				return -1;
			}
			if(o1.getDescription() == null && o2.getDescription() == null){
				return 0;
			}else if(o1.getDescription() == null){
				return 1;
			}else if(o2.getDescription() == null){
				return -1;
			}
			return o1.getDescription().compareTo(o2.getDescription());
		}
		
	};

	public ListModelList getDiskSafesModel() {
		return diskSafesModel;
	}

	public void setDiskSafesModel(ListModelList diskSafesModel) {
		this.diskSafesModel = diskSafesModel;
	}

	@Override
	protected void addAgent(Event evt) {
		super.addAgent(evt);
		flushDiskSafeModels();
	}

	/**
	 * Fills the disk safe combobox when the window is created. agentsGrid must already hold a
	 * ListModelList, since getSelectableDiskSafes casts its model.
	 */
	public void onCreate(Event evt) {
		diskSafes.setModel(new ListModelList(getSelectableDiskSafes(), true));
	}

	@Override
	public void onClick$removeAgentButton(Event evt) {
		super.onClick$removeAgentButton(evt);
		flushDiskSafeModels();
	}

	/**
	 * When agents are picked, only disk safes whose agent is among them stay in the grid. With
	 * agents X picked and chosen safes from X and Y, only the X safe remains. With no agents
	 * picked the grid is left as is, because every agent's safes are then selectable.
	 */
	protected void flushDiskSafeModels() {
		diskSafes.setModel(new ListModelList(getSelectableDiskSafes(), true));

		List<Agent> agents = ((ListModelList) agentsGrid.getModel())
				.getInnerList();
		ListModelList diskSafesModel = (ListModelList) diskSafesGrid.getModel();
		if (!agents.isEmpty()) {
			List<DiskSafePointer> newList = new ArrayList<DiskSafePointer>();
			for (DiskSafePointer pointer : (List<DiskSafePointer>) diskSafesModel.getInnerList()) {
				if (agents.contains(pointer.getAgent())) {
					newList.add(pointer);
				}
			}
			diskSafesGrid.setModel(new ListModelList(newList, true));

		}

	}

	public void onOK$diskSafes(Event evt) {
		addDiskSafe(evt);
	}

	public void onClick$addDiskSafeButton(Event evt) {
		addDiskSafe(evt);
	}

	/**
	 * With no agents picked, a super user gets options from every agent, and any other user gets
	 * only agents with policy permissions. With agents picked, each is looked up again by id
	 * before its disk safes are read. Either way the list is sorted with POINTER_COMPARATOR.
	 */
	public List<DiskSafePointer> getSelectableDiskSafes() {
		List<DiskSafePointer> pointers = new ArrayList<DiskSafePointer>();
		ListModelList agentsModel = (ListModelList) agentsGrid.getModel();
		if (agentsModel.isEmpty()) {
			User currentUser = SessionUtil.getCurrentUser();
			List<Agent> agents;
			if (currentUser.isSuperUser() == false) {
				// if user doesnt have permission to view all agents, filter
				// them
				agents = UserFacade.getAgentsWithPolicyPermissions(currentUser);

			} else {
				agents = EntityManagerFacade.findAll(Agent.class);
			}
			for (Agent agent : agents) {
				Collection<DiskSafePointer> ptrs = agent
						.getDiskSafePointerCollection();	
				pointers.addAll(ptrs);
			}
		} else {
			for (Agent agent : (List<Agent>) agentsModel.getInnerList()) {
				agent = EntityManagerFacade.find(Agent.class, agent.getId());
				Collection<DiskSafePointer> ptrs = agent
						.getDiskSafePointerCollection();
				pointers.addAll(ptrs);
			}
		}
		Collections.sort(pointers, POINTER_COMPARATOR);
		return pointers;
	}

	/**
	 * Does nothing when no combobox item is selected. A disk safe already in the grid model, as
	 * judged by contains, is not added twice, and the grid is shown once it has an entry.
	 */
	protected void addDiskSafe(Event evt) {
		if (diskSafes.getSelectedItem() == null) {
			return;
		}

		DiskSafePointer pointer = (DiskSafePointer) diskSafes.getSelectedItem().getValue();
		ListModelList diskSafesModel = (ListModelList) diskSafesGrid.getModel();
		if (diskSafesModel.contains(pointer) == false) {
			diskSafesModel.add(pointer);
		}
		diskSafesGrid.setVisible(true);
	}

	/**
	 * Takes the disk safe bound to the clicked row, and hides the grid when its last entry is
	 * removed.
	 */
	public void onClick$removeDiskSafeButton(Event evt) {
		DiskSafePointer pointer = (DiskSafePointer) WebUtil
				.getRowBindingData(evt);
		ListModelList diskSafesModel = (ListModelList) diskSafesGrid.getModel();
		if (diskSafesModel.contains(pointer)) {
			diskSafesModel.remove(pointer);
		}
		if (diskSafesModel.isEmpty()) {
			diskSafesGrid.setVisible(false);
		}

	}

	@Override
	public PolicyListFilter getListFilter() {
		PolicyListFilter listFilter = super.getListFilter();

		if (frequencyTypeCheckbox.isChecked()) {
			// Each ticked frequency box adds its FrequencyType, with on demand mapped to NOW. If
			// none is ticked, the filter gets an empty list.
			ArrayList<FrequencyType> frequencyTypes = new ArrayList<FrequencyType>();
			if (onDemand.isChecked()) {
				frequencyTypes.add(FrequencyType.NOW);
			}
			if (minutely.isChecked()) {
				frequencyTypes.add(FrequencyType.MINUTELY);
			}
			if (hourly.isChecked()) {
				frequencyTypes.add(FrequencyType.HOURLY);
			}
			if (daily.isChecked()) {
				frequencyTypes.add(FrequencyType.DAILY);
			}
			if (weekly.isChecked()) {
				frequencyTypes.add(FrequencyType.WEEKLY);
			}
			if (monthly.isChecked()) {
				frequencyTypes.add(FrequencyType.MONTHLY);
			}
			if (yearly.isChecked()) {
				frequencyTypes.add(FrequencyType.YEARLY);
			}
			ArrayListFilter filter = new ArrayListFilter();
			filter.setValue(frequencyTypes);
			listFilter.addPropertyFilter("frequencyType", filter);
		}
		// The chosen disk safes are copied into a new list before use. When this section is on,
		// the no-disk-safe box also allows a null pointer. When the section is off, that box alone
		// builds a filter that allows null, with shouldContain false and no list.
		if (diskSafesCheckbox.isChecked()) {
			List<DiskSafePointer> pointers = ((ListModelList) diskSafesGrid
					.getModel()).getInnerList();
			ArrayListFilter filter = new ArrayListFilter();
			filter.setValue(new ArrayList(pointers));
			filter.setAllowNull(noDiskSafeCheckbox.isChecked());

			listFilter.addPropertyFilter("pointer", filter);
		} else if (noDiskSafeCheckbox.isChecked()) {
			ArrayListFilter filter = new ArrayListFilter();
			filter.setAllowNull(true);
			filter.setShouldContain(false);
			listFilter.addPropertyFilter("pointer", filter);
		}

		if (lastExecutionCheckbox.isChecked()) {
			// Begin is moved to 00:00:00 and end to 23:59:59 of the chosen days in the default
			// time zone, so both whole days count: day 5 to day 7 runs from midnight on day 5 to
			// the last second of day 7. An empty datebox leaves that bound unset.
			DateFilter filter = new DateFilter();
			if (lastExecutionBegin.getValue() != null) {
				Calendar begin = Calendar.getInstance();
				begin.setTime(lastExecutionBegin.getValue());
				begin.set(Calendar.HOUR_OF_DAY, 0);
				begin.set(Calendar.MINUTE, 0);
				begin.set(Calendar.SECOND, 0);
				filter.setBegin(begin.getTime());
			}
			if (lastExecutionEnd.getValue() != null) {
				Calendar end = Calendar.getInstance();
				end.setTime(lastExecutionEnd.getValue());
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);
				filter.setEnd(end.getTime());
			}
			filter.setAllowNull(haveNotRunCheckbox.isChecked());

			listFilter.addPropertyFilter("lastExecutionTime", filter);
		} else if (haveNotRunCheckbox.isChecked()) {
			DateFilter filter = new DateFilter();
			filter.setAllowNull(true);
			listFilter.addPropertyFilter("lastExecutionTime", filter);
		}

		// Applies the same day rounding and null handling as the last-execution section to the
		// next execution time, using the will-not-run box.
		if (nextExecutionCheckbox.isChecked()) {
			DateFilter filter = new DateFilter();
			if (nextExecutionBegin.getValue() != null) {
				Calendar begin = Calendar.getInstance();
				begin.setTime(nextExecutionBegin.getValue());
				begin.set(Calendar.HOUR_OF_DAY, 0);
				begin.set(Calendar.MINUTE, 0);
				begin.set(Calendar.SECOND, 0);
				filter.setBegin(begin.getTime());
			}
			if (nextExecutionEnd.getValue() != null) {
				Calendar end = Calendar.getInstance();
				end.setTime(nextExecutionEnd.getValue());
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);
				filter.setEnd(end.getTime());
			}
			filter.setAllowNull(willNotRunCheckbox.isChecked());

			listFilter.addPropertyFilter("nextExecutionTime", filter);
		} else if (willNotRunCheckbox.isChecked()) {
			DateFilter filter = new DateFilter();
			filter.setAllowNull(true);
			listFilter.addPropertyFilter("nextExecutionTime", filter);
		}

		return listFilter;
	}
}

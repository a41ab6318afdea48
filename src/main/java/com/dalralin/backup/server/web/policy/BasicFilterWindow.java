/*
 * Backs a ZK window that builds a PolicyListFilter from optional sections for enabled state,
 * description, name and agents; each section is used only when its checkbox is ticked.
 * afterCompose must run first, since it wires the fields to child components and connects the
 * onOK$ and onClick$ handlers. Agents are collected in agentsGrid through addAgent and
 * onClick$removeAgentButton, which subclasses override to react to agent changes. validate reports
 * bad textbox input separately from getListFilter.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.filter.ArrayListFilter;
import com.dalralin.backup.server.web.filter.BooleanFilter;
import com.dalralin.backup.server.web.filter.StringFilter;
import com.dalralin.backup.server.web.filter.StringFilterType;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class BasicFilterWindow extends Window implements AfterCompose {
	static final long serialVersionUID = 1L;
	protected Checkbox stateCheckbox;
	protected Checkbox enabled, disabled;

	protected Checkbox descCheckbox;
	protected Combobox descType;
	protected Textbox description;
	protected Checkbox nameCheckbox;

	protected Combobox nameType;
	protected Textbox name;

	protected Checkbox agentsCheckbox;
	protected Combobox agents;
	protected Grid agentsGrid;
	/**
	 * This field is reachable only through its getter and setter; the agent handlers work on
	 * agentsGrid's current model.
	 */
	protected ListModelList agentsModel = new BindingListModelList(new ArrayList<Agent>(), true);

	public void afterCompose() {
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

	/**
	 * Ignores the call when no agent is selected. The agent is fetched again by id so the grid
	 * holds the entity returned by EntityManagerFacade, and contains keeps the same agent from
	 * being listed twice. The grid is shown once it has an entry.
	 */
	protected void addAgent(Event evt) {
		if (agents.getSelectedItem() == null) {
			return;
		}

		Agent agent = (Agent) agents.getSelectedItem().getValue();
		agent = EntityManagerFacade.find(Agent.class, agent.getId());
		ListModelList agentsModel = (ListModelList) agentsGrid.getModel();
		if (agentsModel.contains(agent) == false) {
			agentsModel.add(agent);
		}
		agentsGrid.setVisible(true);
	}

	/**
	 * Removes the agent bound to the clicked row, and hides the grid once it is empty.
	 */
	public void onClick$removeAgentButton(Event evt) {
		Agent agent = (Agent) WebUtil.getRowBindingData(evt);
		ListModelList agentsModel = (ListModelList) agentsGrid.getModel();
		if (agentsModel.contains(agent)) {
			agentsModel.remove(agent);
		}
		if (agentsModel.isEmpty()) {
			agentsGrid.setVisible(false);
		}
	}

	public PolicyListFilter getListFilter() {

		PolicyListFilter filter = new PolicyListFilter();
		// allowTrue is taken from the enabled box and allowFalse from the disabled box, so the two
		// boxes are set independently.
		if (stateCheckbox.isChecked()) {
			BooleanFilter enabledFilter = new BooleanFilter();
			enabledFilter.setAllowFalse(disabled.isChecked());
			enabledFilter.setAllowTrue(enabled.isChecked());
			filter.addPropertyFilter("enabled", enabledFilter);
		}
		if (descCheckbox.isChecked()) {
			StringFilter descFilter = new StringFilter();
			// The match type comes from the selected combobox item, so a type must be chosen. The
			// text is trimmed before it is used.
			StringFilterType type = (StringFilterType) descType
					.getSelectedItem().getValue();
			descFilter.setFilterType(type);
			descFilter.setValue(description.getValue().trim());
			filter.addPropertyFilter("description", descFilter);
		}
		if (nameCheckbox.isChecked()) {
			StringFilter nameFilter = new StringFilter();
			StringFilterType type = (StringFilterType) nameType.getSelectedItem()
					.getValue();
			nameFilter.setFilterType(type);
			nameFilter.setValue(name.getValue().trim());
			filter.addPropertyFilter("name", nameFilter);
		}

		// The agent filter applies only when multiple agents are supported. It copies the grid's
		// agents into a new list, disallows null and sets shouldContain to true.
		if (FeatureUtil.hasMultipleAgents() && agentsCheckbox.isChecked()) {
			ArrayListFilter agentsFilter = new ArrayListFilter();
			agentsFilter.setAllowNull(false);
			agentsFilter.setShouldContain(true);
			agentsFilter.setValue(new ArrayList(((ListModelList) agentsGrid
					.getModel()).getInnerList()));
			filter.addPropertyFilter("agent", agentsFilter);

		}
		return filter;
	}

	/**
	 * getValue on a textbox throws WrongValueException when its content failed its constraint, so
	 * each ticked text field is read only for that check. All failures are gathered and thrown
	 * together as one WrongValuesException, so every bad field is flagged at once. Sections that
	 * are not ticked are not checked.
	 */
	public void validate() {
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		if (descCheckbox.isChecked()) {
			try {
				description.getValue();
			} catch (WrongValueException ex) {
				exs.add(ex);
			}
		}
		if (nameCheckbox.isChecked()) {
			try {
				name.getValue();
			} catch (WrongValueException ex) {
				exs.add(ex);
			}
		}
		if (!exs.isEmpty()) {
			throw new WrongValuesException(exs
					.toArray(new WrongValueException[0]));
		}
	}
}

/*
 * Reuses the create window's fields and handlers to edit an existing agent. setAgent copies the
 * agent's hostname, description, port and permission rows into the components, and the hostname
 * and description constraints find this window so they can leave the agent out of their uniqueness
 * checks.
 */
package com.dalralin.backup.server.web.agent;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.BindingListModelList;

public class EditWindow extends CreateWindow implements AfterCompose {
	
	static final long serialVersionUID = 1L;

	
	protected Controller.SelectableAgent agent;

	public void afterCompose() {
		Components.wireVariables(this, this);
		/* autoforward Components */
		Components.addForwards(this, this);
	}
	
	public Controller.SelectableAgent getAgent() {
		return agent;
	}
	public void setAgent(Controller.SelectableAgent agent) {
		this.agent = agent;
		// The boxes are null-checked but the grids below are not, so setAgent must be called after
		// afterCompose has wired them.
		if(hostname != null) {
			hostname.setValue(agent.getHostname());
		}
		if(description != null) {
			description.setValue(agent.getDescription());
		}
		if(portNumber != null) {
			portNumber.setValue(agent.getPortNumber());
		}
		
		if(!agent.getGroupAgentPermissions().isEmpty()) {
			groupsGrid.setVisible(true);
			// The list is copied, but the permission objects in it are the agent's own, so
			// checkbox edits change the agent's permissions while adding or removing rows changes
			// only the copy.
			groupsGrid.setModel(new BindingListModelList(new ArrayList(agent.getGroupAgentPermissions()), true));
		} else {
			groupsGrid.setVisible(false);
			groupsGrid.setModel(new BindingListModelList(new ArrayList(), true));
		}
		
		if(!agent.getUserAgentPermissions().isEmpty()) {
			usersGrid.setVisible(true);
			usersGrid.setModel(new BindingListModelList(new ArrayList(agent.getUserAgentPermissions()), true));
		} else {
			usersGrid.setVisible(false);
			usersGrid.setModel(new BindingListModelList(new ArrayList(), true));
		}
	}
	
	
	public void setHostname(String hostname) {
		this.hostname.setValue(hostname == null ? "" : hostname);
	}
	
	public void setDescription(String description) {
		this.description.setValue(description == null ? "" : description);
	}
	
	public void setPortNumber(Integer portNumber) {
		// A null port falls back to 1167.
		this.portNumber.setValue(portNumber == null ? 1167 : portNumber);
	}
	
	public void validate() {
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		try {
			hostname.getValue();
		} catch(WrongValueException ex) {
			exs.add(ex);
		}
		try {
			description.getValue();
		} catch(WrongValueException ex) {
			exs.add(ex);
		}
		
		try {
			portNumber.getValue();
		} catch(WrongValueException ex) {
			exs.add(ex);
		}
		if(!exs.isEmpty()) {
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}
	
}

/*
 * Window that holds a list of selected agents: setAgents copies the given list, so later changes
 * by the caller don't reach it, and getAgents returns null until it is set.
 */
package com.dalralin.backup.server.web.agent;

import java.util.LinkedList;
import java.util.List;

import org.zkoss.zul.Window;

public class SelectedAgentsWindow extends Window {
	
	static final long serialVersionUID = 1L;
	
	protected LinkedList<Controller.SelectableAgent> agents;

	public LinkedList<Controller.SelectableAgent> getAgents() {
		return agents;
	}

	public void setAgents(List<Controller.SelectableAgent> agents) {
		this.agents = new LinkedList<Controller.SelectableAgent>(agents);
	}
	
	
}

/*
 * Window that holds one selected agent for other code to set and read, with no behaviour beyond
 * that field.
 */
package com.dalralin.backup.server.web.agent;

import org.zkoss.zul.Window;

public class SelectedAgentWindow extends Window {
	
	static final long serialVersionUID = 1L;
	
	protected Controller.SelectableAgent agent;

	public Controller.SelectableAgent getAgent() {
		return agent;
	}

	public void setAgent(Controller.SelectableAgent agent) {
		this.agent = agent;
	}
	
	
}

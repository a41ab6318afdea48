/*
 * Window for choosing an operating-system type for an agent. The agent is held in a field, and
 * getOSType maps the selected radio item's value to an Agent.AgentOSType by constant name.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.web.component.ErrorMessageWindow;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Radiogroup;

public class SetOSTypeWindow extends ErrorMessageWindow implements AfterCompose {
	static final long serialVersionUID = 1L;
	protected Agent agent;
	protected Radiogroup osType;

	public void afterCompose() {
		super.afterCompose();
	}

	public Agent getAgent() {
		return this.agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public Agent.AgentOSType getOSType() {
		return Agent.AgentOSType.valueOf(this.osType.getSelectedItem().getValue());
	}

	public void onClick$saveButton(Event evt) {
	}
}

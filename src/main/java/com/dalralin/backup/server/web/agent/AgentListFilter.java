/*
 * Makes the generic list filter work on the agent controller's SelectableAgent items by returning
 * their class.
 */
package com.dalralin.backup.server.web.agent;

import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class AgentListFilter extends AbstractListFilter<Controller.SelectableAgent>  {

	
	@Override
	protected Class<?> getListClass() {
		return Controller.SelectableAgent.class;
	}
		
}

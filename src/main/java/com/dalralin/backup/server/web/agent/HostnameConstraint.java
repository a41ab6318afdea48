/*
 * ZK constraint on an agent's hostname that rejects null or blank input and any hostname already
 * held by another stored agent.
 */
package com.dalralin.backup.server.web.agent;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Window;

public class HostnameConstraint implements Constraint {

	public void validate(Component comp, Object value) throws WrongValueException {
		// The value is cast to String, so the component must supply text.
		if(value == null || ((String)value).trim().isEmpty()) {
			throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.hostname-cannot-be-empty"));
		}
		
		// Inside an EditWindow the query adds id NOT_EQUAL the edited agent's id, so saving an
		// agent with its own unchanged hostname finds no conflict; outside one, as when creating,
		// every agent with an equal hostname counts. The EditWindow must already hold an agent.
		Window window = (Window)WebUtil.getParentByClass(comp, EditWindow.class);
	
		List<Agent> agents;
		if( window != null ) {
			UUID selectedID = ((EditWindow)window).getAgent().getId();
			
			List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();
			params.add(new QueryParameter<String>("hostname", "hostname", value.toString(), QueryComparisonOperator.EQUAL));
			params.add(new QueryParameter<UUID>("id", "id", selectedID, QueryComparisonOperator.NOT_EQUAL));
			
			agents = EntityManagerFacade.findByQueryParameters(Agent.class, QueryLogicalOperator.AND, params);
		} else {
			QueryParameter<String> param = new QueryParameter<String>("hostname", "hostname", value.toString(), QueryComparisonOperator.EQUAL);
			agents = EntityManagerFacade.findByQueryParameter(Agent.class, param);
		}
		
		if(!agents.isEmpty()) {
			throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.hostname-is-in-use"));
		}
	}

}

/*
 * ZK constraint on an agent's description: it rejects null or blank input, then rejects any
 * description already used by another stored agent.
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
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Msg;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Window;

public class DescriptionConstraint implements Constraint {

	public void validate(Component comp, Object value)
			throws WrongValueException {
		// Blank includes whitespace only, so "  " is rejected before any query runs.
		if(value == null || ((String)value).trim().isEmpty()) {
			throw new WrongValueException(comp, Msg.createMsg(SessionUtil.getSelectedLocale(), "Errors.UI.description-cannot-be-empty").toString());
		}
		
		// An enclosing EditWindow means an existing agent is being edited, so its own id is
		// excluded and keeping its current description passes; setAgent must have run on that
		// window first. With no EditWindow, any agent with an equal description is a conflict:
		// entering "db1" while some agent already has "db1" fails.
		Window window = (Window)WebUtil.getParentByClass(comp, EditWindow.class);
		

		List<Agent> agents;
		if( window != null ) {
			UUID selectedID = ((EditWindow)window).getAgent().getId();
			
			List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();
			params.add(new QueryParameter<String>("description", "description", value.toString(), QueryComparisonOperator.EQUAL));
			params.add(new QueryParameter<UUID>("id", "id", selectedID, QueryComparisonOperator.NOT_EQUAL));
			
			agents = EntityManagerFacade.findByQueryParameters(Agent.class, QueryLogicalOperator.AND, params);
		} else {
			QueryParameter<String> param = new QueryParameter<String>("description", "description", value.toString(), QueryComparisonOperator.EQUAL);
			agents = EntityManagerFacade.findByQueryParameter(Agent.class, param);
		}
		
		if(!agents.isEmpty()) {
			throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.description-is-in-use"));
		}
	}
}

/*
 * Validates a group name, which must be non-blank and not used by another group. Inside an
 * EditWindow the edited group is left out by its id, so keeping its current name passes. Otherwise
 * any group with that name fails.
 */
package com.dalralin.backup.server.web.group;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Group;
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

public class NameConstraint implements Constraint {

	/* (non-Javadoc)
	 * @see org.zkoss.zul.Constraint#validate(org.zkoss.zk.ui.Component, java.lang.Object)
	 */
	public void validate(Component comp, Object obj) throws WrongValueException {
		// Unlike the description, a blank name is rejected. This message is built through Msg for
		// the session's selected locale, while the in-use message comes from ELFunctions.
		if (obj == null || ((String) obj).trim().isEmpty()) {
			throw new WrongValueException(comp, Msg.createMsg(
					SessionUtil.getSelectedLocale(),
					"Errors.UI.name-cannot-be-empty").toString());
		} else {
			EditWindow window = (EditWindow) WebUtil.getParentByClass(
					comp, EditWindow.class);

			List<Group> groups;
			if (window != null) {
				UUID selectedID = window.getGroup().getId();
				
				List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();
				params.add(new QueryParameter<String>("name",
						"name", obj.toString(),
						QueryComparisonOperator.EQUAL));
				// The name goes into the query untrimmed, exactly as given. For example, editing a
				// group named "Ops" finds no clash unless a different group is also named "Ops".
				params.add(new QueryParameter<UUID>("id",
						"id", selectedID,
						QueryComparisonOperator.NOT_EQUAL));

				groups = EntityManagerFacade
						.findByQueryParameters(
								Group.class,
								QueryLogicalOperator.AND, params);
			} else {
				QueryParameter<String> param = new QueryParameter<String>(
						"name", "name", obj.toString(),
						QueryComparisonOperator.EQUAL);
				groups = EntityManagerFacade.findByQueryParameter(Group.class, param);
			}
			// Any returned group means the name is taken, and validation fails.
			if (!groups.isEmpty()) {
				throw new WrongValueException(comp, ELFunctions
						.getMessage("Errors.UI.name-is-in-use"));
			}
		}
	}

}

/*
 * Validates a proposed policy name, which must be non-blank and must not equal the name of any
 * stored TaskInstance. When the field sits inside a SelectedPolicyWindow, the task with that
 * window's selected id is left out of the search. That lets an edited policy keep its own name.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.TaskInstance;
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

public class NameConstraint implements Constraint {

	public void validate(Component comp, Object value)
			throws WrongValueException {
		List<TaskInstance> tasks = null;

		// Blank means null or only whitespace, so a value of "  " fails here before any query
		// runs.
		if ((value == null) || (((String) value).trim().isEmpty())) {
			throw new WrongValueException(
					comp,
					Msg.createMsg(SessionUtil.getSelectedLocale(),
							"Errors.UI.name-cannot-be-empty")
							.toString());
		}

		Window window = (Window) WebUtil.getParentByClass(comp,
				SelectedPolicyWindow.class);

		if (window != null) {
			UUID selectedID = ((SelectedPolicyWindow) window).getSelectedid();

			List params = new ArrayList();
			params.add(new QueryParameter("name", "name", value.toString(),
					QueryComparisonOperator.EQUAL));

			params.add(new QueryParameter("id", "id", selectedID,
					QueryComparisonOperator.NOT_EQUAL));

			tasks = EntityManagerFacade.findByQueryParameters(TaskInstance.class,
					QueryLogicalOperator.AND, params);
		} else {
			QueryParameter param = new QueryParameter("name", "name",
					value.toString(), QueryComparisonOperator.EQUAL);

			tasks = EntityManagerFacade.findByQueryParameter(TaskInstance.class,
					param);
		}

		// Any match by exact equality means the name is taken; when the edited task is excluded, a
		// match can only be a different task.
		if (!tasks.isEmpty())
			throw new WrongValueException(comp, ELFunctions
					.getMessage("Errors.UI.name-is-in-use"));
	}
}

/*
 * Validates a volume name typed in the UI. Null or blank input is rejected first; then the code
 * queries for volumes with exactly that name and rejects the value if any are found. Inside an
 * EditWindow, the volume being edited is excluded by its ID, so keeping its own name passes. Any
 * other placement treats every match as a conflict. Each failure is raised as a
 * WrongValueException carrying a localized message.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Volume;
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

public class NameConstraint implements Constraint {
	/* (non-Javadoc)
	 * @see org.zkoss.zul.Constraint#validate(org.zkoss.zk.ui.Component, java.lang.Object)
	 */

	public void validate(Component comp, Object value)
			throws WrongValueException {
		// Trimming makes a value of only spaces count as empty. The cast expects the field to
		// deliver a String.
		if (value == null || ((String) value).trim().isEmpty()) {/* check for empty field*/
			throw new WrongValueException(comp, 
					ELFunctions.getMessage("Errors.UI.name-cannot-be-empty") );
		}
		/* find out if this volume has the same name as another volume in the 
		 * database */
		
		Window window = (Window) WebUtil.getParentByClass(comp, EditWindow.class);
		List<Volume> volumes;
		if(window != null )
		{
			UUID selectedID = ((EditWindow)window).getVolume().getId();
			List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();
			// The name must match and the ID must differ. For example, renaming volume X to
			// "Backup" only conflicts with other volumes already called "Backup".
			params.add(new QueryParameter("name", "name", value.toString(), QueryComparisonOperator.EQUAL));
			params.add(new QueryParameter("id", "id", selectedID,QueryComparisonOperator.NOT_EQUAL));
			volumes = EntityManagerFacade.findByQueryParameters(Volume.class,QueryLogicalOperator.AND,params );
		} else {
			QueryParameter<String> param = new QueryParameter<String>("name", "name", value.toString(),QueryComparisonOperator.EQUAL);
			volumes = EntityManagerFacade.findByQueryParameter(Volume.class, param);
		}

		// A hit from either branch means another volume already holds this name.
		if (!volumes.isEmpty()) {
			throw new WrongValueException(comp, 
					ELFunctions.getMessage("Errors.UI.name-is-in-use") );
		}
	}

}

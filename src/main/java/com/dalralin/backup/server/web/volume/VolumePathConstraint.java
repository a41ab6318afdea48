/*
 * Validates a volume path typed in the UI in three stages. The value must not be blank, no other
 * volume may already use it, and VolumeFacade must accept it as a new or existing volume path. The
 * nearest enclosing Window picks the mode. An EditWindow leaves its own volume's ID out of the
 * duplicate query. A CreateWindow runs new-path validation, while any other window first requires
 * the path to exist on disk.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.facade.VolumeException;
import com.dalralin.backup.server.facade.VolumeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Window;

public class VolumePathConstraint implements Constraint {

	/* (non-Javadoc)
	 * @see org.zkoss.zul.Constraint#validate(org.zkoss.zk.ui.Component, java.lang.Object)
	 */
	@Override
	public void validate(Component comp, Object value)
			throws WrongValueException {
		if (value == null || ((String) value).trim().isEmpty()) { /* check for an empty field */
			throw new WrongValueException( comp, ELFunctions.getMessage("Errors.UI.path-cannot-be-empty")  );
		}
		/* find out if this volume has the same path as another volume in the database */
		Window window = (Window) WebUtil.getParentByClass(comp, Window.class);		
		if (window instanceof EditWindow) { /* we are editing a volume */
			UUID selectedID = ((EditWindow)window).getVolume().getId();
			List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();
			// The path must match and the ID must differ, so saving an edited volume with its
			// unchanged path does not match itself.
			params.add(new QueryParameter<String>("volumePath", "volumePath", value.toString(), QueryComparisonOperator.EQUAL));
			params.add(new QueryParameter<UUID>("id", "id", selectedID, QueryComparisonOperator.NOT_EQUAL));
			List<Volume> volumes =  EntityManagerFacade.findByQueryParameters(Volume.class, QueryLogicalOperator.AND,params);
			
			if (!volumes.isEmpty()) {
				throw new WrongValueException( comp, 
						ELFunctions.getMessage("Errors.UI.path-is-in-use"));
			}
			
		} else{ /* we are creating a new volume */
			/* find out if this volume has the same path as another volume in the database */
			QueryParameter<String> param = new QueryParameter<String>("volumePath", "volumePath", value.toString(), QueryComparisonOperator.EQUAL);
			List<Volume> volumes = EntityManagerFacade.findByQueryParameter(Volume.class,param);
			if (!volumes.isEmpty()) {
				throw new WrongValueException(
						comp, 
						ELFunctions.getMessage("Errors.UI.path-is-in-use"));
			}
			
		}

		// This is an exact class check, so a subclass of CreateWindow takes the existing-path
		// branch.
		if(window.getClass().equals(CreateWindow.class)) {
			try {
				VolumeFacade.validateNewVolumePath(value.toString() );
			} catch (VolumeException ex) {

				// The facade's message key and arguments become the localized text shown on the
				// field.
				throw new WrongValueException(
						comp, 
						ELFunctions.getMessageWithParams(ex.getMsgKey(), (Object[])ex.getVarArgs()));
			}
		} else {
			File file = new File(value.toString() );
			// Checking this before the facade call gives a missing path its own
			// path-does-not-exist message.
			if(!file.exists() ) {
				throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-does-not-exist") );
			}
			try {
				VolumeFacade.validateExistingVolumePath(value.toString() );
			} catch (VolumeException ex) {

				throw new WrongValueException(
						comp, 
						ELFunctions.getMessageWithParams(ex.getMsgKey(), (Object[])ex.getVarArgs()));
			}
			
		}

	}

}

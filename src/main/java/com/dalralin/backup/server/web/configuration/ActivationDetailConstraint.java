/*
 * Applies the same blank and UUID checks as ActivationConstraint, but with no activation-type
 * check, and only when the component has an ActivationDetailWindow ancestor. Outside such a window
 * every value passes.
 */
package com.dalralin.backup.server.web.configuration;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.om.uuid.UUIDFormatException;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

public class ActivationDetailConstraint implements Constraint 
{
	public ActivationDetailConstraint()
    {
		
    }

    /**
     * @see Constraint#validate(Component, Object)
     */
    public void validate(Component comp, Object value) throws WrongValueException 
    {

		ActivationDetailWindow window = (ActivationDetailWindow)WebUtil.getParentByClass(comp, ActivationDetailWindow.class);
		if(window != null)
		{
			// Any non-null value must be a String; whitespace-only text counts as empty.
			if(value == null || ((String)value).trim().length() == 0)
			{
				if(comp.getId().equals("licenseId"))
					throw new WrongValueException(comp,ELFunctions.getMessage("Messages.UI.license-id-can-not-be-empty"));
				else
					throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.server-description-can-not-be-empty"));				
			}
			
			// Only the "licenseId" component gets the UUID parse; any other id needs only to be
			// non-blank.
			if(comp.getId().equals("licenseId"))
			{
				String valueStr = (String)value;
				UUID tmpUuid = null;
				try
				{
					tmpUuid = UUID.fromString(valueStr);
				}
				catch(UUIDFormatException ex)
				{
					throw new WrongValueException(comp,ELFunctions.getMessage("Messages.UI.license-id-invalid-format"));
				}
				
				if(tmpUuid == null)
					throw new WrongValueException(comp,ELFunctions.getMessage("Messages.UI.license-id-invalid-format"));
			}
		}
    }	


}

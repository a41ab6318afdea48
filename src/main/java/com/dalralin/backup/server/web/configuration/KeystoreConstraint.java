/*
 * Requires a non-blank keystore path that exists on the server's file system, checked through
 * ServerFacade.pathExistsOnServer. A disabled input element skips every check. A non-null value
 * must be a String.
 */
package com.dalralin.backup.server.web.configuration;

import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.impl.InputElement;
import org.zkoss.zul.Constraint;

public class KeystoreConstraint implements Constraint 
{
	public void validate(Component comp, Object value) throws WrongValueException 
	{
		// no keystore is needed while HTTPS is off (the field is disabled then)
		if(comp instanceof InputElement && ((InputElement)comp).isDisabled())
			return;
		final String str = (String)value;
		if(str == null || str.trim().isEmpty())
		{
			throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.keystore-cannot-be-empty"));			
		}
		// The path is trimmed before the lookup, so " keys.jks " is checked as "keys.jks".
		String path = str.trim();
		boolean pathExistsOnServer = ServerFacade.pathExistsOnServer(path);
		if(! pathExistsOnServer)
		{
			throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.could-not-find-keystore-on-server-filesystem"));	
		}
	}	

}

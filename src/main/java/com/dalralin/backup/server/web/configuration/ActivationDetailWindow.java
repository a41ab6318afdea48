/*
 * A window holding license id and server description text boxes, wired by name in afterCompose.
 * validate reads both boxes so their constraints run. It gathers each WrongValueException into one
 * WrongValuesException, so errors on both fields are reported together instead of stopping at the
 * first.
 */
package com.dalralin.backup.server.web.configuration;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Button;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class ActivationDetailWindow extends Window implements AfterCompose
{

	static final long serialVersionUID = 1L;
	public ActivationDetailWindow()
	{
	    super();
	}	
	
		
	protected Textbox licenseId;
	
	protected Textbox serverDescription;
	
	protected Button okButton;

	public void afterCompose()
	{
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

	}
	
	public String getProductKey()
	{
		// Textbox.getValue also applies the box's constraint, so this can throw
		// WrongValueException.
		return this.licenseId.getValue();
	}
	
	
	public void validate() 
	{
		final List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		try
		{
			// The value is discarded; the read is done only to run the constraint.
			this.licenseId.getValue();
		}
		catch(WrongValueException ex)
		{
			exs.add(ex);
		}
		try
		{
			this.serverDescription.getValue();
		}
		catch(WrongValueException ex)
		{
			exs.add(ex);
		}
		if (!exs.isEmpty()) {
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}

}

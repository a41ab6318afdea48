/*
 * A window that shows license information in a text box made read-only once wired. validate reads
 * the box so any constraint failure surfaces as a WrongValuesException.
 */
package com.dalralin.backup.server.web.configuration;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class ActivationManualWindow  extends Window implements AfterCompose
{

	static final long serialVersionUID = 1L;
	public ActivationManualWindow()
	{
	    super();
	}	
	
	private Textbox licenseInfo;
	
	public void afterCompose()
	{
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
		
		// This must follow wireVariables, because licenseInfo is only assigned by the wiring.
		licenseInfo.setReadonly(true);
	}	
	
	public Textbox getLicenseInfo()
	{
		return licenseInfo;
	}
	
	public void validate() 
	{
		final List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		try
		{
			this.licenseInfo.getValue();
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

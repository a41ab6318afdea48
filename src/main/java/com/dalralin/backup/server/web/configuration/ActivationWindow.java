/*
 * A window that shows the license id and server description as read-only boxes alongside a radio
 * group of activation methods. Its constants NONE, ONLINE and MANUAL name the method values.
 * afterCompose wires the fields by name, then locks both boxes. validate reads each box and
 * reports every constraint failure together as one WrongValuesException.
 */
package com.dalralin.backup.server.web.configuration;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class ActivationWindow  extends Window implements AfterCompose
{
	public static final String ACTIVATION_NONE = "NONE";
	public static final String ACTIVATION_ONLINE = "ONLINE";
	public static final String ACTIVATION_MANUAL = "MANUAL";

	static final long serialVersionUID = 1L;
	public ActivationWindow()
	{
	    super();
	}	
	
	private Textbox	licenseId;
	private Textbox serverDescription;
	private Radiogroup activationMethodType;
	
	public void afterCompose()
	{
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
		// This must come after wireVariables, because the fields are only assigned there.
		licenseId.setReadonly(true);
		serverDescription.setReadonly(true);
		
	}	
	public String getActivationMethodType()
	{
		// With no radio selected, the next line throws NullPointerException.
		Radio activationMethodType = (Radio)this.activationMethodType.getSelectedItem();
		String value = activationMethodType.getValue();
		return value;
		
	}
	
	public String getProductKey()
	{
		return licenseId.getValue();
	}
	
	
	
	public void validate() 
	{
		final List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		// Each read is wrapped separately so a failure on the first field still lets the second
		// field be checked.
		try
		{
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

/*
 * A window with a radio group for choosing the activation method, whose constants name the values
 * ONLINE and MANUAL. afterCompose wires the radio group and cancel button by name.
 * getActivationMethodType returns the selected radio's value, which ActivationConstraint reads to
 * decide whether to validate.
 */
package com.dalralin.backup.server.web.configuration;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Button;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Window;

public class ActivationSelectionWindow  extends Window implements AfterCompose
{
	public static final String ACTIVATION_ONLINE = "ONLINE";
	public static final String ACTIVATION_MANUAL = "MANUAL";

	static final long serialVersionUID = 1L;
	public ActivationSelectionWindow()
	{
	    super();
	}	
	
	
	
	protected Radiogroup activationMethodType;
	
	protected Button cancelButton;
	
	public void afterCompose()
	{
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

	}	
	public String getActivationMethodType()
	{
		// With no radio selected, the next line throws NullPointerException.
		Radio selectedMethodType = this.activationMethodType.getSelectedItem();
		String value = selectedMethodType.getValue();
		return value;
		
	}
	
	
	
	
	public void validate() 
	{
		final List<WrongValueException> exs = new ArrayList<WrongValueException>();
		// exs is never filled, so this never throws.
		if (!exs.isEmpty()) {
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}

}

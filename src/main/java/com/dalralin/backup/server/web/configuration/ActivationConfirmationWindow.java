/*
 * A ZK window with a radio group for confirming activation and an OK button whose label can be
 * changed. afterCompose wires child components to fields of matching name and sets up event
 * forwards. activationConfirmation and okButton are therefore only usable after composition,
 * unless a radio group is set directly. getActivationConfirmationString returns the value of the
 * selected radio.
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

public class ActivationConfirmationWindow extends Window implements AfterCompose
{
	public static final String ACTIVATION_NONE = "NONE";
	public static final String ACTIVATION_YES = "YES";

	static final long serialVersionUID = 1L;
	public ActivationConfirmationWindow()
	{
	    super();
	}	
	
	protected Radiogroup activationConfirmation;
	public Radiogroup getActivationConfirmation()
	{
		return this.activationConfirmation;
	}
	
	public void setActivationConfirmation(Radiogroup gr)
	{
		this.activationConfirmation = gr;
	
	}	
	
	private Button okButton;
	
	public void afterCompose()
	{
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

	}	
	public String getActivationConfirmationString()
	{
		// If no radio is selected, getSelectedItem gives nothing to read and the next line throws
		// NullPointerException.
		Radio selectedConfirmation = this.activationConfirmation.getSelectedItem();
		String value = selectedConfirmation.getValue();
		return value;
		
	}
	
	public void setButtonText(String next)
	{
		// okButton is set only by wiring, so this needs afterCompose to have run.
		okButton.setLabel(next);
	}
	
	public void validate() 
	{
		final List<WrongValueException> exs = new ArrayList<WrongValueException>();
		if (!exs.isEmpty()) {
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}

}

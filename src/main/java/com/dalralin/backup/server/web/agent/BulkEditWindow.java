/*
 * A window for applying one port number to the selected agents. It exposes the port box's value
 * through a getter and setter, and validate turns an invalid entry into a WrongValuesException, in
 * the same way as the filter windows.
 */
package com.dalralin.backup.server.web.agent;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Intbox;

public class BulkEditWindow extends SelectedAgentsWindow implements AfterCompose 
{
	
	static final long serialVersionUID = 1;

	protected Intbox portNumber;

	public Integer getPortNumber() {
		// Reading the box throws WrongValueException on invalid input, so validate should be
		// called first.
		return portNumber.getValue();
	}
	
	public void setPortNumber(Integer p){
		portNumber.setValue(p);
	}
	
	
	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);		
	}
	
	
	public void validate(){
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		try{
			// The value is read only to trigger the box's own check; the error is collected rather
			// than thrown directly.
			portNumber.getValue();
		}catch(WrongValueException ex){
			exs.add(ex);
		}
		
		// The single error is wrapped in a WrongValuesException, so callers handle it the same way
		// as the filter windows' validation.
		if(! exs.isEmpty()){
			throw new WrongValuesException(exs.toArray(new WrongValueException[]{}));
		}
	}

}

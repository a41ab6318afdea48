/*
 * Adds an optional port-number range to the basic agent filter window. getListFilter takes the
 * filter built by the parent and adds one IntegerFilter on "portNumber" when either bound is
 * enabled. validate reads each enabled box and throws all the errors it collects together, so it
 * should run before getListFilter, which reads the same boxes without catching anything.
 */
package com.dalralin.backup.server.web.agent;

import com.dalralin.backup.server.web.filter.IntegerFilter;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;

public class AdvancedFilterWindow extends BasicFilterWindow
implements AfterCompose {
	
	static final long serialVersionUID = 1;
	
	protected Checkbox portNumMinCheckbox;
	protected Intbox portNumMin;
	
	protected Checkbox portNumMaxCheckbox;
	protected Intbox portNumMax;


	
	
	public void afterCompose() {
		// Binds the fields to the child components that have matching ids and forwards their
		// events, so the checkboxes and boxes are set before any other method runs.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);		
	}
	
	public AgentListFilter getListFilter(){
		// Starts from the parent's filter, so the description, hostname and OS criteria are kept.
		AgentListFilter listFilter = super.getListFilter();
		
		IntegerFilter portNumFilter = null;
		

		// Both bounds share one IntegerFilter: with only the minimum checked and set to 1000, the
		// filter gets minValue 1000 and no maximum.
		if (portNumMinCheckbox.isChecked()) {
			if(portNumFilter == null)
				portNumFilter = new IntegerFilter();

			portNumFilter.setMinValue(portNumMin.getValue());
		}
		
		if (portNumMaxCheckbox.isChecked()) {
			if(portNumFilter == null)
				portNumFilter = new IntegerFilter();

			portNumFilter.setMaxValue(portNumMax.getValue());
		}

		// If neither bound is checked, no port criterion is added at all.
		if(portNumFilter != null){
			portNumFilter.setAllowNull(false);
			listFilter.addPropertyFilter("portNumber", portNumFilter);
		}

		return listFilter;
	}
	
	
	
	public void validate() throws WrongValuesException {
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		
		//verify integer fields
		if(portNumMinCheckbox.isChecked()){
			try{
				// The value is read only to trigger the box's own conversion check; a
				// WrongValueException is recorded rather than thrown, so every bad field is
				// reported at once.
				portNumMin.getValue();
			}catch(WrongValueException ex){
				exs.add(ex);
			}
		}
		
		if(portNumMaxCheckbox.isChecked()){
			try{
				portNumMax.getValue();
			}catch(WrongValueException ex){
				exs.add(ex);
			}
		}
		
		//verify cross dependencies
		if(portNumMaxCheckbox.isChecked() && portNumMinCheckbox.isChecked()){
			// With a minimum of 2000 and a maximum of 1000, the error is attached to the maximum
			// box.
			try{
				Integer min = portNumMin.getValue();
				Integer max = portNumMax.getValue();
				
				// an empty box is no bound, as in the list filter
				if(min != null && max != null && min > max){
					exs.add(new WrongValueException(portNumMax ,"Messages.UI.maximum-must-be-greater-than-minimum"));
				}
				
			}catch(WrongValueException ex){
				
			}
		}
		
		
		if(! exs.isEmpty()){
			throw new WrongValuesException(exs.toArray(new WrongValueException[]{}));
		}
	}
}

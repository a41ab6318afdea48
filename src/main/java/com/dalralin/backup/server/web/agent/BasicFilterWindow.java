/*
 * A ZK window in which each checkbox turns on one agent filter criterion. getListFilter builds a
 * new AgentListFilter and adds one property filter per checked section: string matches on
 * "description" and "hostname" using the match type chosen in the section's combobox, and an
 * OS-type list filter built from the checked OS boxes. Unchecked sections add nothing, so with no
 * box checked the filter has no criteria.
 */
package com.dalralin.backup.server.web.agent;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.web.filter.ArrayListFilter;
import com.dalralin.backup.server.web.filter.StringFilter;
import com.dalralin.backup.server.web.filter.StringFilterType;

import java.util.ArrayList;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class BasicFilterWindow extends Window implements AfterCompose {
	static final long serialVersionUID = 1;
	
	protected Checkbox descCheckbox;
	protected Combobox descType;
	protected Textbox description;
	
	protected Checkbox hostCheckbox;
	protected Combobox hostType;
	protected Textbox hostname;
	
	protected Checkbox osTypeCheckbox;
	protected Checkbox linuxType;
	protected Checkbox windowsType;
	protected Checkbox unknownType;
	

	public void afterCompose() {
		// Binds the fields to the child components with matching ids and forwards their events;
		// getListFilter relies on these fields being set.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}
	
	public AgentListFilter getListFilter(){
		AgentListFilter filter = new AgentListFilter();
		
		
		if (descCheckbox.isChecked()) {
			StringFilter descFilter = new StringFilter();
			// Needs an item selected in the combobox, since its value supplies the match type; the
			// value must be a StringFilterType.
			StringFilterType type = (StringFilterType) descType.getSelectedItem().getValue();
			descFilter.setFilterType(type);
			// Trimming means that leading and trailing spaces typed in the box do not affect the
			// match.
			descFilter.setValue(description.getValue().trim());

			filter.addPropertyFilter("description", descFilter);
		}
		
		
		if (hostCheckbox.isChecked()) {
			StringFilter hostFilter = new StringFilter();
			StringFilterType type = (StringFilterType) hostType.getSelectedItem().getValue();
			hostFilter.setFilterType(type);
			// Trimmed like the description, so " host1 " is matched as "host1".
			hostFilter.setValue(hostname.getValue().trim());

			filter.addPropertyFilter("hostname", hostFilter);
		}
		
		if(osTypeCheckbox.isChecked()){
			// Built from the checked OS boxes: checking Linux and Unknown gives [LINUX, UNKNOWN].
			// If no OS box is checked, an empty list is still added as the value.
			ArrayList<Agent.AgentOSType> types = new ArrayList<Agent.AgentOSType>();
			
			if(linuxType.isChecked()){
				types.add(Agent.AgentOSType.LINUX);
			}
			if(windowsType.isChecked()){
				types.add(Agent.AgentOSType.WINDOWS);
			}
			if(unknownType.isChecked()){
				types.add(Agent.AgentOSType.UNKNOWN);
			}
			
			ArrayListFilter typeFilter = new ArrayListFilter();
			typeFilter.setAllowNull(false);
			typeFilter.setShouldContain(true);
			typeFilter.setValue(types);
			
			filter.addPropertyFilter("agentOSType", typeFilter);
		}
		
		
		return filter;
	}
}

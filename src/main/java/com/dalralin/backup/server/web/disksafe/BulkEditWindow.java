/*
 * Backs the dialog that applies one agent, compression type and compression level to the selected
 * disk safes. The getters and setters translate between typed values and the string values of the
 * listbox items. The compression level row is shown or hidden to follow the chosen type, both at
 * composition and on each selection.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.web.FeatureUtil;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Row;

public class BulkEditWindow extends SelectedDiskSafesWindow implements AfterCompose {

	static final long serialVersionUID = 1L;
	private Combobox agent;
	protected Listbox compressionType;
	protected Listbox compressionLevel;

	protected Row compLevelRow;
	
	@Override
	public void afterCompose(){
		super.afterCompose();
		
		// It is called with no event so the level row's visibility matches the type selected when
		// the dialog opens.
		onSelect$compressionType(null);
	}
	
	public Agent getAgent(){
		// Standard edition, or a page without an agent combobox, always uses the default agent.
		// Otherwise, no selection returns null and a selected agent is reloaded by id.
		if(FeatureUtil.isStandardEdition() || this.agent == null){
			return EntityManagerFacade.getDefaultAgent();
		}
		if(this.agent.getSelectedItem() == null){
			return null;
		}
		
		Agent agent = ((Agent)this.agent.getSelectedItem().getValue());	
		agent = EntityManagerFacade.find(Agent.class, agent.getId());		
		return agent;	
	}
	
	public String getCompressionType(){
		return (String) compressionType.getSelectedItem().getValue();
	}	
	public void setCompressionType(String compressionType){
		boolean found = false;
		// Selects the first item whose value equals the given string; if nothing matches, the
		// selection is left unchanged and the method throws.
		for(Listitem item : (java.util.List<Listitem>) this.compressionType.getItems()) {
			if(item.getValue().equals(compressionType)) {
				this.compressionType.setSelectedItem(item);
				found=true;
				break;
			}
		}
		if(!found)
			throw new IllegalArgumentException("Invalid compression type");
	}
	
	public Integer getCompressionLevel(){
		return Integer.parseInt((String) compressionLevel.getSelectedItem().getValue());
	}	
	public void setCompressionLevel(Integer compressionLevel){
		boolean found = false;
		for(Listitem item : (java.util.List<Listitem>) this.compressionLevel.getItems()) {
			// Item values are strings, so the level is compared as text: 3 matches the item whose
			// value is "3".
			if(item.getValue().equals(compressionLevel.toString())) {
				this.compressionLevel.setSelectedItem(item);
				found=true;
				break;
			}
		}
		if(!found)
			throw new IllegalArgumentException("Invalid compression level");
	}
	
	public void onSelect$compressionType(Event event){	
		String value = (String) compressionType.getSelectedItem().getValue();
		// No level applies when the type is NONE, so the row is hidden.
		if(value.equals("NONE")){
			compLevelRow.setVisible(false);	
		}else{
			compLevelRow.setVisible(true);	
		}
	}
}

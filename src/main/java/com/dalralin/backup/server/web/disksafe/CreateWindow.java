/*
 * Backs the form that creates a disk safe: its getters turn the selected agent, volume,
 * description, location, compression settings and backup type into values for the caller. validate
 * collects every invalid field into one WrongValuesException, and which fields are checked depends
 * on the edition features and the current user. The agent and volume getters reload the chosen
 * entity by id. Event handlers keep the compression level row, the agent placeholder text and the
 * volume combobox in step with user input.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class CreateWindow extends Window implements AfterCompose {
	
	static final long serialVersionUID = 1L;
	protected Checkbox assignToVolumeCheckbox;
	protected Combobox volume;
	protected Combobox agent;
	protected Textbox description;
	protected Textbox location;
	protected Combobox compressionType;
	protected Combobox compressionLevel;
	protected Radiogroup backupType;	
	protected Row compLevelRow;

	
	
	public Agent getAgent(){
		// When an agent combobox is used, there is no null check on the selection here, so
		// validateAgent has to pass before this is called.
		if(FeatureUtil.isStandardEdition() || this.agent == null){
			return EntityManagerFacade.getDefaultAgent();
		}
		
		Agent agent = ((Agent)this.agent.getSelectedItem().getValue());	
		agent = EntityManagerFacade.find(Agent.class, agent.getId());		
		return agent;	
	}
	
	public String getDescription() {
		return this.description.getValue();
	}
	public String getLocation() {
		return this.location.getValue();
	}
	public String getCompressionType() {
		return (String) this.compressionType.getSelectedItem().getValue();		
	}
	public Integer getCompressionLevel() {
		return Integer.parseInt((String) this.compressionLevel.getSelectedItem().getValue());
	}
	public String getBackupType() {
		return this.backupType.getSelectedItem().getValue();
	}
	public Boolean getAssignToVolume(){
		return this.assignToVolumeCheckbox.isChecked();
	}
	public Volume getVolume(){
		// Returns null in standard edition or when the assign box is unticked; otherwise the
		// chosen volume is reloaded by id.
		if(FeatureUtil.isStandardEdition() || !assignToVolumeCheckbox.isChecked()){
			return null;
		}
		Volume volume = (Volume) this.volume.getSelectedItem().getValue();
		return EntityManagerFacade.find(Volume.class, volume.getId());
	}
	
	public void validate(){
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		User currentUser = SessionUtil.getCurrentUser();

		if(FeatureUtil.hasMultipleAgents()){
			try {
				this.validateAgent();
			} catch (WrongValueException ex) {
				exs.add(ex);
			}			
		}
		
		// Volume is checked whenever the user is not a super user, so such users must always
		// choose one. A super user is checked only after ticking the assign box.
		if (    FeatureUtil.supportsVolumes() && 
				(!currentUser.isSuperUser() || this.assignToVolumeCheckbox.isChecked())
		    ){
			try {
				this.validateVolume();
			} catch (WrongValueException ex) {
				exs.add(ex);
			}			
		}

		// Both text fields are always read so their constraints run, and every failure reaches the
		// user in a single WrongValuesException.
		try {
			this.description.getValue();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}			

		try {
			this.location.getValue();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}			
	
	
		if(!exs.isEmpty()){
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}
	
	
	public void afterCompose(){
		
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
		
	}
	
	public void onSelect$compressionType(Event event){	
		String value = (String) compressionType.getSelectedItem().getValue();
		if(value.equals("NONE")){
			compLevelRow.setVisible(false);	
		}else{
			compLevelRow.setVisible(true);	
		}
	}
	
	public void onSelect$agent(Event event){
		this.validateAgent();
	}
	
	public void onFocus$agent(Event e){
		// When the field gains focus, the placeholder label set by onInitRenderLater$agent is
		// cleared so typing does not add to it; any other text is kept.
		if(this.agent.getRawValue().equals(ELFunctions.getLabel("Labels.UI.select-an-agent"))){
			this.agent.setRawValue("");
		}
	}
	
	public void onInitRenderLater$agent(Event e){
		this.agent.setRawValue(ELFunctions.getLabel("Labels.UI.select-an-agent"));
	}
	
	public void onCheck$assignToVolumeCheckbox(Event evt){
		// The volume combobox can be used only while the assign box is ticked.
		volume.setDisabled(!assignToVolumeCheckbox.isChecked());
	}
	
	protected void validateAgent(){
		Comboitem comboitem = this.agent.getSelectedItem();
		
		if (comboitem == null){
			throw new WrongValueException(this.agent, ELFunctions.getMessage("Messages.UI.invalid-agent"));			
		}
		
		Agent agent = ((Agent)comboitem.getValue());						
		// A selected item that carries no Agent value is rejected in the same way as having no
		// selection.
		if (agent == null){
			throw new WrongValueException(this.agent, ELFunctions.getMessage("Messages.UI.invalid-agent"));			
		}
	}
	
	protected void validateVolume(){
		Comboitem comboitem = this.volume.getSelectedItem();
		
		if (comboitem == null){
			throw new WrongValueException(this.volume, ELFunctions.getMessage("Messages.UI.invalid-volume"));			
		}
		
		Volume volume = ((Volume)comboitem.getValue());						
		if (volume == null){
			throw new WrongValueException(this.volume, ELFunctions.getMessage("Messages.UI.invalid-volume"));			
		}
	}
}

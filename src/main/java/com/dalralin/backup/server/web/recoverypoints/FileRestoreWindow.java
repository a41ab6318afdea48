/*
 * Backs a restore dialog for one recovery point. It holds the base path and the list of entries to
 * restore, and exposes the dialog's option checkboxes and alternate location textbox as typed
 * properties. afterCompose wires the components and forwards events, so the option accessors work
 * only after it has run. Two check handlers keep dependent controls consistent: the combined ACL
 * box disables the separate DACL and SACL boxes, and the alternate location box enables its
 * textbox.
 */
package com.dalralin.backup.server.web.recoverypoints;

import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Path;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.api.Textbox;

public class FileRestoreWindow extends SelectedRecoveryPointWindow implements AfterCompose{
	static final long serialVersionUID = 1L;
	protected String basePath;
	protected List<String> entries;
	protected Checkbox overwriteExistingFiles;
	protected Checkbox encryptNetwork;
	protected Checkbox useAlternateLocation;
	protected Checkbox estimateRestoreSize;
	protected Textbox alternateLocation;
	
	protected Checkbox restoreNTFSACLs;
	protected Checkbox restoreNTFSDACLs;
	protected Checkbox restoreNTFSSACLs;

	@Override
	public void afterCompose() {
		// wireVariables fills each component field from the child with the same ID, and
		// addForwards routes events to the onCheck$ methods named after those IDs.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}
	/**
	 * Each getter and setter reads or writes the live checkbox state, so values reflect what the
	 * user has clicked.
	 */
	public Boolean isOverwriteExistingFiles() {
		return overwriteExistingFiles.isChecked();
	}
	public void setOverwriteExistingFiles(Boolean overwriteExistingFiles) {
		this.overwriteExistingFiles.setChecked(overwriteExistingFiles);
	}
	public Boolean isEncryptNetwork() {
		return encryptNetwork.isChecked();
	}
	public void setEncryptNetwork(Boolean encryptNetwork) {
		this.encryptNetwork.setChecked(encryptNetwork);
	}
	public Boolean isUseAlternateLocation() {
		return useAlternateLocation.isChecked();
	}
	public void setUseAlternateLocation(Boolean useAlternateLocation) {
		this.useAlternateLocation.setChecked(useAlternateLocation);
	}
	public String getAlternateLocation() {
		return alternateLocation.getValue();
	}
	public void setAlternateLocation(String alternateLocation) {
		this.alternateLocation.setValue(alternateLocation);
	}
	public Boolean isEstimateRestoreSize() {
		return estimateRestoreSize.isChecked();
	}
	public void setEstimateRestoreSize(Boolean estimateRestoreSize) {
		this.estimateRestoreSize.setChecked(estimateRestoreSize);
	}
	public Boolean isRestoreNTFSACLs() {
		return restoreNTFSACLs.isChecked();
	}
	protected void setRestoreNTFSACLs(Boolean restoreNTFSACLs) {
		this.restoreNTFSACLs.setChecked(restoreNTFSACLs);
	}
	public Boolean isRestoreNTFSDACLs() {
		return restoreNTFSDACLs.isChecked();
	}
	protected void setRestoreNTFSDACLs(Boolean restoreNTFSDACLs) {
		this.restoreNTFSDACLs.setChecked(restoreNTFSDACLs);
	}
	public Boolean isRestoreNTFSSACLs() {
		return restoreNTFSSACLs.isChecked();
	}
	protected void setRestoreNTFSSACLs(Boolean restoreNTFSSACLs) {
		this.restoreNTFSSACLs.setChecked(restoreNTFSSACLs);
	}
	public void setEntries(List<String> entries) {
		this.entries = entries;
	}
	public List<String> getEntries() {
		return entries;
	}
	public String getBasePath() {
		return basePath;
	}
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	/**
	 * Shows or hides all three ACL boxes and checks the combined one to match. The DACL and SACL
	 * boxes keep their own checked and disabled state.
	 */
	public void showACLCheckboxes(boolean show){
		restoreNTFSACLs.setVisible(show);
		restoreNTFSACLs.setChecked(show);
		restoreNTFSDACLs.setVisible(show);
		restoreNTFSSACLs.setVisible(show);
	}
	/**
	 * Looks up the three boxes by path from the event target rather than using the wired fields.
	 * While the combined ACL box is checked, the separate DACL and SACL boxes cannot be changed.
	 */
	public void onCheck$restoreNTFSACLs(ForwardEvent evt){
		Checkbox cbRestoreNTFSACLs = (Checkbox)Path.getComponent(Path.getPath(evt.getTarget()) + "/restoreNTFSACLs");
		Checkbox cbRestoreNTFSSACLs = (Checkbox)Path.getComponent(Path.getPath(evt.getTarget()) + "/restoreNTFSSACLs");
		Checkbox cbRestoreNTFSDACLs = (Checkbox)Path.getComponent(Path.getPath(evt.getTarget()) + "/restoreNTFSDACLs");
		Boolean acl = cbRestoreNTFSACLs.isChecked();
		if(acl){
			cbRestoreNTFSSACLs.setDisabled(true);
			cbRestoreNTFSDACLs.setDisabled(true);
		}else{
			cbRestoreNTFSSACLs.setDisabled(false);
			cbRestoreNTFSDACLs.setDisabled(false);
		}
	}
	
	public void onCheck$useAlternateLocation(ForwardEvent evt){
		Checkbox cb = (Checkbox)Path.getComponent(Path.getPath(evt.getTarget()) + "/useAlternateLocation");
		// The textbox is editable only while the box is checked; unchecking it disables the
		// textbox but keeps its text.
		alternateLocation.setDisabled(!cb.isChecked());
	}

}

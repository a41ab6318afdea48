/*
 * Hosts the policy edit dialog's three tabs: policy settings, file and folder excludes, and
 * advanced excludes. Each tab's content is a separate window loaded from a zul page. onCreate
 * builds the settings window and fills it from dppInfo. The two exclude windows are built only
 * when their tab is first selected. Most getters and setters forward to one of these child
 * windows, so they throw NullPointerException if that child has not been created yet. validate
 * gathers errors from the settings and file-excludes windows and rethrows them together.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Path;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.api.Tabpanel;

public class EditWindow extends SelectedPolicyWindow
	implements AfterCompose, FileExcludesParentWindow, AdvancedExcludesParentWindow
{

	static final long serialVersionUID = 1L;
	private PolicySettingsWindow policySettingsWindow;
	private FileAndFolderExcludesWindow excludesWindow;
	private AdvancedExcludesWindow advancedExcludesWindow;
	private Tabbox editPolicyTabbox;
	/**
	 * Policy being edited; when null, onCreate leaves the new settings window unfilled.
	 */
	private DPPInfo dppInfo = null;
	/**
	 * Kept only in this field; nothing shown here hands it to excludesWindow.
	 */
	private FileBrowserSelectionModel excludesSelectionModel;
	/**
	 * Holds a model set before the advanced-excludes tab exists, so onSelect$advancedExcludesTab
	 * can pass it to the window when it creates it.
	 */
	private ListModel advancedExcludesDataModel;
	
	
	public void afterCompose() {	
		super.afterCompose();
	}
	
	public DPPInfo getDPPInfo() {
		return dppInfo;
	}

	/**
	 * Before onCreate has built policySettingsWindow, only the field is stored and onCreate
	 * applies it later. This path differs from onCreate in two ways: it passes a null
	 * excludeKnownDiskSafes straight through rather than defaulting it to true, and it does not
	 * set the agent OS type.
	 */
	public void setDPPInfo(DPPInfo dppInfo) {
		this.dppInfo = dppInfo;

	    if (dppInfo != null && policySettingsWindow != null)
	    {
	        this.setDescription(dppInfo.getDescription());
	        this.setPolicyName(dppInfo.getName());
	        this.setRecoveryPointLimit(dppInfo.getRecoveryPointLimit());
	        this.setForceMD5(dppInfo.getForceMD5());
	        this.setSkipAllVSSWriters(dppInfo.getSkipAllVSSWriters());
            this.setExcludeKnownDiskSafes(dppInfo.getExcludeKnownDiskSafes());
	        this.setEnabled(dppInfo.getEnabled());
	        this.setFrequency(dppInfo.getFrequencyType(), dppInfo.getCrontabEntry());
	        setAgent(dppInfo.getAgent());


	        setSelectedDiskSafe(dppInfo.getPointer());
	    }		
	}

	public void setAgent(Agent agent) {
		policySettingsWindow.setAgent(agent);
	}
	
	public String getDescription() {
		return policySettingsWindow.getDescription();
	}

	public void setDescription(String description) {
		policySettingsWindow.setDescription(description);
	}

	public String getPolicyName() {
		return policySettingsWindow.getPolicyName();
	}

	public void setPolicyName(String policyName) {
		policySettingsWindow.setPolicyName(policyName);
	}

	public Integer getRecoveryPointLimit() {
		return policySettingsWindow.getRecoveryPointLimit();
	}

	public void setRecoveryPointLimit(Integer recoveryPointLimit) {
		policySettingsWindow.setRecoveryPointLimit(recoveryPointLimit);
	}

	public Boolean getForceMD5() {
		return policySettingsWindow.getForceMD5();
	}

	public void setForceMD5(Boolean enabled) {
		policySettingsWindow.setForceMD5(enabled);
	}

	public Boolean getSkipAllVSSWriters() {
		return policySettingsWindow.getSkipAllVSSWriters();
	}

	public void setSkipAllVSSWriters(Boolean enabled) {
		policySettingsWindow.setSkipAllVSSWriters(enabled);
	}

    public Boolean getExcludeKnownDiskSafes() {
        return policySettingsWindow.getExcludeKnownDiskSafes();
    }

    public void setExcludeKnownDiskSafes(Boolean enabled) {
        policySettingsWindow.setExcludeKnownDiskSafes(enabled);
    }

	public UUID getSelectedDiskSafeID() {
		return policySettingsWindow.getSelectedDiskSafeID();
	}

	public Boolean getEnabled() {
		return policySettingsWindow.getEnabled();
	}

	public void setEnabled(Boolean enabled) {
		policySettingsWindow.setEnabled(enabled);
	}
	
	public Boolean getRunImmediately() {
		return policySettingsWindow.getRunImmediately();
	}

	public void setRunImmediately(Boolean runImmediately) {
		policySettingsWindow.setRunImmediately(runImmediately);
	}
	
	public FrequencyType getFrequencyType() {
		return policySettingsWindow.getFrequencyType();
	}

	public void setFrequencyType(FrequencyType frequencyType) {
		policySettingsWindow.setFrequencyType(frequencyType);
	}
	
	public void setFrequency(FrequencyType frequencyType, CrontabEntry crontabEntry) {
		policySettingsWindow.setFrequency(frequencyType, crontabEntry);
	}
	
	/**
	 * Returns null when the settings window cannot parse its schedule fields, so callers must
	 * treat null as an unreadable crontab rather than as no schedule.
	 */
	public CrontabEntry getFrequencyCrontabEntry() {
		try {
			return policySettingsWindow.getCrontabEntry();
		} catch (ParseException e) {
			return null;
		}
	}
	
	/**
	 * Needs the advanced tab to have been opened and its model to be a ListModelList; unlike
	 * getAdvancedExcludesDataModel, it does not fall back to the buffered field.
	 */
	public List<FileExclusion> getAdvancedExcludes() {
		return ((ListModelList) advancedExcludesWindow.getAdvancedExcludesDataModel()).getInnerList();
	}
	
	/**
	 * Before the advanced tab exists, this returns the buffered model; afterwards it returns
	 * whatever model the child window holds.
	 */
	public ListModel getAdvancedExcludesDataModel() {
		if (advancedExcludesWindow == null) { 
			return advancedExcludesDataModel;
		}
		else { 
			return advancedExcludesWindow.getAdvancedExcludesDataModel();
		}
	}

	/**
	 * Always buffers the model, and also pushes it to the child window when that window already
	 * exists.
	 */
	public void setAdvancedExcludesDataModel(ListModel model) {
		advancedExcludesDataModel = model;
		if (advancedExcludesWindow != null) { 
			advancedExcludesWindow.setAdvancedExcludesDataModel(model);
		}
	}
	
	/**
	 * The pattern and recursive accessors need advancedExcludesWindow, which exists only after the
	 * advanced tab has been selected.
	 */
	public String getAdvancedExcludePattern() {
		return advancedExcludesWindow.getPattern();
	}
	
	public void setAdvancedExcludePattern(String pattern) {
		advancedExcludesWindow.setPattern(pattern);
	}
	
	public void resetAdvancedExcludePattern() {
		advancedExcludesWindow.resetPattern();
	}
	
	public Boolean getAdvancedExcludeIsRecursive() {
		return advancedExcludesWindow.getRecursive();
	}
	
	public void setAdvancedExcludeIsRecursive(Boolean recursive) {
		advancedExcludesWindow.setRecursive(recursive);
	}

	/**
	 * Every excludes accessor from here down to resetExcludesPaging needs excludesWindow, which
	 * exists only after the file-and-folder tab has been selected.
	 */
	public String getExcludesCurrentPath() {
		return excludesWindow.getCurrentPath();
	}

	public void setExcludesCurrentPath(String currentPath) {
		excludesWindow.setCurrentPath(currentPath);
	}

	public ListModel getExcludesDataModel() {
		return excludesWindow.getDataModel();
	}

	public void setDirectoryEntries(List<Controller.FileExcludeEntry> entries) {
		excludesWindow.setDirectoryEntries(entries);
	}
	
	public List<Controller.FileExcludeEntry> getDirectoryEntries() {
		return excludesWindow.getDirectoryEntries();
	}

	public List<String> getExcludesRootFileSystems() {
		return excludesWindow.getRootFileSystems();
	}

	public void setExcludesRootFileSystems(List<String> rootFileSystems) {
		excludesWindow.setRootFileSystems(rootFileSystems);
	}

	public String getExcludesPathSeparator() {
		return excludesWindow.getPathSeparator();
	}

	public void setExcludesPathSeparator(String pathSeparator) {
		excludesWindow.setPathSeparator(pathSeparator);
	}

	public Boolean getExcludesBackupAllDevices() {
		return excludesWindow.getBackupAllDevices();
	}

	public void setExcludesBackupAllDevices(Boolean backupAllDevices) {
		excludesWindow.setBackupAllDevices(backupAllDevices);
	}

	public List<Device> getExcludesSelectedDevices() {
		return excludesWindow.getSelectedDevices();
	}

	public void setExcludesSelectedDevices(List<Device> selectedDevices) {
		excludesWindow.setSelectedDevices(selectedDevices);
	}

	public FileBrowserSelectionModel getExcludesSelectionModel() {
		return excludesSelectionModel;
	}

	public void setExcludesSelectionModel(FileBrowserSelectionModel excludesSelectionModel) {
		this.excludesSelectionModel = excludesSelectionModel;
	}

	public DiskSafePointer getSelectedDiskSafe() {
		return policySettingsWindow.getSelectedDiskSafe();
	}
	
	public void setSelectedDiskSafe(DiskSafePointer pointer) {
		policySettingsWindow.setSelectedDiskSafe(pointer);
	}

	public void resetExcludesPaging() {
		excludesWindow.resetPaging();
	}

	public void loadEntriesForActivePage() {
		excludesWindow.loadEntriesForActivePage();
	}

	/**
	 * Finds the settings tab panel by its ID path under this window and creates the settings page
	 * inside it. The listboxes are reset before any policy values are written into them.
	 */
	public void onCreate(Event evt) {
		
		Tabpanel tabpanel = (Tabpanel) Path.getComponent(Path.getPath(this) + "/policySettingsTabPanel");
		policySettingsWindow = (PolicySettingsWindow) Executions.createComponents("/Policy/policy-settings.zul", tabpanel, null);
		policySettingsWindow.resetListboxes();		
	
		if (dppInfo != null) { 
		    policySettingsWindow.setAgent(dppInfo.getAgent());
			policySettingsWindow.setDescription(dppInfo.getDescription());
			policySettingsWindow.setPolicyName(dppInfo.getName());
			policySettingsWindow.setEnabled(dppInfo.getEnabled());
			policySettingsWindow.setSelectedDiskSafe(dppInfo.getPointer());
			policySettingsWindow.setFrequency(dppInfo.getFrequencyType(), dppInfo.getCrontabEntry());
			policySettingsWindow.setRecoveryPointLimit(dppInfo.getRecoveryPointLimit());
			policySettingsWindow.setForceMD5(dppInfo.getForceMD5());
			policySettingsWindow.setSkipAllVSSWriters(dppInfo.getSkipAllVSSWriters());
            // A policy with no stored excludeKnownDiskSafes value opens with the option switched
            // on.
            policySettingsWindow.setExcludeKnownDiskSafes((dppInfo.getExcludeKnownDiskSafes()==null) ? true : dppInfo.getExcludeKnownDiskSafes());

			// A policy with no agent gets OS type UNKNOWN, so the settings window always has an OS
			// type set.
			if (dppInfo.getAgent() != null) { 
				policySettingsWindow.setAgentOSType(dppInfo.getAgent().getAgentOSType());
			}
			else { 
				policySettingsWindow.setAgentOSType(Agent.AgentOSType.UNKNOWN);
			}

		}	
	}
	
	/**
	 * The window is created once and reused on later selections.
	 */
	public void onSelect$fileAndFolderExcludesTab(Event evt) {

    	if (excludesWindow == null) { 
    		Tabpanel tabpanel = (Tabpanel) Path.getComponent(Path.getPath(this) + "/fileAndFolderExcludesTabPanel");
    		excludesWindow = (FileAndFolderExcludesWindow) Executions.createComponents
    			("/Policy/file-and-folder-excludes.zul", tabpanel, null);
    	}
    	
    	// Sent on every selection, not just the first. The event is echoed back through the
    	// client, so excludesWindow handles it in a later request, after the newly created page
    	// has been rendered.
    	Events.echoEvent("onFileAndFolderExcludesActivated", excludesWindow, null);
	}
	
	/**
	 * Unlike the file tab, this tab sends no activation event; it only creates the window and
	 * hands over any buffered model.
	 */
	public void onSelect$advancedExcludesTab(Event evt) {

    	if (advancedExcludesWindow == null) { 
    		Tabpanel tabpanel = (Tabpanel) Path.getComponent(Path.getPath(this) + "/advancedExcludesTabPanel");
    		advancedExcludesWindow = (AdvancedExcludesWindow) Executions.createComponents
    			("/Policy/advanced-excludes.zul", tabpanel, null);
    		
    		if (advancedExcludesDataModel != null) { 
    			advancedExcludesWindow.setAdvancedExcludesDataModel(advancedExcludesDataModel);
    		}
    		
    	}    	
	}
	
	/**
	 * Errors from both windows are flattened into one list. For example, one WrongValueException
	 * from the settings window and a WrongValuesException holding two errors from the excludes
	 * window produce one WrongValuesException with three entries. The excludes window is checked
	 * only if its tab has been opened, and advancedExcludesWindow is not checked here.
	 */
	public void validate() {
		List<WrongValueException> exs = new ArrayList<WrongValueException>();

		try {
			policySettingsWindow.validate();
		}
		catch (WrongValueException ex) {
			exs.add(ex);
		}
		catch(WrongValuesException ex) {
			for (WrongValueException e : ex.getWrongValueExceptions()) { 
				exs.add(e);
			}
		}

		try {
			if (excludesWindow != null) {
				excludesWindow.validate();
			}
		}
		catch (WrongValueException ex) {
			exs.add(ex);
		}
		catch(WrongValuesException ex) {
			for (WrongValueException e : ex.getWrongValueExceptions()) { 
				exs.add(e);
			}
		}

		
		if (!exs.isEmpty()) { 
			// Switches to the first tab before throwing, whichever window reported the errors.
			editPolicyTabbox.setSelectedIndex(0);
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}
}

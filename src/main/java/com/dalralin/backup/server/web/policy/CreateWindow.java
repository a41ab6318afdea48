/*
 * Backs a tabbed dialog for creating a policy. It forwards getters and setters to three child
 * windows built from ZUL pages: policy settings, file and folder excludes, and advanced excludes.
 * The settings window is built in onCreate. The two exclude windows are built only when their tab
 * is first selected, so their accessors need that tab to have been opened. The one exception is
 * the advanced-excludes data model, which is kept in a field until its window exists. Validation
 * covers only the settings window.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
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
import org.zkoss.zul.Window;
import org.zkoss.zul.api.Tabpanel;

public class CreateWindow extends Window implements AfterCompose, FileExcludesParentWindow, AdvancedExcludesParentWindow {
    static final long serialVersionUID = 1L;
    /**
     * Kept so the OS type reaches the settings window whether setAgent runs before or after
     * onCreate builds it.
     */
    private Agent agent;
    private PolicySettingsWindow policySettingsWindow;
    private FileAndFolderExcludesWindow excludesWindow;
    private AdvancedExcludesWindow advancedExcludesWindow;
    private Tabbox createPolicyTabbox;
    /**
     * Holds an advanced-excludes model that was set before the advanced tab existed. It is handed
     * to that window when the window is created.
     */
    private ListModel advancedExcludesModel;
    /**
     * Owned here rather than by the excludes window, so it exists before the excludes tab has ever
     * been opened.
     */
    private FileBrowserSelectionModel excludesSelectionModel = new FileBrowserSelectionModel();

    /**
     * Wires fields such as createPolicyTabbox to the components with matching IDs. It also adds
     * forwards so that the onSelect$ handlers receive selections on the named tabs.
     */
    public void afterCompose() {
        Components.wireVariables(this, this);
        Components.addForwards(this, this);
    }

    /**
     * A null agent leaves the OS type untouched. If the settings window does not exist yet,
     * onCreate applies the agent's OS type once it builds the window.
     */
    public void setAgent(Agent newAgent) {
        this.agent = newAgent;
        if (agent != null) {
            if (policySettingsWindow != null) {
                policySettingsWindow.setAgentOSType(agent.getAgentOSType());
            }
        }
    }

    public String getDescription() {
        return policySettingsWindow.getDescription();
    }
    public String getPolicyName() {
        return policySettingsWindow.getPolicyName();
    }
    public Integer getRecoveryPointLimit() {
        return policySettingsWindow.getRecoveryPointLimit();
    }

    public Boolean getForceMD5() {
        return policySettingsWindow.getForceMD5();
    }
    public Boolean getSkipAllVSSWriters() {
        return policySettingsWindow.getSkipAllVSSWriters();
    }
    public Boolean getExcludeKnownDiskSafes() {
        return policySettingsWindow.getExcludeKnownDiskSafes();
    }
    public UUID getSelectedDiskSafeID() {
        return policySettingsWindow.getSelectedDiskSafeID();
    }

    public Boolean getEnabled() {
        return policySettingsWindow.getEnabled();
    }
    public Boolean getRunImmediately() {
        return policySettingsWindow.getRunImmediately();
    }

    public FrequencyType getFrequencyType() {
        return policySettingsWindow.getFrequencyType();
    }
    /**
     * Wraps the checked ParseException from the settings window's schedule in a RuntimeException,
     * so callers need no throws clause.
     */
    public CrontabEntry getFrequencyCrontabEntry() {
        try {
            return policySettingsWindow.getCrontabEntry();
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * This and the excludes accessors that follow delegate to excludesWindow, which stays null
     * until the file and folder excludes tab has been selected once.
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
        return this.excludesSelectionModel;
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
     * Before the advanced tab is opened, this returns the buffered model or a new empty
     * ListModelList, so callers always get a non-null model. Once the window exists, its own model
     * is returned.
     */
    public ListModel getAdvancedExcludesDataModel() {
        if (advancedExcludesWindow == null) {
            return advancedExcludesModel != null ? advancedExcludesModel : new ListModelList();
        }
        return advancedExcludesWindow.getAdvancedExcludesDataModel();
    }
    /**
     * The model is both buffered and forwarded, so a later first opening of the tab still picks it
     * up.
     */
    public void setAdvancedExcludesDataModel(ListModel model) {
        this.advancedExcludesModel = model;
        if (advancedExcludesWindow != null) {
            advancedExcludesWindow.setAdvancedExcludesDataModel(model);
        }
    }

    /**
     * Accepts either a single or an aggregated exception from the settings window and flattens
     * both into one list. On any failure it selects the first tab, then rethrows every collected
     * failure as one WrongValuesException.
     */
    public void validate() {
        List<WrongValueException> exs = new ArrayList<WrongValueException>();
        try {
            policySettingsWindow.validate();
        } catch (WrongValueException ex) {
            exs.add(ex);
        } catch (WrongValuesException ex) {
            for (WrongValueException e : ex.getWrongValueExceptions()) {
                exs.add(e);
            }
        }

        if (!exs.isEmpty()) {
            createPolicyTabbox.setSelectedIndex(0);
            throw new WrongValuesException(exs.toArray(new WrongValueException[exs.size()]));
        }
    }
    /**
     * Locates the settings tab panel by its path under this window and builds the settings page
     * into it eagerly, unlike the exclude tabs. The agent's OS type is applied here if setAgent
     * already ran.
     */
    public void onCreate(Event evt) {
        Tabpanel tabpanel = (Tabpanel)Path.getComponent(Path.getPath(this) + "/policySettingsTabPanel");
        policySettingsWindow = (PolicySettingsWindow)Executions.createComponents("/Policy/policy-settings.zul", tabpanel, null);
        policySettingsWindow.resetListboxes();
        if (agent != null) {
            policySettingsWindow.setAgentOSType(agent.getAgentOSType());
        }
    }

    /**
     * Builds the excludes window only on the first selection. Every selection then echoes
     * onFileAndFolderExcludesActivated to that window, so it handles the event in a later request
     * after the current response.
     */
    public void onSelect$fileAndFolderExcludesTab(Event evt) {
        if (excludesWindow == null) {
            Tabpanel tabpanel = (Tabpanel)Path.getComponent(Path.getPath(this) + "/fileAndFolderExcludesTabPanel");
            excludesWindow = (FileAndFolderExcludesWindow)Executions.createComponents("/Policy/file-and-folder-excludes.zul", tabpanel, null);
        }
        Events.echoEvent("onFileAndFolderExcludesActivated", excludesWindow, null);
    }

    /**
     * Creates the advanced window once and seeds it with the buffered model, or with an empty one,
     * so it never starts without a model. Later selections send it no activation event.
     */
    public void onSelect$advancedExcludesTab(Event evt) {
        if (advancedExcludesWindow == null) {
            Tabpanel tabpanel = (Tabpanel)Path.getComponent(Path.getPath(this) + "/advancedExcludesTabPanel");
            advancedExcludesWindow = (AdvancedExcludesWindow)Executions.createComponents("/Policy/advanced-excludes.zul", tabpanel, null);
            advancedExcludesWindow.setAdvancedExcludesDataModel(advancedExcludesModel != null ? advancedExcludesModel : new ListModelList(new ArrayList()));
        }
    }
}

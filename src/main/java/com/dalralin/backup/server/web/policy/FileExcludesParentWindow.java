/*
 * Contract for a window that hosts the file-excludes browser. It exposes browsing state under
 * Excludes-prefixed names: current path, separator, root file systems, chosen devices and a
 * selection model. It also covers the full entry list, the selected disk safe and its id.
 * resetExcludesPaging and loadEntriesForActivePage let callers ask the implementer to redraw the
 * visible page after changing that state.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.List;

import org.zkoss.zul.ListModel;
import org.zkoss.zul.api.Window;

public abstract interface FileExcludesParentWindow extends Window {

	public abstract String getExcludesCurrentPath();

	public abstract void setExcludesCurrentPath(String currentPath);

	public abstract ListModel getExcludesDataModel();

	/**
	 * Pairs with getDirectoryEntries, which hands back the same full, unpaged entry list.
	 */
	public abstract void setDirectoryEntries(List<Controller.FileExcludeEntry> entries);

	public abstract List<Controller.FileExcludeEntry> getDirectoryEntries();

	public abstract List<String> getExcludesRootFileSystems();

	public abstract void setExcludesRootFileSystems(List<String> rootFileSystems);

	public abstract String getExcludesPathSeparator();

	public abstract void setExcludesPathSeparator(String pathSeparator);

	public abstract Boolean getExcludesBackupAllDevices();

	public abstract void setExcludesBackupAllDevices(Boolean backupAllDevices);

	public abstract List<Device> getExcludesSelectedDevices();

	public abstract void setExcludesSelectedDevices(List<Device> selectedDevices);

	public abstract FileBrowserSelectionModel getExcludesSelectionModel();

	public abstract void setExcludesSelectionModel(
			FileBrowserSelectionModel excludesSelectionModel);

	public abstract DiskSafePointer getSelectedDiskSafe();

	public abstract void setSelectedDiskSafe(DiskSafePointer pointer);

	public abstract void resetExcludesPaging();

	public abstract UUID getSelectedDiskSafeID();

	public abstract void loadEntriesForActivePage();
}

/*
 * Holds a paged browser of file-exclusion entries for the current user. afterCompose binds the
 * child components and restores the page size stored on the user under
 * "excludeBrowserEntriesPerPage", or 30 if none is stored. It also connects paging and page-size
 * changes to loadEntriesForActivePage. Callers pass the full entry list to setDirectoryEntries,
 * and only the slice for browsePager's active page goes into the listbox model. The other
 * accessors hold browsing context (path, separator, root file systems, chosen devices, disk safe)
 * for other code to read.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class FileAndFolderExcludesWindow extends Window implements
		AfterCompose {
	static final long serialVersionUID = 1L;

	private Checkbox selectAllCheckbox;
	private Textbox currentPath;
	private Listbox fileBrowserListbox;
	private String pathSeparator;
	private List<Device> selectedDevices;
	private List<String> rootFileSystems;
	private Boolean backupAllDevices = false;
	private DiskSafePointer selectedDiskSafe = null;
	private Intbox browserItemsPerPage;
	private Paging browsePager;

	public void afterCompose() {
		// Binds fields to child components with matching ids; the page-size code below uses them,
		// so this must run first.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

		User user = EntityManagerFacade.find(User.class, SessionUtil
				.getCurrentUser().getId());

		Integer lastPageSize = (Integer) user
				.getData("excludeBrowserEntriesPerPage");

		// The same size goes to the input box, the pager and the listbox so all three agree.
		if (lastPageSize != null) {

			this.browserItemsPerPage.setValue(lastPageSize);

			this.browsePager.setPageSize(lastPageSize);
			fileBrowserListbox.setPageSize(lastPageSize);

		} else {
			this.browserItemsPerPage.setValue(DEFAULT_PAGE_SIZE);

			this.browsePager.setPageSize(DEFAULT_PAGE_SIZE);
			fileBrowserListbox.setPageSize(DEFAULT_PAGE_SIZE);
		}

		this.browsePager.addEventListener("onPaging", new EventListener() {
			public void onEvent(Event e) {
				pageBrowser(e);
			}
		});

		this.browserItemsPerPage.addEventListener("onChange",
				new EventListener() {
					public void onEvent(Event e) {
						loadEntriesForActivePage();
					}
				});
	}

	private static final Integer DEFAULT_PAGE_SIZE = 30;

	/**
	 * The full, unpaged list, null until setDirectoryEntries runs; only one page-sized slice of it
	 * is in the listbox at a time.
	 */
	private List<Controller.FileExcludeEntry> directoryEntries;

	public void pageBrowser(Event e) {
		loadEntriesForActivePage();
	}

	@SuppressWarnings("rawtypes")
	public void loadEntriesForActivePage() {
		// Null means no entries have been supplied yet, so the listbox is left untouched, while an
		// empty list installs an empty model to clear the view.
		if (directoryEntries == null) {
			return;
		}

		if (directoryEntries.isEmpty()) {
			fileBrowserListbox
					.setModel(new FileAndFolderExcludesListModelList(this));
			return;
		}

		ListModelList visibleEntries = new FileAndFolderExcludesListModelList(
				this);

		// The bounds are half-open. With page size 30 and active page 2, firstEntry is 60 and
		// lastEntry is 90. If the list holds 75 entries, the size check stops the loop after
		// entries 60 to 74.
		int firstEntry = browsePager.getActivePage() * browsePager.getPageSize();
		int lastEntry = (browsePager.getActivePage() + 1)
				* browsePager.getPageSize();

		for (int j = firstEntry; (j < lastEntry)
				&& (j < directoryEntries.size()); j++) {
			visibleEntries.add(directoryEntries.get(j));
		}

		fileBrowserListbox.setModel(visibleEntries);
	}

	public String getCurrentPath() {
		return currentPath.getValue();
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath.setValue(currentPath);
	}

	public String getPathSeparator() {
		return pathSeparator;
	}

	public void setPathSeparator(String pathSeparator) {
		this.pathSeparator = pathSeparator;
	}

	public ListModel getDataModel() {
		return fileBrowserListbox.getListModel();
	}

	public List<Controller.FileExcludeEntry> getDirectoryEntries() {
		return this.directoryEntries;
	}

	public void setDirectoryEntries(List<Controller.FileExcludeEntry> entries) {
		// The list is kept by reference and the visible slice is rebuilt, then the pager gets the
		// total count so it can work out how many pages there are.
		this.directoryEntries = entries;

		loadEntriesForActivePage();

		browsePager.setTotalSize(this.directoryEntries.size());
	}

	public void resetPaging() {
		fileBrowserListbox.getPaginal().setActivePage(0);
		this.selectAllCheckbox.setChecked(false);
		loadEntriesForActivePage();
	}

	public Checkbox getSelectAllCheckbox() {
		return selectAllCheckbox;
	}

	public List<Device> getSelectedDevices() {
		return selectedDevices;
	}

	public void setSelectedDevices(List<Device> selectedDevices) {
		this.selectedDevices = selectedDevices;
	}

	public Boolean getBackupAllDevices() {
		return this.backupAllDevices;
	}

	public void setBackupAllDevices(Boolean backupAllDevices) {
		this.backupAllDevices = backupAllDevices;
	}

	public List<String> getRootFileSystems() {
		return rootFileSystems;
	}

	public void setRootFileSystems(List<String> rootFileSystems) {
		this.rootFileSystems = rootFileSystems;
	}

	public DiskSafePointer getSelectedDiskSafe() {
		return this.selectedDiskSafe;
	}

	public void setSelectedDiskSafe(DiskSafePointer selectedDiskSafe) {
		this.selectedDiskSafe = selectedDiskSafe;
	}

	/**
	 * Collects WrongValueException instances in one list and throws them together as a
	 * WrongValuesException only when the list is non-empty.
	 */
	public void validate() {
		List exs = new ArrayList();

		if (!exs.isEmpty())
			throw new WrongValuesException((WrongValueException[]) exs
					.toArray(new WrongValueException[0]));
	}
}

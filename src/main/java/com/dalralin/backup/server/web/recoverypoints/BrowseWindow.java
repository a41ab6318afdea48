/*
 * Shows one directory of a recovery point as a paged, sortable file list. The caller supplies the
 * whole directory as a sorted map of names to entry pointers, plus the current path.
 * loadEntriesForActivePage takes the names on the pager's active page, fetches their file system
 * entries from the disk safe in one call and fills the listbox. Sorting goes through
 * BrowserListModelList, which calls back with the requested order, and the page size is a per-user
 * setting.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.FileSystemEntry;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.api.Button;

public class BrowseWindow extends SelectedRecoveryPointWindow
{
	private static final Logger logger = LoggerFactory.getLogger(BrowseWindow.class);
	
	static final long serialVersionUID = 1L;

	private Checkbox selectAllCheckbox;
	private Textbox currentPath;

	private Listbox fileBrowserListbox;
	private Paging browsePager;
	private Button restoreFilesButton;
	private Intbox browserItemsPerPage;
	
	private String pathSeparator;
	/**
	 * Holds every name of the current directory in key order, and each pointer carries its
	 * selection flag. A null map means nothing is loaded, and the listbox is then left unchanged.
	 */
	private NavigableMap<String, FileBrowserEntryPtr> directoryEntries;
	private static final Integer DEFAULT_PAGE_SIZE = 30;
	
	private boolean ascending = true;
	@Override
	public void afterCompose() {
		super.afterCompose();
		
		User user = EntityManagerFacade.find(User.class, SessionUtil.getCurrentUser().getId());
		// The per-user page size falls back to 30 and is applied to the input box, the pager and
		// the listbox alike.
		Integer storedPerPage = user.getData("restoreBrowserEntriesPerPage");
		if(storedPerPage != null) {
			browserItemsPerPage.setValue(storedPerPage);
			browsePager.setPageSize(storedPerPage);
			fileBrowserListbox.setPageSize(storedPerPage);
		}else {
			browserItemsPerPage.setValue(DEFAULT_PAGE_SIZE);
			browsePager.setPageSize(DEFAULT_PAGE_SIZE);
			fileBrowserListbox.setPageSize(DEFAULT_PAGE_SIZE);
		}

		browsePager.addEventListener("onPaging",new EventListener() {
			public void onEvent(Event e) {
				pageBrowser(e);
			}
		});
		
		browserItemsPerPage.addEventListener("onChange", new EventListener() {
			public void onEvent(Event e) {
				loadEntriesForActivePage();
			}
		});
	}
	
	public void pageBrowser(Event e)
	{
		loadEntriesForActivePage();
	}
	
	public void loadEntriesForActivePage(boolean sortAscending){
		// The order is kept in the field so that later paging keeps the direction last chosen by
		// sorting.
		ascending = sortAscending;
		loadEntriesForActivePage();
	}
	public void loadEntriesForActivePage() {		
		if (this.directoryEntries == null) {
			return;
		}
		
		if (this.directoryEntries.isEmpty()) {
			fileBrowserListbox.setModel(new BrowserListModelList(this));
			return;
		}

		String pathPrefix = getCurrentPath();
		// An empty path becomes the root: "/" when the separator is "/", otherwise an empty
		// prefix. Other paths get a trailing separator, so "/home" becomes "/home/".
		if (pathPrefix == null || pathPrefix.equals("")) {
			if(this.pathSeparator.equals("/")){
				pathPrefix = this.pathSeparator;
			}else {
				pathPrefix = "";
			}
		} else if (!pathPrefix.endsWith(this.pathSeparator)) {
			pathPrefix = pathPrefix + this.pathSeparator;
		}
		
		ListModelList browserEntries = new BrowserListModelList(this);

		// Index range of the page, with the end excluded: active page 2 with size 30 gives 60 to
		// 90.
		int firstEntry = browsePager.getActivePage() * browsePager.getPageSize();
		int lastEntry = (browsePager.getActivePage() + 1) * browsePager.getPageSize();

		try {
			
			// entries at the root of a multi-rooted recovery point cannot be selected
			boolean canBeChecked = true;
			if(getRecoveryPointInfo().getRecoveryPoint().isMultiRooted() && pathSeparator.equals(getCurrentPath())) {
				canBeChecked = false;
			}
			
			
			NavigableMap<String, FileBrowserEntryPtr> sortedDirectoryEntries;
			if(ascending){
				sortedDirectoryEntries = directoryEntries;
			}else {
				sortedDirectoryEntries = directoryEntries.descendingMap();
			}
			// find the first and last names on the active page
			NavigableSet<String> keySet = sortedDirectoryEntries.navigableKeySet();
			Iterator<String> it = keySet.iterator();
			long j = 0;
			// The map is not empty here, so this first next() succeeds. For 60 to 90, the first
			// loop advances 60 times to index 60 and leaves j at 61, and the second advances 29
			// times to index 89, giving 30 names. Past the end, both loops stop at the last name.
			String firstFileName = it.next();
			for(j = 1; j <= firstEntry && it.hasNext(); j++) {
				firstFileName = it.next();
			}
			
			String lastFileName = firstFileName;
			
			
			for(; j < lastEntry && it.hasNext(); j++) {
				lastFileName = it.next();
			}
			
		
			NavigableMap<String,FileBrowserEntryPtr> pageMap = sortedDirectoryEntries.subMap(firstFileName, true, lastFileName, true);
			// The LinkedHashMap keeps page order when names and inode pointers go to the facade.
			Map<String, InodePtr> entriesToLoad = new LinkedHashMap<String, InodePtr>(pageMap.size());

			for (String onPageName : pageMap.keySet()) {
				FileBrowserEntryPtr ptr = pageMap.get(onPageName);
				entriesToLoad.put(onPageName, ptr.getInodePtr());

			}
			List<FileSystemEntry> fsEntries = DiskSafeFacade.getFileSystemEntries(getRecoveryPointInfo().getDiskSafePointer(), getRecoveryPointInfo().getRecoveryPoint().getId(), pathPrefix, entriesToLoad);
			
			for (FileSystemEntry e : fsEntries) {
				FileBrowserEntry browserEntry = new FileBrowserEntry(e, canBeChecked);
				// The selection flag is copied from the directory pointer stored under the entry's
				// file path, so selections persist across page changes.
				browserEntry.setSelected(pageMap.get(e.getFilePath()).isSelected());
				browserEntries.add(browserEntry);
			}

			
		}catch (DiskSafeException e) {
	    	// On a read failure the error is logged, and the listbox still gets the model with
	    	// whatever entries were added before the failure.
	    	logger.error(e,"Errors.UI.could-not-read-filesystem-for-path",new Object[]{pathPrefix});
	    }
		this.fileBrowserListbox.setModel(browserEntries);
	}

	public String getCurrentPath() {
		return this.currentPath.getValue();
	}

	public void setCurrentPath(String currentPath)
	{
		this.currentPath.setValue(currentPath);
	}
	
	public String getPathSeparator() {
		return pathSeparator;
	}

	public void setPathSeparator(String pathSeparator) {
		this.pathSeparator = pathSeparator;
	}

	public void resetPaging()
	{
    	browsePager.setActivePage(0);
    	selectAllCheckbox.setChecked(false);
    	loadEntriesForActivePage();
	}

	public Button getRestoreFilesButton() {
		return restoreFilesButton;
	}


	public Checkbox getSelectAllCheckbox() {
		return selectAllCheckbox;
	}

	public Map<String,FileBrowserEntryPtr> getDirectoryEntries() {
		return directoryEntries;
	}

	public void setDirectoryEntries(NavigableMap<String,FileBrowserEntryPtr> directoryEntries) {
		this.directoryEntries = directoryEntries;
		// The pager's total is set here, so the map must not be null. clearDirectoryEntries does
		// not reset this total.
		browsePager.setTotalSize(directoryEntries.size());
	}

	public void clearDirectoryEntries() {
		this.directoryEntries = null;
	}
	public boolean canRestore() {
		User user = EntityManagerFacade.find(User.class, SessionUtil.getCurrentUser().getId());
		// The user is looked up again by id, and restore is allowed only with the RESTORE
		// permission on the agent that owns the shown disk safe.
		return UserFacade.userHasPermission(user, getRecoveryPointInfo().getDiskSafePointer().getAgent(), GrantedAgentPermission.RESTORE);
	}
}

/*
 * Gives the file-and-folder excludes listbox a model whose column sort reorders the window's
 * directory entries and reloads the current page.
 */
package com.dalralin.backup.server.web.policy;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zkoss.zul.ListModelList;

public class FileAndFolderExcludesListModelList extends ListModelList {

	private static final long serialVersionUID = 1L;
	private FileAndFolderExcludesWindow fileAndFolderExcludesWindow;

	public FileAndFolderExcludesListModelList(
			FileAndFolderExcludesWindow browseWindow) {
		super();
		this.fileAndFolderExcludesWindow = browseWindow;
	}

	/**
	 * The ascending flag is not used, so direction comes only from the comparator. The list is
	 * sorted in place, and nothing happens if the entries or the comparator are null.
	 */
	@SuppressWarnings("rawtypes")
	public void sort(Comparator cmpr, boolean ascending) { 
		List<Controller.FileExcludeEntry> directoryEntries = fileAndFolderExcludesWindow.getDirectoryEntries();
		if (directoryEntries != null && cmpr != null) {
			Collections.sort(directoryEntries, cmpr);
			fileAndFolderExcludesWindow.loadEntriesForActivePage();
		}
	}
}

package com.dalralin.backup.server.web.recoverypoints;

import java.util.Comparator;

import org.zkoss.zul.ListModelList;

public class BrowserListModelList extends ListModelList {
	private static final long serialVersionUID = 1L;

	private BrowseWindow browseWindow;
	
	public BrowserListModelList(BrowseWindow browseWindow) {
		this.browseWindow = browseWindow;
	}
	
	// sorting reloads the active page from the browse window in the requested order
	@Override
	public void sort(Comparator cmpr, boolean ascending) {
		browseWindow.loadEntriesForActivePage(ascending);
	}
}

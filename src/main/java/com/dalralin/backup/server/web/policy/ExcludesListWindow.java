/*
 * Shows one listbox of exclusions that merges the advanced excludes with exclusions compiled from
 * a file-browser selection model. The setters and setExcludes rebuild the list right away without
 * filtering. The two checkboxes and the activation event rebuild it and keep only entries whose
 * isAdvanced matches a checked box. The static comparators, reached through the getters, sort by
 * type, by pattern ignoring case, or by the recursive flag.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.web.FileExclusionListFilter;
import com.dalralin.backup.server.web.filter.BooleanFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Window;

public class ExcludesListWindow extends Window implements AfterCompose
{
	static final long serialVersionUID = 1L;
	protected FileBrowserSelectionModel selectionModel = null;
	protected List<FileExclusion> advancedExcludes = null;
	/**
	 * When true, selected exclusions are compiled for Windows and their slashes are turned into
	 * backslashes.
	 */
	protected Boolean windows = false;
	protected Listbox fileExcludesListbox;
	protected Checkbox selectedExclude;
	protected Checkbox advancedExclude;

	//--Comparators used to Sort the List Box --//
	private static final Comparator<FileExclusion> EXCLUDE_TYPE_DSC_COMP = new Comparator<FileExclusion>() {
		@Override
		public int compare(FileExclusion o1, FileExclusion o2) {
			// Boolean.compareTo puts false before true, so swapping the operands here lists
			// advanced entries first; the ascending version lists selected entries first. A null
			// isAdvanced throws NullPointerException.
			return o2.getIsAdvanced().compareTo(o1.getIsAdvanced());
		}
	};
	private static final Comparator<FileExclusion> EXCLUDE_TYPE_ASC_COMP = new Comparator<FileExclusion>() {
		@Override
		public int compare(FileExclusion o1, FileExclusion o2) {
			return o1.getIsAdvanced().compareTo(o2.getIsAdvanced());
		}
	};
	private static final Comparator<FileExclusion> EXCLUDE_PATTERN_DSC_COMP = new Comparator<FileExclusion>() {
		@Override
		public int compare(FileExclusion o1, FileExclusion o2) {
			// Both patterns are lowercased before comparing, so "B" and "a" sort ascending as "a",
			// "B". A plain comparison would give "B", "a".
			return (o2.getExclusionPattern().toLowerCase()).compareTo(o1.getExclusionPattern().toLowerCase());
		}
	};
	private static final Comparator<FileExclusion> EXCLUDE_PATTERN_ASC_COMP = new Comparator<FileExclusion>() {
		@Override
		public int compare(FileExclusion o1, FileExclusion o2) {
			return (o1.getExclusionPattern().toLowerCase()).compareTo(o2.getExclusionPattern().toLowerCase());
		}
	};
	private static final Comparator<FileExclusion> EXCLUDE_RECURSIVE_DSC_COMP = new Comparator<FileExclusion>() {
		@Override
		public int compare(FileExclusion o1, FileExclusion o2) {
			return o2.getIsRecursive().compareTo(o1.getIsRecursive());
		}
	};
	private static final Comparator<FileExclusion> EXCLUDE_RECURSIVE_ASC_COMP = new Comparator<FileExclusion>() {
		@Override
		public int compare(FileExclusion o1, FileExclusion o2) {
			return o1.getIsRecursive().compareTo(o2.getIsRecursive());
		}
	};
	//--Comparators used to Sort the List Box --//

	//--Getter Methods for the Above Comparators --//
	public Comparator<FileExclusion> getExcludeTypeDscComp() {
		return EXCLUDE_TYPE_DSC_COMP;
	}
	public Comparator<FileExclusion> getExcludeTypeAscComp() {
		return EXCLUDE_TYPE_ASC_COMP;
	}
	public Comparator<FileExclusion> getExcludePatternDscComp() {
		return EXCLUDE_PATTERN_DSC_COMP;
	}
	public Comparator<FileExclusion> getExcludePatternAscComp() {
		return EXCLUDE_PATTERN_ASC_COMP;
	}
	public Comparator<FileExclusion> getExcludeRecursiveDscComp() {
		return EXCLUDE_RECURSIVE_DSC_COMP;
	}
	public Comparator<FileExclusion> getExcludeRecursiveAscComp() {
		return EXCLUDE_RECURSIVE_ASC_COMP;
	}
	//--Getter Methods for the Above Comparators --//

	public void afterCompose(){
		// Binds fields such as fileExcludesListbox and the two checkboxes to child components of
		// the same ID. It also routes onCheck events to the onCheck$selectedExclude and
		// onCheck$advancedExclude methods.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	public FileBrowserSelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * Rebuilds the list immediately, so advancedExcludes must already be non-null and the listbox
	 * must already be wired.
	 */
	public void setSelectionModel(FileBrowserSelectionModel selectionModel) {
		this.selectionModel = selectionModel;
		refreshListModel();
	}

	public List<FileExclusion> getAdvancedExcludes() {
		return advancedExcludes;
	}

	public void setAdvancedExcludes(List<FileExclusion> advancedExcludes) {
		this.advancedExcludes = advancedExcludes;
		refreshListModel();
	}

	public Boolean getWindows() {
		return windows;
	}

	public Boolean isWindows() {
		return windows;
	}

	public void setWindows(Boolean windows) {
		this.windows = windows;
	}

	/**
	 * Sets both inputs before one rebuild, which avoids the null-advancedExcludes precondition
	 * that each single setter has on its own.
	 */
	public void setExcludes(FileBrowserSelectionModel selectionModel, List<FileExclusion> advancedExcludes) {
		this.selectionModel = selectionModel;
		this.advancedExcludes = advancedExcludes;
	refreshListModel();
	}

	/**
	 * Advanced excludes come first, followed by those compiled from the selection model.
	 */
	protected List<FileExclusion> recompileList() {

		List<FileExclusion> allExclusions = new ArrayList<FileExclusion>();
		allExclusions.addAll(advancedExcludes);

		List<FileExclusion> selectedExclusions = ExcludeUtil.compileSelectedExclusions(selectionModel, windows);

		// This edits the FileExclusion objects returned by ExcludeUtil in place. For example, a
		// pattern "C:/Temp" becomes "C:\Temp".
		if (windows) {
			for (FileExclusion f : selectedExclusions) {
				f.setExclusionPattern(f.getExclusionPattern().replace('/', '\\'));
			}
		}

		allExclusions.addAll(selectedExclusions);
		return allExclusions;
	}

	/**
	 * Shows every entry, ignoring the checkbox filter.
	 */
	protected void refreshListModel() {
		fileExcludesListbox.setModel(new ListModelList(recompileList()));
	}
	
	/**
	 * The selectedExclude box controls entries whose isAdvanced is false, and the advancedExclude
	 * box controls those whose isAdvanced is true. The list is rebuilt from its sources before
	 * filtering, so unchecking a box and then checking it again restores entries.
	 */
	protected void updateExclusionFilter() {	
		FileExclusionListFilter listFilter = new FileExclusionListFilter();
		BooleanFilter filter = new BooleanFilter();
		filter.setAllowFalse(selectedExclude.isChecked());
		filter.setAllowTrue(advancedExclude.isChecked());
		listFilter.addPropertyFilter("isAdvanced", filter);
		
		List<FileExclusion> filteredExclusions = listFilter.filter(recompileList());
		fileExcludesListbox.setModel(new ListModelList(filteredExclusions));
	}
	
	public void onCheck$selectedExclude(Event evt) {
		updateExclusionFilter();
	}
	
	public void onCheck$advancedExclude(Event evt) {
		updateExclusionFilter();
	}
	
	public void onExcludesListActivated(Event evt) {
		updateExclusionFilter();
	}
}

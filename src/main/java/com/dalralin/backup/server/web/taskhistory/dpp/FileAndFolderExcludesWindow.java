/*
 * Lists a policy's file and folder exclusions in a listbox, combining advanced exclusions with
 * those compiled from a file browser selection model. Setting selectionModel or advancedExcludes
 * rebuilds the list model at once, so the listbox must already be wired and advancedExcludes must
 * be non-null by then. setExcludes sets both before a single rebuild. Two checkboxes filter the
 * shown rows by their isAdvanced flag, recompiling the full list on each check. Static
 * comparators, exposed through getters, order rows by type, pattern or recursion.
 */
package com.dalralin.backup.server.web.taskhistory.dpp;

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

public class FileAndFolderExcludesWindow extends Window implements AfterCompose {
    static final long serialVersionUID = 1L;

    protected FileBrowserSelectionModel selectionModel = null;
    protected List<FileExclusion> advancedExcludes = null;
    /**
     * Boxed but unboxed in recompileList, so it must not be null. It must be set before the list
     * is rebuilt, because it changes how patterns are compiled and shown.
     */
    protected Boolean windows = false;

    protected Listbox fileExcludesListbox;
    protected Checkbox selectedExclude;
    protected Checkbox advancedExclude;

    /**
     * Boolean.compareTo orders false before true, so the descending type order lists advanced
     * exclusions first and the ascending order lists selected ones first.
     */
    private static final Comparator<FileExclusion> EXCLUDE_TYPE_DSC_COMP = new Comparator<FileExclusion>() {
        @Override
        public int compare(final FileExclusion o1, final FileExclusion o2) {
            return o2.getIsAdvanced().compareTo(o1.getIsAdvanced());
        }
    };

    private static final Comparator<FileExclusion> EXCLUDE_TYPE_ASC_COMP = new Comparator<FileExclusion>() {
        @Override
        public int compare(final FileExclusion o1, final FileExclusion o2) {
            return o1.getIsAdvanced().compareTo(o2.getIsAdvanced());
        }
    };

    private static final Comparator<FileExclusion> EXCLUDE_PATTERN_DSC_COMP = new Comparator<FileExclusion>() {
        @Override
        public int compare(final FileExclusion o1, final FileExclusion o2) {
            // Lower-casing both patterns makes the order case-insensitive; for example "Temp" and
            // "temp" compare equal.
            return o2.getExclusionPattern().toLowerCase().compareTo(o1.getExclusionPattern().toLowerCase());
        }
    };

    private static final Comparator<FileExclusion> EXCLUDE_PATTERN_ASC_COMP = new Comparator<FileExclusion>() {
        @Override
        public int compare(final FileExclusion o1, final FileExclusion o2) {
            return o1.getExclusionPattern().toLowerCase().compareTo(o2.getExclusionPattern().toLowerCase());
        }
    };

    private static final Comparator<FileExclusion> EXCLUDE_RECURSIVE_DSC_COMP = new Comparator<FileExclusion>() {
        @Override
        public int compare(final FileExclusion o1, final FileExclusion o2) {
            return o2.getIsRecursive().compareTo(o1.getIsRecursive());
        }
    };

    private static final Comparator<FileExclusion> EXCLUDE_RECURSIVE_ASC_COMP = new Comparator<FileExclusion>() {
        @Override
        public int compare(final FileExclusion o1, final FileExclusion o2) {
            return o1.getIsRecursive().compareTo(o2.getIsRecursive());
        }
    };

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

    @Override
    public void afterCompose() {
        // Wires the listbox and both checkboxes to the fields by id, and addForwards routes each
        // checkbox's onCheck event to the matching onCheck$ handler below.
        Components.wireVariables(this, this);
        Components.addForwards(this, this);
    }

    public FileBrowserSelectionModel getSelectionModel() {
        return this.selectionModel;
    }

    public void setSelectionModel(final FileBrowserSelectionModel selectionModel) {
        this.selectionModel = selectionModel;

        refreshListModel();
    }

    public List<FileExclusion> getAdvancedExcludes() {
        return this.advancedExcludes;
    }

    public void setAdvancedExcludes(final List<FileExclusion> advancedExcludes) {
        this.advancedExcludes = advancedExcludes;

        refreshListModel();
    }

    public Boolean getWindows() {
        return this.windows;
    }

    public Boolean isWindows() {
        return this.windows;
    }

    public void setWindows(final Boolean windows) {
        this.windows = windows;
    }

    public void setExcludes(final FileBrowserSelectionModel selectionModel, final List<FileExclusion> advancedExcludes) {
        this.selectionModel = selectionModel;
        this.advancedExcludes = advancedExcludes;

        refreshListModel();
    }

    protected List<FileExclusion> recompileList() {
        final List<FileExclusion> allExclusions = new ArrayList<FileExclusion>();
        // Advanced exclusions come first and the selected ones follow, which gives the unsorted
        // display order.
        allExclusions.addAll(this.advancedExcludes);
        // The windows flag is also passed into compilation, so the compiled entries depend on the
        // agent's platform as well.
        final List<FileExclusion> selectedExclusions = ExcludeUtil.compileSelectedExclusions(this.selectionModel, this.windows);
        if (this.windows) {
            // Show selected exclusions with Windows path separators
            for (final FileExclusion f : selectedExclusions) {
                // Example: the pattern "C:/Data/tmp" becomes "C:\Data\tmp". The FileExclusion
                // objects returned by the compile step are changed in place.
                f.setExclusionPattern(f.getExclusionPattern().replace('/', '\\'));
            }
        }
        allExclusions.addAll(selectedExclusions);
        return allExclusions;
    }

    protected void refreshListModel() {
        // Shows every entry whatever the checkbox states are; only updateExclusionFilter applies
        // them.
        this.fileExcludesListbox.setModel(new ListModelList(recompileList()));
    }

    protected void updateExclusionFilter() {
        final FileExclusionListFilter listFilter = new FileExclusionListFilter();
        final BooleanFilter filter = new BooleanFilter();
        // Non-advanced entries are the selected exclusions, advanced entries the advanced exclusions
        filter.setAllowFalse(this.selectedExclude.isChecked());
        filter.setAllowTrue(this.advancedExclude.isChecked());
        listFilter.addPropertyFilter("isAdvanced", filter);

        // Filtering runs on a freshly compiled list rather than on the current model, so the
        // current state of both checkboxes is applied together.
        final List<FileExclusion> filteredExclusions = listFilter.filter(recompileList());
        this.fileExcludesListbox.setModel(new ListModelList(filteredExclusions));
    }

    /**
     * Both checkbox handlers share one path, so a change to either box re-applies both flags.
     */
    public void onCheck$selectedExclude(final Event evt) {
        updateExclusionFilter();
    }

    public void onCheck$advancedExclude(final Event evt) {
        updateExclusionFilter();
    }
}

/*
 * Backs the volume management page: it lists every volume with its cached disk statistics and runs
 * the create, import, edit, delete, filter, check-all and page-size actions on that list. Each
 * dialog action takes three handlers. A Setup handler builds the window from its zul page and
 * stores it in a field. A second handler validates, shows a busy overlay and echoes an onDo event.
 * The onDo handler does the persistence work, patches or rebuilds the listbox model, hides the
 * overlay, detaches the window and nulls the field. The active filter lives in the session, so
 * loading, filtering and editing all agree on which volumes the list shows.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.VolumeException;
import com.dalralin.backup.server.facade.VolumeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;

/**
 * Holds the open dialog windows and the list model between events, so the handlers for one action
 * must run on the same controller instance.
 */
public class Controller extends BaseController {
    static final long serialVersionUID = 1L;

    /**
     * These ids are looked up on the desktop at run time, so they must match the ids declared in
     * the page's zul markup.
     */
    protected static final String LISTBOX_ID = "volumesListbox";
    protected static final String DETAIL_PANEL_ID = "volumeDetailsPanel";

    /**
     * Each zul page is instantiated with Executions.createComponents by its Setup handler or, for
     * the detail page, on selection.
     */
    protected static final String CREATE_URL = "/Volume/create.zul";
    protected static final String EDIT_URL = "/Volume/edit.zul";
    protected static final String DELETE_URL = "/Volume/delete.zul";
    public static final String DETAIL_URL = "/Volume/detail.zul";
    protected static final String IMPORT_URL = "/Volume/import.zul";

    protected static final String BASIC_FILTER_URL = "/Volume/basic-filter.zul";
    protected static final String ADVANCED_FILTER_URL = "/Volume/advanced-filter.zul";
    /**
     * Session key for the active VolumeListFilter; when it is present the list shows only volumes
     * the filter accepts.
     */
    protected static final String LIST_FILTER_PARAM_KEY = "volumesListFilter";
    /**
     * Key under which the per-page count is kept in the current user's data and persisted with the
     * user entity.
     */
    protected static final String RESULTS_PER_PAGE_KEY = "volumesPerPage";

    /**
     * Each window field is set by its Setup handler and nulled after its onDo handler runs, so a
     * null field means no dialog is open and the guarded handlers throw IllegalStateException.
     */
    protected CreateWindow createWindow;
    protected ImportWindow importWindow;
    protected EditWindow editWindow;
    protected SelectedVolumeWindow deleteWindow;
    protected DetailWindow detailWindow;
    protected BasicFilterWindow basicFilterWindow;
    protected AdvancedFilterWindow advancedFilterWindow;

    /**
     * Flips to true after the first getFilteredVolumesListModel call so the database is queried
     * only once per controller.
     */
    protected Boolean volumesLoaded = false;

    // Bean ctx
    protected Checkbox checkAllCheckbox;
    protected Button bulkEditButton;
    /**
     * The same object is handed to the listbox by setModel in the filter handlers, so edits to it
     * show up in the list.
     */
    protected ListModelList filteredVolumesListModel;

    /**
     * Wraps a Volume with its cache entry, which supplies size and delta statistics, and a
     * selection flag used by check-all. The property setters write straight through to the wrapped
     * Volume.
     */
    public static class SelectableVolume implements Serializable {
        static final long serialVersionUID = 1L;

        protected Volume volume;
        protected VolumeCacheEntry volumeCacheEntry;
        protected Boolean selected;

        /**
         * Fetches the stats entry from the shared VolumeCache using the one-argument lookup.
         */
        public SelectableVolume(Volume volume) {
            this.volume = volume;
            this.volumeCacheEntry = VolumeCache.getInstance().getCacheEntry(volume);
        }

        /**
         * Used after a forced cache refresh so the wrapper and its stats come from the same fresh
         * entry.
         */
        public SelectableVolume(VolumeCacheEntry volumeCacheEntry) {
            this.volume = volumeCacheEntry.getVolume();
            this.volumeCacheEntry = volumeCacheEntry;
        }

        public UUID getId() {
            return volume.getId();
        }

        public void setId(UUID id) {
            volume.setId(id);
        }

        public String getName() {
            return volume.getName();
        }

        public void setName(String name) {
            volume.setName(name);
        }

        public String getDescription() {
            return volume.getDescription();
        }

        public void setDescription(String description) {
            volume.setDescription(description);
        }

        public String getVolumePath() {
            return volume.getVolumePath();
        }

        public void setVolumePath(String volumePath) {
            volume.setVolumePath(volumePath);
        }

        public Volume.VolumeQuotaType getVolumeQuotaType() {
            return volume.getVolumeQuotaType();
        }

        public void setVolumeQuotaType(Volume.VolumeQuotaType volumeQuotaType) {
            volume.setVolumeQuotaType(volumeQuotaType);
        }

        public Double getSoftQuota() {
            return volume.getSoftQuota();
        }

        public void setSoftQuota(Double softQuota) {
            volume.setSoftQuota(softQuota);
        }

        public Double getHardQuota() {
            return volume.getHardQuota();
        }

        public void setHardQuota(Double hardQuota) {
            volume.setHardQuota(hardQuota);
        }

        public Collection<User> getUsers() {
            return volume.getUsers();
        }

        public void setUsers(Collection<User> users) {
            volume.setUsers(users);
        }

        public Collection<Group> getGroups() {
            return volume.getGroups();
        }

        public void setGroups(Collection<Group> groups) {
            volume.setGroups(groups);
        }

        public Collection<DiskSafePointer> getDiskSafePointers() {
            return volume.getDiskSafePointers();
        }

        public void setDiskSafePointers(Collection<DiskSafePointer> diskSafePointers) {
            volume.setDiskSafePointers(diskSafePointers);
        }

        /**
         * These three statistics are read from the cache entry, not from the entity, so they are
         * only as current as the last cache update.
         */
        public Long getOnDiskSize() {
            return volumeCacheEntry.getOnDiskSize();
        }

        public Long getTotalDeltaCount() {
            return volumeCacheEntry.getTotalDeltaCount();
        }

        public Long getTotalDeltaSize() {
            return volumeCacheEntry.getTotalDeltaSize();
        }

        public Volume getVolume() {
            return volume;
        }

        public void setVolume(Volume volume) {
            this.volume = volume;
        }

        public VolumeCacheEntry getVolumeCacheEntry() {
            return volumeCacheEntry;
        }

        public void setVolumeCacheEntry(VolumeCacheEntry volumeCacheEntry) {
            this.volumeCacheEntry = volumeCacheEntry;
        }

        /**
         * Starts as null and only becomes true or false once check-all or a binding sets it.
         */
        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        /**
         * Two wrappers are equal when their volumes have equal ids. This lets
         * ListModelList.indexOf and remove in onDoEdit and onDoDelete find an existing row from a
         * freshly built wrapper.
         */
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (!(obj instanceof SelectableVolume)) return false;
            return this.volume.getId().equals(((SelectableVolume) obj).getId());
        }
    }

    /**
     * Loads the list lazily on first access.
     */
    public ListModel getFilteredVolumesListModel() {
        // The data binder calls this getter; the first call builds the model from the database and
        // any session filter, and later calls reuse it.
        if (!volumesLoaded) {
            loadVolumesListModel();
            volumesLoaded = true;
        }

        return filteredVolumesListModel;
    }

    public List<User> getUsers() {
        return EntityManagerFacade.findAll(User.class);
    }

    public List<Group> getGroups() {
        return EntityManagerFacade.findAll(Group.class);
    }

    /**
     * Builds the list model, applying the filter stored in the session if there is one.
     */
    protected void loadVolumesListModel() {
        // A filter left in the session by an earlier filter action is applied again when the page
        // is reloaded.
        if (sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
            VolumeListFilter filter = (VolumeListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY);
            filteredVolumesListModel = new BindingListModelList(filter.filter(getFullVolumesList()), true);
        } else {
            filteredVolumesListModel = new BindingListModelList(getFullVolumesList(), true);
        }
    }

    /**
     * Loads every Volume entity and wraps each one. Each wrapper does its own cache lookup, so the
     * cost grows with the number of volumes; filtering is applied by callers.
     */
    protected List<SelectableVolume> getFullVolumesList() {
        List<Volume> volumes = EntityManagerFacade.findAll(Volume.class);
        List<SelectableVolume> selectableVolumes = new ArrayList(volumes.size());
        for (Volume v : volumes) {
            selectableVolumes.add(new SelectableVolume(v));
        }
        return selectableVolumes;
    }

    /**
     * Opens the creation dialog; onCreateVolume and onDoCreate both require the createWindow
     * stored here.
     */
    public void onCreateSetup(Event evt) {
        // Load the volume creation dialog
        createWindow = (CreateWindow) Executions.createComponents(CREATE_URL, null, null);
        createWindow.doHighlighted();
    }

    /**
     * The first half of creation: it validates the form and checks that the chosen path exists on
     * the server. If the path is missing it hides the overlay so a confirmation box can show.
     * Cancel closes the dialog without creating anything, OK goes on, and an interrupted box
     * returns with the dialog still open.
     */
    public void onCreateVolume(Event evt) {
        if (createWindow == null) throw new IllegalStateException("CreateWindow object is not available");
        createWindow.validate();

        // Ask before going on if the directory does not exist yet
        String location = createWindow.getVolumePath();
        if (!ServerFacade.pathExistsOnServer(location)) {
            try {
                Clients.showBusy(null, false);
                int buttonPressed = Messagebox.show(ELFunctions.getMessage("Messages.directory-does-not-exist-create"), ELFunctions.getLabel("Labels.UI.warning"),
                        Messagebox.OK | Messagebox.CANCEL, Messagebox.EXCLAMATION);

                if (buttonPressed == Messagebox.OK) {
                    Clients.showBusy(ELFunctions.getMessage("Messages.UI.creating-volume"), true);
                } else {
                    createWindow.detach();
                    createWindow = null;
                    return;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return; // not confirmed
            }
        }

        Clients.showBusy(ELFunctions.getMessage("Messages.UI.creating-volume"), true);
        // Echoing onDoCreate lets the busy overlay reach the browser before the slow persistence
        // work in onDoCreate begins.
        Events.echoEvent("onDoCreate", createWindow, null);
    }

    public void onDoCreate(Event evt) {
        if (createWindow == null) throw new IllegalStateException("CreateWindow object is not available");

        // A new entity is filled from every form field before it is handed to the facade.
        Volume volume = new Volume();

        // Update volume info
        volume.setName(createWindow.getName());
        volume.setDescription(createWindow.getDescription());
        volume.setVolumePath(createWindow.getVolumePath());
        volume.setVolumeQuotaType(createWindow.getQuotaType());
        volume.setSoftQuota(createWindow.getSoftQuota());
        volume.setHardQuota(createWindow.getHardQuota());
        volume.setUsers(createWindow.getUsers());
        volume.setGroups(createWindow.getGroups());

        // Persist volume creation
        try {
            // If creation throws VolumeException, the error branch shows a message and the dialog
            // is still detached below.
            VolumeFacade.createVolume(volume);
            Listbox listbox = getVolumesListbox();
            if (listbox != null) {
                try {
                    // The cache lookup with true fetches fresh stats for the new volume. A
                    // CacheUpdateException only skips adding the row; the volume itself stays
                    // created.
                    VolumeCacheEntry vce = VolumeCache.getInstance().getCacheEntry(volume, true);
                    ((ListModelList) listbox.getModel()).add(new SelectableVolume(vce));
                } catch (CacheUpdateException ex) {
                    showErrorBox(ex, "Messages.UI.could-not-read-volume-stats", volume.getName());
                }
            }
            // The overlay is hidden before the success box so the modal message is not covered.
            Clients.showBusy(null, false);

            // The logger receives the message key and the volume name as its parameter.
            logger.info("Messages.UI.successfully-created-volume", new Object[]{volume.getName()});
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-created-volume", volume.getName()),
                        ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } catch (VolumeException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-create-volume", volume.getName());
        }

        // Clean up
        createWindow.detach();
        // Nulling the field makes any later onCreateVolume without a new setup fail fast instead
        // of reusing a detached window.
        createWindow = null;
    }

    /**
     * Opens the import dialog, which onImport and onDoImport both depend on.
     */
    public void onImportSetup(Event evt) {
        // Load the volume import dialog
        importWindow = (ImportWindow) Executions.createComponents(IMPORT_URL, null, null);
        importWindow.doHighlighted();
    }

    /**
     * Unlike creation, import validates and goes straight to the echoed work without checking that
     * the path exists.
     */
    public void onImport(Event evt) {
        if (importWindow == null) throw new IllegalStateException("ImportWindow object is not available");

        importWindow.validate();

        Clients.showBusy(ELFunctions.getMessage("Messages.UI.importing-volume"), true);
        Events.echoEvent("onDoImport", importWindow, null);
    }

    /**
     * Mirrors onDoCreate but calls importVolume, and the new row is added to the listbox model
     * with fresh cache stats.
     */
    public void onDoImport(Event evt) {
        if (importWindow == null) throw new IllegalStateException("ImportWindow object is not available");

        Volume volume = new Volume();

        // Update volume info
        volume.setName(importWindow.getName());
        volume.setDescription(importWindow.getDescription());
        volume.setVolumePath(importWindow.getVolumePath());
        volume.setVolumeQuotaType(importWindow.getQuotaType());
        volume.setSoftQuota(importWindow.getSoftQuota());
        volume.setHardQuota(importWindow.getHardQuota());
        volume.setUsers(importWindow.getUsers());
        volume.setGroups(importWindow.getGroups());

        // Persist volume import
        try {
            VolumeFacade.importVolume(volume);
            Listbox listbox = getVolumesListbox();

            try {
                VolumeCacheEntry vce = VolumeCache.getInstance().getCacheEntry(volume, true);
                ((ListModelList) listbox.getModel()).add(new SelectableVolume(vce));
            } catch (CacheUpdateException ex) {
                showErrorBox(ex, "Messages.UI.could-not-read-volume-stats", volume.getName());
            }

            Clients.showBusy(null, false);

            logger.info("Messages.UI.successfully-imported-volume", new Object[]{volume.getName()});
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-imported-volume", volume.getName()),
                        ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

        } catch (VolumeException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-import-volume", volume.getName());
        }

        // Clean up
        importWindow.detach();
        importWindow = null;
    }

    /**
     * The row whose edit control fired the event supplies the SelectableVolume that pre-fills the
     * dialog.
     */
    public void onEditSetup(Event evt) {
        // Set default values for edit window
        SelectableVolume volume = WebUtil.getRowBindingData(evt);
        editWindow = (EditWindow) Executions.createComponents(EDIT_URL, null, null);
        editWindow.setVolume(volume);
        editWindow.doHighlighted();
    }

    /**
     * Validates the edit form, shows the overlay, then echoes onDoEdit so the save runs after the
     * overlay renders.
     */
    public void onEdit(Event evt) {
        if (editWindow == null) {
            throw new IllegalStateException("EditWindow object is not available");
        }
        editWindow.validate();

        Clients.showBusy(ELFunctions.getMessage("Messages.UI.saving-changes"), true);
        Events.echoEvent("onDoEdit", editWindow, null);
    }

    public void onDoEdit(Event evt) {
        if (editWindow == null) {
            throw new IllegalStateException("EditWindow object is not available");
        }

        // A reference to the stored entity is fetched by id and each field is overwritten from the
        // form. The instance returned by editVolume is then used for the cache refresh.
        Volume volume = EntityManagerFacade.getReference(Volume.class, editWindow.getVolume().getId());

        // Update volume info
        volume.setName(editWindow.getName());
        volume.setDescription(editWindow.getDescription());
        volume.setVolumePath(editWindow.getVolumePath());
        volume.setVolumeQuotaType(editWindow.getQuotaType());
        volume.setSoftQuota(editWindow.getSoftQuota());
        volume.setHardQuota(editWindow.getHardQuota());
        volume.setUsers(editWindow.getUsers());
        volume.setGroups(editWindow.getGroups());

        // Persist modifications
        try {
            Volume merged = VolumeFacade.editVolume(volume);
            Listbox listbox = getVolumesListbox();
            if (listbox != null) {
                SelectableVolume v = null;
                try {
                    // Refreshing the cache for the merged volume gives the replacement row current
                    // statistics.
                    VolumeCacheEntry vce = VolumeCache.getInstance().getCacheEntry(merged, true);
                    v = new SelectableVolume(vce);
                } catch (CacheUpdateException ex) {
                    showErrorBox(ex, "Messages.UI.could-not-read-volume-stats", volume.getName());
                    Clients.showBusy(null, false);
                    editWindow.detach();
                    editWindow = null;
                    return;
                }

                ListModelList model = (ListModelList) listbox.getModel();
                // v is a new wrapper, so indexOf finds the old row only through the id-based
                // equals.
                int index = model.indexOf(v);
                // With a filter active, an edited volume that no longer matches is dropped from
                // the list instead of being replaced in place.
                if (sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
                    VolumeListFilter filter = (VolumeListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY);
                    if (filter.matches(v)) {
                        model.set(index, v);
                    } else {
                        model.remove(index);
                    }
                } else {
                    model.set(index, v);
                }

                Clients.showBusy(null, false);
            }
        } catch (VolumeException e) {
            Clients.showBusy(null, false);
            showErrorBox(e, "Messages.UI.could-not-save-changes-to-volume", volume.getName());
        }

        // Clean up
        Clients.showBusy(null, false);
        // The overlay is hidden once more here because the listbox-null path never hid it.
        editWindow.detach();
        editWindow = null;
    }

    /**
     * The delete dialog keeps the SelectableVolume of the clicked row, and onDoDelete later reads
     * its id and removes it from the list.
     */
    public void onDeleteSetup(Event evt) {
        SelectableVolume volume = WebUtil.getRowBindingData(evt);
        deleteWindow = (SelectedVolumeWindow) Executions.createComponents(DELETE_URL, null, null);
        deleteWindow.setVolume(volume);
        deleteWindow.doHighlighted();
    }

    public void onDelete(Event evt) {
        if (deleteWindow == null) throw new IllegalStateException("Delete window object is not available");

        // The busy message names the volume that is about to be deleted.
        Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.deleting-volume", deleteWindow.getVolume().getName()), true);
        Events.echoEvent("onDoDelete", deleteWindow, null);
    }

    public void onDoDelete(Event evt) {
        if (deleteWindow == null) throw new IllegalStateException("Delete window object is not available");

        // The entity is loaded fresh by id so the facade deletes the stored volume rather than the
        // wrapper's copy.
        Volume volume = EntityManagerFacade.find(Volume.class, deleteWindow.getVolume().getId());

        // Delete volume
        try {
            VolumeFacade.deleteVolume(volume);
            Listbox listbox = getVolumesListbox();
            if (listbox != null) {
                ListModelList model = (ListModelList) listbox.getModel();
                // Removal matches by volume id through SelectableVolume.equals.
                model.remove(deleteWindow.getVolume());
                Clients.showBusy(null, false);
            }
        } catch (VolumeException e) {
            Clients.showBusy(null, false);
            showErrorBox(e, "Messages.UI.could-not-delete-volume", volume.getName());
        }

        // Clean up
        Clients.showBusy(null, false);
        deleteWindow.detach();
        deleteWindow = null;
    }

    /**
     * Saves the page size from the itemsPerPage Intbox only when it differs from the stored one.
     * For example, a stored 20 and a box value of 20 skip the merge, while a stored null and 50
     * save 50. A failed merge shows an error, and the user object still holds the new value.
     */
    public void onListItemsPerPage(Event evt) {
        User user = SessionUtil.getCurrentUser();
        Integer storedPerPage = user.getData(RESULTS_PER_PAGE_KEY);
        Integer itemsPerPage = ((Intbox) WebUtil.getComponentById(desktop, "itemsPerPage")).getValue();
        if (storedPerPage == null || !storedPerPage.equals(itemsPerPage)) {
            user.setData(RESULTS_PER_PAGE_KEY, itemsPerPage);
            try {
                EntityManagerFacade.merge(user);
            } catch (PersistenceException e) {
                showErrorBox(e, "Messages.UI.could-not-save-results-per-page-for-user");
            }
        }
    }

    /**
     * Shows the detail view for a single selected volume; a selection of more than one item is
     * rejected with an exception.
     */
    public void onVolumeSelected(SelectEvent evt) {
        Set<Listitem> selected = evt.getSelectedItems();
        if (selected.size() > 1)
            throw new IllegalStateException("More than one volume is selected");
        Listitem listitem = selected.iterator().next(); // Just grab any 1
        SelectableVolume volume = (SelectableVolume) listitem.getValue();

        // Dynamically load the detail window based on the selected list item
        Desktop desktop = evt.getPage().getDesktop();
        Component parent = WebUtil.getComponentById(desktop, DETAIL_PANEL_ID);
        if (parent == null)
            throw new IllegalArgumentException("Could not identify volume details panel");
        Center center = (Center) parent;
        // Clearing the Center first means only the detail window of the latest selection remains
        // in the panel.
        center.getChildren().clear();

        // The detail page is created as a child of the Center, so it appears inside the details
        // panel rather than as a floating window.
        DetailWindow detailWindow = (DetailWindow) Executions.createComponents(Controller.DETAIL_URL, center, null);
        detailWindow.setVolume(volume);
    }

    /**
     * Opens the basic filter dialog; the next two handlers need basicFilterWindow to be set.
     */
    public void onBasicFilterSetup(Event evt) {
        // Load the basic filter dialog
        basicFilterWindow = (BasicFilterWindow) Executions.createComponents(BASIC_FILTER_URL, null, null);
        basicFilterWindow.doHighlighted();
    }

    /**
     * The basic filter goes straight to the echoed work without a validate call.
     */
    public void onBasicFilter(Event evt) {
        if (basicFilterWindow == null) throw new IllegalStateException("BasicFilterWindow object is not available");

        Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
        Events.echoEvent("onDoBasicFilter", basicFilterWindow, null);
    }

    public void onDoBasicFilter(Event evt) {
        if (basicFilterWindow == null) throw new IllegalStateException("BasicFilterWindow object is not available");

        // The filter is stored in the session for later loads and edits, and it is applied to the
        // full list so successive filters replace each other rather than stack.
        VolumeListFilter filter = basicFilterWindow.getListFilter();
        sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
        filteredVolumesListModel = new BindingListModelList(filter.filter(getFullVolumesList()), true);
        getVolumesListbox().setModel(filteredVolumesListModel);

        // Clean up
        Clients.showBusy(null, false);
        basicFilterWindow.detach();
        basicFilterWindow = null;
    }

    /**
     * Opens the advanced filter dialog, which onAdvancedFilter and onDoAdvancedFilter read.
     */
    public void onAdvancedFilterSetup(Event evt) {
        // Load the advanced filter dialog
        advancedFilterWindow = (AdvancedFilterWindow) Executions.createComponents(ADVANCED_FILTER_URL, null, null);
        advancedFilterWindow.doHighlighted();
    }

    public void onAdvancedFilter(Event evt) {
        if (advancedFilterWindow == null) throw new IllegalStateException("AdvancedFilterWindow object is not available");

        // Unlike the basic filter, the advanced form is validated before filtering starts.
        advancedFilterWindow.validate();
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
        Events.echoEvent("onDoAdvancedFilter", advancedFilterWindow, null);
    }

    public void onDoAdvancedFilter(Event evt) {
        if (advancedFilterWindow == null) throw new IllegalStateException("AdvancedFilterWindow object is not available");

        // The same steps as the basic filter: store the filter in the session, then rebuild the
        // model from all volumes.
        VolumeListFilter filter = advancedFilterWindow.getListFilter();
        sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
        filteredVolumesListModel = new BindingListModelList(filter.filter(getFullVolumesList()), true);
        getVolumesListbox().setModel(filteredVolumesListModel);

        // Clean up
        Clients.showBusy(null, false);
        advancedFilterWindow.detach();
        advancedFilterWindow = null;
    }

    /**
     * The echo targets the root of the clicked component, since no dialog window exists for this
     * action.
     */
    public void onClearFilter(Event evt) {
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
        Events.echoEvent("onDoClearFilter", evt.getTarget().getRoot(), null);
    }

    public void onDoClearFilter(Event evt) {
        // Removing the session key also stops the filter from being applied on later loads and
        // edits.
        sessionScope.remove(LIST_FILTER_PARAM_KEY);
        filteredVolumesListModel = new BindingListModelList(getFullVolumesList(), true);
        getVolumesListbox().setModel(filteredVolumesListModel);
        Clients.showBusy(null, false);
    }

    /**
     * The checkbox state is passed along as the string "true" or "false" because echo event data
     * is sent as a plain value.
     */
    public void onCheckAll(CheckEvent evt) {
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
        Events.echoEvent("onDoCheckAll", evt.getTarget().getRoot(), new Boolean(evt.isChecked()).toString());
    }

    public void onDoCheckAll(Event evt) {
        // Converts the echoed string back, so "true" selects every row and any other text clears
        // them.
        Boolean checked = Boolean.parseBoolean(evt.getData().toString());
        ListModelList model = (ListModelList) getVolumesListbox().getModel();
        for (int x = 0; x < model.getSize(); x++) {
            SelectableVolume volume = (SelectableVolume) model.get(x);
            volume.setSelected(checked);
            // Setting the same object back at its index makes the model report a change, so each
            // row is redrawn with its new checkbox state.
            model.set(x, volume);
        }
        Clients.showBusy(null, false);
    }

    /**
     * Finds the listbox by id on the controller's desktop. Creation, editing and deletion check
     * the result for null before updating the list.
     */
    protected Listbox getVolumesListbox() {
        return (Listbox) WebUtil.getComponentById(desktop, LISTBOX_ID);
    }
}

/*
 * Drives the ZK pages that manage disk safes: listing and filtering them; creating, opening,
 * closing, editing, removing, deleting and vacuuming them one at a time or in bulk; and managing
 * the devices each one stores. Rows come from DiskSafeCache entries wrapped in
 * SelectableDiskSafeCacheEntry. The wrapper adds a checkbox flag and compares by disk safe id, so
 * a freshly loaded wrapper can replace or remove the old row through indexOf. Many actions share
 * one shape. A Setup handler builds a dialog from a .zul page and keeps it in a field. A confirm
 * handler shows a busy overlay and echoes an onDo event back. The onDo handler does the work,
 * updates the list model, detaches the dialog and nulls the field. Bulk actions keep their queued
 * entries on the dialog and handle one entry per echoed event until the queue is empty.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.DiskSafeCache;
import com.dalralin.backup.server.cache.DiskSafeCacheEntry;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.facade.AgentException;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.TaskException;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.facade.VolumeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.ErrorMessage;
import com.dalralin.backup.server.web.component.ErrorMessagesWindow;
import com.dalralin.backup.server.web.component.ImageLabel;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.util.LocalizedException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.EntityNotFoundException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zkex.zul.Borderlayout;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Space;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Window;

/**
 * Extends BaseController, which supplies the inherited sessionScope, desktop and showErrorBox
 * members that the handlers below use.
 */
public class Controller extends BaseController {
    static final long serialVersionUID = 1L;

    /**
     * Pages for each dialog. Every Setup handler builds its window from one of these with no
     * parent component, then configures the window and shows it highlighted.
     */
    private static final String CREATE_URL = "/DiskSafe/create.zul";
    private static final String EDIT_URL = "/DiskSafe/edit.zul";
    private static final String DEVICES_URL = "/DiskSafe/devices.zul";
    private static final String OPEN_URL = "/DiskSafe/open.zul";
    private static final String OPEN_MANY_URL = "/DiskSafe/open-many.zul";
    private static final String CLOSE_URL = "/DiskSafe/close.zul";
    private static final String CLOSE_MANY_URL = "/DiskSafe/close-many.zul";
    private static final String REMOVE_URL = "/DiskSafe/remove.zul";
    private static final String REMOVE_MANY_URL = "/DiskSafe/remove-many.zul";
    private static final String VACUUM_URL = "/DiskSafe/vacuum.zul";
    private static final String VACUUM_MANY_URL = "/DiskSafe/vacuum-many.zul";
    private static final String DELETE_URL = "/DiskSafe/delete.zul";
    public static final String DETAIL_URL = "/DiskSafe/detail.zul";
    private static final String DISABLE_DEVICE_URL = "/DiskSafe/disable-device.zul";
    private static final String REMOVE_DEVICE_URL = "/DiskSafe/remove-device.zul";
    private static final String DEVICE_DETAIL_URL = "/DiskSafe/device-details.zul";
    private static final String BULK_EDIT_URL = "/DiskSafe/bulk-edit.zul";
    private static final String CHOOSE_DEVICES_URL = "/DiskSafe/choose-devices.zul";
    private static final String BASIC_FILTER_URL = "/DiskSafe/basic-filter.zul";
    private static final String ADVANCED_FILTER_URL = "/DiskSafe/advanced-filter.zul";

    private static final String ERROR_MSGS_URL = "/error-msgs.zul";

    /**
     * Component ids searched across the desktop. The two panel ids locate the Center regions that
     * host detail windows. The listbox id is how getDiskSafesListbox finds the table each time it
     * is called.
     */
    private static final String DISK_SAFE_DETAILS_PANEL_ID = "diskSafeDetailsPanel";
    private static final String DEVICE_DETAILS_PANEL_ID = "deviceDetailsPanel";
    private static final String DISK_SAFE_LISTBOX_ID = "diskSafeListbox";

    /**
     * Session key holding the active DiskSafeListFilter. The presence of a filter under this key
     * is what getIsListFiltered reports and what refreshDiskSafeModel applies.
     */
    protected static final String LIST_FILTER_PARAM_KEY = "diskSafeListFilter";

    /**
     * Key into the current user's stored data that holds the preferred number of rows per page;
     * onListItemsPerPage writes it.
     */
    protected static final String RESULTS_PER_PAGE_KEY = "diskSafesPerPage";

    protected Logger logger = LoggerFactory.getLogger(Controller.class);

    /**
     * Model behind the disk safe listbox. getFilteredDiskSafes builds it lazily, and the filter
     * and clear handlers replace it wholesale.
     */
    private BindingListModelList filteredDiskSafeListModel;
    /**
     * Collected error messages. It stays null until addErrorMessage first runs, so getErrorMsgs
     * returns null before any error has been added.
     */
    private ListModelList errorMsgModel;

    private Window diskSafeListWindow = null;
    private Borderlayout baseLayout;
    private Borderlayout pageCenterLayout;
    private Listbox diskSafeListbox = null;
    /**
     * Each dialog field holds the window currently open for its action and is reset to null when
     * that window is detached. Most confirm and onDo handlers check the field first and throw
     * IllegalStateException when it is null.
     */
    private CreateWindow createWindow = null;
    private EditWindow editWindow = null;
    private OpenWindow openWindow = null;
    private DevicesWindow devicesWindow = null;
    private SelectedDiskSafeWindow closeWindow = null;
    private SelectedDiskSafeWindow deleteWindow = null;
    private SelectedDiskSafeWindow removeWindow = null;
    private SelectedDiskSafeWindow chooseDevicesWindow = null;
    private BulkEditWindow bulkEditWindow = null;
    private BasicFilterWindow basicFilterWindow = null;
    private AdvancedFilterWindow advancedFilterWindow = null;
    private SelectedDiskSafeWindow vacuumWindow = null;
    /**
     * Bulk dialogs carry the queue of entries still to process. The onDo handlers peek at the head
     * of that queue and pop it, one entry per echoed round.
     */
    private SelectedDiskSafesWindow closeManyWindow = null;
    private SelectedDiskSafesWindow openManyWindow = null;
    private SelectedDiskSafesWindow removeManyWindow = null;
    private SelectedDiskSafesWindow vacuumManyWindow = null;
    private SelectedDeviceWindow disableDeviceWindow = null;
    private SelectedDeviceWindow removeDeviceWindow = null;

    /**
     * Device models exposed through getters and setters for binding. Only the stored model is
     * loaded lazily.
     */
    private ListModelList liveDevicesModel;
    private ListModelList storedDevicesModel;

    private Checkbox selectAllCheckbox;

    private Button openSelectedDiskSafesButton;
    private Button closeSelectedDiskSafesButton;
    private Button removeSelectedDiskSafesButton;
    private Button vacuumSelectedDiskSafesButton;
    private Button bulkEditButton;

    /**
     * Lazy-load flags. Each model getter builds its model once and then keeps returning it until
     * the flag is reset; onDevicesSetup resets storedDevicesLoaded for every new devices window.
     */
    private Boolean diskSafesLoaded = false;
    private Boolean storedDevicesLoaded = false;

    private Toolbarbutton errorMessageIndicator;
    private Space errorMessageIndicatorSpace;

    private ImageLabel ajaxStatus;

    /**
     * True until the first error is added. The popup opens by itself only for that first error.
     */
    private boolean firstError = true;
    private Popup errorMessagePopup;

    /**
     * Backup choices made in the create and edit dialogs. The dialogs' getBackupType strings must
     * equal these names because valueOf parses them. ALL maps to backing up all found devices;
     * CHOOSE leads to the device chooser.
     */
    public static enum BackupDevicesType {
        ALL, CHOOSE
    }

    /**
     * Listbox column comparators, handed out by the getters below. Text columns compare
     * lower-cased values so case does not change the order; for example "alpha" sorts before
     * "Beta". Each descending variant swaps the two arguments instead of negating the result.
     */
    private static final Comparator<SelectableDiskSafeCacheEntry> DESC_ASC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return o1.getDescription().toLowerCase().compareTo(o2.getDescription().toLowerCase());
        }
    };

    private static final Comparator<SelectableDiskSafeCacheEntry> DESC_DSC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return o2.getDescription().toLowerCase().compareTo(o1.getDescription().toLowerCase());
        }
    };
    private static final Comparator<SelectableDiskSafeCacheEntry> LOC_ASC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return o1.getLocation().toLowerCase().compareTo(o2.getLocation().toLowerCase());
        }
    };
    private static final Comparator<SelectableDiskSafeCacheEntry> LOC_DSC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return o2.getLocation().toLowerCase().compareTo(o1.getLocation().toLowerCase());
        }
    };
    private static final Comparator<SelectableDiskSafeCacheEntry> RP_ASC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return o1.getRecoveryPointCount().compareTo(o2.getRecoveryPointCount());
        }
    };
    private static final Comparator<SelectableDiskSafeCacheEntry> RP_DSC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return o2.getRecoveryPointCount().compareTo(o1.getRecoveryPointCount());
        }
    };
    private static final Comparator<SelectableDiskSafeCacheEntry> SIZE_ASC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return o1.getSize().compareTo(o2.getSize());
        }
    };
    private static final Comparator<SelectableDiskSafeCacheEntry> SIZE_DSC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return o2.getSize().compareTo(o1.getSize());
        }
    };

    private static final Comparator<SelectableDiskSafeCacheEntry> DEV_ASC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            // Orders entries by how many stored devices each disk safe holds, boxing the list
            // sizes so Integer.compareTo can be used.
            return ((Integer) o1.getStoredDevices().size())
                    .compareTo(((Integer) o2.getStoredDevices().size()));
        }
    };
    private static final Comparator<SelectableDiskSafeCacheEntry> DEV_DSC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            return ((Integer) o2.getStoredDevices().size())
                    .compareTo(((Integer) o1.getStoredDevices().size()));
        }
    };

    /**
     * Compression type decides first, in the enum's declaration order. The level only breaks ties
     * between equal types, so two entries of the same type at levels 3 and 9 sort 3 then 9
     * ascending; the descending twin reverses both steps.
     */
    private static final Comparator<SelectableDiskSafeCacheEntry> COMPR_ASC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            if (!o1.getCompressionType().equals(o2.getCompressionType())) {
                return o1.getCompressionType().compareTo(o2.getCompressionType());
            }
            return o1.getCompressionLevel().compareTo(o2.getCompressionLevel());
        }
    };
    private static final Comparator<SelectableDiskSafeCacheEntry> COMPR_DSC_COMP = new Comparator<Controller.SelectableDiskSafeCacheEntry>() {
        @Override
        public int compare(SelectableDiskSafeCacheEntry o1, SelectableDiskSafeCacheEntry o2) {
            if (!o2.getCompressionType().equals(o1.getCompressionType())) {
                return o2.getCompressionType().compareTo(o1.getCompressionType());
            }
            return o2.getCompressionLevel().compareTo(o1.getCompressionLevel());
        }
    };

    /**
     * The shared stateless comparators are exposed as bean properties so bound components can
     * reach them by name.
     */
    public Comparator<SelectableDiskSafeCacheEntry> getDescAscComp() {
        return DESC_ASC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getDescDscComp() {
        return DESC_DSC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getLocAscComp() {
        return LOC_ASC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getLocDscComp() {
        return LOC_DSC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getRpAscComp() {
        return RP_ASC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getRpDscComp() {
        return RP_DSC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getDevAscComp() {
        return DEV_ASC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getDevDscComp() {
        return DEV_DSC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getSizeAscComp() {
        return SIZE_ASC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getSizeDscComp() {
        return SIZE_DSC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getComprAscComp() {
        return COMPR_ASC_COMP;
    }

    public Comparator<SelectableDiskSafeCacheEntry> getComprDscComp() {
        return COMPR_DSC_COMP;
    }

    /**
     * The first read triggers refreshStoredDevices, which throws IllegalStateException when no
     * devices window is open. In that case the flag stays false, so the next read tries again.
     */
    public ListModelList getStoredDevicesModel() {
        if (!storedDevicesLoaded) {
            refreshStoredDevices();
            storedDevicesLoaded = true;
        }
        return storedDevicesModel;
    }

    public void setStoredDevicesModel(ListModelList storedDevicesModel) {
        this.storedDevicesModel = storedDevicesModel;
    }

    public ListModelList getLiveDevicesModel() {
        return liveDevicesModel;
    }

    public void setLiveDevicesModel(ListModelList liveDevicesModel) {
        this.liveDevicesModel = liveDevicesModel;
    }

    /**
     * Superusers get every agent; other users get only the agents UserFacade reports as carrying
     * disk safe permissions for them. A new list is built on each call.
     */
    public List<Agent> getAgents() {
        List<Agent> agents = new ArrayList<Agent>();
        User currentUser = SessionUtil.getCurrentUser();
        if (currentUser.isSuperUser()) {
            agents.addAll(EntityManagerFacade.findAll(Agent.class));
        } else {
            agents.addAll(UserFacade.getAgentsWithDiskSafePermissions(currentUser));
        }

        return agents;
    }

    /**
     * Rebuilds the listbox model from the full visible list, passing that list through the session
     * filter when one is stored. The true flag makes BindingListModelList use the list live rather
     * than copy it. Only the field is replaced here; the listbox itself is not touched.
     */
    public void refreshDiskSafeModel() {
        if (sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
            DiskSafeListFilter filter = (DiskSafeListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY);
            this.filteredDiskSafeListModel = new BindingListModelList(filter.filter(getFullDiskSafeList()), true);
        } else {
            this.filteredDiskSafeListModel = new BindingListModelList(getFullDiskSafeList(), true);
        }
    }

    /**
     * Collects the disk safes the current user may see and wraps each cache entry, initially
     * unselected. Which rule applies depends on superuser status and on volume support.
     */
    protected List<SelectableDiskSafeCacheEntry> getFullDiskSafeList() {
        User currentUser = SessionUtil.getCurrentUser();
        List<DiskSafeCacheEntry> diskSafes = new ArrayList<DiskSafeCacheEntry>();

        // Superusers see every disk safe pointer stored in the system.
        if (currentUser.isSuperUser()) {
            for (DiskSafePointer pointer : EntityManagerFacade.<DiskSafePointer>findAll(DiskSafePointer.class)) {
                diskSafes.add(DiskSafeCache.getInstance().getCacheEntry(pointer));
            }
        } else {
            // With volume support, visibility comes from the volumes the user holds directly plus
            // the volumes of every group the user belongs to.
            if (FeatureUtil.supportsVolumes()) {
                // Reloads the user by id before walking its volume and group collections, rather
                // than reading them from the session's user object.
                currentUser = EntityManagerFacade.find(User.class, currentUser.getId());
                List<DiskSafePointer> pointers = new ArrayList<DiskSafePointer>();
                for (Volume v : currentUser.getVolumes()) {
                    pointers.addAll(v.getDiskSafePointers());
                }
                // A pointer from a group volume is added only when it is not already present. A
                // disk safe reachable through both the user and a group therefore appears once;
                // contains relies on DiskSafePointer equality.
                for (Group g : currentUser.getGroups()) {
                    for (Volume v : g.getVolumes()) {
                        for (DiskSafePointer p : v.getDiskSafePointers()) {
                            if (!pointers.contains(p)) {
                                pointers.add(p);
                            }
                        }
                    }
                }
                for (DiskSafePointer pointer : pointers) {
                    diskSafes.add(DiskSafeCache.getInstance().getCacheEntry(pointer));
                }
            } else {
                // Without volume support, visibility follows agent permissions: every disk safe of
                // each agent the user has disk safe rights on.
                List<Agent> agents = UserFacade.getAgentsWithDiskSafePermissions(currentUser);
                for (Agent agent : agents) {
                    for (DiskSafePointer pointer : DiskSafeFacade.getDiskSafePointers(agent)) {
                        diskSafes.add(DiskSafeCache.getInstance().getCacheEntry(pointer));
                    }
                }
            }
        }
        // Every entry is wrapped fresh, so selection state from an earlier list never carries
        // over.
        List<SelectableDiskSafeCacheEntry> dsceList = new ArrayList<Controller.SelectableDiskSafeCacheEntry>();

        for (DiskSafeCacheEntry cacheEntry : diskSafes) {
            dsceList.add(new SelectableDiskSafeCacheEntry(cacheEntry));
        }

        return dsceList;
    }

    /**
     * Builds the model on the first call only. Later calls return the same object until a filter
     * or clear handler assigns a new one.
     */
    public ListModel getFilteredDiskSafes() {
        if (!diskSafesLoaded) {
            refreshDiskSafeModel();
            diskSafesLoaded = true;
        }
        return filteredDiskSafeListModel;
    }

    /**
     * True whenever a filter object is stored in the session, whatever that filter happens to
     * match.
     */
    public Boolean getIsListFiltered() {
        return sessionScope.containsKey(LIST_FILTER_PARAM_KEY);
    }

    // Disk Safe Listbox

    public void onSelectAllDiskSafes(CheckEvent evt) {
        // Shows the busy overlay first and defers the work through echoEvent, so the overlay
        // reaches the browser before the loop runs. The checked state travels as the event data
        // string, for example "true".
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
        Events.echoEvent("onDoSelectAllDiskSafes", evt.getTarget().getRoot(), new Boolean(evt.isChecked()).toString());
    }

    public void onDoSelectAllDiskSafes(Event evt) {
        // Parses the echoed string back. Anything other than "true", ignoring case, counts as
        // unchecked.
        Boolean isChecked = Boolean.parseBoolean(evt.getData().toString());
        Listbox listbox = getDiskSafesListbox();
        ListModelList listModel = (ListModelList) listbox.getListModel();

        // Each element is set back at its own index so the model fires a change event and the
        // row's checkbox is redrawn.
        for (int x = 0; x < listModel.size(); x++) {
            SelectableDiskSafeCacheEntry dsce = (SelectableDiskSafeCacheEntry) listModel.get(x);
            dsce.setSelected(isChecked);
            listModel.set(x, dsce);
        }

        // Recomputes which bulk buttons are enabled before removing the overlay.
        setButtonStates();

        Clients.showBusy(null, false);
    }

    /**
     * Enables each bulk button only when every selected disk safe suits it. Open and remove need
     * all selected entries closed; close, vacuum and bulk edit need all selected entries open.
     * Selecting one open and one closed entry sets every flag and disables every button.
     */
    protected void setButtonStates() {
        Listbox listbox = getDiskSafesListbox();
        ListModelList listModel = (ListModelList) listbox.getListModel();

        boolean openAll = false;
        boolean closeAll = false;
        boolean removeAll = false;
        boolean bulkEdit = false;
        boolean anySelected = false;
        boolean vacuumAll = false;

        for (int x = 0; x < listModel.size(); x++) {
            SelectableDiskSafeCacheEntry dsce = (SelectableDiskSafeCacheEntry) listModel.get(x);
            if (dsce.getSelected()) {
                anySelected = true;
                if (dsce.getOpen()) {
                    openAll = true;
                    removeAll = true;
                } else {
                    closeAll = true;
                    bulkEdit = true;
                    vacuumAll = true;
                }
            }

            // Stops scanning once the four flags are all set, since later rows cannot change the
            // outcome. vacuumAll is always set together with bulkEdit, so it need not be tested.
            if (openAll && closeAll && removeAll && bulkEdit) {
                break;
            }
        }

        // Without any selection every button is disabled regardless of the flags.
        openSelectedDiskSafesButton.setDisabled(anySelected ? openAll : true);
        closeSelectedDiskSafesButton.setDisabled(anySelected ? closeAll : true);
        removeSelectedDiskSafesButton.setDisabled(anySelected ? removeAll : true);
        vacuumSelectedDiskSafesButton.setDisabled(anySelected ? vacuumAll : true);
        bulkEditButton.setDisabled(anySelected ? bulkEdit : true);

        // Clears the select-all box when nothing is selected, for example after the last row is
        // unchecked.
        if (anySelected == false) {
            selectAllCheckbox.setChecked(false);
        }
    }

    public void onSelectDiskSafe(CheckEvent evt) {
        // The row-bound object and the model element may be separate instances, so both are
        // updated; the model one is found by indexOf, which matches by disk safe id. The entry
        // must be present in filteredDiskSafeListModel, otherwise get receives -1 and throws.
        SelectableDiskSafeCacheEntry dsd = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        dsd.setSelected(evt.isChecked());
        ((SelectableDiskSafeCacheEntry) filteredDiskSafeListModel.get(filteredDiskSafeListModel.indexOf(dsd)))
                .setSelected(evt.isChecked());
        setButtonStates();
    }

    public void onOpenSelectedDiskSafesSetup(Event event) {
        // Queues the selected disk safes that are closed. Open ones are skipped silently, and an
        // empty queue shows an error instead of a window.
        List<SelectableDiskSafeCacheEntry> diskSafes = new ArrayList<SelectableDiskSafeCacheEntry>();
        for (int x = 0; x < diskSafeListbox.getListModel().getSize(); x++) {
            SelectableDiskSafeCacheEntry dsd = (SelectableDiskSafeCacheEntry) getDiskSafesListbox().getListModel().getElementAt(x);
            if (dsd.getSelected() && !dsd.getOpen()) {
                diskSafes.add(dsd);
            }
        }
        if (diskSafes.isEmpty()) {
            showErrorBox("Errors.UI.no-closed-disk-safes-were-selected");
            return;
        }

        // No confirmation step is waited for here. The window is created but not highlighted, and
        // processing starts at once with an echoed event.
        openManyWindow = (SelectedDiskSafesWindow) Executions.createComponents(OPEN_MANY_URL, null, null);
        openManyWindow.setMaximizable(true);
        openManyWindow.setDiskSafes(diskSafes);

        Events.echoEvent("onDoOpenSelectedDiskSafes", openManyWindow, null);
    }

    public void onOpenSelectedDiskSafes(Event evt) {
        // Confirm entry point that restarts the open loop from the window with an overlay. The
        // setup handler above starts the loop without this step.
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.opening-disk-safes"), true);
        Events.echoEvent("onDoOpenSelectedDiskSafes", openManyWindow, null);
    }

    @SuppressWarnings("unchecked")
    public void onDoOpenSelectedDiskSafes(Event evt) {
        // Peeks at the head without removing it, only to name it in the busy message. The cast
        // requires the window to store its entries as a LinkedList.
        final SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) openManyWindow.getDiskSafes()).element();
        Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.opening", dsd.getDescription()), true);
        // The id sent as data is not read by onDoOpenDiskSafe, which pops the same head from the
        // queue.
        Events.echoEvent("onDoOpenDiskSafe", openManyWindow, dsd.getId().toString());
    }

    @SuppressWarnings("unchecked")
    public void onDoOpenDiskSafe(Event event) {
        // Popping the head means each echo round handles exactly one disk safe. A failure reports
        // an error and the loop still moves on to the next entry.
        SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) openManyWindow.getDiskSafes()).pop();
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, dsd.getId());
        try {
            DiskSafeFacade.open(pointer);
            logger.info("Messages.UI.successfully-opened-disk-safe", pointer.getDiskSafePath());
            try {
                // Rebuilds the row from the cache entry fetched with the true flag. model.set at
                // indexOf works because the new wrapper equals the old row by disk safe id.
                dsd = new SelectableDiskSafeCacheEntry(DiskSafeCache.getInstance().getCacheEntry(pointer, true));
                ListModelList model = (ListModelList) getDiskSafesListbox().getModel();
                model.set(model.indexOf(dsd), dsd);
            } catch (CacheUpdateException ex) {
                // A cache failure after a successful open is only reported; the disk safe stays
                // open and the old row remains.
                showErrorBox(ex, "Errors.UI.could-not-load-disk-safe-metadata-from-disk-safe",
                        pointer.getDescription());
            }
        } catch (DiskSafeException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-open-disk-safe", pointer.getDiskSafePath());
        }

        // The loop ends when the queue is empty: the window is detached and the overlay removed.
        // Otherwise the next round is echoed.
        if (openManyWindow.getDiskSafes().isEmpty()) {
            openManyWindow.detach();
            openManyWindow = null;
            Clients.showBusy(null, false);
        } else {
            Events.echoEvent("onDoOpenSelectedDiskSafes", openManyWindow, null);
        }
    }

    public void onRemoveSelectedDiskSafesSetup(Event event) {
        // Queues the selected disk safes that are closed, which are the only ones this bulk
        // removal accepts.
        List<SelectableDiskSafeCacheEntry> diskSafes = new ArrayList<SelectableDiskSafeCacheEntry>();
        Listbox listbox = getDiskSafesListbox();
        for (int x = 0; x < listbox.getListModel().getSize(); x++) {
            SelectableDiskSafeCacheEntry dsd = (SelectableDiskSafeCacheEntry) listbox.getListModel()
                    .getElementAt(x);
            if (dsd.getSelected() && !dsd.getOpen()) {
                diskSafes.add(dsd);
            }
        }
        if (diskSafes.isEmpty()) {
            showErrorBox("Errors.UI.no-removable-disk-safes-were-selected");
            return;
        }

        removeManyWindow = (SelectedDiskSafesWindow) Executions.createComponents(REMOVE_MANY_URL, null, null);
        removeManyWindow.setMaximizable(true);
        removeManyWindow.setDiskSafes(diskSafes);
        // Waits for the user to confirm; onRemoveSelectedDiskSafes then starts the loop.
        removeManyWindow.doHighlighted();
    }

    public void onRemoveSelectedDiskSafes(ForwardEvent event) {
        // The overlay stays up across all rounds; each round only changes its text.
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.removing-disk-safes"), true);
        Events.echoEvent("onDoRemoveSelectedDiskSafes", removeManyWindow, null);
    }

    @SuppressWarnings("unchecked")
    public void onDoRemoveSelectedDiskSafes() {
        // Peeks at the head only for the busy message; the removal itself happens in
        // onDoRemoveDiskSafe.
        SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) removeManyWindow.getDiskSafes()).element();
        Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.removing", dsd.getDescription()), true);
        Events.echoEvent("onDoRemoveDiskSafe", removeManyWindow, dsd.getId().toString());
    }

    @SuppressWarnings("unchecked")
    public void onDoRemoveDiskSafe(Event event) {
        SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) removeManyWindow.getDiskSafes()).pop();
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, dsd.getId());
        // A disk safe in use is skipped with an error and stays in the list, and the loop
        // continues with the rest.
        if (DiskSafeFacade.isInUse(pointer)) {
            showErrorBox("Errors.UI.disk-safe-is-in-use");
        } else {
            try {
                DiskSafeFacade.remove(pointer);

                ListModelList model = (ListModelList) getDiskSafesListbox().getModel();
                // The row is removed by equals, which compares disk safe ids.
                model.remove(dsd);

                logger.info("Messages.UI.successfully-removed-disk-safe", pointer.getDiskSafePath());
            } catch (DiskSafeException ex) {
                Clients.showBusy(null, false);
                showErrorBox(ex, "Errors.UI.could-not-remove-disk-safe");
            }
        }

        if (removeManyWindow.getDiskSafes().isEmpty()) {
            removeManyWindow.detach();
            removeManyWindow = null;
            Clients.showBusy(null, false);
        } else {
            Events.echoEvent("onDoRemoveSelectedDiskSafes", removeManyWindow, null);
        }
    }

    public void onVacuumSelectedDiskSafesSetup(Event event) {
        // Queues the selected disk safes that are open; only those are vacuumed.
        List<SelectableDiskSafeCacheEntry> diskSafes = new ArrayList<SelectableDiskSafeCacheEntry>();
        Listbox listbox = getDiskSafesListbox();
        for (int x = 0; x < listbox.getListModel().getSize(); x++) {
            SelectableDiskSafeCacheEntry dsd = (SelectableDiskSafeCacheEntry) listbox.getListModel().getElementAt(x);
            if (dsd.getSelected() && dsd.getOpen()) {
                diskSafes.add(dsd);
            }
        }
        if (diskSafes.isEmpty()) {
            showErrorBox("Errors.UI.no-vacuumable-disk-safes-were-selected");
            return;
        }

        vacuumManyWindow = (SelectedDiskSafesWindow) Executions.createComponents(VACUUM_MANY_URL, null, null);
        vacuumManyWindow.setMaximizable(true);
        vacuumManyWindow.setDiskSafes(diskSafes);
        vacuumManyWindow.doHighlighted();
    }

    public void onVacuumSelectedDiskSafes(ForwardEvent event) {
        // Starts the vacuum loop on the confirmed window.
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.vacuuming-disk-safes"), true);
        Events.echoEvent("onDoVacuumSelectedDiskSafes", vacuumManyWindow, null);
    }

    @SuppressWarnings("unchecked")
    public void onDoVacuumSelectedDiskSafes() {
        // Peeks at the head only to name it in the busy message.
        SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) vacuumManyWindow.getDiskSafes()).element();
        Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.vacuuming", dsd.getDescription()), true);
        Events.echoEvent("onDoVacuumDiskSafe", vacuumManyWindow, dsd.getId().toString());
    }

    @SuppressWarnings("unchecked")
    public void onDoVacuumDiskSafe(Event event) {
        // Vacuums are only scheduled as tasks here, not run. The overlay is dropped after each
        // scheduling attempt and put back by the next round.
        SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) vacuumManyWindow.getDiskSafes()).pop();
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, dsd.getId());
        try {
            TaskFacade.scheduleVacuum(pointer);
            Clients.showBusy(null, false);
        } catch (TaskException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-schedule-vacuum");
            // Records a failure on the window so it survives across echo rounds. At the end the
            // success notice appears only if no round failed; with three disk safes where the
            // second fails, no notice is shown.
            vacuumManyWindow.setAttribute("vacuumFailed", Boolean.TRUE);
        }

        if (vacuumManyWindow.getDiskSafes().isEmpty()) {
            // Read before detach, while the window still holds the attribute.
            boolean failed = vacuumManyWindow.getAttribute("vacuumFailed") != null;
            vacuumManyWindow.detach();
            vacuumManyWindow = null;
            Clients.showBusy(null, false);
            try {
                // Display a popup notification that the vacuum was scheduled, when each one was
                if (!failed) {
                    // A single notice covers the whole batch rather than one per disk safe.
                    Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.vacuum-scheduled"),
                            ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else {
            Events.echoEvent("onDoVacuumSelectedDiskSafes", vacuumManyWindow, null);
        }
    }

    public void onCloseSelectedDiskSafesSetup(Event event) {
        // Queues the selected disk safes that are open, which are the only ones that can be
        // closed.
        List<SelectableDiskSafeCacheEntry> diskSafes = new ArrayList<SelectableDiskSafeCacheEntry>();
        Listbox listbox = getDiskSafesListbox();
        for (int x = 0; x < listbox.getListModel().getSize(); x++) {
            SelectableDiskSafeCacheEntry dsd = (SelectableDiskSafeCacheEntry) listbox.getListModel().getElementAt(x);
            if (dsd.getSelected() && dsd.getOpen()) {
                diskSafes.add(dsd);
            }
        }
        if (diskSafes.isEmpty()) {
            showErrorBox("Errors.UI.no-open-disk-safes-were-selected");
            return;
        }

        closeManyWindow = (SelectedDiskSafesWindow) Executions.createComponents(CLOSE_MANY_URL, null, null);
        closeManyWindow.setMaximizable(true);
        closeManyWindow.setDiskSafes(diskSafes);
        // Waits for confirmation; onCloseSelectedDiskSafes starts the loop.
        closeManyWindow.doHighlighted();
    }

    public void onCloseSelectedDiskSafes(ForwardEvent event) {
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.closing-disk-safes"), true);
        Events.echoEvent("onDoCloseSelectedDiskSafes", closeManyWindow, null);
    }

    @SuppressWarnings("unchecked")
    public void onDoCloseSelectedDiskSafes() {
        SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) closeManyWindow.getDiskSafes()).element();
        Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.closing", dsd.getDescription()), true);
        Events.echoEvent("onDoCloseDiskSafe", closeManyWindow, dsd.getId().toString());
    }

    @SuppressWarnings("unchecked")
    public void onDoCloseDiskSafe(Event event) {
        // Removes the head, so each round closes at most one disk safe.
        SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) closeManyWindow.getDiskSafes())
                .pop();
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, dsd.getId());
        // A disk safe in use is reported and left open, and the loop continues.
        if (DiskSafeFacade.isInUse(pointer)) {
            showErrorBox("Errors.UI.disk-safe-is-in-use");
        } else {
            try {
                DiskSafeFacade.close(pointer);
                logger.info("Messages.UI.successfully-closed-disk-safe", pointer.getDiskSafePath());
                try {
                    // Refreshes the row from the cache after closing, replacing it by id through
                    // indexOf.
                    dsd = new SelectableDiskSafeCacheEntry(DiskSafeCache.getInstance().getCacheEntry(pointer, true));
                    ListModelList model = (ListModelList) getDiskSafesListbox().getModel();
                    model.set(model.indexOf(dsd), dsd);
                } catch (CacheUpdateException ex) {
                    showErrorBox(ex, "Errors.UI.could-not-load-disk-safe-metadata-from-disk-safe",
                            pointer.getDescription());
                }
            } catch (DiskSafeException ex) {
                Clients.showBusy(null, false);
                showErrorBox(ex, "Errors.UI.could-not-close-disk-safe");
            }
        }

        if (closeManyWindow.getDiskSafes().isEmpty()) {
            closeManyWindow.detach();
            closeManyWindow = null;
            Clients.showBusy(null, false);
        } else {
            Events.echoEvent("onDoCloseSelectedDiskSafes", closeManyWindow, null);
        }
    }

    /**
     * Drops the stored filter and puts an unfiltered model straight onto the listbox, without
     * going through refreshDiskSafeModel.
     */
    public void onClearFilter() {
        sessionScope.remove(LIST_FILTER_PARAM_KEY);
        filteredDiskSafeListModel = new BindingListModelList(getFullDiskSafeList(), true);
        getDiskSafesListbox().setModel(filteredDiskSafeListModel);
    }

    public void onBasicFilterSetup() {
        // Opens the basic filter dialog; its result is applied in onDoBasicFilter.
        basicFilterWindow = (BasicFilterWindow) Executions.createComponents(BASIC_FILTER_URL, null, null);
        basicFilterWindow.setMaximizable(true);
        basicFilterWindow.doHighlighted();
    }

    public void onBasicFilter() {
        if (basicFilterWindow == null) {
            throw new IllegalStateException("BasicFilterWindow object is not available");
        }

        // Validation runs first. The filtering itself waits for the echoed event so the busy
        // message is drawn before it runs.
        basicFilterWindow.validate();
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
        Events.echoEvent("onDoBasicFilter", basicFilterWindow, null);
    }

    public void onDoBasicFilter() {
        if (basicFilterWindow == null) {
            throw new IllegalStateException("BasicFilterWindow object is not available");
        }

        DiskSafeListFilter filter = basicFilterWindow.getListFilter();
        // Storing the filter in the session lets refreshDiskSafeModel apply it again when the
        // model is rebuilt later.
        sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
        // Filters the full visible list rather than the list currently shown, so a new filter
        // replaces the old one instead of stacking on it.
        filteredDiskSafeListModel = new BindingListModelList(filter.filter(getFullDiskSafeList()), true);
        getDiskSafesListbox().setModel(filteredDiskSafeListModel);
        Clients.showBusy(null, false);

        basicFilterWindow.detach();
        basicFilterWindow = null;
    }

    public void onAdvancedFilterSetup() {
        advancedFilterWindow = (AdvancedFilterWindow) Executions.createComponents(ADVANCED_FILTER_URL, null, null);
        advancedFilterWindow.setMaximizable(true);
        advancedFilterWindow.doHighlighted();
    }

    public void onAdvancedFilter() {
        if (advancedFilterWindow == null) {
            throw new IllegalStateException("AdvancedFilterWindow object is not available");
        }

        advancedFilterWindow.validate();
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
        Events.echoEvent("onDoAdvancedFilter", advancedFilterWindow, null);
    }

    public void onDoAdvancedFilter() {
        if (advancedFilterWindow == null) {
            throw new IllegalStateException("AdvancedFilterWindow object is not available");
        }

        // Same flow as the basic filter. Both filters are stored under the same session key, so
        // the latest one applied wins.
        DiskSafeListFilter filter = advancedFilterWindow.getListFilter();
        sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
        filteredDiskSafeListModel = new BindingListModelList(filter.filter(getFullDiskSafeList()), true);
        getDiskSafesListbox().setModel(filteredDiskSafeListModel);
        Clients.showBusy(null, false);

        advancedFilterWindow.detach();
        advancedFilterWindow = null;
    }

    // Create disk safe form

    public void onCreateSetup() {
        // Opens the create dialog. onCreateDiskSafe then starts the chain of checks.
        createWindow = (CreateWindow) Executions.createComponents(CREATE_URL, null, null);
        createWindow.setMaximizable(true);
        createWindow.doHighlighted();
    }

    public void onCreateDiskSafe() {
        if (createWindow == null) {
            throw new IllegalStateException("CreateWindow object is not available");
        }

        // Creation runs as a chain of echoed events: onDoCheckDirectory, then onDoCheckVolume,
        // then onDoCreate. Each step can stop the chain by detaching the window.
        createWindow.validate();
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.creating-disk-safe"), true);
        Events.echoEvent("onDoCheckDirectory", createWindow, null);
    }

    public void onDoCheckDirectory(Event evt) {
        if (createWindow == null) {
            throw new IllegalStateException("CreateWindow object is not available");
        }

        // With a chosen volume, the location is relative to that volume and is joined to its path
        // with a separator. For example, volume path /data/v1 and location ds1 give /data/v1/ds1.
        Volume volume = createWindow.getVolume();
        String location = createWindow.getLocation();
        if (volume != null) {
            String newLocation = volume.getVolumePath();
            if (!newLocation.endsWith(File.separator)) {
                newLocation += File.separator;
            }
            location = newLocation + location;
        }

        // For a directory missing on the server, the user must confirm before creation continues;
        // any button other than OK detaches the window and ends the chain. The overlay is hidden
        // while the box is shown and restored afterwards.
        if (!ServerFacade.pathExistsOnServer(location)) {
            try {
                Clients.showBusy(null, false);
                int buttonPressed = Messagebox.show(ELFunctions.getMessage("Messages.directory-does-not-exist-create"),
                        ELFunctions.getLabel("Labels.UI.warning"), Messagebox.OK | Messagebox.CANCEL,
                        Messagebox.EXCLAMATION);
                if (buttonPressed != Messagebox.OK) {
                    createWindow.detach();
                    createWindow = null;
                    return;
                }
                Clients.showBusy(ELFunctions.getMessage("Messages.UI.creating-disk-safe"), true);
            } catch (InterruptedException ex) {
                // On interruption the chain continues as if the user had confirmed.
                ex.printStackTrace();
            }
        }

        Events.echoEvent("onDoCheckVolume", createWindow, null);
    }

    public void onDoCheckVolume(Event evt) {
        if (createWindow == null) {
            throw new IllegalStateException("CreateWindow object is not available");
        }

        User user = SessionUtil.getCurrentUser();
        // Only a superuser typing a free path, rather than assigning to a volume, is warned that
        // the path lies inside a volume and will be attached to it. Cancelling or an interruption
        // detaches the window and ends the chain.
        if (FeatureUtil.supportsVolumes()) {
            if (user.isSuperUser()) {
                if (!createWindow.getAssignToVolume()) {
                    // Need to check if the disk safe will end up being assigned to a volume
                    Volume volume = VolumeFacade.getVolumeForPath(createWindow.getLocation());

                    if (volume != null) {
                        Clients.showBusy(null, false);
                        int buttonPressed;
                        try {
                            // Display warning that the disk safe will be automatically assigned to the volume
                            buttonPressed = Messagebox.show(
                                    ELFunctions.getMessageWithParams("Messages.UI.disk-safe-will-automatically-be-assigned-to-volume", volume.getName()),
                                    ELFunctions.getLabel("Labels.UI.warning"),
                                    Messagebox.OK | Messagebox.CANCEL,
                                    Messagebox.EXCLAMATION);
                        } catch (InterruptedException e) {
                            createWindow.detach();
                            createWindow = null;
                            return;
                        }
                        if (buttonPressed != Messagebox.OK) {
                            createWindow.detach();
                            createWindow = null;
                            return;
                        }
                        Clients.showBusy(ELFunctions.getMessage("Messages.UI.creating-disk-safe"), true);
                    }
                }
            }
        }

        // Moves on to the actual creation once every check has passed.
        Events.echoEvent("onDoCreate", createWindow, null);
    }

    public void onDoCreate(Event evt) {
        if (createWindow == null) {
            throw new IllegalStateException("CreateWindow object is not available");
        }

        User user = SessionUtil.getCurrentUser();
        Agent agent = createWindow.getAgent();
        String description = createWindow.getDescription();
        String location = createWindow.getLocation();
        Integer compressionLevel = createWindow.getCompressionLevel();
        // valueOf throws IllegalArgumentException if the dialog returns a string that is not an
        // enum constant name.
        CompressionType compressionType = CompressionType.valueOf(createWindow.getCompressionType());
        BackupDevicesType backupDevicesType = BackupDevicesType.valueOf(createWindow.getBackupType());

        // The new pointer starts enabled and not deleted; its agent and description come from the
        // dialog.
        DiskSafePointer diskSafePointer = new DiskSafePointer();
        diskSafePointer.setAgent(agent);
        diskSafePointer.setEnabled(true);
        diskSafePointer.setDeleted(false);
        diskSafePointer.setDescription(description);

        // With volumes, a superuser's free path is matched to a volume by path; otherwise the
        // dialog's chosen volume is used. The pointer records the result, which may be null.
        if (FeatureUtil.supportsVolumes()) {
            Volume volume = null;
            if (user.isSuperUser() && !createWindow.getAssignToVolume()) {
                volume = VolumeFacade.getVolumeForPath(location);
            } else {
                volume = createWindow.getVolume();
            }
            diskSafePointer.setVolume(volume);
            // Removes the volume path from the location as literal text, so characters in the path
            // are not treated as regex syntax; replaceAll drops every occurrence. For example,
            // volume /data/v1 and location /data/v1/ds1 leave /ds1.
            if (volume != null && location.contains(volume.getVolumePath())) {
                location = Pattern.compile(volume.getVolumePath(), Pattern.LITERAL).matcher(location).replaceAll("");
            }
            // When assigning to a volume, one leading slash or backslash is dropped so the stored
            // path is relative: /ds1 becomes ds1.
            if (createWindow.getAssignToVolume() && location.matches("^[\\\\/].*")) {
                location = location.substring(1);
            }
        }

        // Volume-relative paths are stored as they are. Any other path is canonicalized, falling
        // back to the raw string if canonicalization throws IOException.
        if (createWindow.getAssignToVolume()) {
            diskSafePointer.setDiskSafePath(location);
        } else {
            try {
                diskSafePointer.setDiskSafePath(new File(location).getCanonicalPath());
            } catch (IOException e) {
                diskSafePointer.setDiskSafePath(location);
            }
        }

        Boolean backupAllDevices = backupDevicesType == BackupDevicesType.ALL;
        SelectableDiskSafeCacheEntry sdsd = null;
        try {
            // Disk safes are always created without encryption here. Compression and the
            // backup-all choice come from the dialog.
            DiskSafeFacade.createDiskSafe(diskSafePointer, EncryptionType.NONE, compressionType, compressionLevel,
                    backupAllDevices);
            Clients.showBusy(null, false);
            logger.info("Messages.UI.successfully-created-disk-safe", location);
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-created-disk-safe", location),
                        ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // A cache failure after a successful create is reported but does not undo the
            // creation. The listbox may be absent, so the new row is added only when the listbox
            // is found.
            try {
                sdsd = new SelectableDiskSafeCacheEntry(DiskSafeCache.getInstance().getCacheEntry(
                        diskSafePointer, true));
                Listbox listbox = getDiskSafesListbox();
                if (listbox != null) {
                    ListModelList model = (ListModelList) listbox.getModel();
                    model.add(sdsd);
                }
            } catch (CacheUpdateException ex) {
                showErrorBox(ex, "Errors.UI.could-not-load-disk-safe-metadata-from-disk-safe",
                        diskSafePointer.getDescription());
            }
        } catch (LocalizedException ex) {
            // A LocalizedException carries its own message key and arguments, which are shown as
            // they are; any other Throwable gets a generic message. Both paths close the dialog
            // and stop.
            Clients.showBusy(null, false);
            showErrorBox(ex, ex.getMsgKey(), (Object[]) ex.getVarArgs());
            createWindow.detach();
            createWindow = null;
            return;
        } catch (Throwable ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-create-disk-safe");
            createWindow.detach();
            createWindow = null;
            return;
        }

        createWindow.detach();
        createWindow = null;

        // The device chooser follows only when not all devices are backed up and the new row was
        // loaded, since the chooser needs that entry.
        if (!backupAllDevices && sdsd != null) {
            chooseDevicesWindow = (SelectedDiskSafeWindow) Executions.createComponents(CHOOSE_DEVICES_URL, null, null);
            chooseDevicesWindow.setDiskSafeCacheEntry(sdsd);
            chooseDevicesWindow.setMaximizable(true);
            chooseDevicesWindow.doHighlighted();
        }
    }

    public void onChooseDevices() {
        // Takes the entry from the choose dialog, closes the dialog and reloads the cache entry.
        // It then opens the devices window seeded with the stored devices from that fresh data.
        SelectableDiskSafeCacheEntry sdsd = chooseDevicesWindow.getDiskSafeCacheEntry();
        chooseDevicesWindow.detach();
        chooseDevicesWindow = null;
        DiskSafeCacheEntry diskSafeCacheEntry = null;
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, sdsd.getId());
        try {
            diskSafeCacheEntry = DiskSafeCache.getInstance().getCacheEntry(pointer, true);
        } catch (CacheUpdateException ex) {
            showErrorBox(ex, "Errors.UI.could-not-load-devices-from-disk-safe");
            return;
        }
        // If the reload fails, no devices window opens and the error is shown instead.
        devicesWindow = (DevicesWindow) Executions.createComponents(DEVICES_URL, null, null);
        devicesWindow.setDiskSafeCacheEntry(new SelectableDiskSafeCacheEntry(diskSafeCacheEntry));
        devicesWindow.setMaximizable(true);
        // The window's stored model is built from the freshly loaded data, not from the entry the
        // dialog held.
        devicesWindow.setStoredDevicesModel(new ListModelList(
                diskSafeCacheEntry.getDiskSafeData().getStoredDevices(), true));
        devicesWindow.doHighlighted();
    }

    // Open disk safe form

    public void onOpenSetup() {
        // Opens the dialog for opening an existing disk safe by path.
        openWindow = (OpenWindow) Executions.createComponents(OPEN_URL, null, null);
        openWindow.setMaximizable(true);
        openWindow.doHighlighted();
    }

    public void onOpenDiskSafe() {
        if (openWindow == null) {
            throw new IllegalStateException("OpenWindow object is not available");
        }

        // Opening follows the chain onDoOpenCheckVolume then onDoOpen.
        openWindow.validate();
        Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.opening-disk-safe").toString(), true);
        Events.echoEvent("onDoOpenCheckVolume", openWindow, null);
    }

    public void onDoOpenCheckVolume(Event evt) {
        if (openWindow == null) {
            throw new IllegalStateException("OpenWindow object is not available");
        }

        // Unlike creation, every user is warned when the typed path lies inside a volume.
        // Cancelling or an interruption closes the dialog and ends the chain.
        if (FeatureUtil.supportsVolumes()) {

            Volume volume = VolumeFacade.getVolumeForPath(openWindow.getLocation());

            if (volume != null) {
                Clients.showBusy(null, false);
                int buttonPressed;
                try {
                    // Display warning that the disk safe will be automatically assigned to the volume
                    buttonPressed = Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.disk-safe-will-automatically-be-assigned-to-volume", volume.getName()),
                            ELFunctions.getLabel("Labels.UI.warning"), Messagebox.OK | Messagebox.CANCEL,
                            Messagebox.EXCLAMATION);
                } catch (InterruptedException e) {
                    openWindow.detach();
                    openWindow = null;
                    return;
                }
                if (buttonPressed != Messagebox.OK) {
                    openWindow.detach();
                    openWindow = null;
                    return;
                }
                Clients.showBusy(ELFunctions.getMessage("Messages.UI.opening-disk-safe"), true);
            }
        }

        // Proceeds to open once the volume question is settled.
        Events.echoEvent("onDoOpen", openWindow, null);
    }

    public void onDoOpen(Event evt) {
        if (openWindow == null) {
            throw new IllegalStateException("OpenWindow object is not available");
        }

        Agent agent = openWindow.getAgent();
        String description = openWindow.getDescription();
        String location = openWindow.getLocation();

        // As in creation, the pointer starts enabled and not deleted.
        DiskSafePointer diskSafePointer = new DiskSafePointer();
        diskSafePointer.setAgent(agent);
        diskSafePointer.setEnabled(true);
        diskSafePointer.setDeleted(false);
        diskSafePointer.setDescription(description);

        // Inside a volume, the volume path is removed as literal text and one leading separator is
        // dropped, so /data/v1/ds1 under /data/v1 becomes ds1, and the pointer is tied to that
        // volume. Outside any volume the path is stored unchanged, without canonicalization.
        if (FeatureUtil.supportsVolumes()) {
            Volume volume = VolumeFacade.getVolumeForPath(openWindow.getLocation());

            if (volume != null) {
                if (volume != null && location.contains(volume.getVolumePath())) {
                    location = Pattern.compile(volume.getVolumePath(), Pattern.LITERAL).matcher(location)
                            .replaceAll("");
                }

                if (location.matches("^[\\\\/].*")) {
                    location = location.substring(1);
                }
                diskSafePointer.setVolume(volume);
            }
        }

        // The path set here is what DiskSafeFacade.open receives and what the messages below
        // report.
        diskSafePointer.setDiskSafePath(location);

        // Whatever the outcome, the dialog is detached at the end of this method.
        try {
            DiskSafeFacade.open(diskSafePointer);
            Clients.showBusy(null, false);
            logger.info("Messages.UI.successfully-opened-disk-safe", location);
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-opened-disk-safe", location),
                        ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            try {
                SelectableDiskSafeCacheEntry sdsd = new SelectableDiskSafeCacheEntry(
                        DiskSafeCache.getInstance().getCacheEntry(diskSafePointer, true));
                Listbox listbox = getDiskSafesListbox();
                if (listbox != null) {
                    ListModelList model = (ListModelList) listbox.getModel();
                    model.add(sdsd);
                }
            } catch (CacheUpdateException ex) {
                showErrorBox(ex, "Errors.UI.could-not-load-disk-safe-metadata-from-disk-safe",
                        diskSafePointer.getDescription());
            }
        } catch (LocalizedException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, ex.getMsgKey(), (Object[]) ex.getVarArgs());
        } catch (Throwable ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-open-disk-safe", diskSafePointer.getDiskSafePath());
        }

        // Runs after both success and failure, unlike creation, which returns early on failure.
        openWindow.detach();
        openWindow = null;
    }

    public void onReopen(ForwardEvent evt) {
        // Reopens the disk safe behind a row. Its id travels as the echo data string and is parsed
        // back in onDoReopen.
        SelectableDiskSafeCacheEntry diskSafeData = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.opening-disk-safe").toString(), true);
        Events.echoEvent("onDoReopen", evt.getTarget(), diskSafeData.getId().toString());
    }

    public void onDoReopen(Event evt) {
        DiskSafePointer pointer = null;

        // The data is the id string sent by onReopen; UUID.fromString turns it back into the key
        // for the reference.
        String id = (String) evt.getData();
        pointer = EntityManagerFacade.getReference(DiskSafePointer.class, UUID.fromString(id));

        try {

            DiskSafeFacade.open(pointer);
            Clients.showBusy(null, false);
            logger.info("Messages.UI.successfully-opened-disk-safe", pointer.getDiskSafePath());
            try {
                Messagebox.show(
                        ELFunctions.getMessageWithParams("Messages.UI.successfully-opened-disk-safe", pointer.getDiskSafePath()),
                        ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            try {
                SelectableDiskSafeCacheEntry sdsd = new SelectableDiskSafeCacheEntry(DiskSafeCache.getInstance().getCacheEntry(pointer, true));
                ListModelList model = (ListModelList) getDiskSafesListbox().getModel();
                // The reopened disk safe's row is replaced in place, matched by id through
                // indexOf.
                model.set(model.indexOf(sdsd), sdsd);
            } catch (CacheUpdateException ex) {
                showErrorBox(ex, "Errors.UI.could-not-load-disk-safe-metadata-from-disk-safe",
                        pointer.getDescription());
            }
        } catch (LocalizedException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, ex.getMsgKey(), (Object[]) ex.getVarArgs());
        } catch (Throwable ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-open-disk-safe", pointer.getDescription());
        }
    }

    // Close disk safe form

    public void onCloseSetup(ForwardEvent evt) {
        SelectableDiskSafeCacheEntry diskSafeData = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        // The row's entry is handed to the close dialog, which onDoClose reads the id from.
        closeWindow = (SelectedDiskSafeWindow) Executions.createComponents(CLOSE_URL, null, null);
        closeWindow.setDiskSafeCacheEntry(diskSafeData);
        closeWindow.setMaximizable(true);
        closeWindow.doHighlighted();
    }

    public void onCloseDiskSafe() {
        if (closeWindow == null) {
            throw new IllegalStateException("CloseWindow object is not available");
        }

        // The actual close waits for the echoed onDoClose so the overlay is drawn first.
        Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.closing-disk-safe").toString(), true);
        Events.echoEvent("onDoClose", closeWindow, null);
    }

    public void onDoClose() {
        if (closeWindow == null) {
            throw new IllegalStateException("CloseWindow object is not available");
        }

        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                closeWindow.getDiskSafeCacheEntry().getId());

        // When the disk safe is in use, the dialog stays attached and the method returns. Every
        // other path below detaches it.
        if (DiskSafeFacade.isInUse(pointer)) {
            Clients.showBusy(null, false);
            showErrorBox("Errors.UI.disk-safe-is-in-use");
            return;
        }

        try {
            DiskSafeFacade.close(pointer);
            // Clears the load error kept on the row's cache entry once closing succeeds.
            closeWindow.getDiskSafeCacheEntry().setLoadException(null);
            Clients.showBusy(null, false);
            logger.info("Messages.UI.successfully-closed-disk-safe", pointer.getDiskSafePath());
            try {
                Messagebox.show(
                        ELFunctions.getMessageWithParams("Messages.UI.successfully-closed-disk-safe",
                                pointer.getDiskSafePath()), ELFunctions.getLabel("Labels.UI.success"),
                        Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            try {
                SelectableDiskSafeCacheEntry sdsd = new SelectableDiskSafeCacheEntry(
                        DiskSafeCache.getInstance().getCacheEntry(pointer, true));
                ListModelList model = (ListModelList) getDiskSafesListbox().getModel();
                model.set(model.indexOf(sdsd), sdsd);
            } catch (CacheUpdateException ex) {
                showErrorBox(ex, "Errors.UI.could-not-load-disk-safe-metadata-from-disk-safe",
                        pointer.getDescription());
            }
        } catch (DiskSafeException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, ex.getMsgKey(), (Object[]) ex.getVarArgs());
        } catch (Throwable ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-close-disk-safe");
        }

        closeWindow.detach();
        closeWindow = null;
    }

    // Edit disk safe form

    public void onEditSetup(ForwardEvent evt) {
        SelectableDiskSafeCacheEntry diskSafeData = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        // Prefills the edit dialog from the row's current values.
        editWindow = (EditWindow) Executions.createComponents(EDIT_URL, null, null);
        editWindow.setDiskSafeCacheEntry(diskSafeData);
        editWindow.setDescription(diskSafeData.getDescription());
        editWindow.setCompressionType(diskSafeData.getCompressionType().toString());
        editWindow.setCompressionLevel(diskSafeData.getCompressionLevel());
        // The backup setting is mapped to the enum names ALL or CHOOSE, which onDoEdit parses back
        // with valueOf.
        editWindow.setBackupType(diskSafeData.getBackupAllDevices() ? "ALL" : "CHOOSE");
        editWindow.setMaximizable(true);
        editWindow.doHighlighted();
    }

    public void onEdit() {
        if (editWindow == null) {
            throw new IllegalStateException("EditWindow object is not available");
        }

        editWindow.validate();
        Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.saving-changes").toString(), true);
        Events.echoEvent("onDoEdit", editWindow, null);
    }

    public void onDoEdit() {
        if (editWindow == null) {
            throw new IllegalStateException("EditWindow object is not available");
        }

        // Changes the description on the reference, applies the compression and backup-all
        // settings through DiskSafeFacade, then merges the pointer. The row is rebuilt afterwards
        // from the refreshed cache.
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                editWindow.getDiskSafeCacheEntry().getId());
        String description = editWindow.getDescription();
        pointer.setDescription(description);
        Integer compressionLevel = editWindow.getCompressionLevel();
        CompressionType compressionType = CompressionType.valueOf(editWindow.getCompressionType());
        BackupDevicesType backupDevicesType = BackupDevicesType.valueOf(editWindow.getBackupType());
        // True only for ALL; this decides both the stored setting and whether the device chooser
        // follows.
        Boolean backupAllDevices = backupDevicesType == BackupDevicesType.ALL;

        SelectableDiskSafeCacheEntry dsd = null;

        try {
            DiskSafeFacade.setCompression(pointer, compressionType, compressionLevel);
            DiskSafeFacade.setBackupAllFoundDevices(pointer, backupAllDevices);
            // The description change on the reference is persisted by this merge, after the two
            // facade calls.
            EntityManagerFacade.merge(pointer);
            Clients.showBusy(null, false);

            try {
                SelectableDiskSafeCacheEntry sdsd = new SelectableDiskSafeCacheEntry(
                        DiskSafeCache.getInstance().getCacheEntry(pointer, true));
                ListModelList model = (ListModelList) getDiskSafesListbox().getModel();
                model.set(model.indexOf(sdsd), sdsd);
                dsd = sdsd;
            } catch (CacheUpdateException ex) {
                showErrorBox(ex, "Errors.UI.could-not-load-disk-safe-metadata-from-disk-safe",
                        pointer.getDescription());
            }
        } catch (LocalizedException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, ex.getMsgKey(), (Object[]) ex.getVarArgs());
            editWindow.detach();
            editWindow = null;
            return;
        } catch (Throwable ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-edit-disk-safe");
            editWindow.detach();
            editWindow = null;
            return;
        }

        editWindow.detach();
        editWindow = null;

        // Switching to chosen devices opens the device chooser for the edited disk safe, as after
        // creation. It is skipped when the row could not be reloaded.
        if (!backupAllDevices && dsd != null) {
            chooseDevicesWindow = (SelectedDiskSafeWindow) Executions.createComponents(CHOOSE_DEVICES_URL, null, null);
            chooseDevicesWindow.setDiskSafeCacheEntry(dsd);
            chooseDevicesWindow.setMaximizable(true);
            chooseDevicesWindow.doHighlighted();
        }
    }

    public void onOpen(ForwardEvent evt) {
        // Opens a row's disk safe directly, without a dialog or overlay. The row is not refreshed
        // here.
        SelectableDiskSafeCacheEntry diskSafeData = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, diskSafeData.getId());

        // The open state is checked on the reference loaded by id rather than on the row's cached
        // value.
        if (pointer.isOpen()) {
            showErrorBox("Errors.UI.disk-safe-is-already-open");
            return;
        }

        try {
            // Clears the load error recorded on the row before trying to open.
            diskSafeData.setLoadException(null);
            DiskSafeFacade.open(pointer);
        } catch (DiskSafeException ex) {
            showErrorBox(ex, "Errors.UI.could-not-open-disk-safe", pointer.getDiskSafePath());
        }
    }

    // Delete disk safe form

    public void onDeleteSetup(ForwardEvent evt) {
        SelectableDiskSafeCacheEntry diskSafeData = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        // The delete dialog keeps the row entry; onDoDelete reads it back.
        deleteWindow = (SelectedDiskSafeWindow) Executions.createComponents(DELETE_URL, null, null);
        deleteWindow.setDiskSafeCacheEntry(diskSafeData);
        deleteWindow.setMaximizable(true);
        deleteWindow.doHighlighted();
    }

    public void onDeleteDiskSafe() {
        if (deleteWindow == null) {
            throw new IllegalStateException("Delete window object is not available");
        }

        Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.deleting-disk-safe").toString(), true);
        Events.echoEvent("onDoDelete", deleteWindow, null);
    }

    public void onDoDelete() {
        if (deleteWindow == null) {
            throw new IllegalStateException("Delete window object is not available");
        }

        // The dialog's entry supplies the id, and after deletion it is the object used to drop the
        // row by id equality.
        SelectableDiskSafeCacheEntry dsd = deleteWindow.getDiskSafeCacheEntry();
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, dsd.getId());

        // If the disk safe is in use, nothing is deleted, but the dialog still closes at the end.
        if (DiskSafeFacade.isInUse(pointer)) {
            Clients.showBusy(null, false);
            showErrorBox("Errors.UI.disk-safe-is-in-use");
        } else {
            try {
                DiskSafeFacade.delete(pointer);

                ListModelList model = (ListModelList) getDiskSafesListbox().getModel();
                model.remove(dsd);

                Clients.showBusy(null, false);
                logger.info(
                        "Messages.UI.successfully-deleted-disk-safe", pointer.getDiskSafePath());
                try {
                    Messagebox.show(
                            ELFunctions.getMessageWithParams("Messages.UI.successfully-deleted-disk-safe",
                                    pointer.getDiskSafePath()), ELFunctions.getLabel("Labels.UI.success"),
                            Messagebox.OK, Messagebox.NONE);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } catch (LocalizedException ex) {
                Clients.showBusy(null, false);
                showErrorBox(ex, ex.getMsgKey(), (Object[]) ex.getVarArgs());
            } catch (Throwable ex) {
                Clients.showBusy(null, false);
                showErrorBox(ex, "Errors.UI.could-not-delete-disk-safe");
            }
        }

        // Reached on every path, including the in-use case, so the dialog always closes.
        deleteWindow.detach();
        deleteWindow = null;
    }

    // Remove disk safe form

    public void onRemoveSetup(ForwardEvent evt) {
        SelectableDiskSafeCacheEntry diskSafeData = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        // The remove dialog keeps the row entry for onDoRemove.
        removeWindow = (SelectedDiskSafeWindow) Executions.createComponents(REMOVE_URL, null, null);
        removeWindow.setDiskSafeCacheEntry(diskSafeData);
        removeWindow.setMaximizable(true);
        removeWindow.doHighlighted();
    }

    public void onRemoveDiskSafe() {
        if (removeWindow == null) {
            throw new IllegalStateException("Remove window object is not available");
        }

        Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.removing-disk-safe").toString(), true);
        Events.echoEvent("onDoRemove", removeWindow, null);
    }

    public void onDoRemove() {
        if (removeWindow == null) {
            throw new IllegalStateException("Remove window object is not available");
        }

        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                removeWindow.getDiskSafeCacheEntry().getId());

        try {
            // The wrapper is built from the current cache entry before removal, and afterwards is
            // used to drop the row by id.
            SelectableDiskSafeCacheEntry dsd = new SelectableDiskSafeCacheEntry(
                    DiskSafeCache.getInstance().getCacheEntry(pointer));

            DiskSafeFacade.remove(pointer);

            Listbox listbox = getDiskSafesListbox();
            ListModelList model = (ListModelList) listbox.getModel();
            // Removal from the model matches by disk safe id through equals.
            model.remove(dsd);

            Clients.showBusy(null, false);
            logger.info(
                    "Messages.UI.successfully-removed-disk-safe", pointer.getDiskSafePath());
            try {
                Messagebox.show(
                        ELFunctions.getMessageWithParams("Messages.UI.successfully-removed-disk-safe",
                                pointer.getDiskSafePath()), ELFunctions.getLabel("Labels.UI.success"),
                        Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } catch (LocalizedException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, ex.getMsgKey(), (Object[]) ex.getVarArgs());
        } catch (Throwable ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-remove-disk-safe");
        }

        removeWindow.detach();
        removeWindow = null;
    }

    // Vacuum disk safe form

    public void onVacuumSetup(ForwardEvent evt) {
        SelectableDiskSafeCacheEntry diskSafeData = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        // The vacuum dialog keeps the row entry so onDoVacuum can find the pointer.
        vacuumWindow = (SelectedDiskSafeWindow) Executions.createComponents(VACUUM_URL, null, null);
        vacuumWindow.setDiskSafeCacheEntry(diskSafeData);
        vacuumWindow.setMaximizable(true);
        vacuumWindow.doHighlighted();
    }

    public void onVacuumDiskSafe() {
        if (vacuumWindow == null) {
            throw new IllegalStateException("Vacuum window object is not available");
        }

        Clients.showBusy(
                Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.vacuuming-disk-safe").toString(), true);
        Events.echoEvent("onDoVacuum", vacuumWindow, null);
    }

    public void onDoVacuum() {
        if (vacuumWindow == null) {
            throw new IllegalStateException("Vacuum window object is not available");
        }

        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                vacuumWindow.getDiskSafeCacheEntry().getId());

        new SelectableDiskSafeCacheEntry(
                DiskSafeCache.getInstance().getCacheEntry(pointer));

        // A scheduling failure closes the dialog at once. On success a notice is shown and the
        // dialog is then closed.
        try {
            TaskFacade.scheduleVacuum(pointer);
            Clients.showBusy(null, false);
        } catch (TaskException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-schedule-vacuum");
            vacuumWindow.detach();
            vacuumWindow = null;
            return;
        }

        // A single notice confirms that the vacuum task was scheduled; it does not report on the
        // vacuum running.
        Clients.showBusy(null, false);
        try {
            // Display a popup notification that the vacuum was scheduled
            Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.vacuum-scheduled"),
                    ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        vacuumWindow.detach();
        vacuumWindow = null;
    }

    public void onBulkEditSelectedDiskSafesSetup(Event event) {
        // Queues only the selected disk safes that are open; an empty queue shows an error instead
        // of the dialog.
        List<SelectableDiskSafeCacheEntry> diskSafes = new ArrayList<SelectableDiskSafeCacheEntry>();
        Listbox listbox = getDiskSafesListbox();
        for (int x = 0; x < listbox.getListModel().getSize(); x++) {
            SelectableDiskSafeCacheEntry dsd = (SelectableDiskSafeCacheEntry) listbox.getListModel().getElementAt(x);
            if (dsd.getSelected() && dsd.getOpen()) {
                diskSafes.add(dsd);
            }
        }
        if (diskSafes.isEmpty()) {
            showErrorBox("Errors.UI.no-open-disk-safes-were-selected");
            return;
        }

        bulkEditWindow = (BulkEditWindow) Executions.createComponents(BULK_EDIT_URL, null, null);
        bulkEditWindow.setMaximizable(true);
        bulkEditWindow.setDiskSafes(diskSafes);
        bulkEditWindow.doHighlighted();
    }

    public void onBulkEditSelectedDiskSafes(ForwardEvent event) {
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.editing-disk-safes"), true);
        Events.echoEvent("onDoBulkEditSelectedDiskSafes", bulkEditWindow, null);
    }

    @SuppressWarnings("unchecked")
    public void onDoBulkEditSelectedDiskSafes() {
        // Peeks at the head only to name it in the busy message.
        SelectableDiskSafeCacheEntry dsd = ((LinkedList<SelectableDiskSafeCacheEntry>) bulkEditWindow.getDiskSafes()).element();
        Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.saving-changes-to-disk-safe",
                dsd.getDescription()), true);
        Events.echoEvent("onDoBulkEditSelectedDiskSafe", bulkEditWindow, null);
    }

    @SuppressWarnings("unchecked")
    public void onDoBulkEditSelectedDiskSafe(Event event) {
        // Pops one entry per round. The agent and compression chosen in the dialog apply to every
        // entry in the queue.
        SelectableDiskSafeCacheEntry sdsd = ((LinkedList<SelectableDiskSafeCacheEntry>) bulkEditWindow.getDiskSafes())
                .pop();
        DiskSafeData dsd = sdsd.getDiskSafeData();
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, dsd.getId());
        Agent agent = bulkEditWindow.getAgent();
        CompressionType compressionType = CompressionType.valueOf(bulkEditWindow.getCompressionType());
        Integer compressionLevel = bulkEditWindow.getCompressionLevel();

        try {
            // The agent changes only when one was chosen and it differs from the current one.
            // merge returns the managed pointer, which the compression call then uses.
            if (agent != null && !agent.equals(pointer.getAgent())) {
                pointer.setAgent(agent);
                pointer = EntityManagerFacade.merge(pointer);
            }

            DiskSafeFacade.setCompression(pointer, compressionType, compressionLevel);

            // The row is updated from the locally changed data instead of being reloaded from the
            // cache, so only compression type and level change on screen.
            dsd.setCompressionType(compressionType);
            dsd.setCompressionLevel(compressionLevel);
            Listbox listbox = getDiskSafesListbox();
            sdsd.setDiskSafeData(dsd);
            ListModelList model = (ListModelList) listbox.getModel();
            // Replaces the row in place; indexOf finds it because equals compares disk safe ids.
            model.set(model.indexOf(sdsd), sdsd);
        } catch (LocalizedException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, ex.getMsgKey(), (Object[]) ex.getVarArgs());
        } catch (Throwable ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-save-changes-to-disk-safe");
        }

        // The loop ends when the queue is empty; otherwise the next round is echoed, even after a
        // failure.
        if (bulkEditWindow.getDiskSafes().isEmpty()) {
            bulkEditWindow.detach();
            bulkEditWindow = null;
            Clients.showBusy(null, false);
        } else {
            Events.echoEvent("onDoBulkEditSelectedDiskSafes", bulkEditWindow, null);
        }
    }

    public void onDiskSafeSelected(SelectEvent evt) {
        // Expects exactly one selected item; more than one throws IllegalStateException.
        Set<?> selected = evt.getSelectedItems();
        if (selected.size() > 1) {
            throw new IllegalStateException("More than one disk safe is selected");
        }

        // The list item's value is the wrapper bound to the row.
        Listitem listitem = (Listitem) selected.iterator().next();
        SelectableDiskSafeCacheEntry diskSafeData = (SelectableDiskSafeCacheEntry) listitem.getValue();

        Desktop desktop = evt.getPage().getDesktop();
        Component parent = null;
        // Scans the desktop's components for the details panel id. parent is reset to null on each
        // miss, so it is null after the loop unless the panel was found.
        for (Object obj : desktop.getComponents()) {
            parent = (Component) obj;
            if (parent.getId().equals(DISK_SAFE_DETAILS_PANEL_ID)) {
                break;
            }
            parent = null;
        }

        if (parent == null) {
            throw new IllegalArgumentException("Could not identify disk safe details panel");
        }

        // The panel must be a Center. Old details are cleared before a new detail window is
        // created inside it.
        Center center = (Center) parent;
        center.getChildren().clear();

        // The detail window also receives the user's session settings before it gets the entry.
        DetailWindow detailWindow = (DetailWindow) Executions.createComponents(DETAIL_URL, center, null);
        detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());

        DiskSafeSizeStats stats = null;
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                diskSafeData.getId());
        stats = DiskSafeCache.getInstance().getCacheEntry(pointer).getDiskSafeSizeStats();
        detailWindow.setDiskSafeCacheEntry(diskSafeData);
    }

    protected void refreshStoredDevices() {
        // Only checks that a devices window is open, throwing otherwise; no model is changed.
        if (devicesWindow == null) {
            throw new IllegalStateException("Devices window object is not available");
        }
    }

    public void onDevicesSetup(ForwardEvent evt) {
        // Resets the lazy flag so the stored devices model is rebuilt for the new window.
        storedDevicesLoaded = false;
        SelectableDiskSafeCacheEntry diskSafeData = WebUtil.<SelectableDiskSafeCacheEntry>getRowBindingData(evt);
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                diskSafeData.getId());
        try {
            // The call is used to detect a load failure. When the data cannot be loaded, the error
            // is shown and no window opens.
            DiskSafeFacade.getDiskSafeData(pointer);
        } catch (DiskSafeException ex) {
            showErrorBox(ex, "Errors.UI.could-not-load-devices-from-disk-safe");
            return;
        }
        devicesWindow = (DevicesWindow) Executions.createComponents(DEVICES_URL, null, null);
        devicesWindow.setDiskSafeCacheEntry(diskSafeData);
        devicesWindow.setMaximizable(true);
        // The stored devices list shown is the one held by the row's cache entry.
        devicesWindow.setStoredDevicesModel(new ListModelList(diskSafeData.getStoredDevices(), true));
        devicesWindow.doHighlighted();
    }

    public void onDeviceSelected(SelectEvent evt) {
        // Only one device may be selected; more than one throws IllegalStateException.
        Set<?> selected = evt.getSelectedItems();
        if (selected.size() > 1) {
            throw new IllegalStateException("More than one device is selected");
        }

        Listitem listitem = (Listitem) selected.iterator().next();
        Device device = (Device) listitem.getValue();

        // Keeps a single device selected across both lists: picking a live device clears the
        // stored list's selection, and picking a stored one clears the live list's.
        if (device instanceof LiveDevice) {
            devicesWindow.clearStoredDevicesSelection();
        } else {
            devicesWindow.clearLiveDevicesSelection();
        }

        // Same desktop scan as for disk safe details, here for the device details panel.
        Desktop desktop = evt.getPage().getDesktop();
        Component parent = null;
        for (Object obj : desktop.getComponents()) {
            parent = (Component) obj;
            if (parent.getId().equals(DEVICE_DETAILS_PANEL_ID)) {
                break;
            }
            parent = null;
        }

        if (parent == null) {
            throw new IllegalArgumentException("Could not identify device details panel");
        }

        // Replaces the previous device details with a new window for the selected device.
        Center center = (Center) parent;
        center.getChildren().clear();

        DeviceDetailsWindow detailWindow = (DeviceDetailsWindow) Executions.createComponents(DEVICE_DETAIL_URL, center, null);
        detailWindow.setDevice(device);
    }

    public void onGetDevicesFromAgent() {
        if (devicesWindow == null) {
            throw new IllegalStateException("DevicesWindow object is not available");
        }

        // The fetch itself runs in the echoed onDoGetDevicesFromAgent so the busy message is drawn
        // first.
        Clients.showBusy(
                Msg.createMsg(SessionUtil.getSelectedLocale(), "Message.UI.retrieving-devices-from-agent").toString(), true);
        Events.echoEvent("onDoGetDevicesFromAgent", devicesWindow, null);
    }

    public void onDoGetDevicesFromAgent(Event event) {
        if (devicesWindow == null) {
            throw new IllegalStateException("DevicesWindow object is not available");
        }

        try {
            // Fetches the agent's current devices and marks each one already stored in the disk
            // safe, matched by unique ID. GPT and MBR entries are left out of the live list.
            List<LiveDevice> liveDevices = new ArrayList<LiveDevice>();
            List<Device> storedDevices = ((ListModelList) devicesWindow.getStoredDevicesModel()).getInnerList();
            SelectableDiskSafeCacheEntry cacheEntry = devicesWindow.getDiskSafeCacheEntry();
            Agent cacheEntryAgent = cacheEntry.getAgent();
            // A row without an agent is reported through the same AgentException handler as a
            // failed fetch.
            if (cacheEntryAgent == null) {
                throw new AgentException("Errors.UI.could-not-retrieve-device-list-from-agent");
            }
            UUID cacheEntryAgentId = cacheEntryAgent.getId();
            // Looks the agent up again by id rather than using the pointer's instance. A missing
            // agent raises EntityNotFoundException, which is reported the same way.
            Agent agent = EntityManagerFacade.getReference(Agent.class, cacheEntryAgentId);
            List<Device> deviceList = AgentFacade.getDevicesFromAgent(agent);

            // Partition-table devices are dropped before the stored check, so they never appear in
            // the live list.
            for (Device device : deviceList) {
                // Partition tables are not eligible for replication
                if (device.getContentType().equals(Device.ContentType.GPT)
                        || device.getContentType().equals(Device.ContentType.MBR)) {
                    continue;
                }
                boolean storedInDiskSafe = false;
                // A linear search for each device, so n live and m stored devices cost n times m
                // comparisons.
                for (Device stored : storedDevices) {
                    if (stored.getUniqueID().equals(device.getUniqueID())) {
                        storedInDiskSafe = true;
                        break;
                    }
                }
                liveDevices.add(new LiveDevice(device, storedInDiskSafe));
            }
            // Replaces the live model on the window; the stored model is left unchanged.
            devicesWindow.setLiveDevicesModel(new ListModelList(liveDevices));
        } catch (AgentException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-retrieve-device-list-from-agent");
        } catch (EntityNotFoundException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-retrieve-device-list-from-agent");
        }

        // The overlay is removed on every path, including after errors.
        Clients.showBusy(null, false);
    }

    public void onAddDevice(ForwardEvent event) {
        // Adds a live device to the disk safe. Only file-system content types are accepted, and a
        // unique ID that is already stored is rejected.
        LiveDevice liveDevice = WebUtil.<LiveDevice>getRowBindingData(event);
        DiskSafePointer diskSafePointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                devicesWindow.getDiskSafeCacheEntry().getId());
        List<Device> storedDevices = ((ListModelList) devicesWindow.getStoredDevicesModel()).getInnerList();

        // Devices that do not hold a file system are refused with their content type named in the
        // error.
        if (!liveDevice.isFileSystemContentType()) {
            showErrorBox("Errors.UI.device-not-eligible-for-replication", liveDevice.getContentType());
            return;
        }

        // Duplicate check against the window's stored model, by unique ID.
        for (Device storedDevice : storedDevices) {
            if (storedDevice.getUniqueID().equals(liveDevice.getUniqueID())) {
                showErrorBox("Errors.UI.device-already-exists-in-disk-safe");
                return;
            }
        }

        // Builds a fresh, enabled Device from the live one, so the LiveDevice subclass itself is
        // never stored.
        Device device = new Device();
        device.setContentType(liveDevice.getContentType());
        device.setDeviceType(liveDevice.getDeviceType());
        device.setEnabled(true);
        device.setLastDevicePath(liveDevice.getLastDevicePath());
        device.setLastDeviceSize(liveDevice.getLastDeviceSize());
        device.setLastDiskInfo(liveDevice.getLastDiskInfo());
        device.setLastFileSystemProperties(liveDevice.getLastFileSystemProperties());
        device.setRecoveryPointMemberships(liveDevice.getRecoveryPointMemberships());
        device.setUniqueID(liveDevice.getUniqueID());

        try {
            // Persists first. Only after success does the stored list gain the device and the live
            // row become marked as stored and redrawn.
            DiskSafeFacade.mergeDevice(diskSafePointer, device);
            ListModelList storedModel = (ListModelList) devicesWindow.getStoredDevicesModel();
            storedModel.add(device);
            liveDevice.setStoredInDiskSafe(true);
            ListModelList liveModel = (ListModelList) devicesWindow.getLiveDevicesModel();
            liveModel.set(liveModel.indexOf(liveDevice), liveDevice);

        } catch (DiskSafeException ex) {
            showErrorBox(ex, "Errors.UI.could-not-add-device-to-disk-safe");
            return;
        }

        // Once a device is added explicitly, backing up all found devices is switched off, both
        // through DiskSafeFacade and on the cached entry.
        if (devicesWindow.getDiskSafeCacheEntry().getBackupAllDevices() == true) {
            try {
                DiskSafeFacade.setBackupAllFoundDevices(diskSafePointer, false);
                devicesWindow.getDiskSafeCacheEntry().setBackupAllDevices(false);
            } catch (DiskSafeException ex) {
                showErrorBox(ex, "Errors.UI.could-not-edit-disk-safe");
                return;
            }
        }
    }

    public void onDisableDeviceSetup(ForwardEvent event) {
        // Device actions require the devices window, which supplies the disk safe entry.
        if (devicesWindow == null) {
            throw new IllegalStateException("DevicesWindow object is not available");
        }

        Device device = WebUtil.<Device>getRowBindingData(event);
        // The disable dialog gets both the disk safe entry and the device row.
        disableDeviceWindow = (SelectedDeviceWindow) Executions.createComponents(DISABLE_DEVICE_URL, null, null);
        disableDeviceWindow.setDiskSafeCacheEntry(devicesWindow.getDiskSafeCacheEntry());
        disableDeviceWindow.setDevice(device);
        disableDeviceWindow.setMaximizable(true);
        disableDeviceWindow.doHighlighted();
    }

    public void onDisableDevice() {
        if (disableDeviceWindow == null) {
            throw new IllegalStateException("Disable device window object is not available");
        }

        Clients.showBusy(
                Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.disabling-device").toString(), true);
        Events.echoEvent("onDoDisableDevice", disableDeviceWindow, null);
    }

    public void onDoDisableDevice() {
        if (disableDeviceWindow == null) {
            throw new IllegalStateException("Disable device window object is not available");
        }

        // The pointer comes from the dialog's entry; the device is the row chosen in setup.
        DiskSafePointer diskSafePointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                disableDeviceWindow.getDiskSafeCacheEntry().getId());
        Device device = disableDeviceWindow.getDevice();
        try {
            // After disabling, the same Device object is updated and set back at its index to
            // redraw its row; indexOf uses Device.equals.
            DiskSafeFacade.disableDevice(diskSafePointer, device);
            device.setEnabled(false);
            ListModelList model = (ListModelList) devicesWindow.getStoredDevicesModel();
            model.set(model.indexOf(device), device);
        } catch (DiskSafeException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-disable-device");
        }

        // The dialog closes whether or not disabling succeeded.
        Clients.showBusy(null, false);
        disableDeviceWindow.detach();
        disableDeviceWindow = null;
    }

    public void onEnableDevice(ForwardEvent event) {
        // Enables a stored device directly, without a dialog or overlay, and redraws its row on
        // success.
        DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                devicesWindow.getDiskSafeCacheEntry().getId());

        Device device = WebUtil.<Device>getRowBindingData(event);

        try {
            // On failure the device's enabled flag and row are left unchanged.
            DiskSafeFacade.enableDevice(pointer, device);
            device.setEnabled(true);
            ListModelList model = (ListModelList) devicesWindow.getStoredDevicesModel();
            model.set(model.indexOf(device), device);
        } catch (DiskSafeException ex) {
            showErrorBox(ex, "Errors.UI.could-not-enable-device");
        }
    }

    public void onRemoveDeviceSetup(ForwardEvent event) {
        if (devicesWindow == null) {
            throw new IllegalStateException("DevicesWindow object is not available");
        }

        Device device = WebUtil.<Device>getRowBindingData(event);
        // The remove dialog gets the disk safe entry and the device row, as with disabling.
        removeDeviceWindow = (SelectedDeviceWindow) Executions.createComponents(REMOVE_DEVICE_URL, null, null);
        removeDeviceWindow.setDiskSafeCacheEntry(devicesWindow.getDiskSafeCacheEntry());
        removeDeviceWindow.setDevice(device);
        removeDeviceWindow.setMaximizable(true);
        removeDeviceWindow.doHighlighted();
    }

    public void onRemoveDevice() {
        if (removeDeviceWindow == null) {
            throw new IllegalStateException("Remove device window object is not available");
        }

        Clients.showBusy(
                Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.removing-device-from-disk-safe").toString(), true);
        Events.echoEvent("onDoRemoveDevice", removeDeviceWindow, null);
    }

    public void onDoRemoveDevice() {
        if (removeDeviceWindow == null) {
            throw new IllegalStateException("Remove device window object is not available");
        }

        DiskSafePointer diskSafePointer = EntityManagerFacade.getReference(DiskSafePointer.class,
                removeDeviceWindow.getDiskSafeCacheEntry().getId());
        Device device = removeDeviceWindow.getDevice();
        try {
            // On success, removes the device from the stored list and clears the stored flag on
            // the matching live row, if the live list holds one with the same unique ID.
            DiskSafeFacade.removeDeviceFromDiskSafe(diskSafePointer, device);
            device.setEnabled(false);
            ListModelList model = (ListModelList) devicesWindow.getStoredDevicesModel();
            model.remove(device);

            // Only the first live row with a matching unique ID is updated and redrawn.
            List<LiveDevice> liveDevices = ((ListModelList) devicesWindow.getLiveDevicesModel()).getInnerList();
            for (LiveDevice liveDevice : liveDevices) {
                if (liveDevice.getUniqueID().equals(device.getUniqueID())) {
                    liveDevice.setStoredInDiskSafe(false);
                    ListModelList liveModel = (ListModelList) devicesWindow.getLiveDevicesModel();
                    liveModel.set(liveModel.indexOf(liveDevice), liveDevice);
                    break;
                }
            }
        } catch (DiskSafeException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Errors.UI.could-not-enable-device");
        }

        // The overlay is removed and the dialog closed whatever the outcome.
        Clients.showBusy(null, false);
        removeDeviceWindow.detach();
        removeDeviceWindow = null;
    }

    public void onColumnMove(Event event) {
        // Accepts only drop events; anything else throws IllegalArgumentException.
        if (!DropEvent.class.isAssignableFrom(event.getClass())) {
            throw new IllegalArgumentException("Event must be a DropEvent");
        }
        DropEvent evt = (DropEvent) event;
        Component dragged = evt.getDragged();
        Component dropped = evt.getTarget();

        // Positions of the dragged and target headers among their siblings, taken before anything
        // moves.
        int i = dragged.getParent().getChildren().indexOf(dragged);
        int j = dropped.getParent().getChildren().indexOf(dropped);

        // For grid columns, each row's cell at the dragged index is moved in front of the cell at
        // the target index. For example, dragging header index 3 onto index 1 moves every row's
        // fourth cell before its second.
        if (Column.class.isAssignableFrom(dragged.getClass())) {
            Column drag = (Column) dragged;
            Column drop = (Column) dropped;
            int maxRows = drop.getGrid().getRows().getChildren().size();

            for (int k = 0; k < maxRows; k++) {
                drop.getGrid()
                        .getCell(k, j)
                        .getParent()
                        .insertBefore(drop.getGrid().getCell(k, i),
                                drop.getGrid().getCell(k, j));
            }
        }

        // The header itself is inserted before the target for any dragged component type.
        dropped.getParent().insertBefore(dragged, dropped);
    }

    public void onListItemsPerPage(Event evt) {
        // Saves the rows-per-page value from the itemsPerPage box into the user's data.
        User user = SessionUtil.getCurrentUser();
        Integer storedPerPage = user.<Integer>getData(RESULTS_PER_PAGE_KEY);
        Integer itemsPerPage = ((Intbox) WebUtil.getComponentById(desktop, "itemsPerPage")).getValue();

        // The user is merged only when no value is stored yet or the value differs, and a merge
        // failure is shown as an error.
        if (storedPerPage == null || !storedPerPage.equals(itemsPerPage)) {
            user.setData(RESULTS_PER_PAGE_KEY, itemsPerPage);
            try {
                EntityManagerFacade.merge(user);
            } catch (PersistenceException e) {
                showErrorBox(e, "Messages.UI.could-not-save-results-per-page-for-user");
            }
        }
    }

    protected boolean isAnyDiskSafeSelected() {
        // Scans the filtered model and returns at the first selected entry; an empty model gives
        // false.
        for (int x = 0; x < filteredDiskSafeListModel.size(); x++) {
            if (((SelectableDiskSafeCacheEntry) filteredDiskSafeListModel.get(x)).getSelected()) {
                return true;
            }
        }
        return false;
    }

    protected Listbox getDiskSafesListbox() {
        // Looks the listbox up by id on each call. The create and open handlers check the result
        // for null before adding rows.
        return (Listbox) WebUtil.getComponentById(desktop, DISK_SAFE_LISTBOX_ID);
    }

    /**
     * Wraps a DiskSafeCacheEntry with a selection flag for the listbox checkboxes. Every other
     * getter reads through to the cache entry, its DiskSafeData or its pointer, so values reflect
     * that entry at the time of reading.
     */
    public static class SelectableDiskSafeCacheEntry implements Comparable<SelectableDiskSafeCacheEntry>, Serializable {
        static final long serialVersionUID = 1L;

        /**
         * Selection lives only on the wrapper, so a wrapper rebuilt from the cache starts
         * unselected.
         */
        protected Boolean selected = false;
        protected DiskSafeCacheEntry cacheEntry = null;

        /**
         * Private no-argument constructor chained by the public ones.
         */
        private SelectableDiskSafeCacheEntry() {
        }

        public SelectableDiskSafeCacheEntry(DiskSafeCacheEntry cacheEntry) {
            this();
            this.cacheEntry = cacheEntry;
        }

        /**
         * Lets a caller create the wrapper already selected or unselected.
         */
        public SelectableDiskSafeCacheEntry(DiskSafeCacheEntry cacheEntry, Boolean selected) {
            this(cacheEntry);
            this.selected = selected;
        }

        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        /**
         * Loaded state is read from the cache entry itself, not from its data.
         */
        public Boolean getLoaded() {
            return cacheEntry.getLoaded();
        }

        public DiskSafePointer getDiskSafePointer() {
            return cacheEntry.getDiskSafePointer();
        }

        public Integer getDeviceCount() {
            return cacheEntry.getDiskSafeData().getDeviceCount();
        }

        public Integer getRecoveryPointCount() {
            return cacheEntry.getDiskSafeData().getRecoveryPointCount();
        }

        /**
         * The size shown is the bytes-on-disk figure from the entry's size statistics.
         */
        public Long getSize() {
            return cacheEntry.getDiskSafeSizeStats().getBytesOnDisk();
        }

        public String getDescription() {
            return cacheEntry.getDiskSafeData().getDescription();
        }

        public UUID getId() {
            return cacheEntry.getDiskSafeData().getId();
        }

        public String getLocation() {
            return cacheEntry.getDiskSafeData().getLocation();
        }

        public EncryptionType getEncryptionType() {
            return cacheEntry.getDiskSafeData().getEncryptionType();
        }

        public CompressionType getCompressionType() {
            return cacheEntry.getDiskSafeData().getCompressionType();
        }

        public Integer getCompressionLevel() {
            return cacheEntry.getDiskSafeData().getCompressionLevel();
        }

        /**
         * Open state comes from the pointer, not from the disk safe data.
         */
        public Boolean getOpen() {
            return cacheEntry.getDiskSafePointer().getOpen();
        }

        public byte[] getEncryptedKey() {
            return cacheEntry.getDiskSafeData().getEncryptedKey();
        }

        public Boolean getBackupAllDevices() {
            return cacheEntry.getDiskSafeData().getBackupAllDevices();
        }

        public void setBackupAllDevices(Boolean enabled) {
            cacheEntry.getDiskSafeData().setBackupAllDevices(enabled);
        }

        public List<Device> getStoredDevices() {
            return cacheEntry.getDiskSafeData().getStoredDevices();
        }

        public DiskSafeData getDiskSafeData() {
            return cacheEntry.getDiskSafeData();
        }

        public void setDiskSafeData(DiskSafeData dsd) {
            cacheEntry.setDiskSafeData(dsd);
        }

        public Agent getAgent() {
            return cacheEntry.getDiskSafePointer().getAgent();
        }

        public Volume getVolume() {
            return cacheEntry.getDiskSafePointer().getVolume();
        }

        public Date getLastCheck() {
            return cacheEntry.getLastCheck();
        }

        public void setLastCheck(Date lastCheck) {
            cacheEntry.setLastCheck(lastCheck);
        }

        public Boolean hasLoadException() {
            return cacheEntry.hasLoadException();
        }

        public DiskSafeException getLoadException() {
            return cacheEntry.getLoadException();
        }

        public void setLoadException(DiskSafeException ex) {
            cacheEntry.setLoadException(ex);
        }

        /**
         * Two wrappers are equal when they wrap disk safes with the same id, whatever their
         * selection state or cache entry instance. This lets indexOf and remove find a row using a
         * newly built wrapper.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!SelectableDiskSafeCacheEntry.class.isAssignableFrom(obj.getClass())) {
                return false;
            }
            return this.cacheEntry.getDiskSafeData().getId().equals(
                    ((SelectableDiskSafeCacheEntry) obj).getDiskSafeData().getId());
        }

        /**
         * Orders by disk safe id. A null argument returns 1, so null sorts before this entry.
         */
        @Override
        public int compareTo(SelectableDiskSafeCacheEntry o) {
            if (o == null) {
                return 1;
            }
            return this.cacheEntry.getDiskSafeData().getId()
                    .compareTo(o.cacheEntry.getDiskSafeData().getId());
        }
    }

    /**
     * Device seen on the agent, with a flag for whether the disk safe already stores a device with
     * the same unique ID. As a non-static inner class, each instance is tied to this controller.
     */
    public class LiveDevice extends Device {

        static final long serialVersionUID = 1L;
        /**
         * The constructor always sets this flag, and onAddDevice and onDoRemoveDevice update it.
         */
        protected Boolean storedInDiskSafe;

        /**
         * Copies the agent device's fields directly; the enabled flag is not copied.
         */
        public LiveDevice(Device device, Boolean storedInDiskSafe) {
            this.contentType = device.getContentType();
            this.deviceType = device.getDeviceType();
            this.state = device.getState();
            this.lastDevicePath = device.getLastDevicePath();
            this.lastDeviceSize = device.getLastDeviceSize();
            this.lastDiskInfo = device.getLastDiskInfo();
            this.lastFileSystemProperties = device.getLastFileSystemProperties();
            this.uniqueID = device.getUniqueID();
            this.storedInDiskSafe = storedInDiskSafe;
            this.recoveryPointMemberships = device.getRecoveryPointMemberships();
        }

        /**
         * Unboxes the flag, so it needs a non-null value; the only construction here passes a
         * primitive boolean.
         */
        public boolean isStoredInDiskSafe() {
            return storedInDiskSafe;
        }

        public Boolean getStoredInDiskSafe() {
            return storedInDiskSafe;
        }

        public void setStoredInDiskSafe(Boolean storedInDiskSafe) {
            this.storedInDiskSafe = storedInDiskSafe;
        }
    }

    /**
     * Appends an error message and swaps the spacer for the error indicator.
     */
    protected void addErrorMessage(Exception ex, String errorMsg, Serializable... varargs) {
        ErrorMessage msg = new ErrorMessage(ex, errorMsg, varargs);
        // The model is created on first use, so earlier calls to getErrorMsgs see null.
        if (errorMsgModel == null) {
            errorMsgModel = new ListModelList(new ArrayList());
        }
        errorMsgModel.add(msg);
        errorMessageIndicator.setVisible(true);
        errorMessageIndicatorSpace.setVisible(false);

        // The popup opens beside the indicator only for this controller's first error; later
        // errors just grow the list.
        if (firstError) {
            errorMessagePopup.open(errorMessageIndicator, "before_start");
            firstError = false;
        }
    }

    /**
     * Exposes the error model for binding; it may be null when no error has occurred yet.
     */
    public ListModel getErrorMsgs() {
        return errorMsgModel;
    }

    /**
     * Closes the popup and opens a window listing every collected message; the window receives the
     * model itself.
     */
    public void onShowErrorMessages() {
        errorMessagePopup.close();
        ErrorMessagesWindow window = (ErrorMessagesWindow) Executions.createComponents(ERROR_MSGS_URL, null, null);
        window.setErrorMessages(errorMsgModel);
        window.setMaximizable(true);
        window.doHighlighted();
    }
}

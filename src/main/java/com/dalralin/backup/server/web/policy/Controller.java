/*
 * Drives the policy management pages of a ZK web UI: it lists data protection policies, runs
 * single and bulk enable, disable, delete and edit actions, creates and edits policies, and lets
 * the user build file and folder excludes by browsing an agent's file system. Most actions use two
 * steps: a handler shows a busy message and echoes a second event, so the slow work runs in a
 * later request after the indicator is visible. Batch actions repeat that echo once per policy,
 * popping from the dialog's queue until it is empty. The dialog fields are shared state that setup
 * handlers set and finishing handlers clear. The exclude-browser handlers work on the create
 * window if one is open, else the edit window, and keep a FileBrowserSelectionModel tree of NONE,
 * PARTIAL and FULL nodes consistent through check, uncheck and excludeStandardDiskSafe.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.facade.AgentException;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.facade.FileSystemEntry;
import com.dalralin.backup.server.facade.TaskException;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelection;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.filebrowser.selection.TriState;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.FileBrowserConstants;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.util.tree.SerializableTreeNode;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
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
 * Event handlers are found by their onXxx names from the ZUL pages, and each echoed "onDo..." name
 * must match a public method here. The instance keeps per-page state in the fields below, so one
 * controller serves one policy page and its dialogs.
 */
public class Controller extends BaseController {
	private Logger logger;
	static final long serialVersionUID = 1L;

	public Controller() {
		this.logger = LoggerFactory.getLogger(Controller.class);
	}

	/**
	 * Policy row for the list, adding a checkbox flag to DPPInfo. Rows are matched by task
	 * instance and task schedule ID rather than by identity, so a freshly built copy can find and
	 * replace the row it belongs to.
	 */
	public class SelectableDPPInfo extends DPPInfo {
		static final long serialVersionUID = 1L;
		/**
		 * Holds the row's checkbox state; setButtonStates and the batch setup handlers read it,
		 * and unboxing it assumes it is never null.
		 */
		protected Boolean selected;

		public SelectableDPPInfo() {
			this.selected = false;
		}

		public SelectableDPPInfo(final TaskInstance instance) {
			super(instance);
			this.selected = false;
		}

		/**
		 * Copies the policy data and then applies the given selection flag instead of the default
		 * false.
		 */
		public SelectableDPPInfo(final DPPInfo dppInfo, final Boolean selected) {
			this(dppInfo);
			this.selected = selected;
		}

		/**
		 * Copies every DPPInfo field one by one, which lets results returned from TaskFacade be
		 * wrapped as list rows; a field added to DPPInfo needs a line here too.
		 */
		public SelectableDPPInfo(final DPPInfo dppInfo) {
			this.selected = false;
			this.agent = dppInfo.getAgent();
			this.crontabEntry = dppInfo.getCrontabEntry();
			this.description = dppInfo.getDescription();
			this.enabled = dppInfo.getEnabled();
			this.forceMD5 = dppInfo.getForceMD5();
			this.skipAllVSSWriters = dppInfo.getSkipAllVSSWriters();
			this.excludeKnownDiskSafes = dppInfo.getExcludeKnownDiskSafes();
			this.frequencyType = dppInfo.getFrequencyType();
			this.lastEditedBy = dppInfo.getLastEditedBy();
			this.lastEditedOn = dppInfo.getLastEditedOn();
			this.lastExecutionTime = dppInfo.getLastExecutionTime();
			this.name = dppInfo.getName();
			this.nextExecutionTime = dppInfo.getNextExecutionTime();
			this.pointer = dppInfo.getPointer();
			this.recoveryPointLimit = dppInfo.getRecoveryPointLimit();
			this.rotationType = dppInfo.getRotationType();
			this.taskInstanceID = dppInfo.getTaskInstanceID();
			this.taskScheduleID = dppInfo.getTaskScheduleID();
		}

		public Boolean getSelected() {
			return this.selected;
		}

		public void setSelected(final Boolean selected) {
			this.selected = selected;
		}

		/**
		 * ListModelList.indexOf relies on this: after an edit, a run or a bulk edit, a new
		 * instance built from the stored entity equals the old row when both IDs match, so
		 * model.set(indexOf(...)) replaces that row. Both IDs must be non-null on the argument, or
		 * the call throws.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof SelectableDPPInfo)) {
				return false;
			}
			final SelectableDPPInfo o = (SelectableDPPInfo) obj;
			return o.getTaskInstanceID().equals(this.taskInstanceID)
					&& o.getTaskScheduleID().equals(this.taskScheduleID);
		}
	}

	/**
	 * Label and value pair for the day-of-month choices, letting a text label such as "Last" stand
	 * for a special numeric value.
	 */
	public class StringInteger {
		private String string;
		private Integer integer;

		public StringInteger(final String s, final Integer i) {
			this.string = s;
			this.integer = i;
		}

		public void setString(final String s) {
			this.string = s;
		}

		public String getString() {
			return this.string;
		}

		public void setInteger(final Integer i) {
			this.integer = i;
		}

		/**
		 * Unboxes the stored Integer, so a null value throws here.
		 */
		public int getInteger() {
			return this.integer;
		}
	}

	/**
	 * One row of the exclude browser: a file system entry plus its selection state, which drives
	 * the row's checkbox and is mirrored into the selection tree by check and uncheck.
	 */
	public class FileExcludeEntry extends FileSystemEntry {
		TriState state;

		/**
		 * The state starts as NONE and is then replaced by the argument; root file system rows are
		 * built this way with only a path.
		 */
		public FileExcludeEntry(final String path, final TriState state) {
			this.state = TriState.NONE;
			this.filePath = path;
			this.state = state;
		}

		/**
		 * Copies the listing fields of an entry from the agent and leaves the state at NONE.
		 */
		public FileExcludeEntry(final FileSystemEntry entry) {
			this.state = TriState.NONE;
			this.accessTime = entry.getAccessTime();
			this.filePath = entry.getFilePath();
			this.fileSize = entry.getFileSize();
			this.isDirectory = entry.getIsDirectory();
			this.modifyTime = entry.getModifyTime();
		}

		public FileExcludeEntry(final FileSystemEntry entry, final TriState state) {
			this(entry);
			this.state = state;
		}

		public TriState getState() {
			return this.state;
		}

		public void setState(final TriState state) {
			this.state = state;
		}

		/**
		 * The stored times are taken as milliseconds since the epoch; a missing time yields null
		 * rather than the epoch date.
		 */
		public Date getAccessTimeAsDate() {
			return (this.accessTime != null) ? new Date(this.accessTime) : null;
		}

		public Date getModifyTimeAsDate() {
			return (this.modifyTime != null) ? new Date(this.modifyTime) : null;
		}
	}

	/**
	 * The comparator getters expose the shared FileBrowserConstants comparators as bean
	 * properties, so the browser columns on the pages can sort by name, size and times in both
	 * directions.
	 */
	public Comparator<FileSystemEntry> getAccessTimeAscComp() {
		return FileBrowserConstants.ACCESS_TIME_ASC_COMPARATOR;
	}

	public Comparator<FileSystemEntry> getAccessTimeDscComp() {
		return FileBrowserConstants.ACCESS_TIME_DSC_COMPARATOR;
	}

	public Comparator<FileSystemEntry> getFileNameAscComp() {
		return FileBrowserConstants.FILE_NAME_ASC_COMPARATOR;
	}

	public Comparator<FileSystemEntry> getFileNameDscComp() {
		return FileBrowserConstants.FILE_NAME_DSC_COMPARATOR;
	}

	public Comparator<FileSystemEntry> getModifyTimeAscComp() {
		return FileBrowserConstants.MODIFY_TIME_ASC_COMPARATOR;
	}

	public Comparator<FileSystemEntry> getModifyTimeDscComp() {
		return FileBrowserConstants.MODIFY_TIME_DSC_COMPARATOR;
	}

	public Comparator<FileSystemEntry> getSizeAscComp() {
		return FileBrowserConstants.SIZE_ASC_COMPARATOR;
	}

	public Comparator<FileSystemEntry> getSizeDscComp() {
		return FileBrowserConstants.SIZE_DSC_COMPARATOR;
	}

	/**
	 * Pages for the single-policy dialogs and the detail panel, loaded with
	 * Executions.createComponents.
	 */
	protected static final String CREATE_URL = "/Policy/new.zul";
	protected static final String EDIT_URL = "/Policy/edit.zul";
	protected static final String DELETE_URL = "/Policy/delete.zul";
	protected static final String DETAIL_URL = "/Policy/detail.zul";

	/**
	 * Confirmation pages for the batch actions; each window is given the list of policies to
	 * process.
	 */
	protected static final String ENABLE_MANY_URL = "/Policy/enable-many.zul";
	protected static final String DISABLE_MANY_URL = "/Policy/disable-many.zul";
	protected static final String DELETE_MANY_URL = "/Policy/delete-many.zul";

	/**
	 * Tab pages for policy settings and the two kinds of excludes.
	 */
	protected static final String POLICY_SETTINGS_URL = "/Policy/policy-settings.zul";
	protected static final String FILE_AND_FOLDER_EXCLUDES_URL = "/Policy/file-and-folder-excludes.zul";
	protected static final String ADVANCED_EXCLUDES_URL = "/Policy/advanced-excludes.zul";

	protected static final String BULK_EDIT_URL = "/Policy/bulk-edit.zul";

	/**
	 * Filter dialogs; each yields a PolicyListFilter that is kept in the session.
	 */
	protected static final String BASIC_FILTER_URL = "/Policy/basic-filter.zul";
	protected static final String ADVANCED_FILTER_URL = "/Policy/advanced-filter.zul";

	/**
	 * Component ID used by getPoliciesListbox to find the policy list on the desktop.
	 */
	private static final String POLICY_LISTBOX_ID = "policyListbox";
	/**
	 * Session key for the active PolicyListFilter, so the filter survives list refreshes until
	 * onClearFilter removes it.
	 */
	private static final String LIST_FILTER_PARAM_KEY = "policyListFilter";
	/**
	 * Keys in the user's stored data for the page size of the policy list and of the exclude
	 * browser, saved by onListItemsPerPage and onBrowserItemsPerPage.
	 */
	protected static final String RESULTS_PER_PAGE_KEY = "policiesPerPage";
	protected static final String BROWSER_RESULTS_PER_PAGE_KEY = "excludeBrowserEntriesPerPage";
	protected SelectableDPPInfo selectedDPPInfo = null;

	/**
	 * Dialog currently open for each action; setup handlers assign them and the finishing handlers
	 * detach the window and null the field, which the null checks in the handlers depend on.
	 */
	protected CreateWindow createWindow;
	protected EditWindow editWindow;
	protected DetailWindow detailWindow;
	protected Listbox policyListbox;
	protected ListModelList filteredPolicyListModel;
	/**
	 * Set on the first call to getFilteredPolicyListModel so the policy list is built only once
	 * per controller; later refreshes go through refreshPolicyListModel.
	 */
	protected boolean policyListModelLoaded = false;
	protected Checkbox selectAllCheckbox;
	protected Button disableSelectedPolicyButton;
	protected Button enableSelectedPolicyButton;
	protected Button deleteSelectedPolicyButton;
	protected Button bulkEditButton;
	protected SelectedPolicyWindow deleteWindow;
	protected SelectedPoliciesWindow enableManyWindow;
	protected SelectedPoliciesWindow disableManyWindow;
	protected SelectedPoliciesWindow deleteManyWindow;
	protected BulkEditWindow bulkEditWindow;
	protected BasicFilterWindow basicFilterWindow;
	protected AdvancedFilterWindow advancedFilterWindow;

	/**
	 * A super user gets every agent; anyone else gets only the agents UserFacade grants policy
	 * permissions on.
	 */
	public List<Agent> getAgents() {
		final List<Agent> agents = new ArrayList<Agent>();
		final User currentUser = SessionUtil.getCurrentUser();
		if (currentUser.isSuperUser()) {
			agents.addAll(EntityManagerFacade.findAll(Agent.class));
		} else {
			agents.addAll(UserFacade.getAgentsWithPolicyPermissions(currentUser));
		}
		return agents;
	}

	/**
	 * Rebuilds the list from the stored policies and, when a filter is in the session, passes the
	 * full list through it, so deletes and disables keep the user's filter applied.
	 */
	protected void refreshPolicyListModel() {
		if (sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
			final PolicyListFilter filter = (PolicyListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY);
			this.filteredPolicyListModel = new BindingListModelList(filter.filter(getFullDPPInfoList()), true);
		} else {
			this.filteredPolicyListModel = new BindingListModelList(getFullDPPInfoList(), true);
		}
	}

	/**
	 * A super user sees every policy. Other users get the policies of each permitted agent,
	 * keeping only those whose agent equals the agent being visited, so a policy listed under one
	 * agent but owned by another is not added.
	 */
	protected List<SelectableDPPInfo> getFullDPPInfoList() {
		final List<SelectableDPPInfo> dppInfoList = new ArrayList<SelectableDPPInfo>();
		final User currentUser = SessionUtil.getCurrentUser();
		if (currentUser.isSuperUser()) {
			for (final TaskInstance instance : TaskFacade.getAllPolicies()) {
				dppInfoList.add(new SelectableDPPInfo(instance));
			}
		} else {
			final List<Agent> agents = new ArrayList<Agent>();
			agents.addAll(UserFacade.getAgentsWithPolicyPermissions(currentUser));
			for (final Agent agent : agents) {
				for (final TaskInstance instance : AgentFacade.getDataProtectionPolicies(agent)) {
					final SelectableDPPInfo dppInfo = new SelectableDPPInfo(instance);
					if (dppInfo.getAgent().equals(agent)) {
						dppInfoList.add(dppInfo);
					}
				}
			}
		}
		return dppInfoList;
	}

	/**
	 * Lazy getter for the page binding: the first call builds the model, later calls return the
	 * same instance until a handler replaces it.
	 */
	public ListModelList getFilteredPolicyListModel() {
		if (!this.policyListModelLoaded) {
			this.policyListModelLoaded = true;
			refreshPolicyListModel();
		}
		return this.filteredPolicyListModel;
	}

	/**
	 * Only while an edit window exists is the edited policy's pointer used, read from the page
	 * scope entry that onEditSetup stores; with no edit window the pointer is null and the list
	 * comes back empty.
	 */
	public List<DiskSafePointer> getAvailableDiskSafes() {
		DiskSafePointer selectedPointer = null;
		if (WebUtil.getComponentById(this.desktop, "editWindow") != null) {
			final SelectableDPPInfo dppInfo = (SelectableDPPInfo) this.pageScope.get("selectedDPPInfo");
			selectedPointer = dppInfo.getPointer();
		}
		return getAvailableDiskSafes(selectedPointer);
	}

	/**
	 * Returns a placeholder entry first, then the agent's disk safes. With a null pointer no agent
	 * is known, so the result is empty rather than a list of every disk safe.
	 */
	public List<DiskSafePointer> getAvailableDiskSafes(final DiskSafePointer pointer) {
		final List<DiskSafePointer> avail = new ArrayList<DiskSafePointer>();
		if (pointer == null) {
			return avail;
		}
		final Agent agent = pointer.getAgent();
		// Placeholder with a null ID and a localized label that heads the choices; selecting it
		// leaves no disk safe chosen.
		final DiskSafePointer nullPointer = new DiskSafePointer(null);
		nullPointer.setDescription(ELFunctions.getLabel("Labels.UI.select-a-disk-safe"));
		avail.add(nullPointer);
		for (final DiskSafePointer dsp : agent.getDiskSafePointerCollection()) {
			// closed disk safes are only offered when they are the policy's current one
			if (!dsp.isOpen() && (pointer == null || !dsp.equals(pointer))) {
				continue;
			}
			avail.add(dsp);
		}
		return avail;
	}

	public List<DiskSafePointer> getAllDiskSafes() {
		return EntityManagerFacade.findAll(DiskSafePointer.class);
	}

	/**
	 * Lists every FrequencyType constant in declaration order for the schedule choices.
	 */
	public ListModel getFrequencyTypes() {
		final List<FrequencyType> types = new ArrayList<FrequencyType>();
		for (final FrequencyType type : FrequencyType.values()) {
			types.add(type);
		}
		return new ListModelList(types, true);
	}

	/**
	 * Runs from the calendar minimum minute plus one to the maximum plus one; for a Gregorian
	 * calendar, where minutes span 0 to 59, this gives 1 to 60, a choice of interval length rather
	 * than a minute of the hour.
	 */
	public List<Integer> getMinutelyValues() {
		final List<Integer> minutelyValues = new ArrayList<Integer>();
		final Calendar calendar = Calendar.getInstance(SessionUtil.getSelectedLocale());
		final int min = calendar.getMinimum(Calendar.MINUTE);
		final int max = calendar.getMaximum(Calendar.MINUTE);
		Integer x = min + 1;
		while (x <= max + 1) {
			minutelyValues.add(x);
			++x;
		}
		return minutelyValues;
	}

	/**
	 * Every minute of the hour, 0 to 59 for a Gregorian calendar, for choosing the minute a run
	 * starts.
	 */
	public List<Integer> getMinutesOfHour() {
		final List<Integer> minutes = new ArrayList<Integer>();
		final Calendar calendar = Calendar.getInstance(SessionUtil.getSelectedLocale());
		final int min = calendar.getMinimum(Calendar.MINUTE);
		final int max = calendar.getMaximum(Calendar.MINUTE);
		Integer x = min;
		while (x <= max) {
			minutes.add(x);
			++x;
		}
		return minutes;
	}

	/**
	 * Every hour of the day, 0 to 23 for a Gregorian calendar. The calendar.set call does not
	 * change the list that is returned.
	 */
	public List<Integer> getHoursOfDay() {
		final List<Integer> hoursOfDay = new ArrayList<Integer>();
		final Locale locale = SessionUtil.getSelectedLocale();
		final Calendar calendar = Calendar.getInstance(locale);
		final int min = calendar.getMinimum(Calendar.HOUR_OF_DAY);
		final int max = calendar.getMaximum(Calendar.HOUR_OF_DAY);
		Integer x = min;
		while (x <= max) {
			calendar.set(Calendar.HOUR_OF_DAY, x);
			hoursOfDay.add(x);
			++x;
		}
		return hoursOfDay;
	}

	/**
	 * Days 1 to 31 for a Gregorian calendar, each labelled with its own number, followed by a
	 * "Last" entry carrying CrontabEntry.LAST_DAY_VALUE for the final day of any month.
	 */
	public List<StringInteger> getDaysOfMonth() {
		final List<StringInteger> dom = new ArrayList<StringInteger>();
		final Calendar calendar = Calendar.getInstance(SessionUtil.getSelectedLocale());
		final int min = calendar.getMinimum(Calendar.DAY_OF_MONTH);
		final int max = calendar.getMaximum(Calendar.DAY_OF_MONTH);
		Integer x = min;
		while (x <= max) {
			dom.add(new StringInteger(x.toString(), x));
			++x;
		}
		dom.add(new StringInteger("Last", CrontabEntry.LAST_DAY_VALUE));
		return dom;
	}

	/**
	 * Shows the busy indicator, then echoes the checkbox state as "true" or "false" text so that
	 * updating a long list runs in the next request.
	 */
	public void onSelectAllPolicies(final CheckEvent evt) {
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
		Events.echoEvent("onDoSelectAllPolicies", evt.getTarget().getRoot(),
				new Boolean(evt.isChecked()).toString());
	}

	/**
	 * Marks every row in the current, possibly filtered, model. Calling set with the same object
	 * makes the model notify the listbox so each row's checkbox is redrawn.
	 */
	public void onDoSelectAllPolicies(final Event evt) {
		final Boolean isChecked = Boolean.parseBoolean(evt.getData().toString());
		final Listbox listbox = getPoliciesListbox();
		final ListModelList listModel = (ListModelList) listbox.getListModel();
		for (int x = 0; x < listModel.size(); ++x) {
			final SelectableDPPInfo info = (SelectableDPPInfo) listModel.get(x);
			info.setSelected(isChecked);
			listModel.set(x, info);
		}
		setButtonStates();
		Clients.showBusy(null, false);
	}

	/**
	 * Updates both the row's bound object and the model element found by ID match, so the flag is
	 * set even when the two are different objects, then recomputes which action buttons are
	 * usable.
	 */
	public void onSelectPolicy(final CheckEvent evt) {
		final SelectableDPPInfo dppInfo = (SelectableDPPInfo) WebUtil.getRowBindingData(evt);
		dppInfo.setSelected(evt.isChecked());
		final ListModelList listModel = (ListModelList) this.policyListbox.getListModel();
		final SelectableDPPInfo info = (SelectableDPPInfo) listModel.get(listModel.indexOf(dppInfo));
		info.setSelected(evt.isChecked());
		setButtonStates();
	}

	/**
	 * Only single selection is supported; more than one selected item is rejected before any work.
	 * The policy spec is read from the stored task instance, not from the row, so the detail panel
	 * shows the saved excludes.
	 */
	public void onPolicySelected(final SelectEvent evt) {
		final Set<Listitem> selected = evt.getSelectedItems();
		if (selected.size() > 1) {
			throw new IllegalStateException("More than one policy is selected");
		}
		final Listitem listitem = selected.iterator().next();
		final SelectableDPPInfo dppInfo = (SelectableDPPInfo) listitem.getValue();
		final DiskSafeTaskInstance instance = EntityManagerFacade
				.getReference(DiskSafeTaskInstance.class, dppInfo.getTaskInstanceID());
		final DataProtectionPolicySpec spec = (DataProtectionPolicySpec) instance.getData()
				.get("dataProtectionPolicySpec").getData();
		final Component parent = WebUtil.getComponentById(this.desktop, "policyDetailsPanel");
		if (parent == null) {
			throw new IllegalArgumentException("Could not identify policy details panel");
		}
		final Center center = (Center) parent;
		// Clears the panel first so that only one detail window is ever shown inside it.
		center.getChildren().clear();
		this.detailWindow = (DetailWindow) Executions.createComponents(DETAIL_URL, center, null);
		this.detailWindow.setDPPInfo(dppInfo);
		this.detailWindow.setExcludes(spec.getFileAndFolderExcludes(), spec.getAdvancedExcludes());
	}

	/**
	 * Button states follow the selection. The Enable button is usable only when every selected
	 * policy is disabled, and the Disable button only when every selected policy is enabled.
	 * Example: two selected policies, one enabled and one not, set both flags, so both buttons are
	 * disabled while Delete and Bulk edit stay usable.
	 */
	protected void setButtonStates() {
		final Listbox listbox = getPoliciesListbox();
		if (listbox == null) {
			return;
		}
		final ListModelList listModel = (ListModelList) listbox.getListModel();
		// Despite their names, enable records that a selected policy is already enabled and
		// disable that a selected policy is disabled; each flag is used to turn off the matching
		// button.
		boolean disable = false;
		boolean enable = false;
		boolean anySelected = false;
		for (int x = 0; x < listModel.size(); ++x) {
			final SelectableDPPInfo info = (SelectableDPPInfo) listModel.get(x);
			if (info.getSelected()) {
				anySelected = true;
				if (info.getEnabled()) {
					enable = true;
				} else {
					disable = true;
				}
				// Once both flags are set no later row can change the result, so the scan stops.
				if (disable && enable) {
					break;
				}
			}
		}
		// The buttons and the select-all checkbox are looked up on the first use and then cached
		// in the fields.
		if (this.enableSelectedPolicyButton == null) {
			this.enableSelectedPolicyButton = (Button) WebUtil.getComponentById(this.desktop,
					"enableSelectedPolicyButton");
		}
		if (this.disableSelectedPolicyButton == null) {
			this.disableSelectedPolicyButton = (Button) WebUtil.getComponentById(this.desktop,
					"disableSelectedPolicyButton");
		}
		if (this.deleteSelectedPolicyButton == null) {
			this.deleteSelectedPolicyButton = (Button) WebUtil.getComponentById(this.desktop,
					"deleteSelectedPolicyButton");
		}
		if (this.bulkEditButton == null) {
			this.bulkEditButton = (Button) WebUtil.getComponentById(this.desktop, "bulkEditButton");
		}
		if (this.selectAllCheckbox == null) {
			this.selectAllCheckbox = (Checkbox) WebUtil.getComponentById(this.desktop, "selectAllCheckbox");
		}
		this.enableSelectedPolicyButton.setDisabled(anySelected ? enable : true);
		this.disableSelectedPolicyButton.setDisabled(anySelected ? disable : true);
		this.deleteSelectedPolicyButton.setDisabled(!anySelected);
		this.bulkEditButton.setDisabled(!anySelected);
		// With nothing selected the select-all box is cleared, so it does not stay ticked after a
		// batch action empties the selection.
		if (!anySelected) {
			this.selectAllCheckbox.setChecked(false);
		}
	}

	/**
	 * Collects the selected policies that are currently disabled; with none, an error is shown and
	 * no window opens. The batch starts straight away through the echo, with no confirmation
	 * click.
	 */
	public void onEnableSelectedPoliciesSetup(final Event event) {
		final List<SelectableDPPInfo> policies = new ArrayList<SelectableDPPInfo>();
		final Listbox listbox = getPoliciesListbox();
		for (int x = 0; x < listbox.getListModel().getSize(); ++x) {
			final SelectableDPPInfo info = (SelectableDPPInfo) listbox.getListModel().getElementAt(x);
			if (info.getSelected()) {
				if (!info.getEnabled()) {
					policies.add(info);
				}
			}
		}
		if (policies.isEmpty()) {
			showErrorBox("Errors.UI.no-disabled-policies-were-selected");
			return;
		}
		this.enableManyWindow = (SelectedPoliciesWindow) Executions.createComponents(ENABLE_MANY_URL, null, null);
		this.enableManyWindow.setMaximizable(true);
		this.enableManyWindow.setPolicies(policies);
		Events.echoEvent("onDoEnableSelectedPolicies", this.enableManyWindow, null);
	}

	/**
	 * Peeks at the next policy without removing it, only to name it in the busy message;
	 * onDoEnablePolicy then removes and processes it.
	 */
	public void onDoEnableSelectedPolicies(final Event evt) {
		final SelectableDPPInfo info = this.enableManyWindow.getPolicies().element();
		Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.enabling", info.getDescription()), true);
		Events.echoEvent("onDoEnablePolicy", this.enableManyWindow, null);
	}

	/**
	 * Removes and enables one policy, then either echoes back for the next one or closes the
	 * window when the queue is empty. A failure shows an error and the loop goes on with the
	 * remaining policies.
	 */
	public void onDoEnablePolicy(final Event event) {
		final SelectableDPPInfo info = this.enableManyWindow.getPolicies().pop();
		final TaskSchedule schedule = EntityManagerFacade.getReference(TaskSchedule.class,
				info.getTaskScheduleID());
		try {
			TaskFacade.enableTask(schedule);
			this.logger.info("Errors.UI.successfully-enabled-policy",
					schedule.getTaskInstance().getName());
			info.setEnabled(true);
			final Listbox listbox = getPoliciesListbox();
			final ListModelList model = (ListModelList) listbox.getListModel();
			// Only this row is replaced, with its enabled flag set; the list is not reloaded after
			// enabling.
			model.set(model.indexOf(info), info);
		} catch (TaskException ex) {
			showErrorBox(ex, "Errors.UI.could-not-enable-policy", schedule.getTaskInstance().getName());
		}
		if (this.enableManyWindow.getPolicies().isEmpty()) {
			this.enableManyWindow.detach();
			this.enableManyWindow = null;
			Clients.showBusy(null, false);
		} else {
			Events.echoEvent("onDoEnableSelectedPolicies", this.enableManyWindow, null);
		}
		setButtonStates();
	}

	/**
	 * Collects every selected policy and opens the confirmation window; the deletes begin only
	 * when onDeleteSelectedPolicies is triggered from it. No check is made for an empty selection
	 * here.
	 */
	public void onDeleteSelectedPoliciesSetup(final Event event) {
		final List<SelectableDPPInfo> policies = new ArrayList<SelectableDPPInfo>();
		final Listbox listbox = getPoliciesListbox();
		for (int x = 0; x < listbox.getListModel().getSize(); ++x) {
			final SelectableDPPInfo info = (SelectableDPPInfo) listbox.getListModel().getElementAt(x);
			if (info.getSelected()) {
				policies.add(info);
			}
		}
		this.deleteManyWindow = (SelectedPoliciesWindow) Executions.createComponents(DELETE_MANY_URL, null, null);
		this.deleteManyWindow.setMaximizable(true);
		this.deleteManyWindow.setPolicies(policies);
		this.deleteManyWindow.doHighlighted();
	}

	/**
	 * Shows the busy indicator before the first delete is echoed.
	 */
	public void onDeleteSelectedPolicies(final Event evt) {
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.deleting"), true);
		Events.echoEvent("onDoDeleteSelectedPolicies", this.deleteManyWindow, null);
	}

	/**
	 * Peeks at the next policy to name it in the busy message; the schedule ID sent as data is not
	 * read by onDoDeletePolicy, which takes the policy from the queue.
	 */
	public void onDoDeleteSelectedPolicies(final Event evt) {
		final SelectableDPPInfo info = this.deleteManyWindow.getPolicies().element();
		Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.deleting", info.getDescription()), true);
		Events.echoEvent("onDoDeletePolicy", this.deleteManyWindow,
				info.getTaskScheduleID().toString());
	}

	/**
	 * Removes the stored task instance of one queued policy. After the last one the list is
	 * rebuilt from storage, with the session filter reapplied, instead of deleting rows one at a
	 * time.
	 */
	public void onDoDeletePolicy(final Event event) {
		final SelectableDPPInfo info = this.deleteManyWindow.getPolicies().pop();
		final TaskInstance instance = EntityManagerFacade.getReference(TaskInstance.class,
				info.getTaskInstanceID());
		try {
			EntityManagerFacade.remove(instance);
			this.logger.info("Errors.UI.successfully-deleted-policy", instance.getName());
		} catch (PersistenceException ex) {
			showErrorBox(ex, "Errors.UI.could-not-delete-policy", instance.getName());
		}
		if (this.deleteManyWindow.getPolicies().isEmpty()) {
			final Listbox listbox = getPoliciesListbox();
			refreshPolicyListModel();
			listbox.setModel(this.filteredPolicyListModel);
			this.deleteManyWindow.detach();
			this.deleteManyWindow = null;
			Clients.showBusy(null, false);
			setButtonStates();
		} else {
			Events.echoEvent("onDoDeleteSelectedPolicies", this.deleteManyWindow, null);
		}
	}

	/**
	 * Collects the selected policies that are enabled and, if there are any, opens the
	 * confirmation window; the disables start from onDisableSelectedPolicies.
	 */
	public void onDisableSelectedPoliciesSetup(final Event event) {
		final List<SelectableDPPInfo> policies = new ArrayList<SelectableDPPInfo>();
		final Listbox listbox = getPoliciesListbox();
		for (int x = 0; x < listbox.getListModel().getSize(); ++x) {
			final SelectableDPPInfo info = (SelectableDPPInfo) listbox.getListModel().getElementAt(x);
			if (info.getSelected()) {
				if (info.getEnabled()) {
					policies.add(info);
				}
			}
		}
		if (policies.isEmpty()) {
			showErrorBox("Errors.UI.no-enabled-policies-were-selected");
			return;
		}
		this.disableManyWindow = (SelectedPoliciesWindow) Executions.createComponents(DISABLE_MANY_URL, null, null);
		this.disableManyWindow.setMaximizable(true);
		this.disableManyWindow.setPolicies(policies);
		this.disableManyWindow.doHighlighted();
	}

	/**
	 * Shows the busy indicator before the first disable is echoed.
	 */
	public void onDisableSelectedPolicies(final Event evt) {
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.disabling"), true);
		Events.echoEvent("onDoDisableSelectedPolicies", this.disableManyWindow, null);
	}

	/**
	 * Peeks at the next policy for the busy message; onDoDisablePolicy takes the policy from the
	 * queue, not from the echoed ID.
	 */
	public void onDoDisableSelectedPolicies(final Event evt) {
		final SelectableDPPInfo info = this.disableManyWindow.getPolicies().element();
		Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.disabling", info.getDescription()), true);
		Events.echoEvent("onDoDisablePolicy", this.disableManyWindow,
				info.getTaskScheduleID().toString());
	}

	/**
	 * Disables one schedule per round trip. The row's enabled flag is not updated here; the full
	 * list reload after the last policy brings the rows up to date.
	 */
	public void onDoDisablePolicy(final Event event) {
		final SelectableDPPInfo info = this.disableManyWindow.getPolicies().pop();
		final TaskSchedule schedule = EntityManagerFacade.getReference(TaskSchedule.class,
				info.getTaskScheduleID());
		try {
			TaskFacade.disableTask(schedule);
			this.logger.info("Errors.UI.successfully-disabled-policy",
					schedule.getTaskInstance().getName());
		} catch (TaskException ex) {
			showErrorBox(ex, "Errors.UI.could-not-disable-policy", schedule.getTaskInstance().getName());
		}
		if (this.disableManyWindow.getPolicies().isEmpty()) {
			final Listbox listbox = getPoliciesListbox();
			refreshPolicyListModel();
			listbox.setModel(this.filteredPolicyListModel);
			this.disableManyWindow.detach();
			this.disableManyWindow = null;
			Clients.showBusy(null, false);
			setButtonStates();
		} else {
			Events.echoEvent("onDoDisableSelectedPolicies", this.disableManyWindow, null);
		}
	}

	/**
	 * Collects every selected policy for the bulk edit window and refuses with a message when none
	 * are selected.
	 */
	public void onBulkEditSetup(final Event event) {
		final List<SelectableDPPInfo> policies = new ArrayList<SelectableDPPInfo>();
		final Listbox listbox = getPoliciesListbox();
		for (int x = 0; x < listbox.getListModel().getSize(); ++x) {
			final SelectableDPPInfo info = (SelectableDPPInfo) listbox.getListModel().getElementAt(x);
			if (info.getSelected()) {
				policies.add(info);
			}
		}
		if (policies.isEmpty()) {
			showErrorBox("Messages.UI.no-policies-were-selected");
			return;
		}
		this.bulkEditWindow = (BulkEditWindow) Executions.createComponents(BULK_EDIT_URL, null, null);
		this.bulkEditWindow.setMaximizable(true);
		this.bulkEditWindow.setPolicies(policies);
		this.bulkEditWindow.doHighlighted();
	}

	/**
	 * Validation runs before the busy indicator is shown, so invalid input leaves the dialog open
	 * and nothing is changed.
	 */
	public void onBulkEdit(final ForwardEvent event) {
		if (this.bulkEditWindow == null) {
			throw new IllegalStateException("bulkEditWindow object is not available");
		}
		this.bulkEditWindow.validate();
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.editing-policies"), true);
		Events.echoEvent("onDoBulkEdit", this.bulkEditWindow, null);
	}

	/**
	 * Peeks at the next policy for its busy message and echoes the handler that saves it.
	 */
	public void onDoBulkEdit() {
		final SelectableDPPInfo dppInfo = this.bulkEditWindow.getPolicies().element();
		Clients.showBusy(
				ELFunctions.getMessageWithParams("Messages.UI.saving-changes-to-policy", dppInfo.getDescription()),
				true);
		Events.echoEvent("onDoBulkEditPolicy", this.bulkEditWindow, null);
	}

	/**
	 * Applies the window's recovery point limit to one policy. The spec stored under
	 * "dataProtectionPolicySpec" is loaded, changed, stamped with the current time and user,
	 * written back as a new TaskInstanceData under the same key, and merged; only the limit and
	 * the edit stamp change.
	 */
	public void onDoBulkEditPolicy(final Event event) {
		final SelectableDPPInfo dppInfo = this.bulkEditWindow.getPolicies().pop();
		TaskInstance instance = EntityManagerFacade.getReference(TaskInstance.class,
				dppInfo.getTaskInstanceID());
		final Integer recoveryPointLimit = this.bulkEditWindow.getRecoveryPointLimit();
		final User user = SessionUtil.getUserSessionSettings().getUser();
		try {
			final DataProtectionPolicySpec spec = (DataProtectionPolicySpec) instance.getTaskData()
					.getSerializable("dataProtectionPolicySpec");
			spec.setRecoveryPointLimit(recoveryPointLimit);
			spec.setLastEdited(new Date());
			spec.setLastEditedBy(user);
			instance.getData().put("dataProtectionPolicySpec",
					new TaskInstanceData(instance, "dataProtectionPolicySpec", spec));
			instance = EntityManagerFacade.merge(instance);
			final SelectableDPPInfo merged = new SelectableDPPInfo(instance);
			final ListModelList model = (ListModelList) this.getPoliciesListbox().getModel();
			// The row is replaced by a copy built from the merged entity, found in the model
			// through the ID-based equals.
			model.set(model.indexOf(merged), merged);
		} catch (PersistenceException ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, "Messages.UI.could-not-save-changes-to-policy", dppInfo.getDescription());
		}
		// The loop continues after a failure too, so one policy that cannot be saved does not stop
		// the rest.
		if (this.bulkEditWindow.getPolicies().isEmpty()) {
			this.bulkEditWindow.detach();
			this.bulkEditWindow = null;
			Clients.showBusy(null, false);
			setButtonStates();
		} else {
			Events.echoEvent("onDoBulkEdit", this.bulkEditWindow, null);
		}
	}

	/**
	 * Opens the basic filter dialog; filtering starts from onBasicFilter.
	 */
	public void onBasicFilterSetup() {
		this.basicFilterWindow = (BasicFilterWindow) Executions.createComponents(BASIC_FILTER_URL, null, null);
		this.basicFilterWindow.setMaximizable(true);
		this.basicFilterWindow.doHighlighted();
	}

	/**
	 * Drops the stored filter and shows every permitted policy again.
	 */
	public void onClearFilter() {
		this.sessionScope.remove(LIST_FILTER_PARAM_KEY);
		this.filteredPolicyListModel = new BindingListModelList(getFullDPPInfoList(), true);
		getPoliciesListbox().setModel(this.filteredPolicyListModel);
	}

	/**
	 * Validates the dialog before showing the busy indicator and echoing the work.
	 */
	public void onBasicFilter() {
		if (this.basicFilterWindow == null) {
			throw new IllegalStateException("BasicFilterWindow object is not available");
		}
		this.basicFilterWindow.validate();
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
		Events.echoEvent("onDoBasicFilter", this.basicFilterWindow, null);
	}

	/**
	 * Stores the filter in the session before applying it, so later refreshes reuse it, then
	 * closes the dialog.
	 */
	public void onDoBasicFilter() {
		if (this.basicFilterWindow == null) {
			throw new IllegalStateException("BasicFilterWindow object is not available");
		}
		final PolicyListFilter filter = this.basicFilterWindow.getListFilter();
		this.sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
		this.filteredPolicyListModel = new BindingListModelList(filter.filter(getFullDPPInfoList()), true);
		getPoliciesListbox().setModel(this.filteredPolicyListModel);
		Clients.showBusy(null, false);
		this.basicFilterWindow.detach();
		this.basicFilterWindow = null;
	}

	/**
	 * Opens the advanced filter dialog; filtering starts from onAdvancedFilter.
	 */
	public void onAdvancedFilterSetup() {
		this.advancedFilterWindow = (AdvancedFilterWindow) Executions.createComponents(ADVANCED_FILTER_URL, null, null);
		this.advancedFilterWindow.setMaximizable(true);
		this.advancedFilterWindow.doHighlighted();
	}

	/**
	 * Validates the dialog before showing the busy indicator and echoing the work.
	 */
	public void onAdvancedFilter() {
		if (this.advancedFilterWindow == null) {
			throw new IllegalStateException("AdvancedFilterWindow object is not available");
		}
		this.advancedFilterWindow.validate();
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
		Events.echoEvent("onDoAdvancedFilter", this.advancedFilterWindow, null);
	}

	/**
	 * Same flow as onDoBasicFilter: the advanced filter replaces any stored basic filter in the
	 * session and is applied to the full list.
	 */
	public void onDoAdvancedFilter() {
		if (this.advancedFilterWindow == null) {
			throw new IllegalStateException("AdvancedFilterWindow object is not available");
		}
		final PolicyListFilter filter = this.advancedFilterWindow.getListFilter();
		this.sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
		this.filteredPolicyListModel = new BindingListModelList(filter.filter(getFullDPPInfoList()), true);
		getPoliciesListbox().setModel(this.filteredPolicyListModel);
		Clients.showBusy(null, false);
		this.advancedFilterWindow.detach();
		this.advancedFilterWindow = null;
	}

	/**
	 * Opens the create dialog; while it is open, the exclude-browser handlers work on it.
	 */
	public void onCreateSetup() {
		this.createWindow = (CreateWindow) Executions.createComponents(CREATE_URL, null, null);
		this.createWindow.setMaximizable(true);
		this.createWindow.doHighlighted();
	}

	/**
	 * Validates the dialog first, then echoes onDoCreate behind the busy indicator.
	 */
	public void onCreatePolicy() {
		if (this.createWindow == null) {
			throw new IllegalStateException("CreateWindow object is not available");
		}
		this.createWindow.validate();
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.creating-policy"), true);
		Events.echoEvent("onDoCreate", this.createWindow, null);
	}

	/**
	 * Builds a DPPInfo from the create window and passes it to TaskFacade together with the
	 * exclude tree and the advanced exclude list. The agent is taken from the chosen disk safe, so
	 * the disk safe ID must point to a stored pointer.
	 */
	public void onDoCreate() {
		if (this.createWindow == null) {
			throw new IllegalStateException("CreateWindow object is not available");
		}
		final SelectableDPPInfo info = new SelectableDPPInfo();
		final UUID diskSafeID = this.createWindow.getSelectedDiskSafeID();
		final DiskSafePointer pointer = EntityManagerFacade.find(DiskSafePointer.class,
				diskSafeID);
		final String name = this.createWindow.getPolicyName();
		final FileBrowserSelectionModel fileAndFolderExcludes = this.createWindow.getExcludesSelectionModel();
		// Stays null when the window has no advanced exclude model, and is passed on as null.
		List<FileExclusion> advancedExcludes = null;
		final ListModelList advancedExcludesModel = (ListModelList) this.createWindow.getAdvancedExcludesDataModel();
		if (advancedExcludesModel != null) {
			advancedExcludes = (List<FileExclusion>) advancedExcludesModel.getInnerList();
		}
		info.setAgent(pointer.getAgent());
		info.setPointer(pointer);
		info.setEnabled(this.createWindow.getEnabled());
		info.setName(this.createWindow.getPolicyName());
		info.setDescription(this.createWindow.getDescription());
		info.setRecoveryPointLimit(this.createWindow.getRecoveryPointLimit());
		info.setForceMD5(this.createWindow.getForceMD5());
		info.setSkipAllVSSWriters(this.createWindow.getSkipAllVSSWriters());
		info.setExcludeKnownDiskSafes(this.createWindow.getExcludeKnownDiskSafes());
		info.setFrequencyType(this.createWindow.getFrequencyType());
		info.setCrontabEntry(this.createWindow.getFrequencyCrontabEntry());
		try {
			// The returned DPPInfo carries the new task and schedule IDs, which the new list row
			// and any immediate run depend on.
			final DPPInfo created = TaskFacade.createDataProtectionPolicy(info,
					SessionUtil.getUserSessionSettings().getUser(), fileAndFolderExcludes, advancedExcludes);
			final Listbox listbox = getPoliciesListbox();
			// The policy list may not be on the current desktop, in which case there is no row to
			// add.
			if (listbox != null) {
				((ListModelList) listbox.getModel()).add(new SelectableDPPInfo(created));
			}
			Clients.showBusy(null, false);
			this.logger.info("Messages.UI.successfully-created-policy", name);
			try {
				Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-created-policy", name),
						ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			// Posts rather than calls onDoRunNow, passing the new schedule ID as text, which
			// onDoRunNow parses back into a UUID.
			if (this.createWindow.getRunImmediately()) {
				Events.postEvent("onDoRunNow", this.createWindow,
						created.getTaskScheduleID().toString());
			}
			setButtonStates();
		} catch (TaskException ex) {
			showErrorBox(ex, "Messages.UI.could-not-create-policy");
		}
		// The window is closed whether creation succeeded or failed.
		this.createWindow.detach();
		this.createWindow = null;
	}

	/**
	 * Opens the edit dialog for the clicked row and fills it from the stored spec so that the
	 * excludes shown are the saved ones.
	 */
	public void onEditSetup(final ForwardEvent evt) {
		final SelectableDPPInfo dppInfo = (SelectableDPPInfo) WebUtil.getRowBindingData(evt);
		// getAvailableDiskSafes reads this entry whenever an edit window exists and uses it
		// without a null check, so it must be set for every edit.
		this.pageScope.put("selectedDPPInfo", dppInfo);
		this.editWindow = (EditWindow) Executions.createComponents(EDIT_URL, null, null);
		final DiskSafeTaskInstance instance = EntityManagerFacade.getReference(
				DiskSafeTaskInstance.class, dppInfo.getTaskInstanceID());
		final DataProtectionPolicySpec spec = (DataProtectionPolicySpec) instance.getData()
				.get("dataProtectionPolicySpec").getData();
		this.editWindow.setSelectedid(dppInfo.getTaskInstanceID());
		this.editWindow.setDPPInfo(dppInfo);
		this.editWindow.setExcludesSelectionModel(spec.getFileAndFolderExcludes());
		List<FileExclusion> advancedExcludes = spec.getAdvancedExcludes();
		// A policy without advanced excludes gets an empty list, so the add and delete handlers
		// always have a model to change.
		if (advancedExcludes == null) {
			advancedExcludes = new ArrayList<FileExclusion>();
		}
		this.editWindow.setAdvancedExcludesDataModel(new ListModelList(advancedExcludes));
		this.editWindow.setMaximizable(true);
		this.editWindow.doHighlighted();
	}

	/**
	 * Validates first, then shows a localized busy message and echoes onDoEdit.
	 */
	public void onEdit() {
		if (this.editWindow == null) {
			throw new IllegalStateException("EditWindow object is not available");
		}
		this.editWindow.validate();
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.saving-changes")
				.toString(), true);
		Events.echoEvent("onDoEdit", this.editWindow, null);
	}

	/**
	 * Rebuilds the policy from the edit window and has TaskFacade apply it. The task instance ID
	 * is copied from the stored instance so the change goes to the existing policy, and the agent
	 * again comes from the chosen disk safe.
	 */
	public void onDoEdit() {
		if (this.editWindow == null) {
			throw new IllegalStateException("EditWindow object is not available");
		}
		final DiskSafeTaskInstance taskInstance = EntityManagerFacade
				.getReference(DiskSafeTaskInstance.class, this.editWindow.getSelectedid());
		final DiskSafePointer pointer = EntityManagerFacade.find(DiskSafePointer.class,
				this.editWindow.getSelectedDiskSafeID());
		// The schedule ID is not set here; the DPPInfo returned by the facade carries it, which
		// the row match and the immediate run use.
		final SelectableDPPInfo info = new SelectableDPPInfo();
		info.setEnabled(this.editWindow.getEnabled());
		info.setName(this.editWindow.getPolicyName());
		info.setDescription(this.editWindow.getDescription());
		info.setRecoveryPointLimit(this.editWindow.getRecoveryPointLimit());
		info.setForceMD5(this.editWindow.getForceMD5());
		info.setSkipAllVSSWriters(this.editWindow.getSkipAllVSSWriters());
		info.setExcludeKnownDiskSafes(this.editWindow.getExcludeKnownDiskSafes());
		info.setCrontabEntry(this.editWindow.getFrequencyCrontabEntry());
		info.setPointer(pointer);
		info.setTaskInstanceID(taskInstance.getId());
		info.setFrequencyType(this.editWindow.getFrequencyType());
		info.setAgent(pointer.getAgent());
		final FileBrowserSelectionModel fileAndFolderExcludes = this.editWindow.getExcludesSelectionModel();
		List<FileExclusion> advancedExcludes = null;
		final ListModelList advancedExcludesModel = (ListModelList) this.editWindow.getAdvancedExcludesDataModel();
		if (advancedExcludesModel != null) {
			advancedExcludes = (List<FileExclusion>) advancedExcludesModel.getInnerList();
		}
		try {
			// Wraps the facade's result so that, through the ID-based equals, it replaces the old
			// row.
			final SelectableDPPInfo merged = new SelectableDPPInfo(TaskFacade.editDataProtectionPolicy(info,
					SessionUtil.getUserSessionSettings().getUser(), fileAndFolderExcludes, advancedExcludes));
			final Listbox listbox = getPoliciesListbox();
			final ListModelList model = (ListModelList) listbox.getModel();
			model.set(model.indexOf(merged), merged);
			if (this.editWindow.getRunImmediately()) {
				Events.postEvent("onDoRunNow", this.editWindow,
						merged.getTaskScheduleID().toString());
			}
			Clients.showBusy(null, false);
		} catch (TaskException ex) {
			showErrorBox(ex, "Messages.UI.could-not-edit-policy");
		}
		this.editWindow.detach();
		this.editWindow = null;
		setButtonStates();
	}

	/**
	 * Stores the clicked policy's task instance ID in the delete confirmation window; nothing is
	 * removed until onDeletePolicy runs.
	 */
	public void onDeleteSetup(final ForwardEvent evt) {
		final SelectableDPPInfo dppInfo = (SelectableDPPInfo) WebUtil.getRowBindingData(evt);
		this.deleteWindow = (SelectedPolicyWindow) Executions.createComponents(DELETE_URL, null, null);
		this.deleteWindow.setSelectedid(dppInfo.getTaskInstanceID());
		this.deleteWindow.setMaximizable(true);
		this.deleteWindow.doHighlighted();
	}

	/**
	 * Shows a localized busy message and echoes the actual delete.
	 */
	public void onDeletePolicy() {
		if (this.deleteWindow == null) {
			throw new IllegalStateException("Delete window object is not available");
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.deleting-policy")
				.toString(), true);
		Events.echoEvent("onDoDelete", this.deleteWindow, null);
	}

	/**
	 * Deletes one policy and removes its row from the model.
	 */
	public void onDoDelete() {
		if (this.deleteWindow == null) {
			throw new IllegalStateException("Delete window object is not available");
		}
		final DiskSafeTaskInstance taskInstance = EntityManagerFacade
				.getReference(DiskSafeTaskInstance.class, this.deleteWindow.getSelectedid());
		try {
			// The row object is built before the entity is removed so that its IDs can still be
			// read to find and remove the matching row.
			final SelectableDPPInfo dppInfo = new SelectableDPPInfo(taskInstance);
			EntityManagerFacade.remove(taskInstance);
			final Listbox listbox = getPoliciesListbox();
			((ListModelList) listbox.getModel()).remove(dppInfo);
			Clients.showBusy(null, false);
		} catch (PersistenceException ex) {
			showErrorBox(ex, "Errors.UI.could-not-delete-policy");
		}
		this.deleteWindow.detach();
		this.deleteWindow = null;
		setButtonStates();
	}

	/**
	 * Sends the row's schedule ID as text to the echoed onDoRunNow, which the create and edit
	 * handlers also post to.
	 */
	public void onRunNow(final ForwardEvent evt) {
		final SelectableDPPInfo dppInfo = (SelectableDPPInfo) WebUtil.getRowBindingData(evt);
		Clients.showBusy(
				Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.scheduling-task")
						.toString(),
				true);
		Events.echoEvent("onDoRunNow", evt.getTarget(), dppInfo.getTaskScheduleID().toString());
	}

	/**
	 * Refuses to launch a task whose instance is already running, and reports it by name.
	 * Otherwise it launches the schedule and rebuilds the row from the stored instance so the list
	 * reflects the launch.
	 */
	public void onDoRunNow(final Event evt) {
		final UUID taskScheduleID = UUID.fromString(evt.getData().toString());
		final TaskSchedule schedule = EntityManagerFacade.getReference(TaskSchedule.class,
				taskScheduleID);
		if (TaskFacade.isTaskRunning(schedule.getTaskInstance())) {
			Clients.showBusy(null, false);
			showErrorBox("Messages.UI.unable-to-schedule-task", schedule.getTaskInstance().getName());
			return;
		}
		TaskFacade.launchTask(schedule);
		final DiskSafeTaskInstance taskInstance = EntityManagerFacade.getReference(
				DiskSafeTaskInstance.class, schedule.getTaskInstance().getId());
		final SelectableDPPInfo dppInfo = new SelectableDPPInfo(taskInstance);
		final Listbox listbox = getPoliciesListbox();
		if (listbox != null) {
			final ListModelList model = (ListModelList) listbox.getModel();
			// Skipped when the list is not on the desktop, as when the run was started from a
			// dialog on another page.
			model.set(model.indexOf(dppInfo), dppInfo);
		}
		Clients.showBusy(null, false);
		try {
			Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-scheduled-task",
					schedule.getTaskInstance().getName()), ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK,
					Messagebox.NONE);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		setButtonStates();
	}

	/**
	 * Saves the page size of the policy list to the user record only when it differs from the
	 * stored value; a missing stored value counts as different, so the first change is always
	 * saved.
	 */
	public void onListItemsPerPage(final Event evt) {
		final User user = SessionUtil.getCurrentUser();
		final Integer storedPerPage = (Integer) user.getData(RESULTS_PER_PAGE_KEY);
		final Integer itemsPerPage = ((Intbox) WebUtil.getComponentById(this.desktop,
				"itemsPerPage")).getValue();
		if (storedPerPage == null ||
				!storedPerPage.equals(itemsPerPage)) {
			user.setData(RESULTS_PER_PAGE_KEY, itemsPerPage);
			try {
				EntityManagerFacade.merge(user);
			} catch (PersistenceException e) {
				showErrorBox(e, "Messages.UI.could-not-save-results-per-page-for-user");
			}
		}
	}

	/**
	 * Same as onListItemsPerPage, for the page size of the exclude browser.
	 */
	public void onBrowserItemsPerPage(final Event evt) {
		final User user = SessionUtil.getCurrentUser();
		final Integer storedPerPage = (Integer) user.getData(BROWSER_RESULTS_PER_PAGE_KEY);
		final Integer itemsPerPage = ((Intbox) WebUtil.getComponentById(this.desktop,
				"browserItemsPerPage")).getValue();
		if (storedPerPage == null ||
				!storedPerPage.equals(itemsPerPage)) {
			user.setData(BROWSER_RESULTS_PER_PAGE_KEY, itemsPerPage);
			try {
				EntityManagerFacade.merge(user);
			} catch (PersistenceException e) {
				showErrorBox(e, "Messages.UI.could-not-save-results-per-page-for-user");
			}
		}
	}

	/**
	 * Re-reads the agent before changing its OS type and merging it, then pushes the saved type to
	 * the settings window. The OS type decides the path separator the exclude browser uses.
	 */
	public void onSetAgentOSType(final Event evt) {
		final SetOSTypeWindow osTypeWindow = (SetOSTypeWindow) WebUtil.getComponentById(this.desktop,
				"setOSTypeWindow");
		Agent agent = osTypeWindow.getAgent();
		agent = EntityManagerFacade.find(Agent.class, agent.getId());
		agent.setAgentOSType(osTypeWindow.getOSType());
		try {
			agent = EntityManagerFacade.merge(agent);
			final PolicySettingsWindow settingsWindow = (PolicySettingsWindow) WebUtil
					.getComponentById(this.desktop, "policySettingsWindow");
			settingsWindow.setAgentOSType(agent.getAgentOSType());
		} catch (PersistenceException e) {
			showErrorBox(e, "Messages.UI.could-not-save-changes-to-agent");
		}
		Clients.showBusy(null, false);
		osTypeWindow.detach();
	}

	/**
	 * In the standard edition the disk safe's own location is marked excluded before the listing
	 * loads, so it appears checked.
	 */
	public void onFileAndFolderExcludesActivated(final Event evt) {
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(),
				"Messages.UI.loading-filesystem-from-agent").toString(), true);
		if (FeatureUtil.isStandardEdition()) {
			excludeStandardDiskSafe();
		}
		Events.echoEvent("onDoUpdateFileSystemEntries", evt.getTarget(), null);
	}

	/**
	 * The page scope "currentPath" holds the last path that loaded successfully; when loading
	 * fails, the window is sent back to it so the path shown matches the rows shown.
	 */
	public void onDoUpdateFileSystemEntries(final Event event) {
		final String oldPath = (String) this.pageScope.get("currentPath");
		if (!updateFileSystemEntries()) {
			final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
			window.setExcludesCurrentPath(oldPath);
		}
		Clients.showBusy(null, false);
	}

	/**
	 * Echoes the checkbox state as text so that selecting every entry runs in the next request
	 * behind the busy indicator.
	 */
	public void onSelectAllExcludes(final CheckEvent evt) {
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
		Events.echoEvent("onDoSelectAllExcludes", evt.getTarget().getRoot(),
				new Boolean(evt.isChecked()).toString());
	}

	/**
	 * Inside a directory, ticking select-all checks or unchecks the current directory itself,
	 * since an empty entry path resolves to it. At the top level there is no directory to select,
	 * so each root file system entry is handled separately. The visible rows are then set to
	 * match.
	 */
	public void onDoSelectAllExcludes(final Event evt) {
		final Boolean isChecked = Boolean.parseBoolean(evt.getData().toString());
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		final String currentPath = window.getExcludesCurrentPath();
		final Listbox listbox = (Listbox) WebUtil.getComponentById(this.desktop, "fileBrowserListbox");
		final ListModelList listModel = (ListModelList) listbox.getListModel();
		final List<FileExcludeEntry> entries = (List<FileExcludeEntry>) listModel.getInnerList();
		if (isChecked) {
			// Example: with current path "C:\" ticked, check("", true) resolves to "C:" and marks
			// that whole directory FULL instead of adding one node per child.
			if (!currentPath.equals("")) {
				check("", true);
			} else {
				for (final FileExcludeEntry entry : entries) {
					check(entry.getFilePath(), true);
				}
			}
		} else if (!currentPath.equals("")) {
			uncheck("", true);
		} else {
			for (final FileExcludeEntry entry : entries) {
				uncheck(entry.getFilePath(), true);
			}
		}
		// Setting each row through the model redraws its checkbox; the tree has already been
		// updated above.
		for (final FileExcludeEntry entry : entries) {
			if (isChecked) {
				entry.setState(TriState.FULL);
				listModel.set(listModel.indexOf(entry), entry);
			} else {
				entry.setState(TriState.NONE);
				listModel.set(listModel.indexOf(entry), entry);
			}
		}
		Clients.showBusy(null, false);
	}

	/**
	 * Toggles one row between NONE and FULL (a PARTIAL row becomes NONE) and echoes the tree
	 * update as "path:isDirectory" text for the echoed check or uncheck handler.
	 */
	public void onFileExcludeEntryChecked(final Event evt) {
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		final FileExcludeEntry entry = (FileExcludeEntry) WebUtil.getRowBindingData(evt);
		if (FeatureUtil.isStandardEdition()) {
			// the disk safe's own path and its ancestors cannot be toggled
			final UUID agentId = window.getSelectedDiskSafe().getAgent().getId();
			final Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
			final String pathSeparator = agent.getAgentOSType().getPathSeparator();
			final String dsPath = window.getSelectedDiskSafe().getDiskSafePath();
			String dsCheck = window.getExcludesCurrentPath();
			// The entry's full path is the current directory, a separator if needed, and the
			// entry's relative name.
			if (dsCheck.length() != 0 && !dsCheck.endsWith(pathSeparator)) {
				dsCheck += pathSeparator;
			}
			dsCheck += entry.getFilePath();
			// compared a whole path component at a time, so that a sibling sharing a prefix stays free
			final String dsDir = dsPath.endsWith(pathSeparator) ? dsPath : dsPath + pathSeparator;
			final String checkDir = dsCheck.endsWith(pathSeparator) ? dsCheck : dsCheck + pathSeparator;
			// Example: disk safe "/var/backup/ds1". From "/var", entry "backup" gives
			// "/var/backup/", a prefix of "/var/backup/ds1/", so the click is ignored; entry
			// "backups" gives "/var/backups/", which is not a prefix, so it toggles. A path longer
			// than the disk safe's is blocked only when it lies inside it.
			if ((dsCheck.length() <= dsPath.length() && dsDir.startsWith(checkDir))
					|| (dsCheck.length() > dsPath.length() && dsCheck.startsWith(dsDir))) {
				return;
			}
		}
		if (entry.getState() == TriState.NONE) {
			entry.setState(TriState.FULL);
		} else {
			entry.setState(TriState.NONE);
		}
		final ListModelList listModel = (ListModelList) window.getExcludesDataModel();
		listModel.set(listModel.indexOf(entry), entry);
		// Sent as text because echoed event data is passed as a string; the handlers parse it back
		// with a regular expression.
		final String data = entry.getFilePath() + ":" + entry.getIsDirectory();
		if (entry.getState() == TriState.NONE) {
			Events.echoEvent("onDoFileExcludeEntryUnchecked", evt.getTarget(), data);
		} else {
			Events.echoEvent("onDoFileExcludeEntryChecked", evt.getTarget(), data);
		}
	}

	/**
	 * Parses the echoed data and unchecks the entry; text that does not match the pattern is
	 * ignored.
	 */
	public void onDoFileExcludeEntryUnchecked(final Event evt) {
		final String eventData = evt.getData().toString();
		// The greedy group takes everything up to the last colon, so paths that contain colons
		// still parse: "C:\Users:true" gives "C:\Users" and "true".
		final Pattern p = Pattern.compile("(.+):(true|false)");
		final Matcher matcher = p.matcher(eventData);
		if (matcher.matches()) {
			final String entryPath = matcher.group(1);
			final Boolean isDirectory = new Boolean(matcher.group(2));
			uncheck(entryPath, isDirectory);
		}
	}

	/**
	 * Removes one entry from the exclude tree. When the entry has its own node, that node and any
	 * ancestors left empty are dropped. When it is excluded only through a FULL ancestor, that
	 * ancestor is turned PARTIAL and its other children are added as FULL nodes, so everything but
	 * this entry stays excluded. The tree is then pruned, stored back in the window, and the
	 * current page reloaded.
	 */
	public void uncheck(final String entryPath, final Boolean isDirectory) {
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		final UUID agentId = window.getSelectedDiskSafe().getAgent().getId();
		final Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
		final String pathSeparator = agent.getAgentOSType().getPathSeparator();
		String currentPath = window.getExcludesCurrentPath();
		final FileBrowserSelectionModel selectionModel = window.getExcludesSelectionModel();
		// An empty entry path means the current directory itself, so its trailing separator is
		// dropped: current "/home/" gives "/home".
		if (entryPath.equals("") && currentPath.endsWith(pathSeparator)) {
			currentPath = currentPath.substring(0, currentPath.length() - 1);
		}
		// Joins the current directory and the entry with exactly one separator: current "/home/"
		// and entry "alice/" give "/home/alice".
		final StringBuilder absolutePath = new StringBuilder(currentPath);
		if (!entryPath.equals("")) {
			if (!currentPath.equals("")) {
				if (!currentPath.endsWith(pathSeparator)) {
					absolutePath.append(pathSeparator);
				}
			}
		}
		String trimmedPath = entryPath;
		if (trimmedPath.endsWith(pathSeparator)) {
			trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
		}
		absolutePath.append(trimmedPath);
		final String path = absolutePath.toString();
		// An empty path is looked up as "/", the model's root.
		TreeNode<FileBrowserSelection> node = selectionModel.getNodeForPath(path.equals("") ? "/" : path);
		if (node == null) {
			// the path is excluded through a fully selected ancestor, which is expanded into
			// explicit children so that only this entry drops out
			final List<String> pathTokens = FileBrowserSelectionModel.tokenizePath(path);
			// Builds the immediate parent directory path from every token but the last, with a
			// separator after each token that lacks one.
			final StringBuilder parentBuilder = new StringBuilder("");
			for (final String token : pathTokens.subList(0, pathTokens.size() - 1)) {
				parentBuilder.append(token);
				if (!parentBuilder.toString().endsWith(pathSeparator)) {
					parentBuilder.append(pathSeparator);
				}
			}
			String parentPath = parentBuilder.toString();
			final String immediateParent = parentPath;
			TreeNode<FileBrowserSelection> parentNode = selectionModel.getNodeForPath(parentPath);
			// When the immediate parent has no node either, the FULL selection lies further up:
			// this loop drops one token per pass until an existing ancestor node is found.
			if (parentNode == null) {
				int lastToken = pathTokens.size() - 2;
				while (parentNode == null && lastToken > 0) {
					final StringBuilder builder = new StringBuilder("");
					for (final String token : pathTokens.subList(0, lastToken)) {
						builder.append(token);
						if (!builder.toString().endsWith(pathSeparator)) {
							builder.append(pathSeparator);
						}
					}
					parentPath = builder.toString();
					parentNode = selectionModel.getNodeForPath(parentPath);
					--lastToken;
				}
				// No ancestor node means the tree gives no reason for the entry to be excluded, so
				// the state is treated as broken.
				if (parentNode == null) {
					throw new IllegalStateException("Node has no parent!");
				}
				// Walks back down from the found ancestor to the immediate parent. At each level
				// the node is made PARTIAL and filled from the agent's listing: the child on the
				// way down becomes PARTIAL and its siblings FULL, which keeps them excluded.
				while (!parentPath.equals(immediateParent)) {
					final String childToken = pathTokens.get(++lastToken);
					// Looked up again on every pass because the previous pass added this node as a
					// new child.
					parentNode = selectionModel.getNodeForPath(parentPath);
					parentNode.getValue().setState(TriState.PARTIAL);
					List<RestoreProto.FileInfo> fileList;
					try {
						fileList = AgentFacade.getFileInfoList(agent, parentPath);
					} catch (AgentException ex) {
						showErrorBox(ex, "Messages.UI.could-not-retrieve-file-list-from-agent");
						return;
					}
					for (final RestoreProto.FileInfo info : fileList) {
						// Agent listings use "/" as the separator, so the last component is the
						// entry's own name.
						final String[] infoPathTokens = info.getFilePath().split("/");
						final String infoPath = infoPathTokens[infoPathTokens.length - 1];
						final FileBrowserSelection selection = new FileBrowserSelection(infoPath,
								infoPath.equals(childToken) ? TriState.PARTIAL : TriState.FULL);
						final TreeNode<FileBrowserSelection> newNode;
						// Directories become subtrees so later levels can be added under them;
						// files become leaf nodes.
						if (info.getFileType() == RestoreProto.FileInfo.FileType.FT_DIRECTORY) {
							newNode = new FileBrowserSelectionModel();
							newNode.setValue(selection);
						} else {
							newNode = new SerializableTreeNode();
							newNode.setValue(selection);
						}
						newNode.setParentTree((Tree) parentNode);
						((Tree) parentNode).addNode(newNode);
					}
					// Moves down one level, ending with a separator as the immediate parent path
					// built above does.
					parentPath += childToken;
					parentPath += pathSeparator;
				}
				parentNode = selectionModel.getNodeForPath(parentPath);
				// At the immediate parent, every listed entry except the one being unchecked is
				// added as FULL. Entries are matched by the end of their name, so a sibling whose
				// name ends with the same text is skipped too.
				final List<FileExcludeEntry> entries = window.getDirectoryEntries();
				final String pathToken = pathTokens.get(pathTokens.size() - 1);
				for (final FileExcludeEntry entry : entries) {
					if (!entry.getFilePath().endsWith(pathToken)) {
						final FileBrowserSelection selection = new FileBrowserSelection(entry.getFilePath(),
								TriState.FULL);
						final TreeNode<FileBrowserSelection> newNode;
						if (entry.getIsDirectory()) {
							newNode = new FileBrowserSelectionModel();
							newNode.setValue(selection);
						} else {
							newNode = new SerializableTreeNode();
							newNode.setValue(selection);
						}
						newNode.setParentTree((Tree) parentNode);
						((Tree) parentNode).addNode(newNode);
					}
				}
			} else if (parentNode.getValue().getState() == TriState.FULL) {
				// The immediate parent is itself FULL: it becomes PARTIAL and the listed siblings
				// are added as FULL nodes, leaving out only this entry. A parent that is not FULL
				// gets no new nodes.
				parentNode.getValue().setState(TriState.PARTIAL);
				final String pathToken = pathTokens.get(pathTokens.size() - 1);
				final List<FileExcludeEntry> entries = window.getDirectoryEntries();
				for (final FileExcludeEntry entry : entries) {
					if (!entry.getFilePath().endsWith(pathToken)) {
						final FileBrowserSelection selection = new FileBrowserSelection(entry.getFilePath(),
								TriState.FULL);
						final TreeNode<FileBrowserSelection> newNode;
						if (entry.getIsDirectory()) {
							newNode = new FileBrowserSelectionModel();
							newNode.setValue(selection);
						} else {
							newNode = new SerializableTreeNode();
							newNode.setValue(selection);
						}
						newNode.setParentTree((Tree) parentNode);
						((Tree) parentNode).addNode(newNode);
					}
				}
			}
		} else {
			// The entry was selected on its own, so removing its node is enough to clear it.
			Tree<FileBrowserSelection> parentTree = node.getParentTree();
			parentTree.removeNode(node);
			// drop ancestors left without children
			while (parentTree.getParentTree() != null && parentTree.getChildCount() == 0) {
				final Tree<FileBrowserSelection> oldParent = parentTree;
				parentTree = parentTree.getParentTree();
				if (parentTree != null) {
					parentTree.removeNode(oldParent);
				}
			}
		}
		// Pruning and storing the model back before reloading makes the redrawn rows read the
		// updated states.
		selectionModel.prune();
		window.setExcludesSelectionModel(selectionModel);
		window.loadEntriesForActivePage();
	}

	/**
	 * Parses the echoed data and checks the entry; text that does not match is ignored.
	 */
	public void onDoFileExcludeEntryChecked(final Event evt) {
		final String eventData = evt.getData().toString();
		final Pattern p = Pattern.compile("(.+):(true|false)");
		final Matcher matcher = p.matcher(eventData);
		if (matcher.matches()) {
			final String entryPath = matcher.group(1);
			final Boolean isDirectory = new Boolean(matcher.group(2));
			check(entryPath, isDirectory);
		}
	}

	/**
	 * Marks one entry FULL in the exclude tree, building its absolute path the same way as
	 * uncheck, then promotes the parent directory to FULL when every listed entry in it is now
	 * selected.
	 */
	public void check(final String entryPath, final Boolean isDirectory) {
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		final UUID agentId = window.getSelectedDiskSafe().getAgent().getId();
		final Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
		final String pathSeparator = agent.getAgentOSType().getPathSeparator();
		String currentPath = window.getExcludesCurrentPath();
		final FileBrowserSelectionModel selectionModel = window.getExcludesSelectionModel();
		if (entryPath.equals("") && currentPath.endsWith(pathSeparator)) {
			currentPath = currentPath.substring(0, currentPath.length() - 1);
		}
		final StringBuilder absolutePath = new StringBuilder(currentPath);
		if (!entryPath.equals("")) {
			if (!currentPath.equals("")) {
				if (!currentPath.endsWith(pathSeparator)) {
					absolutePath.append(pathSeparator);
				}
			}
		}
		String trimmedPath = entryPath;
		if (trimmedPath.endsWith(pathSeparator)) {
			trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
		}
		absolutePath.append(trimmedPath);
		final String path = absolutePath.toString();
		// Every token but the last names a directory along the way; the last names the entry
		// itself.
		final List<String> pathTokens = FileBrowserSelectionModel.tokenizePath(path);
		FileBrowserSelectionModel currentModel = selectionModel;
		// walk down to the parent directory, creating partially selected nodes as needed
		for (final String token : pathTokens.subList(0, pathTokens.size() - 1)) {
			final TreeNode<FileBrowserSelection> node = currentModel.getNode(token);
			if (node == null) {
				final FileBrowserSelectionModel newModel = new FileBrowserSelectionModel();
				newModel.setValue(new FileBrowserSelection(token, TriState.PARTIAL));
				newModel.setParentTree(currentModel);
				currentModel.addNode(newModel);
				currentModel = newModel;
			} else {
				// An existing node on the way down that is a leaf is a file, and a path cannot
				// continue through it.
				if (!node.isTree()) {
					throw new IllegalArgumentException("'" + token + "' is not a directory");
				}
				currentModel = (FileBrowserSelectionModel) node;
			}
		}
		// A missing node is created as a subtree or a leaf according to the flag from the event,
		// so later checks inside a directory have somewhere to go.
		final String entryName = pathTokens.get(pathTokens.size() - 1);
		TreeNode<FileBrowserSelection> node = currentModel.getNode(entryName);
		if (node == null) {
			node = isDirectory.booleanValue() ? new FileBrowserSelectionModel()
					: new SerializableTreeNode();
			node.setValue(new FileBrowserSelection(entryName, TriState.FULL));
			node.setParentTree(currentModel);
			currentModel.addNode(node);
		} else {
			node.setValue(new FileBrowserSelection(entryName, TriState.FULL));
			// A FULL directory covers everything below it, so its explicit child selections are
			// cleared.
			if (node.isTree()) {
				((Tree) node).setNodes(new HashSet<TreeNode<FileBrowserSelection>>());
				((Tree) node).setChildTrees(new HashSet<Tree<FileBrowserSelection>>());
			}
		}
		// Builds the parent path, with a separator after each token, to ask whether the whole
		// parent is now selected.
		final StringBuilder builder = new StringBuilder("");
		for (final String token : pathTokens.subList(0, pathTokens.size() - 1)) {
			builder.append(token);
			if (!builder.toString().endsWith(pathSeparator)) {
				builder.append(pathSeparator);
			}
		}
		final String parentPath = builder.toString();
		// Only the immediate parent is promoted, and pruning then tidies the tree; higher
		// ancestors keep their states.
		final Boolean parentIsCheckedAll = isCheckedAll(parentPath);
		if (parentIsCheckedAll) {
			currentModel.getValue().setState(TriState.FULL);
			selectionModel.prune();
		}
	}

	/**
	 * Answers whether the directory at the path counts as fully selected. An empty or null path is
	 * never fully selected, which also ends the recursion at the top. A file node counts as
	 * selected. For a directory node, the number of explicit child nodes must equal the number of
	 * entries the window lists, and every child directory must be FULL.
	 */
	protected Boolean isCheckedAll(final String path) {
		if (path == null || path.equals("")) {
			return false;
		}
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		final UUID agentId = window.getSelectedDiskSafe().getAgent().getId();
		final Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
		final FileBrowserSelectionModel selectionModel = window.getExcludesSelectionModel();
		final String pathSeparator = agent.getAgentOSType().getPathSeparator();
		final TreeNode<FileBrowserSelection> node = selectionModel.getNodeForPath(path);
		// The count is compared with the entries of the directory shown in the window, so the
		// answer holds for the directory currently being browsed.
		if (node != null) {
			if (node.isTree()) {
				final List<FileExcludeEntry> entries = window.getDirectoryEntries();
				Boolean parentIsCheckedAll = false;
				final Tree<FileBrowserSelection> tree = (Tree) node;
				final List<TreeNode<FileBrowserSelection>> nodes = new ArrayList<TreeNode<FileBrowserSelection>>();
				nodes.addAll(tree.getChildTrees());
				nodes.addAll(tree.getNodes());
				// every entry is selected and no child directory is only partially selected
				if (nodes.size() == entries.size()) {
					parentIsCheckedAll = true;
					for (final Tree<FileBrowserSelection> childTree : tree.getChildTrees()) {
						if (childTree.getValue().getState() != TriState.FULL) {
							parentIsCheckedAll = false;
							break;
						}
					}
				}
				return parentIsCheckedAll;
			}
			// A node that is not a tree is a file with its own selection, so it counts as
			// selected.
			return true;
		}
		// With no node for this path, the answer is taken from the parent path, one token shorter
		// each time.
		final List<String> pathTokens = FileBrowserSelectionModel.tokenizePath(path);
		final StringBuilder builder = new StringBuilder("");
		for (final String token : pathTokens.subList(0, pathTokens.size() - 1)) {
			builder.append(token);
			if (!builder.toString().endsWith(pathSeparator)) {
				builder.append(pathSeparator);
			}
		}
		return isCheckedAll(builder.toString());
	}

	/**
	 * Wraps each FileInfo from the agent as a FileSystemEntry; an AgentException from the listing
	 * is passed to the caller.
	 */
	public List<FileSystemEntry> getDirectoryChildren(final Agent agent, final String path) throws AgentException {
		final List<RestoreProto.FileInfo> fileInfoList = AgentFacade.getFileInfoList(agent, path);
		final List<FileSystemEntry> entries = new ArrayList<FileSystemEntry>();
		for (final RestoreProto.FileInfo info : fileInfoList) {
			entries.add(new FileSystemEntry(info));
		}
		return entries;
	}

	/**
	 * Clicking a row opens it when it is a directory; files are ignored in openDirectoryFromEntry.
	 */
	public void onFileBrowserEntryClicked(final Event evt) {
		final FileExcludeEntry entry = (FileExcludeEntry) WebUtil.getRowBindingData(evt);
		openDirectoryFromEntry(entry);
	}

	/**
	 * Moves the browser one directory up and reloads it. From a root file system path it goes back
	 * to the top-level list of roots, marked by an empty path.
	 */
	public void onUpOneDirectory(final Event evt) {
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		// At the top level there is nothing above to go to.
		if (window.getExcludesCurrentPath() == null || window.getExcludesCurrentPath() == "") {
			return;
		}
		final UUID agentId = window.getSelectedDiskSafe().getAgent().getId();
		final Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
		final String pathSeparator = agent.getAgentOSType().getPathSeparator();
		if (window.getExcludesCurrentPath() == null) {
			return;
		}
		final String currentExcludesPath = window.getExcludesCurrentPath();
		final List<String> rootFileSystems = window.getExcludesRootFileSystems();
		final StringBuilder newPath = new StringBuilder("");
		if (!rootFileSystems.contains(currentExcludesPath)) {
			String[] split;
			// String.split takes a regular expression, so a backslash separator has to be escaped
			// as "\\\\".
			if (pathSeparator.equals("\\")) {
				split = currentExcludesPath.split("\\\\");
			} else {
				split = currentExcludesPath.split(pathSeparator);
			}
			// Drops the last component and rejoins the rest, each followed by a separator:
			// "C:\Users\bob\" splits into "C:", "Users" and "bob" and becomes "C:\Users\".
			for (int x = 0; x < split.length - 1; ++x) {
				newPath.append(split[x]).append(pathSeparator);
			}
		}
		// The new path is set before the echo because onDoUpdateFileSystemEntries reads it from
		// the window.
		window.setExcludesCurrentPath(newPath.toString());
		Clients.showBusy(
				Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.loading-filesystem-from-agent").toString(),
				true);
		Events.echoEvent("onDoUpdateFileSystemEntries", window, null);
	}

	/**
	 * Reloads the listing for whatever path is now in the window, after showing the busy
	 * indicator.
	 */
	public void onOpenDirectoryFromPath(final Event evt) {
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(),
				"Messages.UI.loading-filesystem-from-agent").toString(), true);
		Events.echoEvent("onDoUpdateFileSystemEntries", window, null);
	}

	/**
	 * Changes the browser path to the chosen directory and echoes a reload. Inside a directory the
	 * entry's relative name is appended with exactly one separator. At the top level the entry
	 * holds a root path, which is used as it is, except that on "/" agents a missing leading "/"
	 * is added.
	 */
	protected void openDirectoryFromEntry(final FileSystemEntry selectedEntry) {
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		// Files and empty clicks leave the browser where it is.
		if (selectedEntry == null || !selectedEntry.getIsDirectory()) {
			return;
		}
		final UUID agentId = window.getSelectedDiskSafe().getAgent().getId();
		final Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
		final String currentPath = window.getExcludesCurrentPath();
		final String pathSeparator = agent.getAgentOSType().getPathSeparator();
		if (currentPath != null && !currentPath.equals("")) {
			if (currentPath.endsWith(pathSeparator)) {
				window.setExcludesCurrentPath(currentPath + selectedEntry.getFilePath());
			} else {
				window.setExcludesCurrentPath(currentPath + pathSeparator + selectedEntry.getFilePath());
			}
		} else if (pathSeparator.equals("/") && !selectedEntry.getFilePath().startsWith("/")) {
			// Top level on a "/" agent: entry "home" becomes "/home".
			window.setExcludesCurrentPath(pathSeparator + selectedEntry.getFilePath());
		} else if (pathSeparator.equals("/") && selectedEntry.getFilePath().equals("/")) {
			window.setExcludesCurrentPath(pathSeparator);
		} else {
			// Top level on a "\" agent, or a "/" entry that already starts with "/", is used
			// unchanged.
			window.setExcludesCurrentPath(selectedEntry.getFilePath());
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.loading-filesystem-from-agent")
				.toString(), true);
		Events.echoEvent("onDoUpdateFileSystemEntries", window, null);
	}

	/**
	 * Loads the rows for the window's current path and returns false, with an error shown and the
	 * busy indicator hidden, when something fails. A non-empty path lists that directory from the
	 * agent. An empty path lists the root file systems for the disk safe's stored devices. Either
	 * way each row's state is read from the exclude tree, rows are sorted by name, paging is
	 * reset, and the loaded path is stored in the page scope.
	 */
	protected boolean updateFileSystemEntries() {
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		// Without a selected disk safe there is no agent to ask, so the user is told to pick one
		// first.
		String currentPath = window.getExcludesCurrentPath();
		final FileBrowserSelectionModel excludesSelectionModel = window.getExcludesSelectionModel();
		if (window.getSelectedDiskSafe() == null) {
			Clients.showBusy(null, false);
			showErrorBox("Messages.UI.please-select-a-disk-safe-before-trying-to-edit-excludes");
			return false;
		}
		final UUID agentId = window.getSelectedDiskSafe().getAgent().getId();
		Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
		String pathSeparator = agent.getAgentOSType().getPathSeparator();
		DiskSafePointer dsp = window.getSelectedDiskSafe();
		List<Device> diskSafeDevices = null;
		// A trailing separator is added because listed paths are compared with this path as a
		// prefix.
		if (currentPath != null && !currentPath.equals("")) {
			if (!currentPath.endsWith(pathSeparator)) {
				currentPath += pathSeparator;
			}
			List<RestoreProto.FileInfo> fileInfoList;
			try {
				// An AgentException here ends the load with false, leaving the previous rows in
				// place.
				fileInfoList = AgentFacade.getFileInfoList(agent, currentPath, 10000);
			} catch (AgentException ex) {
				Clients.showBusy(null, false);
				showErrorBox(ex, "Messages.UI.could-not-retrieve-file-list-from-agent");
				return false;
			}
			agent = EntityManagerFacade.getReference(Agent.class, agent.getId());
			pathSeparator = agent.getAgentOSType().getPathSeparator();
			final List<FileExcludeEntry> currentExcludesList = new ArrayList<FileExcludeEntry>();
			final List<String> currentPathTokens = FileBrowserSelectionModel.tokenizePath(currentPath);
			for (final RestoreProto.FileInfo fileInfo : fileInfoList) {
				final FileSystemEntry entry = new FileSystemEntry(fileInfo);
				String filePath = entry.getFilePath();
				// Listing paths use "/", so on "\" agents they are converted before comparing them
				// with the current path.
				if (pathSeparator.equals("\\")) {
					filePath = filePath.replaceAll("/", "\\\\");
				}
				// Strips the current directory so the row shows its own name: "C:\Users\bob" under
				// "C:\Users\" becomes "bob".
				if (filePath.startsWith(currentPath)) {
					filePath = filePath.replace(currentPath, "");
					entry.setFilePath(filePath);
				}
				// The row's state comes from the current path's tokens plus the entry's name,
				// looked up in the exclude tree.
				final List<String> entryPathTokens = new ArrayList<String>(currentPathTokens);
				entryPathTokens.add(entry.getFilePath());
				final TriState state = excludesSelectionModel.getCheckedState(entryPathTokens);
				currentExcludesList.add(new FileExcludeEntry(entry, state));
			}
			Collections.sort(currentExcludesList, FileBrowserConstants.FILE_NAME_ASC_COMPARATOR);
			window.setDirectoryEntries(currentExcludesList);
			window.resetExcludesPaging();
			// Records the path that loaded successfully, which onDoUpdateFileSystemEntries goes
			// back to if a later load fails.
			this.pageScope.put("currentPath", currentPath);
			return true;
		}
		// For the top-level list, the disk safe's stored devices and its backup-all flag are
		// loaded into the window first; the devices decide which root file systems are offered.
		if (dsp != null) {
			dsp = EntityManagerFacade.getReference(DiskSafePointer.class, dsp.getId());
			try {
				final DiskSafeData dsd = DiskSafeFacade.getDiskSafeData(dsp);
				diskSafeDevices = dsd.getStoredDevices();
				window.setExcludesSelectedDevices(dsd.getStoredDevices());
				window.setExcludesBackupAllDevices(dsd.getBackupAllDevices());
			} catch (DiskSafeException ex) {
				Clients.showBusy(null, false);
				showErrorBox("Messages.UI.could-not-remove-devices-from-disk-safe");
				return false;
			}
		}
		try {
			final List<String> rootFileSystems = AgentFacade.getRootFileSystemPaths(agent, diskSafeDevices);
			agent = EntityManagerFacade.getReference(Agent.class, agent.getId());
			pathSeparator = agent.getAgentOSType().getPathSeparator();
			window.setExcludesCurrentPath("");
			final List<String> moddedPaths = new ArrayList<String>();
			final List<FileExcludeEntry> entries = new ArrayList<FileExcludeEntry>();
			for (String path : rootFileSystems) {
				// The state is looked up before the trailing separator is added, using the root
				// path as the agent reported it.
				final TriState state = excludesSelectionModel
						.getCheckedState(FileBrowserSelectionModel.tokenizePath(path));
				// Roots are stored with a trailing separator so that onUpOneDirectory can
				// recognise a root path and openDirectoryFromEntry can use it as is.
				if (!path.endsWith(pathSeparator)) {
					path += pathSeparator;
				}
				moddedPaths.add(path);
				final FileExcludeEntry entry = new FileExcludeEntry(path, state);
				entry.setIsDirectory(true);
				entries.add(entry);
			}
			window.setExcludesRootFileSystems(moddedPaths);
			Collections.sort(entries, FileBrowserConstants.FILE_NAME_ASC_COMPARATOR);
			window.setDirectoryEntries(entries);
			window.resetExcludesPaging();
			// The top level is recorded as an empty path.
			this.pageScope.put("currentPath", "");
			return true;
		} catch (AgentException ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, "Messages.UI.could-not-retrieve-root-file-system-from-agent");
			return false;
		}
	}

	/**
	 * Appends a new pattern exclusion from the window's input fields, then clears the pattern and
	 * resets the recursive flag so the next entry starts empty.
	 */
	public void onAddNewAdvancedExclude(final Event evt) {
		final AdvancedExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		final String pattern = window.getAdvancedExcludePattern();
		final Boolean recursive = window.getAdvancedExcludeIsRecursive();
		// The third argument is passed as true for every exclusion made here.
		final FileExclusion exclusion = new FileExclusion(pattern, recursive, true);
		((ListModelList) window.getAdvancedExcludesDataModel()).add(exclusion);
		window.resetAdvancedExcludePattern();
		window.setAdvancedExcludeIsRecursive(false);
	}

	/**
	 * Removes the clicked exclusion from the window's model; the model's lookup decides which one
	 * matches.
	 */
	public void onDeleteAdvancedExclude(final Event evt) {
		final AdvancedExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		if (window == null) {
			throw new IllegalStateException("Neither create nor edit window objects are available");
		}
		final FileExclusion exclusion = (FileExclusion) WebUtil.getRowBindingData(evt);
		((ListModelList) window.getAdvancedExcludesDataModel()).remove(exclusion);
	}

	/**
	 * Reads the cached filtered model, so it reflects only the rows currently shown.
	 */
	protected boolean isAnyPolicySelected() {
		for (int x = 0; x < this.filteredPolicyListModel.size(); ++x) {
			final SelectableDPPInfo info = (SelectableDPPInfo) this.filteredPolicyListModel.get(x);
			if (info.getSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks the list up by ID on every call, and returns null when the list is not on this
	 * desktop.
	 */
	protected Listbox getPoliciesListbox() {
		return (Listbox) WebUtil.getComponentById(this.desktop, POLICY_LISTBOX_ID);
	}

	/**
	 * Marks the selected disk safe's own location as excluded in the selection model.
	 */
	protected void excludeStandardDiskSafe() {
		// Marks the disk safe's path in the exclude tree: the last component becomes FULL and each
		// directory above it PARTIAL, creating nodes where missing. Returns without change when no
		// disk safe or agent is chosen.
		final FileExcludesParentWindow window = (this.createWindow != null) ? this.createWindow : this.editWindow;
		final DiskSafePointer dsp = window.getSelectedDiskSafe();
		if (dsp == null) {
			return;
		}
		final Agent diskSafeAgent = dsp.getAgent();
		if (diskSafeAgent == null) {
			return;
		}
		final Agent agent = EntityManagerFacade.getReference(Agent.class, diskSafeAgent.getId());
		String canonicalPath = null;
		try {
			// Uses the canonical path so links resolve to the real location, and falls back to the
			// stored path when that fails.
			canonicalPath = dsp.getDiskSafeFile().getCanonicalPath();
		} catch (IOException e) {
			canonicalPath = dsp.getDiskSafePath();
		}
		final String pathSeparator = agent.getAgentOSType().getPathSeparator();
		// String.split takes a regular expression, so a backslash separator is escaped.
		final String[] split = canonicalPath.split(pathSeparator.equals("\\") ? "\\\\" : pathSeparator);
		final FileBrowserSelectionModel excludesModel = window.getExcludesSelectionModel();
		FileBrowserSelectionModel currentModel = excludesModel;
		// Example: "D:\safes\ds1" gives "D:" and "safes" as PARTIAL directories and "ds1" as FULL.
		for (int i = 0; i < split.length; ++i) {
			final TreeNode<FileBrowserSelection> node = currentModel.getNode(split[i]);
			if (node == null) {
				final FileBrowserSelectionModel newNode = new FileBrowserSelectionModel();
				newNode.setValue(new FileBrowserSelection(split[i],
						(i == split.length - 1) ? TriState.FULL : TriState.PARTIAL));
				newNode.setParentTree(currentModel);
				currentModel.addNode(newNode);
				currentModel = newNode;
			} else {
				// Existing NONE nodes are raised to PARTIAL, or FULL for the final component;
				// existing PARTIAL or FULL directories on the way keep their state, and the final
				// node is always left FULL.
				if (node.getValue().getState() == TriState.NONE) {
					node.getValue()
							.setState((i == split.length - 1) ? TriState.FULL : TriState.PARTIAL);
				} else if (i == split.length - 1
						&& node.getValue().getState() != TriState.FULL) {
					node.getValue().setState(TriState.FULL);
				}
				// The cast assumes every node on the disk safe's path is a directory subtree.
				currentModel = (FileBrowserSelectionModel) node;
			}
		}
		// Stores the model back so the window and the rows loaded next use the updated tree.
		window.setExcludesSelectionModel(excludesModel);
	}
}

/*
 * ZK controller for the group management page. It wraps every stored group as a SelectableGroup
 * row, applies any GroupListFilter saved in session scope, and handles create, edit, delete,
 * filter, select and check-all events. Long actions run in two steps. An onX handler shows a busy
 * message and echoes onDoX to the dialog. onDoX then persists, updates the listbox model in place,
 * clears the busy message and detaches the dialog. Dialogs are kept in fields between the two
 * steps, so onDoX throws IllegalStateException when its setup handler never ran.
 */
package com.dalralin.backup.server.web.group;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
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
import java.util.HashSet;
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
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;

public class Controller extends BaseController {
	static final long serialVersionUID = 1L;
	protected static final String LISTBOX_ID = "groupsListbox";
	protected static final String DETAIL_PANEL_ID = "groupDetailsPanel";
	protected static final String CREATE_URL = "/Group/create.zul";
	protected static final String EDIT_URL = "/Group/edit.zul";
	protected static final String DELETE_URL = "/Group/delete.zul";
	public static final String DETAIL_URL = "/Group/detail.zul";
	protected static final String BASIC_FILTER_URL = 
		"/Group/basic-filter.zul";
	protected static final String ADVANCED_FILTER_URL = 
		"/Group/advanced-filter.zul";
	/**
	 * Session key of the active GroupListFilter. Its presence means the list is filtered, and
	 * loading, create and edit all consult it.
	 */
	protected static final String LIST_FILTER_PARAM_KEY = "groupsListFilter";
	/**
	 * Key under which the user's preferred rows per page are kept in the user's data.
	 */
	protected static final String RESULTS_PER_PAGE_KEY = "groupsPerPage";
	/**
	 * Set by the first call to getFilteredGroupsListModel so the model is built once. Filter
	 * handlers later replace filteredGroupsListModel directly.
	 */
	protected Boolean groupsLoaded = false;
	protected Checkbox checkAllCheckbox;
	/**
	 * Model bound to the groups listbox. It holds SelectableGroup rows and is already filtered
	 * when a session filter exists.
	 */
	protected ListModelList filteredGroupsListModel;
	protected CreateWindow createWindow;
	protected EditWindow editWindow;
	protected SelectedGroupWindow deleteWindow;
	protected BasicFilterWindow basicFilterWindow;
	protected AdvancedFilterWindow advancedFilterWindow;
	protected DetailWindow detailWindow;
	
	/**
	 * Row wrapper pairing a Group with a selection flag for the check column. Accessors delegate
	 * to the wrapped group, so the setters change that group itself.
	 */
	public static class SelectableGroup implements Serializable {
		static final long serialVersionUID = 1L;
		protected Group group;
		protected Boolean selected;
		
		private SelectableGroup() {
			
		}
		
		public SelectableGroup(Group group) {
			this();
			this.group = group;
		}
		
		public UUID getId() {
			return group.getId();
		}

		public void setId(UUID id) {
			this.group.setId(id);
		}

		public String getName() {
			return group.getName();
		}

		public void setName(String name) {
			this.group.setName(name);
		}

		public String getDescription() {
			return group.getDescription();
		}

		public void setDescription(String description) {
			this.group.setDescription(description);
		}

		public Collection<User> getUsers() {
			return group.getUsers();
		}

		public void setUsers(Collection<User> users) {
			this.group.setUsers(users);
		}

		/**
		 * Returns a new list, so adding or removing entries in it leaves the group's collection
		 * unchanged.
		 */
		public List<User> getUsersList() {
			return new ArrayList<User>(group.getUsers());
		}

		/**
		 * A null users collection counts as 0.
		 */
		public Integer getUserCount() {
			if (group.getUsers() == null) return 0;
			return group.getUsers().size();
		}

		public Group getGroup() {
			return group;
		}

		public void setGroup(Group group) {
			this.group = group;
		}

		public Boolean getSelected() {
			return selected;
		}

		public void setSelected(Boolean selected) {
			this.selected = selected;
		}

		public Collection<GroupAgentPermission> getGroupAgentPermissions() {
			return group.getGroupAgentPermissions();
		}

		public void setGroupAgentPermissions(
		        Collection<GroupAgentPermission> groupAgentPermissions) {
			group.setGroupAgentPermissions(
					groupAgentPermissions);
		}

		public Collection<Volume> getVolumes() {
			return group.getVolumes();
		}

		public void setVolumes(Collection<Volume> volumes) {
			group.setVolumes(volumes);
		}
		
		/**
		 * Rows are equal when their groups share an id. This lets model.indexOf and model.remove
		 * find a row through a freshly built wrapper. The selected flag plays no part.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (!(obj instanceof SelectableGroup)) return false;
			return group.getId().equals(((SelectableGroup) obj).getId());
		}
	}
	
	public List<Agent> getAgents() {
		return EntityManagerFacade.findAll(Agent.class);
	}
	
	public List<User> getUsers() {
		return EntityManagerFacade.findAll(User.class);
	}
	
	/**
	 * Builds the model lazily the first time the page binds to it.
	 */
	public ListModel getFilteredGroupsListModel() {
		if (!groupsLoaded) {
			loadGroupsListModel();
			groupsLoaded = true;
		}
		return filteredGroupsListModel;
	}
	
	@SuppressWarnings("unchecked")
    protected void loadGroupsListModel() {
		// With a saved filter, only the groups it passes are shown; otherwise every group is
		// shown.
		if (sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
			GroupListFilter filter = (GroupListFilter)
				sessionScope.get(LIST_FILTER_PARAM_KEY);
			
			filteredGroupsListModel = new BindingListModelList(
					filter.filter(getFullGroupsList()), true);
		} else {
			filteredGroupsListModel = new BindingListModelList( 
				getFullGroupsList(), true);
		}
	}
	
	/**
	 * Reads every group and wraps each in a new SelectableGroup whose selected flag is still null.
	 */
	protected List<SelectableGroup> getFullGroupsList() {
		List<Group> groups = EntityManagerFacade.findAll(Group.class);
		List<SelectableGroup> selectableGroups = 
			new ArrayList<SelectableGroup>(groups.size());
		for (Group g : groups) {
			selectableGroups.add(new SelectableGroup(g));
		}
		return selectableGroups;
	}
	
	/**
	 * Opens the create dialog highlighted and keeps it in createWindow for onCreateGroup and
	 * onDoCreate.
	 */
	public void onCreateSetup(Event evt) {
		createWindow = (CreateWindow) Executions.createComponents(
				CREATE_URL, null, null);
		createWindow.doHighlighted();
	}
	
	public void onCreateGroup(Event evt) {
		if (createWindow == null)
			throw new IllegalStateException("CreateWindow object is not " +
					"available");
		// If validate throws, nothing after it runs, so no busy message appears and no echo is
		// sent.
		createWindow.validate();
		Clients.showBusy(ELFunctions.getMessage(
				"Messages.UI.creating-group"), true);
		// Echoing lets the client render the busy message first. The slow persistence work then
		// happens when onDoCreate comes back as a later event.
		Events.echoEvent("onDoCreate", createWindow, null);
	}
	
	@SuppressWarnings("unchecked")
    public void onDoCreate(Event evt) {
		if (createWindow == null)
			throw new IllegalStateException("CreateWindow object is not " +
					"available");
		Group group = new Group();
		
		group.setName(createWindow.getName());
		group.setDescription(createWindow.getDescription());
		group.setUsers(createWindow.getUsers());
		group.setVolumes(createWindow.getVolumes());
		
		// Each permission from the dialog is pointed at the new group before the set is attached,
		// so both sides of the relation refer to the same Group.
		Set<GroupAgentPermission> permissions = 
			new HashSet<GroupAgentPermission>();
		
		for (GroupAgentPermission permission : 
			createWindow.getGroupAgentPermissions()) 
		{
			permission.setGroup(group);
			permissions.add(permission);
		}
		
		group.setGroupAgentPermissions(permissions);
		
		try {
			EntityManagerFacade.persist(group);
			// The new row is added only when there is no session filter or the filter accepts it,
			// so the visible list stays consistent with the active filter.
			Listbox listbox = getGroupsListbox();
			if (listbox != null && (sessionScope.get(LIST_FILTER_PARAM_KEY) == null
					|| ((GroupListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY)).matches(new SelectableGroup(group)))) {
				ListModelList model = (ListModelList) listbox.getModel();
				model.add(new SelectableGroup(group));
			}
			Clients.showBusy(null, false);
			logger.info("Messages.UI.successfully-created-group", 
            		group.getName());
			
			try {
	            Messagebox.show(
	            		ELFunctions.getMessageWithParams(
	            				"Messages.UI.successfully-created-group", 
	            				group.getName()), 
	                ELFunctions.getLabel("Labels.UI.success"),
	                Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
	            ex.printStackTrace();
            }
		} catch (Exception ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, 
					"Messages.UI.could-not-create-group", group.getName());
		}
		// The dialog is detached and cleared after both success and failure. A later onDoCreate
		// then throws until onCreateSetup runs again.
		createWindow.detach();
		createWindow = null;
	}
	
	public void onEditSetup(Event evt) {
		// The clicked row's bound SelectableGroup is passed to the edit dialog, which supplies the
		// group id and the edited values.
		SelectableGroup group = (SelectableGroup) WebUtil.getRowBindingData(evt);
		editWindow = (EditWindow) Executions.createComponents(
				EDIT_URL, null, null);
		editWindow.setGroup(group);
		editWindow.doHighlighted();
	}
	
	public void onEdit(Event evt) {
		if (editWindow == null)
			throw new IllegalStateException("EditWindow object is not " +
					"available");
		editWindow.validate();
		Clients.showBusy(ELFunctions.getMessage(
			"Messages.UI.saving-changes"), true);
		Events.echoEvent("onDoEdit", editWindow, null);
	}
	
	@SuppressWarnings("unchecked")
    public void onDoEdit(Event evt) {
		if (editWindow == null)
			throw new IllegalStateException("EditWindow object is not " +
					"available");
		// A reference is taken by the id of the row being edited. The dialog's values are copied
		// onto it, and it is merged below.
		Group group = EntityManagerFacade.getReference(Group.class, 
				editWindow.getGroup().getId());
		
		group.setName(editWindow.getName());
		group.setDescription(editWindow.getDescription());
		group.setUsers(editWindow.getUsers());
		group.setVolumes(editWindow.getVolumes());
		
		Set<GroupAgentPermission> permissions = 
			new HashSet<GroupAgentPermission>();
		
		for (GroupAgentPermission permission : 
			editWindow.getGroupAgentPermissions()) 
		{
			// Permissions already linked to a group keep that link; only unlinked ones are pointed
			// at this group.
			if (permission.getGroup() == null) {
				permission.setGroup(group);
			}
			permissions.add(permission);
		}
		
		group.setGroupAgentPermissions(permissions);
		
		try {
			// The merged group is wrapped afresh, and id-based equals lets indexOf find the old
			// row. Under a filter, the row is replaced if it still passes and removed otherwise,
			// so an edit can make a group leave the visible list.
			SelectableGroup merged = new SelectableGroup(
				EntityManagerFacade.merge(group));
			Listbox listbox = getGroupsListbox();
			if (listbox != null) {
				ListModelList model = (ListModelList) listbox.getModel();
				int index = model.indexOf(merged);
				
				if (sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
					GroupListFilter filter = (GroupListFilter)
						sessionScope.get(LIST_FILTER_PARAM_KEY);
					
					if (filter.matches(merged))
						model.set(index, merged);
					else
						model.remove(index);
				} else {
					model.set(index, merged);
				}
				
				Clients.showBusy(null, false);
			}
		} catch (PersistenceException e) {
			Clients.showBusy(null, false);
			showErrorBox(e, 
					"Messages.UI.could-not-save-changes-to-group", 
					group.getName());
		}
		// The busy message and dialog are cleared both after a successful save and after a caught
		// PersistenceException, including when no listbox was found.
		Clients.showBusy(null, false);
		editWindow.detach();
		editWindow = null;
	}
	
	public void onDeleteSetup(Event evt) {
		SelectableGroup group = (SelectableGroup) WebUtil.getRowBindingData(evt);
		deleteWindow = (SelectedGroupWindow) 
			Executions.createComponents(DELETE_URL, null, null);
		deleteWindow.setGroup(group);
		deleteWindow.doHighlighted();
	}

	public void onDelete(Event evt) {
		if (deleteWindow == null)
			throw new IllegalStateException("Delete window object is not " +
					"available");
		Clients.showBusy(ELFunctions.getMessageWithParams(
			"Messages.UI.deleting-group", 
			deleteWindow.getGroup().getName()), true);
		Events.echoEvent("onDoDelete", deleteWindow, null);
	}

	@SuppressWarnings("unchecked")
    public void onDoDelete(Event evt) {
		if (deleteWindow == null)
			throw new IllegalStateException("Delete window object is not " +
					"available");
		// The group is loaded by the id of the row chosen in the delete dialog. That row wrapper
		// is then removed from the model through id equality.
		Group group = EntityManagerFacade.find(Group.class, 
				deleteWindow.getGroup().getId());
		
		try {
			EntityManagerFacade.remove(group);
			Listbox listbox = getGroupsListbox();
			if (listbox != null) {
				ListModelList model = (ListModelList) listbox.getModel();
				model.remove(deleteWindow.getGroup());
			}
		} catch (PersistenceException e) {
			Clients.showBusy(null, false);
			showErrorBox(e, 
					"Messages.UI.could-not-delete-group", 
					group.getName());
		}
		Clients.showBusy(null, false);
		deleteWindow.detach();
		deleteWindow = null;
	}
	
	/**
	 * Only single selection is accepted. The chosen row's group is shown by replacing the details
	 * panel's content with a newly created detail page.
	 */
	public void onGroupSelected(SelectEvent evt) {
		Set<Listitem> selected = evt.getSelectedItems();
		if (selected.size() > 1)
			throw new IllegalStateException("More than one group is selected");
		Listitem listitem = selected.iterator().next();
		SelectableGroup group = (SelectableGroup) listitem.getValue();
		Desktop desktop = evt.getPage().getDesktop();
		Component parent = WebUtil.getComponentById(desktop, 
				DETAIL_PANEL_ID);
		if (parent == null)
			throw new IllegalArgumentException("Could not identify group " +
					"details panel");
		Center center = (Center) parent;
		// Clearing first leaves exactly one detail window in the center panel.
		center.getChildren().clear();
		DetailWindow detailWindow = (DetailWindow) Executions.createComponents(
				DETAIL_URL, center, null);
		detailWindow.setGroup(group);
	}
	
	/**
	 * The flag is set on the event's row and also on the model entry found by id equality, so the
	 * model's entry carries it even when it is a different wrapper object.
	 */
	public void onGroupChecked(CheckEvent evt) {
		SelectableGroup group = (SelectableGroup) WebUtil.getRowBindingData(evt);
		group.setSelected(evt.isChecked());
		((SelectableGroup) filteredGroupsListModel.get(
				filteredGroupsListModel.indexOf(group))).
					setSelected(evt.isChecked());
	}
	
	public void onBasicFilterSetup(Event evt) {
		basicFilterWindow = (BasicFilterWindow) Executions.createComponents(
				BASIC_FILTER_URL, null, null);
		basicFilterWindow.doHighlighted();
	}
	
	public void onBasicFilter(Event evt) {
		if (basicFilterWindow == null)
			throw new IllegalStateException("BasicFilterWindow object is not " +
					"available");
		Clients.showBusy(ELFunctions.getMessage(
			"Messages.UI.filtering-list"), true);
		Events.echoEvent("onDoBasicFilter", basicFilterWindow, null);
	}
	
	@SuppressWarnings("unchecked")
    public void onDoBasicFilter(Event evt) {
		if (basicFilterWindow == null)
			throw new IllegalStateException("BasicFilterWindow object is not " +
					"available");
		// The new filter replaces any earlier one in the session. The list is rebuilt from all
		// groups, not from the rows currently shown, so successive filters do not narrow each
		// other.
		GroupListFilter filter = basicFilterWindow.getListFilter();
		sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
		filteredGroupsListModel = new BindingListModelList(
				filter.filter(getFullGroupsList()), true);
		getGroupsListbox().setModel(filteredGroupsListModel);
		Clients.showBusy(null, false);
		basicFilterWindow.detach();
		basicFilterWindow = null;
	}
	
	public void onAdvancedFilterSetup(Event evt) {
		advancedFilterWindow = (AdvancedFilterWindow) 
			Executions.createComponents(ADVANCED_FILTER_URL, null, null);
		advancedFilterWindow.doHighlighted();
	}
	
	public void onAdvancedFilter(Event evt) {
		if (advancedFilterWindow == null)
			throw new IllegalStateException("AdvancedFilterWindow object is " +
					"not available");
		advancedFilterWindow.validate();
		Clients.showBusy(ELFunctions.getMessage(
			"Messages.UI.filtering-list"), true);
		Events.echoEvent("onDoAdvancedFilter", advancedFilterWindow, null);
	}
	
	@SuppressWarnings("unchecked")
    public void onDoAdvancedFilter(Event evt) {
		if (advancedFilterWindow == null)
			throw new IllegalStateException("AdvancedFilterWindow object is " +
					"not available");
		// Same steps as onDoBasicFilter, using the getListFilter inherited from BasicFilterWindow.
		GroupListFilter filter = advancedFilterWindow.getListFilter();
		sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
		filteredGroupsListModel = new BindingListModelList(
				filter.filter(getFullGroupsList()), true);
		getGroupsListbox().setModel(filteredGroupsListModel);
		Clients.showBusy(null, false);
		advancedFilterWindow.detach();
		advancedFilterWindow = null;
	}
	
	public void onClearFilter(Event evt) {
		Clients.showBusy(ELFunctions.getMessage(
			"Messages.UI.processing"), true);
		// The echo targets the root of the clicked component. onDoClearFilter then drops the
		// session filter and shows every group.
		Events.echoEvent("onDoClearFilter", evt.getTarget().getRoot(), null);
	}
	
	@SuppressWarnings("unchecked")
    public void onDoClearFilter(Event evt) {
		sessionScope.remove(LIST_FILTER_PARAM_KEY);
		filteredGroupsListModel = new BindingListModelList(
				getFullGroupsList(), true);
		getGroupsListbox().setModel(filteredGroupsListModel);
		Clients.showBusy(null, false);
	}
	
	public void onCheckAll(CheckEvent evt) {
		Clients.showBusy(ELFunctions.getMessage(
			"Messages.UI.processing"), true);
		// The checked state travels as the echo's data string, "true" or "false", and is parsed
		// back in onDoCheckAll.
		Events.echoEvent("onDoCheckAll", evt.getTarget().getRoot(),  
				new Boolean(evt.isChecked()).toString());
	}
	
	public void onDoCheckAll(Event evt) {
		Boolean checked = Boolean.parseBoolean(evt.getData().toString());
		ListModelList model = (ListModelList) getGroupsListbox().getModel();
		for (int x = 0; x < model.getSize(); x++) {
			SelectableGroup group = (SelectableGroup) model.get(x);
			group.setSelected(checked);
			// Setting the same object back at each index makes the model report a change, so the
			// listbox redraws that row's checkbox.
			model.set(x, group);
		}
		setButtonStates();
		Clients.showBusy(null, false);
	}
	
	/**
	 * Reads the page size from the itemsPerPage intbox. It stores and merges the current user only
	 * when that value differs from the stored one, so an unchanged size causes no write.
	 */
	public void onListItemsPerPage(Event evt) {
		User user = SessionUtil.getCurrentUser();
		Integer storedPerPage = (Integer) 
			user.getData(RESULTS_PER_PAGE_KEY);
		Integer itemsPerPage = ((Intbox) WebUtil.getComponentById(desktop,
			"itemsPerPage")).getValue();
		if (storedPerPage == null || !storedPerPage.equals(itemsPerPage)) {
			user.setData(RESULTS_PER_PAGE_KEY, itemsPerPage);
			try {
				EntityManagerFacade.merge(user);
			} catch (PersistenceException e) {
				showErrorBox(e, "Messages.UI.could-not-save-results-per-page-" +
						"for-user");
			}
		}
	}
	
	protected void setButtonStates() {
		// TODO enable/disable component if item has been / not been selected 
	}
	
	/**
	 * Looks the listbox up on the desktop on every call. Create, edit and delete allow for a null
	 * result and skip the model update.
	 */
	protected Listbox getGroupsListbox() {
		return (Listbox) WebUtil.getComponentById(desktop, 
				LISTBOX_ID);
	}
}

/*
 * Serves the agent administration page: it builds the list of agents the current user may see,
 * wraps each in a selectable row, and drives the create, edit, delete, bulk edit, bulk delete and
 * filter dialogs. Most actions open a dialog window kept in a field, and the dialog's submit
 * handler shows a busy overlay and echoes a second onDo event whose handler does the database
 * work, updates the listbox model and closes the window. The active list filter lives in the
 * session under one key, and loading, filtering, creating and editing all consult it. Bulk
 * operations handle one agent per echoed event, taking agents off the head of the dialog's queue
 * until it is empty. Row checkboxes, the check-all box and the bulk buttons are kept in step
 * through setButtonStates.
 */
package com.dalralin.backup.server.web.agent;

import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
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
import org.zkoss.zul.Window;

/**
 * The echoEvent calls name the onDo handlers defined here by string, so renaming a handler without
 * changing its echo call breaks the two-step flow.
 */
public class Controller extends BaseController {
    static final long serialVersionUID = 1L;

    /**
     * Component id that getAgentsListbox looks up on the desktop, so the page must give its
     * listbox this id.
     */
    protected static final String LISTBOX_ID = "agentsListbox";

    /**
     * Id of the Center region whose children onAgentSelected replaces with a detail window.
     */
    protected static final String DETAIL_PANEL_ID = "agentDetailsPanel";

    /**
     * Each ZUL page here is instantiated by Executions.createComponents, and its root must be the
     * window class the matching setup method casts to, for example CREATE_URL to CreateWindow.
     */
    protected static final String CREATE_URL = "/Agent/create.zul";

    protected static final String EDIT_URL = "/Agent/edit.zul";

    protected static final String DELETE_URL = "/Agent/delete.zul";

    public static final String DETAIL_URL = "/Agent/detail.zul";
    
    protected static final String BULK_EDIT_URL = "/Agent/bulk-edit.zul";
    
    protected static final String BULK_DELETE_URL = "/Agent/bulk-delete.zul";

    protected static final String BASIC_FILTER_URL = "/Agent/basic-filter.zul";

    protected static final String ADVANCED_FILTER_URL = "/Agent/advanced-filter.zul";

    /**
     * Session key under which the active AgentListFilter is stored; its presence is what
     * getIsListFiltered reports and what loading, creating and editing test.
     */
    protected static final String LIST_FILTER_PARAM_KEY = "agentsListFilter";

    /**
     * Key into the current user's stored data for the chosen page size, written by
     * onListItemsPerPage.
     */
    protected static final String RESULTS_PER_PAGE_KEY = "agentsPerPage";

    protected Window agentsListWindow;

    /**
     * Each dialog field is non-null only between its setup handler and the end of its onDo
     * handler; the handlers that check it throw IllegalStateException when it is null.
     */
    protected CreateWindow createWindow = null;

    protected EditWindow editWindow = null;

    protected SelectedAgentWindow deleteWindow = null;

    protected BulkEditWindow bulkEditWindow = null;

    protected BasicFilterWindow basicFilterWindow = null;

    protected AdvancedFilterWindow advancedFilterWindow = null;

    protected SelectedAgentsWindow bulkDeleteWindow= null;

    /**
     * Set after the first call to getFilteredAgentsListModel, so the list is built once per
     * controller rather than on every binding read.
     */
    protected Boolean agentsLoaded = false;

    /**
     * These three controls are updated together by setButtonStates from the selection flags of the
     * listbox rows.
     */
    protected Checkbox checkAllCheckbox;

    protected Button bulkEditButton;
    protected Button bulkDeleteButton;

    /**
     * Model currently shown by the listbox; it is replaced whenever a filter is applied or
     * cleared, and onAgentChecked mirrors checkbox changes into it.
     */
    protected ListModelList filteredAgentsListModel;

    /** Wraps an Agent together with a selection state for the admin UI */
    public static class SelectableAgent implements Serializable {
        static final long serialVersionUID = 1L;

        /**
         * The pass-through getters and setters read and write this entity directly, so edits made
         * through the wrapper change the Agent itself.
         */
        protected Agent agent;

        /**
         * Row checkbox state, held only in this wrapper and never written to the entity; it starts
         * false.
         */
        protected Boolean selected = false;

        public SelectableAgent(Agent agent) {
            this.agent = agent;
        }

        public SelectableAgent(Agent agent, Boolean selected) {
            this(agent);
            this.selected = selected;
        }

        public UUID getId() {
            return agent.getId();
        }

        public void setId(UUID id) {
            agent.setId(id);
        }

        public String getDescription() {
            return agent.getDescription();
        }

        public void setDescription(String description) {
            agent.setDescription(description);
        }

        public String getHostname() {
            return agent.getHostname();
        }

        public void setHostname(String hostname) {
            agent.setHostname(hostname);
        }

        public Integer getPortNumber() {
            return agent.getPortNumber();
        }

        public void setPortNumber(Integer portNumber) {
            agent.setPortNumber(portNumber);
        }

        public Agent.AgentOSType getAgentOSType() {
            return agent.getAgentOSType();
        }

        public void setAgentOSType(Agent.AgentOSType agentOSType) {
            agent.setAgentOSType(agentOSType);
        }

        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        public Agent getAgent() {
            return agent;
        }

        public void setAgent(Agent agent) {
            this.agent = agent;
        }

        public Collection<UserAgentPermission> getUserAgentPermissions() {
            return agent.getUserAgentPermissions();
        }

        public void setUserAgentPermissions(Collection<UserAgentPermission> userAgentPermissions) {
            agent.setUserAgentPermissions(userAgentPermissions);
        }

        public Collection<GroupAgentPermission> getGroupAgentPermissions() {
            return agent.getGroupAgentPermissions();
        }

        public void setGroupAgentPermissions(Collection<GroupAgentPermission> groupAgentPermissions) {
            agent.setGroupAgentPermissions(groupAgentPermissions);
        }

        /**
         * Two wrappers are equal when their agent ids are equal, regardless of the selected flag
         * or which Agent instance they hold; ListModelList.indexOf and remove rely on this to find
         * a row from a freshly built wrapper.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (!(obj instanceof SelectableAgent)) {
                return false;
            }

            return ((SelectableAgent) obj).getId().equals(this.getId());
        }
    }

    /** Comparator to sort by description, ascending */
    public static final Comparator<SelectableAgent> DESC_ASC_COMP = new Comparator<SelectableAgent>() {
        @Override
        public int compare(SelectableAgent o1, SelectableAgent o2) {
            // Null descriptions compare as empty strings and both sides are lower-cased, so
            // "alpha", "Beta" and null sort as null, "alpha", "Beta".
            return Objects.toString(o1.getDescription(), "").toLowerCase().compareTo(Objects.toString(o2.getDescription(), "").toLowerCase());
        }
    };

    /** Comparator to sort by description, descending */
    public static final Comparator<SelectableAgent> DESC_DSC_COMP = new Comparator<SelectableAgent>() {
        @Override
        public int compare(SelectableAgent o1, SelectableAgent o2) {
            // Same key as DESC_ASC_COMP with the operands swapped, which gives the reverse order.
            return Objects.toString(o2.getDescription(), "").toLowerCase().compareTo(Objects.toString(o1.getDescription(), "").toLowerCase());
        }
    };

    /** Comparator to sort by host name, ascending */
    public static final Comparator<SelectableAgent> HOST_ASC_COMP = new Comparator<SelectableAgent>() {
        @Override
        public int compare(SelectableAgent o1, SelectableAgent o2) {
            // Case-insensitive, so "Zeta" sorts after "alpha" even though uppercase letters come
            // first in plain String order.
            return o1.getHostname().toLowerCase().compareTo(o2.getHostname().toLowerCase());
        }
    };

    /** Comparator to sort by host name, descending */
    public static final Comparator<SelectableAgent> HOST_DSC_COMP = new Comparator<SelectableAgent>() {
        @Override
        public int compare(SelectableAgent o1, SelectableAgent o2) {
            // Reverse of HOST_ASC_COMP, obtained by swapping the operands.
            return o2.getHostname().toLowerCase().compareTo(o1.getHostname().toLowerCase());
        }
    };

    /** Comparator to sort by port number, ascending */
    public static final Comparator<SelectableAgent> PORT_ASC_COMP = new Comparator<SelectableAgent>() {
        @Override
        public int compare(SelectableAgent o1, SelectableAgent o2) {
            // Numeric Integer comparison, so port 80 sorts before 443 rather than after it as a
            // string comparison would.
            return o1.getPortNumber().compareTo(o2.getPortNumber());
        }
    };

    /** Comparator to sort by port number, descending */
    public static final Comparator<SelectableAgent> PORT_DSC_COMP = new Comparator<SelectableAgent>() {
        @Override
        public int compare(SelectableAgent o1, SelectableAgent o2) {
            return o2.getPortNumber().compareTo(o1.getPortNumber());
        }
    };

    /** Comparator to sort by OS type, ascending */
    public static final Comparator<SelectableAgent> OS_TYPE_ASC_COMP = new Comparator<SelectableAgent>() {
        @Override
        public int compare(SelectableAgent o1, SelectableAgent o2) {
            // Uses the natural ordering of the OS type values; the descending comparator swaps the
            // operands.
            return o1.getAgentOSType().compareTo(o2.getAgentOSType());
        }
    };

    /** Comparator to sort by OS type, descending */
    public static final Comparator<SelectableAgent> OS_TYPE_DSC_COMP = new Comparator<SelectableAgent>() {
        @Override
        public int compare(SelectableAgent o1, SelectableAgent o2) {
            return o2.getAgentOSType().compareTo(o1.getAgentOSType());
        }
    };

    /**
     * Returns every Group without narrowing by the current user, unlike getUsers.
     */
    public List<Group> getGroups() {
        return EntityManagerFacade.findAll(Group.class);
    }

    public List<User> getUsers() {
        User current = SessionUtil.getCurrentUser();

        // A superuser gets every user; anyone else gets only their sub-users, copied into a new
        // list.
        return current.isSuperUser() ? EntityManagerFacade.findAll(User.class) : new ArrayList<User>(current.getSubUsers());
    }

    public ListModel getFilteredAgentsListModel() {
        // The first call builds the model and applies any stored filter; later calls return the
        // same instance until a filter handler replaces it.
        if (!agentsLoaded) {
            loadAgentsListModel();
            agentsLoaded = true;
        }

        return filteredAgentsListModel;
    }

    /** Populates the filteredAgentsListModel object with any previously-applied filters */
    protected void loadAgentsListModel() {

        // A filter stored by an earlier filter action in this session is reapplied, so the list
        // keeps its filter across page loads.
        if (sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
            AgentListFilter filter = (AgentListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY);

            filteredAgentsListModel = new BindingListModelList(filter.filter(this.getFullAgentsList()), true);
        } else {
            filteredAgentsListModel = new BindingListModelList(this.getFullAgentsList(), true);
        }
    }

    /** Returns a collection of all agents in the system, or those permissible for the user */
    protected List<SelectableAgent> getFullAgentsList() {
        User currentUser = SessionUtil.getCurrentUser();

        List<Agent> agents;

        // Superusers see every agent, other users only those UserFacade reports as editable for
        // them; each is then wrapped with its selected flag false.
        if (currentUser.isSuperUser()) {
            agents = EntityManagerFacade.findAll(Agent.class);
        } else {
            agents = UserFacade.getEditableAgents(currentUser);
        }

        List<SelectableAgent> selectableAgents = new ArrayList<SelectableAgent>(agents.size());
        for (Agent a : agents) {
            selectableAgents.add(new SelectableAgent(a));
        }

        return selectableAgents;
    }

    public void onCreateSetup(Event evt) {
        // The license limit is checked here before the dialog opens, and again in onCreateAgent
        // and onDoCreate, so a limit reached while the dialog was open still blocks the save.
        if (FeatureUtil.hasReachedMaxAgents()) {
            showErrorBox("Messages.UI.you-have-reached-the-maximum-agent-count-for-your-license");
            return;
        }

        createWindow = (CreateWindow) Executions.createComponents(CREATE_URL, null, null);
        createWindow.doHighlighted();
    }

    public void onCreateAgent(Event evt) {
        if (createWindow == null) {
            throw new IllegalStateException("CreateWindow object is not available");
        }

        if (FeatureUtil.hasReachedMaxAgents()) {
            showErrorBox("Messages.UI.you-have-reached-the-maximum-agent-count-for-your-license");
            return;
        }

        // Validation runs before the busy overlay is shown and before the save is scheduled.
        createWindow.validate();

        // Showing the overlay and echoing onDoCreate splits the work over two requests: the
        // overlay reaches the browser first, then the echoed event comes back and runs the save.
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.creating-agent"), true);
        Events.echoEvent("onDoCreate", createWindow, null);
    }

    public void onDoCreate(Event evt) {
        if (createWindow == null) {
            throw new IllegalStateException("CreateWindow object is not available");
        }

        if (FeatureUtil.hasReachedMaxAgents()) {
            showErrorBox("Messages.UI.you-have-reached-the-maximum-agent-count-for-your-license");
            return;
        }

        String hostname = createWindow.getHostname();
        Integer portNumber = createWindow.getPortNumber();

        Agent agent = new Agent(hostname, portNumber);
        agent.setDescription(createWindow.getDescription());

        // Each permission from the dialog has its agent back-reference set to the new entity
        // before the set is attached, so both sides of the association point at each other when it
        // is persisted.
        Set<GroupAgentPermission> groupPermissions = new HashSet<GroupAgentPermission>();
        for (GroupAgentPermission permission : createWindow.getGroupAgentPermissions()) {
            permission.setAgent(agent);
            groupPermissions.add(permission);
        }
        agent.setGroupAgentPermissions(groupPermissions);

        Set<UserAgentPermission> userPermissions = new HashSet<UserAgentPermission>();
        for (UserAgentPermission permission : createWindow.getUserAgentPermissions()) {
            permission.setAgent(agent);
            userPermissions.add(permission);
        }
        agent.setUserAgentPermissions(userPermissions);

        try {
            EntityManagerFacade.persist(agent);

            // The new row is added to the visible model only if no filter is stored or the stored
            // filter matches it; otherwise the agent is saved but stays hidden. A missing listbox
            // skips the update.
            Listbox listbox = getAgentsListbox();
            if (listbox != null && (sessionScope.get(LIST_FILTER_PARAM_KEY) == null
                    || ((AgentListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY)).matches(new SelectableAgent(agent)))) {
                ((ListModelList) listbox.getModel()).add(new SelectableAgent(agent));
            }

            // The overlay is hidden before the modal message box is shown.
            Clients.showBusy(null, false);
            logger.info("Messages.UI.successfully-created-agent");
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-created-agent"), ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-create-agent");
        }
        // Runs after success or failure, closing the dialog and clearing the field so a later
        // submit without a new setup throws.
        createWindow.detach();
        createWindow = null;
    }

    public void onEditSetup(Event evt) {
        // The row's bound SelectableAgent is handed to the dialog, and its id is what onDoEdit
        // uses to load the entity.
        SelectableAgent agent = (SelectableAgent) WebUtil.getRowBindingData(evt);

        editWindow = (EditWindow) Executions.createComponents(EDIT_URL, null, null);
        editWindow.setAgent(agent);

        // A null description leaves the dialog's description field at its default.
        if (agent.getDescription() != null) {
            editWindow.setDescription(agent.getDescription());
        }

        editWindow.setHostname(agent.getHostname());
        editWindow.setPortNumber(agent.getPortNumber());
        editWindow.doHighlighted();
    }

    public void onEdit(Event evt) {
        if (editWindow == null) {
            throw new IllegalStateException("EditWindow object is not available");
        }

        // Same two-step pattern as create: validate, show the overlay, then echo onDoEdit to run
        // the save.
        editWindow.validate();

        Clients.showBusy(ELFunctions.getMessage("Messages.UI.saving-changes"), true);
        Events.echoEvent("onDoEdit", editWindow, null);
    }

    public void onDoEdit(Event evt) {
        if (editWindow == null) {
            throw new IllegalStateException("EditWindow object is not available");
        }

        final UUID agentId = editWindow.getAgent().getId();
        // The entity is looked up by the id held in the dialog's wrapper, and the dialog's values
        // are copied onto it before merging.
        Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);

        agent.setDescription(editWindow.getDescription());
        agent.setHostname(editWindow.getHostname());
        agent.setPortNumber(editWindow.getPortNumber());

        // The permission sets are rebuilt from the dialog and replace the entity's previous sets,
        // with each permission pointing back at this agent.
        Set<GroupAgentPermission> groupPermissions = new HashSet<GroupAgentPermission>();
        for (GroupAgentPermission permission : editWindow.getGroupAgentPermissions()) {
            permission.setAgent(agent);
            groupPermissions.add(permission);
        }
        agent.setGroupAgentPermissions(groupPermissions);

        Set<UserAgentPermission> userPermissions = new HashSet<UserAgentPermission>();
        for (UserAgentPermission permission : editWindow.getUserAgentPermissions()) {
            permission.setAgent(agent);
            userPermissions.add(permission);
        }
        agent.setUserAgentPermissions(userPermissions);

        try {
            // The merged entity gets a fresh wrapper; because SelectableAgent.equals compares ids,
            // indexOf still finds the row that held the old wrapper.
            SelectableAgent merged = new SelectableAgent(EntityManagerFacade.merge(agent));

            Listbox listbox = getAgentsListbox();
            if (listbox != null) {
                ListModelList model = (ListModelList) listbox.getModel();

                int index = model.indexOf(merged);

                // Save the changes to the listbox model backing unless a list
                // filter has been applied and this agent doesn't match
                if (sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
                    AgentListFilter filter = (AgentListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY);

                    if (filter.matches(merged)) {
                        model.set(index, merged);
                    } else {
                        model.remove(index);
                    }
                } else {
                    model.set(index, merged);
                }

                Clients.showBusy(null, false);
            }
        } catch (PersistenceException e) {
            Clients.showBusy(null, false);
            showErrorBox(e, "Messages.UI.could-not-save-changes-to-agent", agent.getDescription());
        }
        Clients.showBusy(null, false);
        editWindow.detach();
        editWindow = null;
    }

    public void onBulkEditSetup(Event evt) {
        List<SelectableAgent> agents = new ArrayList<SelectableAgent>();

        Listbox listbox = getAgentsListbox();

        // Collects the rows whose checkbox is set by scanning the listbox's current model in
        // display order; the dialog then holds them as its work queue.
        for (int x = 0; x < listbox.getListModel().getSize(); x++) {
            SelectableAgent agent = (SelectableAgent) listbox.getListModel().getElementAt(x);
            if (agent.getSelected()) {
                agents.add(agent);
            }
        }

        bulkEditWindow = (BulkEditWindow) Executions.createComponents(BULK_EDIT_URL, null, null);
        bulkEditWindow.setMaximizable(true);

        // Hand off the agents selected from the listbox
        bulkEditWindow.setAgents(agents);
        bulkEditWindow.doHighlighted();
    }

    public void onBulkEdit(Event evt) {
        if (bulkEditWindow == null) {
            throw new IllegalStateException("BulkEditWindow object is not available");
        }

        bulkEditWindow.validate();

        // Runs once per agent: it shows the overlay naming the head of the queue, then echoes
        // onDoBulkEdit, which removes that agent and echoes back here while agents remain. With
        // three selected agents the pair runs three times before the window closes.
        if (!bulkEditWindow.getAgents().isEmpty()) {
            SelectableAgent agent = bulkEditWindow.getAgents().element();

            Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.saving-changes-to", agent.getHostname()), true);
            Events.echoEvent("onDoBulkEdit", bulkEditWindow, null);
        } else {
            // An empty selection closes the dialog without saving anything.
            Clients.showBusy(null, false);
            bulkEditWindow.detach();
            bulkEditWindow = null;
        }
    }

    public void onDoBulkEdit(Event evt) {
        if (bulkEditWindow == null) {
            throw new IllegalStateException("BulkEditWindow object is not available");
        }

        // Removes the head of the queue, which is the agent named in the busy message just shown.
        SelectableAgent selectedAgent = bulkEditWindow.getAgents().pop();
        Agent agent = selectedAgent.getAgent();

        Integer portNumber = bulkEditWindow.getPortNumber();

        // Only the port number is applied in bulk; each selected agent is given the dialog's port
        // value.
        agent.setPortNumber(portNumber);

        try {
            agent = EntityManagerFacade.merge(agent);

            // The wrapper is pointed at the merged entity, and setting it at its own index
            // replaces the row so the new port is rendered.
            selectedAgent.setAgent(agent);

            Listbox listbox = getAgentsListbox();
            ListModelList model = (ListModelList) listbox.getModel();
            model.set(model.indexOf(selectedAgent), selectedAgent);
        } catch (PersistenceException e) {
            Clients.showBusy(null, false);
            showErrorBox(e, "Messages.UI.could-not-edit", agent.getHostname());
        }

        // When the queue is empty the overlay is hidden and the dialog closed; otherwise the next
        // round is echoed.
        if (bulkEditWindow.getAgents().isEmpty()) {
            Clients.showBusy(null, false);
            bulkEditWindow.detach();
            bulkEditWindow = null;
        } else {
            Events.echoEvent("onBulkEdit", bulkEditWindow, null);
        }
    }

    public void onDeleteSetup(Event evt) {
        SelectableAgent selectableAgent = (SelectableAgent) WebUtil.getRowBindingData(evt);
        Agent agent = EntityManagerFacade.find(Agent.class, selectableAgent.getId());

        // Deletion is refused up front while the agent is used by any data protection policy; the
        // dialog opens only for agents with none.
        List<TaskInstance> tasks = AgentFacade.getDataProtectionPolicies(agent);
        if (tasks.size() != 0) {
            showErrorBox("Messages.UI.agent-associated-with-policy");
            return;
        }

        deleteWindow = (SelectedAgentWindow) Executions.createComponents(DELETE_URL, null, null);
        deleteWindow.setAgent(selectableAgent);
        deleteWindow.doHighlighted();
    }

    public void onDelete(Event evt) {
        if (deleteWindow == null) {
            throw new IllegalStateException("Delete window object is not available");
        }

        // Same two-step pattern: the overlay is shown first, then onDoDelete runs in the echoed
        // request.
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.deleting-agent"), true);
        Events.echoEvent("onDoDelete", deleteWindow, null);
    }

    public void onDoDelete(Event evt) {
        if (deleteWindow == null) {
            throw new IllegalStateException("Delete window object is not available");
        }

        // The entity is reloaded by the dialog wrapper's id, and the row is later removed from the
        // model by that wrapper, matched by id.
        Agent agent = EntityManagerFacade.find(Agent.class, deleteWindow.getAgent().getId());

        try {
            EntityManagerFacade.remove(agent);

            Listbox listbox = getAgentsListbox();
            if (listbox != null) {
                ListModelList model = (ListModelList) listbox.getModel();
                model.remove(deleteWindow.getAgent());
                Clients.showBusy(null, false);
            }
        } catch (PersistenceException e) {
            Clients.showBusy(null, false);
            showErrorBox(e, "Messages.UI.could-not-delete-agent", agent.getDescription());
        }
        // Runs after success or failure, so the overlay is hidden and the dialog closed either
        // way.
        Clients.showBusy(null, false);
        deleteWindow.detach();
        deleteWindow = null;
    }

    public void onBulkDeleteSetup(Event event) {
        List<SelectableAgent> agents = new ArrayList<SelectableAgent>();

        Listbox listbox = getAgentsListbox();

        for (int x = 0; x < listbox.getListModel().getSize(); x++) {
            SelectableAgent agent = (SelectableAgent) listbox.getListModel().getElementAt(x);
            if (agent.getSelected()) {
                agents.add(agent);
            }
        }

        // Unlike bulk edit, an empty selection is rejected with an error before any dialog opens.
        if (agents.isEmpty()) {
            showErrorBox("Messages.UI.no-agents-were-selected");
            return;
        }

        bulkDeleteWindow = (SelectedAgentsWindow) Executions.createComponents(BULK_DELETE_URL, null, null);
        bulkDeleteWindow.setMaximizable(true);

        bulkDeleteWindow.setAgents(agents);
        bulkDeleteWindow.doHighlighted();
    }

    public void onBulkDelete(ForwardEvent event) {
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.deleting-agents"), true);
        // Starts the delete loop by echoing onDoBulkDelete to the dialog.
        Events.echoEvent("onDoBulkDelete", bulkDeleteWindow, null);
    }

    public void onDoBulkDelete() {
        // Reads the head of the queue without removing it, only to name it in the busy message;
        // onDoBulkDeleteAgent then pops and deletes it.
        SelectableAgent agent = bulkDeleteWindow.getAgents().element();

        Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.deleting", agent.getDescription()), true);

        Events.echoEvent("onDoBulkDeleteAgent", bulkDeleteWindow, null);
    }

    public void onDoBulkDeleteAgent(Event event) {
        // Each echo deletes one agent, so with two agents the chain is onDoBulkDelete,
        // onDoBulkDeleteAgent, onDoBulkDelete, onDoBulkDeleteAgent, and then the dialog closes.
        SelectableAgent a = bulkDeleteWindow.getAgents().pop();
        Agent agent = EntityManagerFacade.getReference(Agent.class, a.getId());
        try {
            EntityManagerFacade.remove(agent);

            ListModelList model = (ListModelList) getAgentsListbox().getModel();
            model.remove(a);
        } catch (PersistenceException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-delete-agent", agent.getDescription());
        }
        if (bulkDeleteWindow.getAgents().isEmpty()) {
            bulkDeleteWindow.detach();
            bulkDeleteWindow = null;
            Clients.showBusy(null, false);
        } else {
            Events.echoEvent("onDoBulkDelete", bulkDeleteWindow, null);
        }
    }

    public void onListItemsPerPage(Event evt) {
        User user = SessionUtil.getCurrentUser();
        Integer storedPerPage = (Integer) user.getData(RESULTS_PER_PAGE_KEY);
        // The page size entered in the itemsPerPage Intbox is compared with the value stored in
        // the user's data.
        Integer itemsPerPage = ((Intbox) WebUtil.getComponentById(desktop, "itemsPerPage")).getValue();

        // Check to see if this is a change
        if (storedPerPage == null || !storedPerPage.equals(itemsPerPage)) {
            // For example, a stored 25 with 25 entered writes nothing, while a null stored value
            // counts as a change and is written.
            user.setData(RESULTS_PER_PAGE_KEY, itemsPerPage);

            // Save back to database
            try {
                // The user entity is merged so the page size is kept in the database.
                EntityManagerFacade.merge(user);
            } catch (PersistenceException e) {
                showErrorBox(e, "Messages.UI.could-not-save-results-per-page-for-user");
            }
        }
    }

    public void onAgentSelected(SelectEvent evt) {
        Set<Listitem> selected = evt.getSelectedItems();

        // Only single selection is handled; more than one selected item throws.
        if (selected.size() > 1) {
            throw new IllegalStateException("More than one agent is selected");
        }

        Listitem listitem = selected.iterator().next();
        // Each Listitem's value holds its SelectableAgent row object.
        SelectableAgent agent = (SelectableAgent) listitem.getValue();

        Desktop desktop = evt.getPage().getDesktop();

        Component parent = WebUtil.getComponentById(desktop, DETAIL_PANEL_ID);

        if (parent == null) {
            throw new IllegalArgumentException("Could not identify agent details panel");
        }

        Center center = (Center) parent;
        // Clearing the Center first means the new detail window replaces the previous one instead
        // of being added beside it.
        center.getChildren().clear();

        DetailWindow detailWindow = (DetailWindow) Executions.createComponents(DETAIL_URL, center, null);
        detailWindow.setAgent(agent);
    }

    public void onAgentChecked(CheckEvent evt) {
        // The bound row object and the element in filteredAgentsListModel are matched by id
        // through equals, so both receive the new flag even when they are separate wrapper
        // instances.
        SelectableAgent agent = (SelectableAgent) WebUtil.getRowBindingData(evt);

        // Change the bound row object state
        agent.setSelected(evt.isChecked());

        // Fetch the reference to the agent in the filtered model and change it there too
        ((SelectableAgent) filteredAgentsListModel.get(filteredAgentsListModel.indexOf(agent))).setSelected(evt.isChecked());

        setButtonStates();
    }

    public void onBasicFilterSetup(Event evt) {
        // Opens the filter dialog; onBasicFilter then shows the overlay and echoes
        // onDoBasicFilter, which applies the filter. Unlike the advanced filter, no validation
        // step runs.
        basicFilterWindow = (BasicFilterWindow) Executions.createComponents(BASIC_FILTER_URL, null, null);
        basicFilterWindow.doHighlighted();
    }

    public void onBasicFilter(Event evt) {
        if (basicFilterWindow == null) {
            throw new IllegalStateException("BasicFilterWindow object is not available");
        }

        Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
        Events.echoEvent("onDoBasicFilter", basicFilterWindow, null);
    }

    public void onDoBasicFilter(Event evt) {
        if (basicFilterWindow == null) {
            throw new IllegalStateException("BasicFilterWindow object is not available");
        }

        AgentListFilter filter = basicFilterWindow.getListFilter();

        // Store the filter in the session
        sessionScope.put(LIST_FILTER_PARAM_KEY, filter);

        // The filter is applied to a freshly loaded full list, not to the current view, so a new
        // filter replaces the old one rather than narrowing it further.
        filteredAgentsListModel = new BindingListModelList(filter.filter(this.getFullAgentsList()), true);
        getAgentsListbox().setModel(filteredAgentsListModel);

        Clients.showBusy(null, false);
        basicFilterWindow.detach();
        basicFilterWindow = null;
    }

    public void onAdvancedFilterSetup(Event evt) {
        advancedFilterWindow = (AdvancedFilterWindow) Executions.createComponents(ADVANCED_FILTER_URL, null, null);
        advancedFilterWindow.doHighlighted();
    }

    public void onAdvancedFilter(Event evt) {
        if (advancedFilterWindow == null) {
            throw new IllegalStateException("AdvancedFilterWindow object is not available");
        }

        // Validation runs here, before the overlay and echo.
        advancedFilterWindow.validate();

        Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
        Events.echoEvent("onDoAdvancedFilter", advancedFilterWindow, null);
    }

    public void onDoAdvancedFilter(Event evt) {
        if (advancedFilterWindow == null) {
            throw new IllegalStateException("AdvancedFilterWindow object is not available");
        }

        // Same session storage and reload as onDoBasicFilter, using the advanced dialog's filter.
        AgentListFilter filter = advancedFilterWindow.getListFilter();

        // Store the filter in the session
        sessionScope.put(LIST_FILTER_PARAM_KEY, filter);

        filteredAgentsListModel = new BindingListModelList(filter.filter(this.getFullAgentsList()), true);
        getAgentsListbox().setModel(filteredAgentsListModel);

        Clients.showBusy(null, false);
        advancedFilterWindow.detach();
        advancedFilterWindow = null;
    }

    public void onClearFilter(Event evt) {
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
        // The echo is posted to the root of the component that raised the event, since no dialog
        // window is open for this action.
        Events.echoEvent("onDoClearFilter", evt.getTarget().getRoot(), null);
    }

    public void onDoClearFilter(Event evt) {
        // Removing the session key makes getIsListFiltered false and lets later creates and edits
        // skip the filter check.
        sessionScope.remove(LIST_FILTER_PARAM_KEY);

        // Reload the list from scratch
        filteredAgentsListModel = new BindingListModelList(this.getFullAgentsList(), true);
        getAgentsListbox().setModel(filteredAgentsListModel);

        Clients.showBusy(null, false);
    }

    public void onCheckAll(CheckEvent evt) {
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
        // The checkbox state travels as the event data string, "true" or "false", and is parsed
        // back in onDoCheckAll.
        Events.echoEvent("onDoCheckAll", evt.getTarget().getRoot(), new Boolean(evt.isChecked()).toString());
    }

    public void onDoCheckAll(Event evt) {
        Boolean checked = Boolean.parseBoolean(evt.getData().toString());

        ListModelList model = (ListModelList) getAgentsListbox().getModel();

        // Setting each element back at its own index after changing its flag makes the model
        // report a change, so each row re-renders with the new checkbox state.
        for (int x = 0; x < model.getSize(); x++) {
            SelectableAgent agent = (SelectableAgent) model.get(x);
            agent.setSelected(checked);
            model.set(x, agent);
        }

        setButtonStates();
        Clients.showBusy(null, false);
    }

    protected Listbox getAgentsListbox() {
        // Looks up the listbox by LISTBOX_ID on the current desktop on each call.
        return (Listbox) WebUtil.getComponentById(desktop, LISTBOX_ID);
    }

    protected void setButtonStates() {
        Listbox listbox = getAgentsListbox();
        ListModelList listModel = (ListModelList) listbox.getListModel();

        // The scan stops at the first selected row. With one of ten rows checked, both bulk
        // buttons are enabled and the check-all box is shown checked; with none, the buttons are
        // disabled and the box cleared.
        boolean anySelected = false;
        for (int x = 0; x < listModel.size(); x++) {
            SelectableAgent agent = (SelectableAgent) listModel.get(x);
            if (agent.getSelected()) {
                anySelected = true;
                break;
            }
        }

        bulkEditButton.setDisabled(!anySelected);
        bulkDeleteButton.setDisabled(!anySelected);
        checkAllCheckbox.setChecked(anySelected);
    }

    public Boolean getIsListFiltered() {
        // True whenever a filter is stored in the session, whether or not it hides any agents.
        return sessionScope.containsKey(LIST_FILTER_PARAM_KEY);
    }
}

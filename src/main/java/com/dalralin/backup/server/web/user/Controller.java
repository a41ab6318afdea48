/*
 * Runs the user pages of the ZK interface. It builds the list of users the logged-in user may see
 * as SelectableUser rows, optionally narrowed by a UserListFilter kept in session scope, and
 * drives the create, edit, delete, group-membership, filter and detail popups. Most actions take
 * two events: the first validates and shows a busy message, then echoes an onDo event to the popup
 * so the slow work runs after the message is on screen. Changes made from a popup reach the list
 * page by looking up its listbox by id on the desktop.
 */
package com.dalralin.backup.server.web.user;

import com.dalralin.backup.server.facade.UserException;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.filter.StringFilter;
import com.dalralin.backup.server.web.filter.StringFilterType;
import com.dalralin.backup.server.web.group.Controller.SelectableGroup;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * Controller of the user section: the list of users (all users for a
 * superuser, the sub-users of anybody else), create, edit, delete, group
 * membership, filter and details. Popups apply their own instance of it.
 */
public class Controller extends BaseController {
    static final long serialVersionUID = 1L;

    /**
     * getUsersListbox finds the list page's listbox through this id, so a popup's handlers can
     * update the rows shown on the page.
     */
    protected static final String LISTBOX_ID = "usersListbox";
    protected static final String DETAIL_PANEL_ID = "userDetailsPanel";

    protected static final String CREATE_URL = "/User/create.zul";
    protected static final String EDIT_URL = "/User/edit.zul";
    protected static final String DELETE_URL = "/User/delete.zul";
    protected static final String GROUPS_URL = "/User/groups.zul";
    protected static final String FILTER_URL = "/User/filter.zul";
    public static final String DETAIL_URL = "/User/detail.zul";

    /**
     * Session-scope key of the active UserListFilter. The filter outlives this controller, so the
     * list is still filtered when the page is built again.
     */
    protected static final String LIST_FILTER_PARAM_KEY = "usersListFilter";
    /**
     * Key of the page size kept in the current user's data, which onListItemsPerPage merges into
     * the database.
     */
    protected static final String RESULTS_PER_PAGE_KEY = "usersPerPage";
    protected static final Integer DEFAULT_PAGE_SIZE = 10;

    /**
     * Set once the model has been built, so repeated calls to getFilteredUsersListModel return the
     * same model without reloading.
     */
    protected Boolean usersLoaded = false;
    /**
     * The filter handlers replace this model, while create, edit and delete change the listbox's
     * current model in place.
     */
    protected ListModelList filteredUsersListModel;

    // List page
    protected Listbox usersListbox;
    /**
     * The pager and the listbox must share one page size; setPageSize keeps them and the intbox in
     * step.
     */
    protected Paging listPager;
    protected Intbox itemsPerPage;

    // Popups
    protected Window createWindow;
    /**
     * The edit and delete popups carry the row's SelectableUser; the onDo handlers read it back
     * and then reset these fields to null.
     */
    protected SelectedUserWindow editWindow;
    protected SelectedUserWindow deleteWindow;
    protected SelectedGroupsWindow groupsWindow;
    protected Window filterWindow;

    // Create and edit popups
    protected Textbox username;
    /**
     * Wired from the create or edit popup. validate reads the raw name, and getValue on the
     * password boxes runs their constraints.
     */
    protected Textbox password;
    protected Textbox confirmPassword;
    protected Checkbox superUser;

    // Filter popup
    protected Checkbox nameCheckbox;
    /**
     * Its items carry StringFilterType values, which onDoFilter casts from the selected item.
     */
    protected Combobox nameType;
    protected Textbox name;

    /**
     * Row wrapper of a User for list binding, with a selection flag. Equality and hash use only
     * the user id, so a freshly loaded wrapper finds the old row through indexOf or remove.
     */
    public static class SelectableUser implements Serializable {
        static final long serialVersionUID = 1L;

        protected User user;
        protected Boolean selected;

        public SelectableUser(User user) {
            this.user = user;
        }

        public UUID getId() {
            return user.getId();
        }

        public String getUsername() {
            return user.getUsername();
        }

        public Boolean getSuperUser() {
            return user.isSuperUser();
        }

        /**
         * Each call copies the user's groups into a new list.
         */
        public List<Group> getGroupsList() {
            return new ArrayList<Group>(user.getGroups());
        }

        public List<Volume> getVolumesList() {
            return new ArrayList<Volume>(user.getVolumes());
        }

        /**
         * The rights given to the user on agents (rights through groups not
         * counted).
         */
        public List<UserAgentPermission> getUserAgentPermissions() {
            // Runs a query on every call, matching permission rows whose user property equals this
            // user.
            return EntityManagerFacade.findByQueryParameter(UserAgentPermission.class,
                    new QueryParameter<User>("user", "user", user, QueryComparisonOperator.EQUAL));
        }

        public User getUser() {
            return user;
        }

        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean equals(Object obj) {
            // Only ids are compared, so wrappers of separately loaded copies of one user are
            // equal; onDoEdit and onSaveGroups rely on this to replace a row with a reloaded
            // wrapper.
            if (!(obj instanceof SelectableUser)) return false;
            return user.getId().equals(((SelectableUser) obj).getId());
        }

        @Override
        public int hashCode() {
            return user.getId().hashCode();
        }
    }

    /**
     * Sizes the list page to the items-per-page the user chose before.
     */
    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);
        // usersListbox is wired only on the list page, so popup instances skip the sizing.
        if (usersListbox != null) {
            // A user who never chose a size has no stored value and gets DEFAULT_PAGE_SIZE, 10.
            Integer storedPerPage = SessionUtil.getCurrentUser().<Integer>getData(RESULTS_PER_PAGE_KEY);
            setPageSize(storedPerPage != null ? storedPerPage : DEFAULT_PAGE_SIZE);
        }
    }

    public ListModel getFilteredUsersListModel() {
        if (!usersLoaded) {
            loadUsersListModel();
            usersLoaded = true;
        }
        return filteredUsersListModel;
    }

    protected void loadUsersListModel() {
        // A filter left in the session by an earlier onDoFilter still applies when the page opens
        // again, until onClearFilter removes it.
        UserListFilter filter = (UserListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY);
        if (filter != null) {
            filteredUsersListModel = new BindingListModelList(filter.filter(getFullUsersList()), true);
        } else {
            filteredUsersListModel = new BindingListModelList(getFullUsersList(), true);
        }
    }

    /**
     * All users for a superuser; the user's sub-users for anybody else.
     */
    protected List<SelectableUser> getFullUsersList() {
        User current = SessionUtil.getCurrentUser();
        // A superuser sees every user; anybody else sees only his sub-users, which includes the
        // users he created, since onDoCreate makes the creator the parent.
        Collection<User> users = current.isSuperUser() ? EntityManagerFacade.findAll(User.class) : current.getSubUsers();
        List<SelectableUser> selectableUsers = new ArrayList<SelectableUser>(users.size());
        for (User u : users) {
            selectableUsers.add(new SelectableUser(u));
        }
        return selectableUsers;
    }

    public void onCreateSetup(Event evt) {
        createWindow = (Window) Executions.createComponents(CREATE_URL, null, null);
        // The super-user row is shown only to superusers, and onDoCreate checks the creator again,
        // so a non-superuser cannot create a superuser even if the box is checked.
        createWindow.getFellow("superUserRow").setVisible(SessionUtil.isSuperUser());
        createWindow.doHighlighted();
    }

    public void onCreateUser(Event evt) {
        if (createWindow == null) throw new IllegalStateException("CreateWindow object is not available");
        // A null edited id makes any existing holder of the name a clash. Passwords are always
        // checked on create, and any error throws WrongValuesException before the busy message
        // appears.
        validate(null, true);
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.creating-user"), true);
        // The echo makes onDoCreate run in a following request, after the client has shown the
        // busy message.
        Events.echoEvent("onDoCreate", createWindow, null);
    }

    public void onDoCreate(Event evt) {
        if (createWindow == null) throw new IllegalStateException("CreateWindow object is not available");
        User user = new User(null, null, superUser.isChecked() && SessionUtil.isSuperUser());
        // The creator becomes the parent user.
        user.setParentUser(SessionUtil.getCurrentUser());
        try {
            // A UserException here skips the list update and the success box and shows an error
            // instead.
            UserFacade.setUserProperties(user, username.getValue(), password.getValue());
            Listbox listbox = getUsersListbox();
            // The listbox is null when the list page isn't on this desktop; the user is then
            // created without any row update.
            if (listbox != null) {
                ((ListModelList) listbox.getModel()).add(new SelectableUser(user));
            }
            Clients.showBusy(null, false);
            logger.info("Messages.UI.successfully-created-user", user.getUsername());
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-created-user", user.getUsername()),
                        ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } catch (UserException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-create-user", user.getUsername());
        }
        // The popup closes whether creation worked or not, and the field is cleared, so a later
        // onDoCreate without a new popup throws.
        createWindow.detach();
        createWindow = null;
    }

    public void onEditSetup(Event evt) {
        SelectableUser user = (SelectableUser) WebUtil.getRowBindingData(evt);
        editWindow = (SelectedUserWindow) Executions.createComponents(EDIT_URL, null, null);
        // The row's wrapper is kept on the popup so onEdit and onDoEdit know which user is edited.
        editWindow.setUser(user);
        ((Textbox) editWindow.getFellow("username")).setValue(user.getUsername());
        ((Checkbox) editWindow.getFellow("superUser")).setChecked(user.getSuperUser());
        editWindow.getFellow("superUserRow").setVisible(SessionUtil.isSuperUser());
        editWindow.doHighlighted();
    }

    /**
     * The password is changed only when one is typed.
     */
    public void onEdit(Event evt) {
        if (editWindow == null) throw new IllegalStateException("EditWindow object is not available");
        // Passwords are checked only when either box has text, so leaving both empty keeps the old
        // password. The edited user's own id is excluded, so keeping the same name passes.
        validate(editWindow.getUser().getId(), !password.getRawText().isEmpty() || !confirmPassword.getRawText().isEmpty());
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.saving-changes"), true);
        Events.echoEvent("onDoEdit", editWindow, null);
    }

    public void onDoEdit(Event evt) {
        if (editWindow == null) throw new IllegalStateException("EditWindow object is not available");
        // The user is loaded by id in this request rather than taken from the row's wrapper.
        User user = EntityManagerFacade.find(User.class, editWindow.getUser().getId());
        // Only a superuser changes the flag, and never on his own account, so a superuser cannot
        // remove his own rights here.
        if (SessionUtil.isSuperUser() && !user.equals(SessionUtil.getCurrentUser())) {
            user.setSuperUser(superUser.isChecked());
        }
        // The raw text is tested, so an empty box gives null without running the box's constraint.
        String newPassword = password.getRawText().isEmpty() ? null : password.getValue();
        try {
            UserFacade.setUserProperties(user, username.getValue(), newPassword);
            // The user is reloaded so the row shows the saved state; the new wrapper equals the
            // old row by id, so indexOf finds its position.
            SelectableUser merged = new SelectableUser(EntityManagerFacade.find(User.class, user.getId()));
            Listbox listbox = getUsersListbox();
            if (listbox != null) {
                ListModelList model = (ListModelList) listbox.getModel();
                int index = model.indexOf(merged);
                UserListFilter filter = (UserListFilter) sessionScope.get(LIST_FILTER_PARAM_KEY);
                // With an active filter, the edited user may stop matching. For example, with a
                // STARTS_WITH "ad" name filter, renaming "admin" to "root" removes the row instead
                // of replacing it.
                if (filter != null && !filter.matches(merged)) {
                    model.remove(index);
                } else {
                    model.set(index, merged);
                }
            }
        } catch (UserException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-save-changes-to-user", user.getUsername());
        }
        Clients.showBusy(null, false);
        editWindow.detach();
        editWindow = null;
    }

    /**
     * A user cannot delete himself.
     */
    public void onDeleteSetup(Event evt) {
        SelectableUser user = (SelectableUser) WebUtil.getRowBindingData(evt);
        if (user.getUser().equals(SessionUtil.getCurrentUser())) {
            showErrorBox("Messages.UI.you-cannot-delete-yourself");
            return;
        }
        // Only reached for a user other than the current one.
        deleteWindow = (SelectedUserWindow) Executions.createComponents(DELETE_URL, null, null);
        deleteWindow.setUser(user);
        deleteWindow.doHighlighted();
    }

    public void onDelete(Event evt) {
        if (deleteWindow == null) throw new IllegalStateException("Delete window object is not available");
        // The name comes from the popup's wrapper, because the user is loaded by id only in
        // onDoDelete.
        Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.deleting-user", deleteWindow.getUser().getUsername()), true);
        Events.echoEvent("onDoDelete", deleteWindow, null);
    }

    public void onDoDelete(Event evt) {
        if (deleteWindow == null) throw new IllegalStateException("Delete window object is not available");
        User user = EntityManagerFacade.find(User.class, deleteWindow.getUser().getId());
        try {
            UserFacade.deleteUser(user);
            Listbox listbox = getUsersListbox();
            // Removal finds the row through SelectableUser's id-based equals.
            if (listbox != null) {
                ((ListModelList) listbox.getModel()).remove(deleteWindow.getUser());
            }
        } catch (UserException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-delete-user", user.getUsername());
        }
        Clients.showBusy(null, false);
        deleteWindow.detach();
        deleteWindow = null;
    }

    /**
     * Opens the group membership of a user: every group, checked where the
     * user is a member.
     */
    public void onGroupsSetup(Event evt) {
        SelectableUser user = (SelectableUser) WebUtil.getRowBindingData(evt);
        // The user is loaded by id so membership is tested against the stored groups.
        User u = EntityManagerFacade.find(User.class, user.getId());
        List<SelectableGroup> groups = new ArrayList<SelectableGroup>();
        for (Group g : EntityManagerFacade.findAll(Group.class)) {
            SelectableGroup sg = new SelectableGroup(g);
            // The list holds every group, and only the groups the user belongs to start checked.
            sg.setSelected(u.getGroups().contains(g));
            groups.add(sg);
        }
        groupsWindow = (SelectedGroupsWindow) Executions.createComponents(GROUPS_URL, null, null);
        groupsWindow.setGroups(groups);
        // The row wrapper is kept as an attribute for onSaveGroups, which reloads the user by its
        // id.
        groupsWindow.setAttribute("user", user);
        groupsWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.group-membership-of", user.getUsername()));
        ((Grid) groupsWindow.getFellow("groupsGrid")).setModel(new BindingListModelList(groups, true));
        groupsWindow.doHighlighted();
    }

    public void onGroupChecked(CheckEvent evt) {
        SelectableGroup group = (SelectableGroup) WebUtil.getRowBindingData(evt);
        // Only the in-memory flag changes; nothing is saved until onSaveGroups.
        group.setSelected(evt.isChecked());
    }

    public void onSaveGroups(Event evt) {
        if (groupsWindow == null) throw new IllegalStateException("Groups window object is not available");
        SelectableUser user = (SelectableUser) groupsWindow.getAttribute("user");
        User u = EntityManagerFacade.find(User.class, user.getId());
        try {
            for (SelectableGroup sg : groupsWindow.getGroups()) {
                Group group = EntityManagerFacade.find(Group.class, sg.getId());
                boolean member = group.getUsers().contains(u);
                // Boolean.TRUE.equals treats a null flag as unchecked. Only groups whose checkbox
                // differs from the stored membership are changed and merged: a checked non-member
                // is added and an unchecked member is removed.
                if (Boolean.TRUE.equals(sg.getSelected()) != member) {
                    if (member) {
                        // Membership is written on the group side, through the group's user
                        // collection.
                        group.getUsers().remove(u);
                    } else {
                        group.getUsers().add(u);
                    }
                    EntityManagerFacade.merge(group);
                }
            }
            Listbox listbox = getUsersListbox();
            if (listbox != null) {
                ListModelList model = (ListModelList) listbox.getModel();
                // The user is reloaded so the row shows the new groups, and the wrapper finds the
                // old row by id.
                SelectableUser reloaded = new SelectableUser(EntityManagerFacade.find(User.class, user.getId()));
                model.set(model.indexOf(reloaded), reloaded);
            }
        } catch (PersistenceException ex) {
            // A persistence failure skips the remaining groups and the row refresh; the popup
            // closes either way.
            showErrorBox(ex, "Messages.UI.could-not-save-group-membership", user.getUsername());
        }
        groupsWindow.detach();
        groupsWindow = null;
    }

    public void onUserSelected(SelectEvent evt) {
        Set<Listitem> selected = evt.getSelectedItems();
        // The list allows at most one selected user.
        if (selected.size() > 1) throw new IllegalStateException("More than one user is selected");
        // Each list item's value is its SelectableUser.
        SelectableUser user = (SelectableUser) selected.iterator().next().getValue();
        Component parent = WebUtil.getComponentById(evt.getPage().getDesktop(), DETAIL_PANEL_ID);
        if (parent == null) throw new IllegalArgumentException("Could not identify user details panel");
        Center center = (Center) parent;
        // The panel is cleared first so it holds a single detail window; the new window is created
        // as its child.
        center.getChildren().clear();
        DetailWindow detailWindow = (DetailWindow) Executions.createComponents(DETAIL_URL, center, null);
        detailWindow.setUser(user);
    }

    public void onFilterSetup(Event evt) {
        filterWindow = (Window) Executions.createComponents(FILTER_URL, null, null);
        filterWindow.doHighlighted();
    }

    public void onFilter(Event evt) {
        if (filterWindow == null) throw new IllegalStateException("FilterWindow object is not available");
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
        Events.echoEvent("onDoFilter", filterWindow, null);
    }

    public void onDoFilter(Event evt) {
        if (filterWindow == null) throw new IllegalStateException("FilterWindow object is not available");
        // A new filter is built on each run with only the checked criteria, so with the name box
        // unchecked it has no property filters and every user matches.
        UserListFilter filter = new UserListFilter();
        if (nameCheckbox.isChecked()) {
            StringFilter nameFilter = new StringFilter();
            nameFilter.setFilterType((StringFilterType) nameType.getSelectedItem().getValue());
            // The typed text is trimmed, so "  bob " filters on "bob".
            nameFilter.setValue(name.getValue().trim());
            filter.addPropertyFilter("username", nameFilter);
        }
        // Kept in the session, so later list loads and edits apply it too.
        sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
        // Filtering starts from the full list, not the current rows, so a new filter replaces the
        // old one instead of narrowing it further.
        filteredUsersListModel = new BindingListModelList(filter.filter(getFullUsersList()), true);
        getUsersListbox().setModel(filteredUsersListModel);
        Clients.showBusy(null, false);
        filterWindow.detach();
        filterWindow = null;
    }

    public void onClearFilter(Event evt) {
        // Removing the key also stops loadUsersListModel and onDoEdit from applying the filter.
        sessionScope.remove(LIST_FILTER_PARAM_KEY);
        filteredUsersListModel = new BindingListModelList(getFullUsersList(), true);
        getUsersListbox().setModel(filteredUsersListModel);
    }

    /**
     * Resizes the list and keeps the choice for the user.
     */
    public void onListItemsPerPage(Event evt) {
        // setPageSize writes the same value back to the intbox.
        Integer perPage = itemsPerPage.getValue();
        setPageSize(perPage);
        User user = SessionUtil.getCurrentUser();
        // The user is merged only when the size differs from the stored one; choosing 10 again
        // after 10 writes nothing.
        if (!perPage.equals(user.<Integer>getData(RESULTS_PER_PAGE_KEY))) {
            user.setData(RESULTS_PER_PAGE_KEY, perPage);
            try {
                EntityManagerFacade.merge(user);
            } catch (PersistenceException e) {
                showErrorBox(e, "Messages.UI.could-not-save-results-per-page-for-user");
            }
        }
    }

    protected void setPageSize(Integer perPage) {
        itemsPerPage.setValue(perPage);
        listPager.setPageSize(perPage);
        // Called only where the list-page components are wired.
        usersListbox.setPageSize(perPage);
    }

    /**
     * Checks the user name (not empty, not used by another user than the
     * edited one) and, when asked, the passwords (PasswordConstraint).
     */
    protected void validate(UUID editedId, boolean checkPasswords) {
        List<WrongValueException> exs = new ArrayList<WrongValueException>();
        // Raw text is read so no box constraint runs, and trimming makes a blank name count as
        // empty.
        String newName = username.getRawText().trim();
        if (newName.isEmpty()) {
            exs.add(new WrongValueException(username, ELFunctions.getMessage("Errors.UI.username-cannot-be-empty")));
        } else {
            User other = UserFacade.getUser(newName);
            // A name held by the edited user itself is no clash; with a null editedId, as on
            // create, any holder is a clash.
            if (other != null && !other.getId().equals(editedId)) {
                exs.add(new WrongValueException(username, ELFunctions.getMessageWithParams("Errors.UI.username-is-in-use", newName)));
            }
        }
        if (checkPasswords) {
            for (Textbox box : new Textbox[] { password, confirmPassword }) {
                try {
                    // getValue runs the box's constraint and throws WrongValueException, which is
                    // collected rather than stopping the check.
                    box.getValue();
                } catch (WrongValueException ex) {
                    exs.add(ex);
                }
            }
        }
        // All errors are thrown together, so each bad field is marked at once.
        if (!exs.isEmpty()) {
            throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
        }
    }

    protected Listbox getUsersListbox() {
        // Null when the list page isn't on this desktop; the create, edit, delete and group
        // handlers check for that, while the filter handlers don't.
        return (Listbox) WebUtil.getComponentById(desktop, LISTBOX_ID);
    }
}

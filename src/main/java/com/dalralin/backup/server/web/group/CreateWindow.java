package com.dalralin.backup.server.web.group;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.web.WebUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * Form for creating a group: name, description, and lists of users, agent permissions and volumes.
 * Each list is shown in its own grid, and a grid is hidden while its list is empty.
 */
public class CreateWindow extends Window implements AfterCompose {

	static final long serialVersionUID = 1L;

	protected Textbox name;
	protected Textbox description;
	
	// Users
	protected Combobox users;
	protected Grid usersGrid;
	
	/**
	 * Model exposed for data binding. getUsers and the other list getters read the grid's current
	 * model, not this field, so after EditWindow.setGroup replaces the grid model the two can
	 * differ.
	 */
	protected ListModelList usersModel = new BindingListModelList(
			new ArrayList<User>(), true);
	
	// Agents
	protected Combobox agents;
	protected Grid agentsGrid;
	
	protected ListModelList agentsModel = new BindingListModelList(
			new ArrayList<GroupAgentPermission>(), true);
	
	// Volumes
	protected Combobox volumes;
	protected Grid volumesGrid;
	
	protected ListModelList volumesModel= new BindingListModelList(
			new ArrayList<Volume>(), true);
	
	
	/* (non-Javadoc)
	 * @see org.zkoss.zk.ui.ext.AfterCompose#afterCompose()
	 */
	public void afterCompose() {
		// Wiring must run first: until it does, name, the grids and the comboboxes are null.
		// addForwards routes child events to the onEvent$id handlers below.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name.getValue();
	}
	
	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description.getValue();
	}
	
	/**
	 * Gets the users.
	 *
	 * @return the users
	 */
	public List<User> getUsers() {
		ListModelList model = (ListModelList) this.usersGrid.getModel();
		return model.getInnerList();
	}
	
	/**
	 * Gets the users model.
	 *
	 * @return the users model
	 */
	public ListModelList getUsersModel() {
		return this.usersModel;
	}
	
	/**
	 * Sets the users model.
	 *
	 * @param model the new users model
	 */
	public void setUsersModel(ListModelList model) {
		this.usersModel = model;
	}
	
	/**
	 * Gets the group agent permissions.
	 *
	 * @return the group agent permissions
	 */
	public List<GroupAgentPermission> getGroupAgentPermissions() {
		ListModelList model = (ListModelList) this.agentsGrid.getModel();
		return model.getInnerList();
	}
	
	/**
	 * Gets the agents model.
	 *
	 * @return the agents model
	 */
	public ListModelList getAgentsModel() {
		return this.agentsModel;
	}
	
	/**
	 * Sets the agents model.
	 *
	 * @param model the new agents model
	 */
	public void setAgentsModel(ListModelList model) {
		this.agentsModel = model;
	}
	
	/**
	 * Gets the volumes.
	 *
	 * @return the volumes
	 */
	public List<Volume> getVolumes() {
		ListModelList model = (ListModelList) this.volumesGrid.getModel();
		return model.getInnerList();
	}
	
	/**
	 * Gets the volumes model.
	 *
	 * @return the volumes model
	 */
	public ListModelList getVolumesModel() {
		return this.volumesModel;
	}
	
	/**
	 * Sets the volumes model.
	 *
	 * @param model the new volumes model
	 */
	public void setVolumesModel(ListModelList model) {
		this.volumesModel = model;
	}
	
	/**
	 * On ok$users.
	 *
	 * @param evt the evt
	 */
	public void onOK$users(Event evt) {
		addUser(evt);
	}
	
	/**
	 * On clic k$add user button.
	 *
	 * @param evt the evt
	 */
	public void onClick$addUserButton(Event evt) {
		addUser(evt);
	}
	
	/**
	 * Adds the user.
	 *
	 * @param evt the evt
	 */
	protected void addUser(Event evt) {
		// Nothing happens when no item is selected, for example when the combobox text matches no
		// entry.
		if (this.users.getSelectedItem() == null) {
			return;
		}
		User user = (User) this.users.getSelectedItem().getValue();
		ListModelList usersModel = (ListModelList) this.usersGrid.getModel();
		// Adding the same user twice keeps one row; this depends on User equality.
		if (!usersModel.contains(user)) {
			usersModel.add(user);
		}
		// The grid is shown after any add with a selection, even when the user was already listed.
		this.usersGrid.setVisible(true);
	}
	
	/**
	 * On clic k$remove user button.
	 *
	 * @param evt the evt
	 */
	public void onClick$removeUserButton(Event evt) {
		User user = (User) WebUtil.getRowBindingData(evt);
		ListModelList usersModel = (ListModelList) this.usersGrid.getModel();
		if (usersModel.contains(user)) {
			usersModel.remove(user);
		}
		// The grid is hidden once its last row is removed.
		if (usersModel.isEmpty()) {
			this.usersGrid.setVisible(false);
		}
	}
	
	/**
	 * On ok$agents.
	 *
	 * @param evt the evt
	 */
	public void onOK$agents(Event evt) {
		addAgent(evt);
	}
	
	/**
	 * On clic k$add agent button.
	 *
	 * @param evt the evt
	 */
	public void onClick$addAgentButton(Event evt) {
		addAgent(evt);
	}
	
	/**
	 * Adds the agent.
	 *
	 * @param evt the evt
	 */
	protected void addAgent(Event evt) {
		if (this.agents.getSelectedItem() == null) {
			return;
		}
		Agent agent = (Agent) this.agents.getSelectedItem().getValue();
		// A fresh permission is built on each add, so the duplicate check below finds an existing
		// row only if GroupAgentPermission equality matches two permissions for the same agent.
		GroupAgentPermission perm = new GroupAgentPermission();
		perm.setAgent(agent);
		ListModelList agentsModel = (ListModelList) this.agentsGrid.getModel();
		if (!agentsModel.contains(perm)) {
			agentsModel.add(perm);
		}
		this.agentsGrid.setVisible(true);
	}
	
	/**
	 * On clic k$remove agent button.
	 *
	 * @param evt the evt
	 */
	public void onClick$removeAgentButton(Event evt) {
		GroupAgentPermission perm = (GroupAgentPermission) WebUtil.getRowBindingData(evt);
		ListModelList agentsModel = (ListModelList) this.agentsGrid.getModel();
		if (agentsModel.contains(perm)) {
			agentsModel.remove(perm);
		}
		if (agentsModel.isEmpty()) {
			this.agentsGrid.setVisible(false);
		}
	}
	
	/**
	 * On chec k$full control.
	 *
	 * @param evt the evt
	 */
	public void onCheck$fullControl(Event evt) {
		Component c;
		// For a forwarded event the target is this window, so the checkbox is taken from the
		// origin event.
		if (evt instanceof ForwardEvent) {
			c = ((ForwardEvent) evt).getOrigin().getTarget();
		} else {
			c = evt.getTarget();
		}
		Checkbox fullControl = (Checkbox) c;
		GroupAgentPermission perm = (GroupAgentPermission) WebUtil.getRowBindingData(evt);
		// Full control replaces the whole set: checking leaves only FULL, and unchecking leaves no
		// permissions at all.
		HashSet<GrantedAgentPermission> perms = new HashSet<GrantedAgentPermission>();
		if (fullControl.isChecked()) {
			perms.add(GrantedAgentPermission.FULL);
		}
		perm.setPermissions(perms);
		ListModelList model = (ListModelList) this.agentsGrid.getModel();
		// Writing the element back at its own index makes the model report a change so the row is
		// redrawn. If the permission is not in the model, indexOf gives -1 and set throws.
		model.set(model.indexOf(perm), perm);
	}

	/**
	 * On chec k$can edit agent.
	 *
	 * @param evt the evt
	 */
	public void onCheck$canEditAgent(Event evt) {
		setPermission(evt, GrantedAgentPermission.AGENT);
	}

	/**
	 * On chec k$can edit disk safe.
	 *
	 * @param evt the evt
	 */
	public void onCheck$canEditDiskSafe(Event evt) {
		setPermission(evt, GrantedAgentPermission.DISK_SAFE);
	}

	/**
	 * On chec k$can edit policy.
	 *
	 * @param evt the evt
	 */
	public void onCheck$canEditPolicy(Event evt) {
		setPermission(evt, GrantedAgentPermission.POLICY);
	}

	/**
	 * On chec k$can restore files.
	 *
	 * @param evt the evt
	 */
	public void onCheck$canRestoreFiles(Event evt) {
		setPermission(evt, GrantedAgentPermission.RESTORE);
	}
	
	/**
	 * On check$can browse.
	 *
	 * @param evt the evt
	 */
	public void onCheck$canBrowse(Event evt) {
		setPermission(evt, GrantedAgentPermission.BROWSE);
	}

	/**
	 * On chec k$can edit users.
	 *
	 * @param evt the evt
	 */
	public void onCheck$canEditUsers(Event evt) {
		setPermission(evt, GrantedAgentPermission.USERS);
	}
	
	/**
	 * Can view task history.
	 *
	 * @param evt the evt
	 */
	public void onCheck$canViewTaskHistory(Event evt) {
		setPermission(evt, GrantedAgentPermission.TASK_HISTORY);
	}
	
	/**
	 * Sets the permission.
	 *
	 * @param evt the evt
	 * @param permission the permission
	 */
	protected void setPermission(Event evt, GrantedAgentPermission permission) {
		Component c;
		if (evt instanceof ForwardEvent) {
			c = ((ForwardEvent) evt).getOrigin().getTarget();
		} else {
			c = evt.getTarget();
		}
		Checkbox checkbox = (Checkbox) c;
		GroupAgentPermission perm = (GroupAgentPermission) WebUtil.getRowBindingData(evt);
		// Any single permission change drops FULL first, so FULL and an individual permission set
		// here never coexist.
		perm.getPermissions().remove(GrantedAgentPermission.FULL);
		if (checkbox.isChecked()) {		
			perm.getPermissions().add(permission);
		} else {
			perm.getPermissions().remove(permission);
		}
		ListModelList model = (ListModelList) this.agentsGrid.getModel();
		model.set(model.indexOf(perm), perm);
	}
	
	/**
	 * On ok$volumes.
	 *
	 * @param evt the evt
	 */
	public void onOK$volumes(Event evt) {
		addVolume(evt);
	}
	
	/**
	 * On clic k$add volume button.
	 *
	 * @param evt the evt
	 */
	public void onClick$addVolumeButton(Event evt) {
		addVolume(evt);
	}
	
	/**
	 * Adds the volume.
	 *
	 * @param evt the evt
	 */
	protected void addVolume(Event evt) {
		if (this.volumes.getSelectedItem() == null) {
			return;
		}
		Volume volume = (Volume) this.volumes.getSelectedItem().getValue();
		ListModelList volumesModel = (ListModelList) this.volumesGrid.getModel();
		if (!volumesModel.contains(volume)) {
			volumesModel.add(volume);
		}
		this.volumesGrid.setVisible(true);
	}
	
	/**
	 * On clic k$remove volume button.
	 *
	 * @param evt the evt
	 */
	public void onClick$removeVolumeButton(Event evt) {
		Volume volume = (Volume) WebUtil.getRowBindingData(evt);
		ListModelList volumesModel = (ListModelList) this.volumesGrid.getModel();
		if (volumesModel.contains(volume)) {
			volumesModel.remove(volume);
		}
		if (volumesModel.isEmpty()) {
			this.volumesGrid.setVisible(false);
		}
	}
	
	/**
	 * Validate.
	 *
	 * @throws WrongValuesException the wrong values exception
	 */
	public void validate() throws WrongValuesException {
		// Reading each value runs its textbox constraint. Failures are collected so all bad fields
		// are reported together instead of stopping at the first.
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		try {
			this.name.getValue();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}
		try {
			this.description.getValue();
		} catch(WrongValueException ex) {
			exs.add(ex);
		}
		
		// Throws only when at least one field failed.
		if (!exs.isEmpty()) {
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}
}

/*
 * Backs a ZK window for entering a new agent: hostname, description and port boxes, plus two grids
 * of per-group and per-user permission rows. After afterCompose wires fields and onEvent$id
 * handlers to components by id, combobox picks add rows, row buttons remove them, and row
 * checkboxes edit each row's permission set in place. Callers read the result through the getters,
 * which take values straight from the boxes and from the grids' current models, after validate has
 * checked the three fields. Each grid is hidden while empty and shown once it has a row.
 */
package com.dalralin.backup.server.web.agent;

import com.dalralin.backup.server.om.entity.AgentPermission;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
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
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class CreateWindow extends Window implements AfterCompose {
	
	static final long serialVersionUID = 1L;

	protected Textbox hostname;
	protected Textbox description;
	
	protected Intbox portNumber;
	
	protected Groupbox groupsGroupbox;
	protected Combobox groups;
	protected Grid groupsGrid;
	/**
	 * The permission getters read groupsGrid's model rather than this field, so a model later set
	 * on the grid, as EditWindow does, is the one that counts.
	 */
	protected ListModelList groupsModel = new BindingListModelList(new ArrayList(), true);

	protected Groupbox usersGroupbox;
	protected Combobox users;
	protected Grid usersGrid;
	protected ListModelList usersModel = new BindingListModelList(new ArrayList(), true);
	
	public void afterCompose() {
		// wireVariables fills the fields from components whose ids match their names, and
		// addForwards hooks methods named onEvent$id to those components; every handler below
		// depends on both.
		Components.wireVariables(this, this);
		/* autoforward Components */
		Components.addForwards(this, this);
	}

	public String getHostname() {
		return hostname.getValue();
	}
	
	public String getDescription() {
		return description.getValue();
	}
	
	public Integer getPortNumber() {
		return portNumber.getValue();
	}
	
	public List<UserAgentPermission> getUserAgentPermissions() {
		// Returns the backing list of the grid's current model, not a copy, so the rows returned
		// are the rows shown.
		return ((ListModelList)usersGrid.getModel()).getInnerList();
	}
	
	public List<GroupAgentPermission> getGroupAgentPermissions() {
		return ((ListModelList)groupsGrid.getModel()).getInnerList();
	}
	
	public ListModelList getGroupsModel() {
		return groupsModel;
	}

	public void setGroupsModel(ListModelList groupsModel) {
		this.groupsModel = groupsModel;
	}

	public ListModelList getUsersModel() {
		return usersModel;
	}

	public void setUsersModel(ListModelList usersModel) {
		this.usersModel = usersModel;
	}

	public void onOK$groups(Event evt) {
		addGroup(evt);
	}
	
	public void onClick$addGroupButton(Event evt) {
		addGroup(evt);
	}
	
	protected void addGroup(Event evt) {
		// Does nothing when no entry is selected; the selected item's value must be a Group.
		if(groups.getSelectedItem() == null) return;
		
		Group group = (Group)groups.getSelectedItem().getValue();
		GroupAgentPermission perm = new GroupAgentPermission();
		perm.setGroup(group);
		
		ListModelList groupsModel = (ListModelList)groupsGrid.getModel();
		
		// contains compares a freshly built object with the existing rows, so whether picking the
		// same group twice is skipped depends on how GroupAgentPermission defines equality.
		if(!groupsModel.contains(perm)) {
			groupsModel.add(perm);
		}
		// The grid is shown after every add, even when the row already existed, which undoes the
		// hiding done when the last row was removed.
		groupsGrid.setVisible(true);
	}
	
	public void onClick$removeGroupButton(Event evt) {
		// The row's bound permission object identifies the entry to drop; hiding the grid once it
		// is empty mirrors the show in addGroup.
		GroupAgentPermission perm = (GroupAgentPermission) WebUtil.getRowBindingData(evt);
		ListModelList groupsModel = (ListModelList)groupsGrid.getModel();
		if(groupsModel.contains(perm)) {
			groupsModel.remove(perm);
		}
		if(groupsModel.isEmpty()) {
			groupsGrid.setVisible(false);
		}
	}
	
	
	public void onCheck$groupFullControl(Event evt) {
		Component target;
		// Checkboxes inside grid rows reach this handler as ForwardEvents, so the real checkbox is
		// the original event's target.
		if( evt instanceof ForwardEvent ) {
			target = ((ForwardEvent)evt).getOrigin().getTarget();
		} else {
			target = evt.getTarget();
		}
		Checkbox fullControl = (Checkbox)target;
		GroupAgentPermission perm = (GroupAgentPermission) WebUtil.getRowBindingData(evt);
		// Replaces the whole set instead of adding to it: checking turns {AGENT, BROWSE} into
		// {FULL}, and unchecking leaves the row with no permissions at all.
		HashSet<GrantedAgentPermission> perms = new HashSet<GrantedAgentPermission>();
		if(fullControl.isChecked()) {
			perms.add(GrantedAgentPermission.FULL);
		}
		perm.setPermissions(perms);
		ListModelList model = (ListModelList) groupsGrid.getModel();
		// Putting the row object back at its own index makes the model fire a change, so the grid
		// re-renders that row and its other checkboxes.
		model.set(model.indexOf(perm), perm);
	}
	
	
	public void onCheck$groupCanEditAgent(Event evt) {
		setPermission(evt, GrantedAgentPermission.AGENT, (ListModelList) groupsGrid.getModel());
	}
	
	public void onCheck$groupCanEditDiskSafe(Event evt) {
		setPermission(evt, GrantedAgentPermission.DISK_SAFE, (ListModelList) groupsGrid.getModel());
	}
	
	public void onCheck$groupCanEditPolicy(Event evt) {
		setPermission(evt, GrantedAgentPermission.POLICY, (ListModelList) groupsGrid.getModel());
	}
	
	public void onCheck$groupCanRestoreFiles(Event evt) {
		setPermission(evt, GrantedAgentPermission.RESTORE, (ListModelList) groupsGrid.getModel());
	}
	
	public void onCheck$groupCanBrowse(Event evt) {
		setPermission(evt, GrantedAgentPermission.BROWSE, (ListModelList) groupsGrid.getModel());
	}
	
	public void onCheck$groupCanEditUsers(Event evt) {
		setPermission(evt, GrantedAgentPermission.USERS, (ListModelList) groupsGrid.getModel());
	}
	
	public void onCheck$groupCanViewTaskHistory(Event evt) {
		setPermission(evt, GrantedAgentPermission.TASK_HISTORY, (ListModelList) groupsGrid.getModel());
	}
	
	public void onOK$users(Event evt) {
		addUser(evt);
	}
	
	public void onClick$addUserButton(Event evt) {
		addUser(evt);
	}
	
	protected void addUser(Event evt) {
		// Same steps as addGroup, for users; the selected item's value must be a User.
		if(users.getSelectedItem() == null) return;
		
		User user = (User)users.getSelectedItem().getValue();
		UserAgentPermission perm = new UserAgentPermission();
		perm.setUser(user);
		
		ListModelList usersModel = (ListModelList)usersGrid.getModel();
		if(!usersModel.contains(perm)) {
			usersModel.add(perm);
		}
		usersGrid.setVisible(true);
	}
	
	public void onClick$removeUserButton(Event evt) {
		UserAgentPermission perm = (UserAgentPermission) WebUtil.getRowBindingData(evt);
		ListModelList usersModel = (ListModelList)usersGrid.getModel();
		if(usersModel.contains(perm)) {
			usersModel.remove(perm);
		}
		if(usersModel.isEmpty()) {
			usersGrid.setVisible(false);
		}
	}
	
	public void onCheck$userFullControl(Event evt) {
		Component target;
		if( evt instanceof ForwardEvent ) {
			target = ((ForwardEvent)evt).getOrigin().getTarget();
		} else {
			target = evt.getTarget();
		}
		Checkbox fullControl = (Checkbox)target;
		UserAgentPermission perm = (UserAgentPermission) WebUtil.getRowBindingData(evt);
		HashSet<GrantedAgentPermission> perms = new HashSet<GrantedAgentPermission>();
		if(fullControl.isChecked()) {
			perms.add(GrantedAgentPermission.FULL);
		}
		perm.setPermissions(perms);
		ListModelList model = (ListModelList) usersGrid.getModel();
		model.set(model.indexOf(perm), perm);
	}
	
	public void onCheck$userCanEditAgent(Event evt) {
		setPermission(evt, GrantedAgentPermission.AGENT, (ListModelList)usersGrid.getModel());
	}
	
	public void onCheck$userCanEditDiskSafe(Event evt) {
		setPermission(evt, GrantedAgentPermission.DISK_SAFE, (ListModelList)usersGrid.getModel());
	}
	
	public void onCheck$userCanEditPolicy(Event evt) {
		setPermission(evt, GrantedAgentPermission.POLICY, (ListModelList)usersGrid.getModel());
	}
	
	public void onCheck$userCanRestoreFiles(Event evt) {
		setPermission(evt, GrantedAgentPermission.RESTORE, (ListModelList)usersGrid.getModel());
	}
	
	public void onCheck$userCanBrowse(Event evt) {
		setPermission(evt, GrantedAgentPermission.BROWSE, (ListModelList)usersGrid.getModel());
	}
	
	public void onCheck$userCanEditUsers(Event evt) {
		setPermission(evt, GrantedAgentPermission.USERS, (ListModelList)usersGrid.getModel());
	}
	
	public void onCheck$userCanViewTaskHistory(Event evt) {
		setPermission(evt, GrantedAgentPermission.TASK_HISTORY, (ListModelList)usersGrid.getModel());
	}
	
	/**
	 * Shared by every single-permission checkbox in both grids. Any change first drops FULL, so
	 * this path never leaves full control mixed with single flags: {FULL} plus checking BROWSE
	 * becomes {BROWSE}. Unlike the full-control handlers it edits the existing set in place, so
	 * the row's permission set must be modifiable.
	 */
	protected void setPermission(Event evt, GrantedAgentPermission permission, ListModelList model) {
		Component target;
		if( evt instanceof ForwardEvent ) {
			target = ((ForwardEvent)evt).getOrigin().getTarget();
		} else {
			target = evt.getTarget();
		}
		Checkbox checkbox  = (Checkbox) target;
		AgentPermission perm = (AgentPermission) WebUtil.getRowBindingData(evt);
		perm.getPermissions().remove(GrantedAgentPermission.FULL);
		
		if(checkbox.isChecked()) {
			perm.getPermissions().add(permission);
		} else {
			perm.getPermissions().remove(permission);
		}
		model.set(model.indexOf(perm), perm);
	}
	
	/**
	 * getValue reruns each box's constraint and throws WrongValueException on a bad value;
	 * collecting every failure before throwing WrongValuesException lets the page flag all bad
	 * fields at once, not only the first.
	 */
	public void validate() {
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		try {
			hostname.getValue();
		} catch(WrongValueException ex) {
			exs.add(ex);
		}
		try {
			description.getValue();
		} catch(WrongValueException ex) {
			exs.add(ex);
		}
		
		try {
			portNumber.getValue();
		} catch(WrongValueException ex) {
			exs.add(ex);
		}
		if(!exs.isEmpty()) {
			throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
		}
	}
}

/*
 * Reuses the creation form to edit an existing group. setGroup stores the group, which
 * NameConstraint and DescriptionConstraint read to leave it out of their uniqueness queries. It
 * copies the name and description into the text boxes and gives each grid a fresh model over a new
 * list of the group's users, agent permissions or volumes. The inherited add, remove and getter
 * methods work on each grid's current model, so edits change these lists.
 */
package com.dalralin.backup.server.web.group;

import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;

import java.util.ArrayList;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.BindingListModelList;

public class EditWindow extends CreateWindow implements AfterCompose {

	static final long serialVersionUID = 1L;
	protected Controller.SelectableGroup group;
	
	/* (non-Javadoc)
	 * @see org.zkoss.zk.ui.ext.AfterCompose#afterCompose()
	 */
	@Override
	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}
	
	/**
	 * Gets the group.
	 *
	 * @return the group
	 */
	public Controller.SelectableGroup getGroup() {
		return this.group;
	}
	
	/**
	 * Sets the group.
	 *
	 * @param group the new group
	 */
	public void setGroup(Controller.SelectableGroup group) {
		this.group = group;
		if (this.name != null) {
			this.name.setValue(group.getName());
		}
		if (this.description != null) {
			this.description.setValue(group.getDescription());
		}
		// The grids are used without null checks, so they must be wired first. A grid is shown
		// only when it has rows, and an empty group still gets an empty model so later adds work.
		if (!group.getUsers().isEmpty()) {
			this.usersGrid.setVisible(true);
			this.usersGrid.setModel(new BindingListModelList(new ArrayList<User>(group.getUsers()), true));
		} else {
			this.usersGrid.setVisible(false);
			this.usersGrid.setModel(new BindingListModelList(new ArrayList<User>(), true));
		}
		if (!group.getGroupAgentPermissions().isEmpty()) {
			this.agentsGrid.setVisible(true);
			this.agentsGrid.setModel(new BindingListModelList(new ArrayList<GroupAgentPermission>(group.getGroupAgentPermissions()), true));
		} else {
			this.agentsGrid.setVisible(false);
			this.agentsGrid.setModel(new BindingListModelList(new ArrayList<GroupAgentPermission>(), true));
		}
		if (!group.getVolumes().isEmpty()) {
			this.volumesGrid.setVisible(true);
			this.volumesGrid.setModel(new BindingListModelList(new ArrayList<Volume>(group.getVolumes()), true));
		} else {
			this.volumesGrid.setVisible(false);
			this.volumesGrid.setModel(new BindingListModelList(new ArrayList<Volume>(), true));
		}
	}
}

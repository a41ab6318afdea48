/*
 * Read-only detail view of one agent. setAgent binds the agent under the name "agent" to an
 * annotation data binder, which fills the window's bound components. Buttons in each permission
 * row open a nested group or user detail window for that row's entity, and the BaseDetailWindow
 * overrides fix the modal size.
 */
package com.dalralin.backup.server.web.agent;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.BaseDetailWindow;
import com.dalralin.backup.server.web.session.SessionUtil;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.AnnotateDataBinder;

public class DetailWindow extends BaseDetailWindow implements AfterCompose {
	
	static final long serialVersionUID = 1L;
	
	/**
	 * Evaluates to 375, and MODAL_WIDTH to 450; the size overrides return both unchanged.
	 */
	static final Integer MODAL_HEIGHT = 500-125;
	
	static final Integer MODAL_WIDTH = 650-200;
	
	protected Controller.SelectableAgent agent;
	
	protected AnnotateDataBinder binder;
	
	public void afterCompose() {
		Components.wireVariables(this, this);
		/* autoforward Components */
		Components.addForwards(this, this);
	}

	public void setAgent(Controller.SelectableAgent agent) {
		this.agent = agent;
		// The binder is made on first use and then reused, so a later setAgent call rebinds the
		// new agent and loadAll reloads every bound component from it.
		if( binder == null ) {
			binder = new AnnotateDataBinder(this);
		}
		binder.bindBean("agent", this.agent);
		binder.loadAll();
	}
	
	public void onClick$groupDetailButton(Event evt) {
		GroupAgentPermission perm = (GroupAgentPermission)WebUtil.getRowBindingData(evt);
		
		com.dalralin.backup.server.web.group.DetailWindow detailWindow = (com.dalralin.backup.server.web.group.DetailWindow)Executions.createComponents("/Group/detail.zul", null, null);
		detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
		// The group is fetched again by the id stored in the row's permission, not taken from the
		// row's group object, before being wrapped for the nested window.
		Group group = EntityManagerFacade.getReference(Group.class, perm.getGroup().getId());
		com.dalralin.backup.server.web.group.Controller.SelectableGroup sgrp = new com.dalralin.backup.server.web.group.Controller.SelectableGroup(group);
		detailWindow.setGroup(sgrp);
		detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.group-details-for", group.getName()));
		doHighlighted(detailWindow);
	}
	
	public void onClick$userDetailButton(Event evt) {
		UserAgentPermission perm = (UserAgentPermission)WebUtil.getRowBindingData(evt);
		
		com.dalralin.backup.server.web.user.DetailWindow detailWindow = (com.dalralin.backup.server.web.user.DetailWindow)Executions.createComponents("/User/detail.zul", null, null);
		detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
		// Same path as the group button: fetch the user by id, wrap it, title the window with the
		// username and show it.
		User user = EntityManagerFacade.getReference(User.class, perm.getUser().getId());
		com.dalralin.backup.server.web.user.Controller.SelectableUser susr = new com.dalralin.backup.server.web.user.Controller.SelectableUser(user);
		detailWindow.setUser(susr);
		detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.user-details-for", user.getUsername()));
		doHighlighted(detailWindow);
	}

	@Override
	protected Integer getModalHeight() {
		return MODAL_HEIGHT;
	}

	@Override
	protected Integer getModalWidth() {
		return MODAL_WIDTH;
	}
}

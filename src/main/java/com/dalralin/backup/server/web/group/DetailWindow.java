/*
 * Displays one group and opens nested detail popups for the agents, users and volumes in its rows.
 * setGroup binds the given group under the name "group" and reloads every binding. Each
 * detail-button handler follows the same steps: read the clicked row's bound object, create the
 * matching detail page, pass it the session's user settings, re-fetch the entity by id, wrap it,
 * set a localized title and show it with doHighlighted.
 */
package com.dalralin.backup.server.web.group;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.BaseDetailWindow;
import com.dalralin.backup.server.web.session.SessionUtil;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.AnnotateDataBinder;

/**
 * The Class DetailWindow.
 */
public class DetailWindow extends BaseDetailWindow implements AfterCompose {

	static final long serialVersionUID = 1L;
	
	/**
	 * Both are returned by getModalHeight and getModalWidth below. Since they share one value, the
	 * modal is as tall as it is wide.
	 */
	static final Integer MODAL_HEIGHT = 450;
	static final Integer MODAL_WIDTH = 450;
	
	/** The group. */
	protected Controller.SelectableGroup group;
	
	/** The binder. */
	protected AnnotateDataBinder binder;
	
	/* (non-Javadoc)
	 * @see org.zkoss.zk.ui.ext.AfterCompose#afterCompose()
	 */
	public void afterCompose() {
		// Wires child components to same-named fields and forwards their events to the
		// on<Event>$<id> handlers here, such as onClick$userDetailButton.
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
	 * @param selectedGroup the new group
	 */
	public void setGroup(Controller.SelectableGroup selectedGroup) {
		this.group = selectedGroup;
		// The binder is created once and reused, so a later setGroup call rebinds the new group on
		// the same binder instead of creating another.
		if (this.binder == null) {
			this.binder = new AnnotateDataBinder(this);
		}
		this.binder.bindBean("group", this.group);
		// loadAll pushes the newly bound group's values into the annotated components, so the
		// window shows the group just set.
		this.binder.loadAll();
	}
	
	
	/**
	 * On clic k$agent detail button.
	 *
	 * @param evt the evt
	 */
	public void onClick$agentDetailButton(Event evt) {
		// In the agents grid the row data is a GroupAgentPermission, not an Agent, so the agent's
		// id is reached through it.
		GroupAgentPermission perm = (GroupAgentPermission) WebUtil.getRowBindingData(evt);

		// A null parent and null arguments create the agent detail page on its own. Its root is
		// cast to the agent DetailWindow class, so that page's root must be that class.
		com.dalralin.backup.server.web.agent.DetailWindow detailWindow = (com.dalralin.backup.server.web.agent.DetailWindow) Executions
				.createComponents("/Agent/detail.zul", null,
						null);
		detailWindow.setUserSessionSettings(SessionUtil
					.getUserSessionSettings());


		// The agent is fetched again by id through the entity manager rather than passing the
		// row's agent object on, and its description fills the title.
		Agent agent = EntityManagerFacade.getReference(Agent.class, perm.getAgent().getId());
		com.dalralin.backup.server.web.agent.Controller.SelectableAgent selectableAgent = new com.dalralin.backup.server.web.agent.Controller.SelectableAgent(agent);
		detailWindow.setAgent(selectableAgent);
		detailWindow.setTitle(ELFunctions.getLabelWithParams(
				"Labels.UI.agent-details-for",
				agent.getDescription()));

		doHighlighted(detailWindow);
	}
	
	/**
	 * On clic k$user detail button.
	 *
	 * @param evt the evt
	 */
	public void onClick$userDetailButton(Event evt) {
		// Here the row data is the User itself. The create, settings, re-fetch, wrap, title and
		// show steps match the agent handler, and the username fills the title.
		User user = (User) WebUtil.getRowBindingData(evt);

		com.dalralin.backup.server.web.user.DetailWindow detailWindow = (com.dalralin.backup.server.web.user.DetailWindow) Executions
				.createComponents("/User/detail.zul", null,
						null);
		detailWindow.setUserSessionSettings(SessionUtil
					.getUserSessionSettings());


		user = EntityManagerFacade.getReference(User.class, user.getId());
		com.dalralin.backup.server.web.user.Controller.SelectableUser susr = new com.dalralin.backup.server.web.user.Controller.SelectableUser(user);
		detailWindow.setUser(susr);
		detailWindow.setTitle(ELFunctions.getLabelWithParams(
				"Labels.UI.user-details-for",
				user.getUsername()));

		doHighlighted(detailWindow);
	}
	
	/**
	 * On clic k$volume detail button.
	 *
	 * @param evt the evt
	 */
	public void onClick$volumeDetailButton(Event evt) {
		// The row data is the Volume itself, and its name fills the popup title.
		Volume volume = (Volume) WebUtil.getRowBindingData(evt);

		com.dalralin.backup.server.web.volume.DetailWindow detailWindow = (com.dalralin.backup.server.web.volume.DetailWindow) Executions
				.createComponents("/Volume/detail.zul", null,
						null);
		detailWindow.setUserSessionSettings(SessionUtil
					.getUserSessionSettings());


		volume = EntityManagerFacade.getReference(Volume.class, volume.getId());
		com.dalralin.backup.server.web.volume.Controller.SelectableVolume svol = new com.dalralin.backup.server.web.volume.Controller.SelectableVolume(volume);
		detailWindow.setVolume(svol);
		detailWindow.setTitle(ELFunctions.getLabelWithParams(
				"Labels.UI.volume-details-for",
				volume.getName()));

		doHighlighted(detailWindow);
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.web.component.BaseDetailWindow#getModalHeight()
	 */
	@Override
	protected Integer getModalHeight() {
		return MODAL_HEIGHT;
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.web.component.BaseDetailWindow#getModalWidth()
	 */
	@Override
	protected Integer getModalWidth() {
		return MODAL_WIDTH;
	}

}

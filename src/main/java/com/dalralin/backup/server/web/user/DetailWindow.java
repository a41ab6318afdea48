/*
 * Shows a user's details inside a panel. setUser binds the given SelectableUser under the name
 * "user" with a data binder and loads every binding. Three row buttons open the detail window of
 * an agent, a group or a volume as a highlighted popup. Each button first reloads its entity by id
 * through EntityManagerFacade.getReference and hands the new window the session settings, the
 * wrapped entity and a title.
 */
package com.dalralin.backup.server.web.user;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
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
 * The details of a user: its rights on agents, its groups and its volumes.
 */
public class DetailWindow extends BaseDetailWindow implements AfterCompose {

    static final long serialVersionUID = 1L;

    /**
     * Returned by getModalHeight and getModalWidth for the base class.
     */
    static final Integer MODAL_HEIGHT = 450;
    static final Integer MODAL_WIDTH = 450;

    /** The user. */
    protected Controller.SelectableUser user;

    /** The binder. */
    protected AnnotateDataBinder binder;

    public void afterCompose() {
        Components.wireVariables(this, this);
        // addForwards forwards events to the onClick$ methods named after component ids, which is
        // how the three buttons reach their handlers.
        Components.addForwards(this, this);
    }

    public Controller.SelectableUser getUser() {
        return this.user;
    }

    public void setUser(Controller.SelectableUser selectedUser) {
        this.user = selectedUser;
        // The binder is created on the first setUser and reused on later calls.
        if (this.binder == null) {
            this.binder = new AnnotateDataBinder(this);
        }
        this.binder.bindBean("user", this.user);
        // loadAll refreshes every bound component, so calling setUser again shows the new user.
        this.binder.loadAll();
    }

    public void onClick$agentDetailButton(Event evt) {
        // The agent rows are bound to UserAgentPermission objects, so the agent is taken from the
        // permission.
        UserAgentPermission perm = (UserAgentPermission) WebUtil.getRowBindingData(evt);
        com.dalralin.backup.server.web.agent.DetailWindow detailWindow = (com.dalralin.backup.server.web.agent.DetailWindow) Executions
                .createComponents("/Agent/detail.zul", null, null);
        detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
        // A reference by id stands for the agent instead of the row's copy.
        Agent agent = EntityManagerFacade.getReference(Agent.class, perm.getAgent().getId());
        detailWindow.setAgent(new com.dalralin.backup.server.web.agent.Controller.SelectableAgent(agent));
        detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.agent-details-for", agent.getDescription()));
        doHighlighted(detailWindow);
    }

    public void onClick$groupDetailButton(Event evt) {
        // The group rows are bound to Group objects directly.
        Group group = (Group) WebUtil.getRowBindingData(evt);
        com.dalralin.backup.server.web.group.DetailWindow detailWindow = (com.dalralin.backup.server.web.group.DetailWindow) Executions
                .createComponents(com.dalralin.backup.server.web.group.Controller.DETAIL_URL, null, null);
        detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
        // The row's group is replaced by a reference loaded by its id before it is wrapped.
        group = EntityManagerFacade.getReference(Group.class, group.getId());
        detailWindow.setGroup(new com.dalralin.backup.server.web.group.Controller.SelectableGroup(group));
        detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.group-details-for", group.getName()));
        doHighlighted(detailWindow);
    }

    public void onClick$volumeDetailButton(Event evt) {
        Volume volume = (Volume) WebUtil.getRowBindingData(evt);
        com.dalralin.backup.server.web.volume.DetailWindow detailWindow = (com.dalralin.backup.server.web.volume.DetailWindow) Executions
                .createComponents(com.dalralin.backup.server.web.volume.Controller.DETAIL_URL, null, null);
        detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
        // As with groups, the row's volume is replaced by a reference loaded by its id.
        volume = EntityManagerFacade.getReference(Volume.class, volume.getId());
        detailWindow.setVolume(new com.dalralin.backup.server.web.volume.Controller.SelectableVolume(volume));
        detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.volume-details-for", volume.getName()));
        doHighlighted(detailWindow);
    }

    @Override
    protected Integer getModalHeight() {
        // The same fixed 450 as the width.
        return MODAL_HEIGHT;
    }

    @Override
    protected Integer getModalWidth() {
        return MODAL_WIDTH;
    }
}

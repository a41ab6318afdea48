/*
 * Presents a policy in a modal window with two tabs, one for the policy's details and one for its
 * excludes, each filled from a ZUL page placed into its tab panel. setDPPInfo and setExcludes
 * store their data and then post an event. The event handlers forward the data only to a child
 * window that already exists, and a child created later reads the stored fields instead. The
 * policy tab's window is built in onCreate; the excludes window is built on the first selection of
 * its tab.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.web.component.BaseDetailWindow;

import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Path;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabs;

public class DetailWindow extends BaseDetailWindow implements AfterCompose {
    static final long serialVersionUID = 1L;
    /**
     * Returned through getModalHeight and getModalWidth, giving the base class a fixed 450 by 450
     * modal size.
     */
    final static Integer MODAL_HEIGHT = Integer.valueOf(450);
    final static Integer MODAL_WIDTH = Integer.valueOf(450);

    protected final static String POLICY_DETAIL_URL = "/Policy/policy-detail.zul";
    protected final static String EXCLUDES_LIST_URL = "/Policy/excludes-list.zul";

    protected DPPInfo dppInfo;
    protected FileBrowserSelectionModel excludesSelectionModel;
    protected List<FileExclusion> advancedExcludes;

    protected PolicyDetailWindow policyDetailWindow;
    protected ExcludesListWindow excludesListWindow;

    protected Tabbox detailTabbox;
    protected Tabs detailTabs;
    protected Tab policyTab;
    protected Tab excludesTab;
    protected Tabpanel policyTabPanel;
    protected Tabpanel excludesTabPanel;

    public DPPInfo getDPPInfo() {
        return dppInfo;
    }

    public void setDPPInfo(DPPInfo dppInfo) {
        this.dppInfo = dppInfo;
        // Posting queues onSetDPPInfo to run after the current handler rather than forwarding the
        // data right away.
        Events.postEvent("onSetDPPInfo", this, null);
    }

    public void setExcludes(FileBrowserSelectionModel selectionModel, List<FileExclusion> advancedExcludes) {
        this.excludesSelectionModel = selectionModel;
        this.advancedExcludes = advancedExcludes;
        Events.postEvent("onSetExcludes", this, null);
    }

    public void afterCompose() {
        Components.wireVariables(this, this);
        Components.addForwards(this, this);
    }

    /**
     * Builds the policy tab's content up front and selects its panel, so onSelect$policyTab only
     * creates the window if it is still missing.
     */
    public void onCreate() {
        policyDetailWindow = createPolicyDetailWindow();
        detailTabbox.setSelectedPanel(policyTabPanel);
    }

    protected PolicyDetailWindow createPolicyDetailWindow() {
        Tabpanel tabpanel = getTabPanelByID("policyTabPanel");
        return (PolicyDetailWindow)Executions.createComponents(POLICY_DETAIL_URL, tabpanel, null);
    }
    /**
     * When the child does not exist yet, the value simply stays in dppInfo.
     */
    public void onSetDPPInfo(Event evt) {
        if (policyDetailWindow != null) {
            policyDetailWindow.setDPPInfo(dppInfo);
        }
    }

    public void onSetExcludes(Event evt) {
        if (excludesListWindow != null) {
            excludesListWindow.setExcludes(excludesSelectionModel, advancedExcludes);
        }
    }

    /**
     * Resolves a panel by ID relative to this window's path. For example, path "/win" with
     * "excludesTabPanel" gives "/win/excludesTabPanel".
     */
    protected Tabpanel getTabPanelByID(String tabPanelID) {
        return (Tabpanel)Path.getComponent(Path.getPath(this) + "/" + tabPanelID);
    }

    public void onSelect$policyTab(Event evt) {
        if (policyDetailWindow == null) {
            Tabpanel tabpanel = getTabPanelByID("policyTabPanel");
            this.policyDetailWindow = ((PolicyDetailWindow)Executions.createComponents(POLICY_DETAIL_URL, tabpanel, null));
            policyDetailWindow.setDPPInfo(this.dppInfo);
        }
        Events.postEvent("onPolicyDetailActivated", policyDetailWindow, null);
    }

    /**
     * On first selection, creates the excludes window and gives it the stored excludes plus a flag
     * that is true when the agent's OS type is WINDOWS. This requires dppInfo and its agent to be
     * set before the tab is opened. Every selection then posts onExcludesListActivated to that
     * window.
     */
    public void onSelect$excludesTab(Event evt) {
        if (excludesListWindow == null) {
            Tabpanel tabpanel = getTabPanelByID("excludesTabPanel");
            excludesListWindow = ((ExcludesListWindow)Executions.createComponents(EXCLUDES_LIST_URL, tabpanel, null));
            this.excludesListWindow.setExcludes(this.excludesSelectionModel, this.advancedExcludes);
            this.excludesListWindow.setWindows(this.dppInfo.getAgent().getAgentOSType() == Agent.AgentOSType.WINDOWS);
        }
        Events.postEvent("onExcludesListActivated", excludesListWindow, null);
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

/*
 * Backs the task-history detail view for a data protection policy run, adding policy, exclude and
 * merged-recovery-point tabs to the generic detail window. setTaskExecutionContext must run first,
 * because it stores the agent, policy spec and stats that the tab handlers read. Each extra tab
 * loads its zul page only when the tab is first selected. The result is cached in a field, so
 * later selections reuse it. On a push update, the summary window is refreshed when the summary
 * tab is the selected one.
 */
package com.dalralin.backup.server.web.taskhistory.dpp;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.AgentTaskInstance;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyStats;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zul.Window;

public class DetailWindow extends com.dalralin.backup.server.web.taskhistory.DetailWindow implements Composer {
    static final long serialVersionUID = 1L;
    /**
     * Pages loaded into the tab panels. Each page's root component must be of the class that the
     * matching handler casts it to, or the cast throws a ClassCastException.
     */
    protected static final String SUMMARY_WINDOW_URL = "/TaskHistory/dpp/summary.zul";
    protected static final String FILE_AND_FOLDER_EXCLUDES_WINDOW_URL = "/TaskHistory/dpp/ff-excludes.zul";
    protected static final String IMPLICIT_EXCLUDES_WINDOW_URL = "/TaskHistory/dpp/implicit-excludes.zul";
    protected static final String POLICY_WINDOW_URL = "/TaskHistory/dpp/policy.zul";
    protected static final String MERGED_RP_WINDOW_URL = "/TaskHistory/dpp/merged-recovery-points.zul";

    /**
     * These tab IDs must match the component ids in the page, because the onSelect$<id> handler
     * names below are bound to components by those names.
     */
    public static final String FILE_AND_FOLDER_EXCLUDES_TAB_ID = "fileAndFolderExcludesTab";
    public static final String FILE_AND_FOLDER_EXCLUDES_TAB_PANEL_ID = "fileAndFolderExcludesTabPanel";

    public static final String IMPLICIT_EXCLUDES_TAB_ID = "implicitExcludesTab";
    public static final String IMPLICIT_EXCLUDES_TAB_PANEL_ID = "implicitExcludesTabPanel";

    public static final String MERGED_RP_TAB_ID = "mergedRecoveryPointsTab";
    public static final String MERGED_RP_TAB_PANEL_ID = "mergedRecoveryPointsTabPanel";

    protected Agent agent;

    public static final String POLICY_TAB_ID = "policyTab";
    public static final String POLICY_TAB_PANEL_ID = "policyTabPanel";
    public static final String POLICY_WINDOW_ID = "policyWindow";

    protected DataProtectionPolicySpec spec;
    protected DataProtectionPolicyStats stats;

    protected FileAndFolderExcludesWindow fileAndFolderExcludesWindow;

    protected ImplicitExcludesWindow implicitExcludesWindow;
    protected PolicyWindow policyWindow;
    protected Window mergedRecoveryPointsWindow;

    @Override
    public void doAfterCompose(final Component comp) throws Exception {
        // Binds fellow components to same-named fields, registers this object's on* methods as
        // listeners and sets up forwards. Together these make each onSelect$xxxTab method run when
        // the tab with that id is selected.
        Components.wireVariables(comp, this);
        Events.addEventListeners(comp, this);
        Components.addForwards(comp, this);
    }

    @Override
    public void setTaskExecutionContext(final TaskExecutionContext ctx) {
        super.setTaskExecutionContext(ctx);

        // Resolve the agent from the context data, the context itself, or the task instance
        this.agent = (Agent) ctx.getContextData("agentDetails");
        if (this.agent == null) {
            this.agent = ctx.getAgent();
            if (this.agent == null) {
                final TaskInstance taskInstance = ctx.getTaskInstance();
                // Only agent-based task instances carry an agent; in every other case agent stays
                // null.
                if (taskInstance != null && taskInstance instanceof AgentTaskInstance) {
                    this.agent = ((AgentTaskInstance) taskInstance).getAgent();
                }
            }
        }
        // The spec is dereferenced when the file and folder excludes tab opens, so it must be
        // present in the context data for that tab.
        this.spec = (DataProtectionPolicySpec) ctx.getContextData("dataProtectionPolicySpec");
        this.stats = (DataProtectionPolicyStats) ctx.getContextData("dataProtectionPolicyStats");
    }

    @Override
    public SummaryWindow createSummaryWindow() {
        // Creates summary.zul with the summary tab panel as its parent, so the new window appears
        // inside that panel; the null argument passes no extra arguments to the page.
        return (SummaryWindow) Executions.createComponents(SUMMARY_WINDOW_URL, getTabPanelByID(SUMMARY_TAB_PANEL_ID), null);
    }

    public void onSelect$policyTab(final Event evt) {
        // The first selection builds the page into its tab panel; later selections find the field
        // already set and do nothing.
        if (this.policyWindow == null) {
            this.policyWindow = (PolicyWindow) Executions.createComponents(POLICY_WINDOW_URL, getTabPanelByID(POLICY_TAB_PANEL_ID), null);
        }
    }

    public void onSelect$implicitExcludesTab(final Event evt) {
        if (this.implicitExcludesWindow == null) {
            this.implicitExcludesWindow = (ImplicitExcludesWindow) Executions.createComponents(IMPLICIT_EXCLUDES_WINDOW_URL,
                    getTabPanelByID(IMPLICIT_EXCLUDES_TAB_PANEL_ID), null);
        }
    }

    public void onSelect$fileAndFolderExcludesTab(final Event evt) {
        if (this.fileAndFolderExcludesWindow == null) {
            this.fileAndFolderExcludesWindow = (FileAndFolderExcludesWindow) Executions.createComponents(FILE_AND_FOLDER_EXCLUDES_WINDOW_URL,
                    getTabPanelByID(FILE_AND_FOLDER_EXCLUDES_TAB_PANEL_ID), null);

            // Windows agents get backslash separators in the listed patterns. The flag is set
            // before setExcludes because setExcludes rebuilds the list immediately and reads it.
            this.fileAndFolderExcludesWindow.setWindows(this.agent.getAgentOSType() == Agent.AgentOSType.WINDOWS);
            this.fileAndFolderExcludesWindow.setExcludes(this.spec.getFileAndFolderExcludes(), this.spec.getAdvancedExcludes());
        }
    }

    public void onSelect$mergedRecoveryPointsTab(final Event evt) {
        if (this.mergedRecoveryPointsWindow == null) {
            this.mergedRecoveryPointsWindow = (Window) Executions.createComponents(MERGED_RP_WINDOW_URL, getTabPanelByID(MERGED_RP_TAB_PANEL_ID), null);
        }
    }

    @Override
    protected void updatePushTabs(final TaskExecutionContext ctx, final String selectedDetailTabID, final UserSessionSettings settings) {
        super.updatePushTabs(ctx, selectedDetailTabID, settings);

        // The base tab handling runs first in every case; only a named selected tab can trigger
        // the extra refresh.
        if (selectedDetailTabID == null) {
            return;
        }
        if (SUMMARY_TAB_ID.equals(selectedDetailTabID)) {
            // The summary window may not exist yet, so a missing fellow yields null and is
            // skipped.
            final SummaryWindow window = WebUtil.getFellowIfAnySafe(this, SUMMARY_WINDOW_ID, SummaryWindow.class);
            if (window != null) {
                window.refresh();
            }
        }
    }

}

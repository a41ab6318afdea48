/*
 * Fills the vacuum task summary panel in the task history UI from a task execution context. On
 * creation it takes the context from the page attribute "ctx" and the user's session settings,
 * then calls refresh. Refresh fetches a fresh copy of the context through the task facade and
 * writes the state icon, times, run time, status, agent hostname and vacuum statistics into the
 * labels. It also shows or hides the compression level row and the progress box. The ZK composer
 * hooks are left as no-ops.
 */
package com.dalralin.backup.server.web.taskhistory.vacuum;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.VacuumStats;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.converter.EllapsedTimeConverter;
import com.dalralin.backup.server.web.converter.PercentageConverter;
import com.dalralin.backup.server.web.converter.RunningStatusStringConverter;
import com.dalralin.backup.server.web.converter.ShortDateConverter;
import com.dalralin.backup.server.web.converter.TaskStateConverter;
import com.dalralin.backup.server.web.converter.TaskStateImageURLConverter;
import com.dalralin.backup.server.web.converter.VacuumAverageThroughputConverter;
import com.dalralin.backup.server.web.converter.VacuumPagesVacuumedConverter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Progressmeter;
import org.zkoss.zul.Row;
import org.zkoss.zul.Space;
import org.zkoss.zul.Vbox;

public class SummaryWindow extends com.dalralin.backup.server.web.taskhistory.SummaryWindow {

    static final long serialVersionUID = 1L;

    /**
     * Public ID constant for the task status panel; this class does not read it.
     */
    public static final String TASK_STATUS_PANEL_ID = "taskStatusPanelID";

    /**
     * Widget fields the refresh method writes into; none are assigned in this class.
     */
    protected Image stateImage;
    protected Label alertsCount;
    protected Label scheduledTime;
    protected Label executionTime;
    protected Label completionTime;
    protected Label jobRunTime;
    protected Label agent;
    protected Label runningStatus;
    protected Label progressPercent;
    protected Hbox progressHbox;
    protected Vbox progressVbox;
    protected Label verboseRunningStatus;
    protected Progressmeter progressMeter;
    
    protected Label averageThroughput;
    protected Label totalBytesPages;
    protected Label diskSpaceBefore;
    protected Label diskSpaceAfter;
    
    /**
     * Row hidden by refresh when the context reports no compression.
     */
    protected Row compLevelRow;
    protected Space replicaProgressDivider;
    
    @Override
    public void afterCompose() {
        super.afterCompose();
    }

    public void doAfterCompose( Page page )
            throws Exception
    {
    }


    /**
     * Returning false means the composer does not swallow the exception.
     */
    public boolean doCatch( Throwable ex )
            throws Exception
    {
        return false;
    }


    public void doFinally()
            throws Exception
    {
    }

    public void onCreate( Event evt ) {

        // The context is handed over as a page attribute named "ctx".
        final TaskExecutionContext ctx = (TaskExecutionContext)this.getPage().getAttribute("ctx");

        if (ctx == null) {
            // Without a context, neither the context nor the session settings are set, and no
            // refresh runs.
            return;
        }

        // The context is swapped for an updated copy, and refresh fetches again from the copy it
        // holds.
        this.ctx = TaskFacade.getUpdatedTaskExecutionContext(ctx);
        this.userSessionSettings = SessionUtil.getUserSessionSettings();
        
        refresh();
    }

    @Override
    public void refresh() {
        // afterCompose runs at the start of every refresh, before any widget is written.
        this.afterCompose();
        // Refetching on each call is what lets a refresh from the detail window show current state
        // instead of the state captured at creation.
        this.ctx = TaskFacade.getUpdatedTaskExecutionContext(ctx);

        // figure the execution state
        this.stateImage.setSrc(TaskStateImageURLConverter.getImageURL(ctx.getState()));
        // The tooltip carries the localized state name, and the image carries the state icon.
        this.stateImage.setTooltiptext(TaskStateConverter.convert(ctx.getState(), this.userSessionSettings.getSelectedLocale()));

        this.alertsCount.setValue(ctx.getTaskAlertCollectionSize().toString());

        this.scheduledTime.setValue(ShortDateConverter.convertDate(ctx.getScheduledTime(),
                this.userSessionSettings.getSelectedLocale()));

        this.executionTime.setValue(ShortDateConverter.convertDate(ctx.getExecutionTime(),
                this.userSessionSettings.getSelectedLocale()));

        this.completionTime.setValue(ShortDateConverter.convertDate(ctx.getCompletionTime(),
                this.userSessionSettings.getSelectedLocale()));

        // Run time is shown as an elapsed-time string, which does not depend on the locale.
        this.jobRunTime.setValue(EllapsedTimeConverter.getElapsedTimeString(ctx.getJobRunTime()));

        this.runningStatus.setValue(RunningStatusStringConverter.getRunningStatusString(ctx,
                this.userSessionSettings.getSelectedLocale()));

        CompressionType compType = (CompressionType) ctx.getContextData("compressionType");
        
        // Only NONE hides the row; any other value, null included, shows it.
        if (compType == CompressionType.NONE) {
            this.compLevelRow.setVisible(false);
        } else {
            this.compLevelRow.setVisible(true);
        }
        
        
        // The hostname is written only when the multiple-agents feature is on and the page defines
        // the agent label.
        if (FeatureUtil.hasMultipleAgents() && (this.agent != null)) {

            Agent taskAgent = ctx.getAgent();

            // When the context has no agent, the label keeps whatever value it already had.
            if (ctx.getAgent() != null) this.agent.setValue(taskAgent.getHostname());
        }
        
        VacuumStats stats = (VacuumStats) ctx.getContextData("vacuumStats");
        Locale locale = this.userSessionSettings.getSelectedLocale();
        
        // Without vacuum stats, the four statistics labels and the progress box stay as they were.
        if (stats != null) {
            this.totalBytesPages.setValue(VacuumPagesVacuumedConverter.getString(stats, locale));
            this.averageThroughput.setValue(VacuumAverageThroughputConverter.getString(stats, locale));
            this.diskSpaceBefore.setValue(ByteSizeFormatter.getFriendlyString(stats.getBytesBeforeVacuum(),
                    locale));
            this.diskSpaceAfter.setValue(ByteSizeFormatter.getFriendlyString(stats.getBytesAfterVacuum(),
                    locale));
            
            // When progress is not available, the whole progress box is hidden instead of showing
            // a stale value.
            if (stats.isProgressAvailable()) {
                this.progressHbox.setVisible(true);
                this.progressMeter.setValue(stats.getProgress());
                // The multiplication turns a fraction into a percentage, so 0.42 is passed to the
                // converter as 42.0.
                this.progressPercent.setValue(PercentageConverter.getString(stats.getProgressPercent() * 100.0));
            } else {
                this.progressHbox.setVisible(false);
            }
        }
    }
}

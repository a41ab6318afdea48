/*
 * Shows the summary of one file restore task run. When the window is created it takes the task
 * execution context from the page's "ctx" attribute and loads the user's session settings. refresh
 * then fetches an updated context and fills the bound labels, rows and progress meter, formatting
 * dates, sizes, counts and throughput for the session's selected locale. Disk safe, restore spec
 * and restore statistics come from the context's data map. The whole statistics block is skipped
 * when no statistics are stored.
 */
package com.dalralin.backup.server.web.taskhistory.filerestore;

import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreStats;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.converter.EllapsedTimeConverter;
import com.dalralin.backup.server.web.converter.EllapsedTimeConverterMillis;
import com.dalralin.backup.server.web.converter.PercentageConverter;
import com.dalralin.backup.server.web.converter.ShortDateConverter;
import com.dalralin.backup.server.web.converter.TaskStateConverter;
import com.dalralin.backup.server.web.converter.TaskStateImageURLConverter;
import com.dalralin.backup.server.web.converter.VerboseRunningStatusStringConverter;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import java.text.NumberFormat;
import java.util.Map;

import mazz.i18n.Msg;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Progressmeter;
import org.zkoss.zul.Row;

public class SummaryWindow extends
		com.dalralin.backup.server.web.taskhistory.SummaryWindow {
	static final long serialVersionUID = 1L;
	/**
	 * The component fields below are filled by wireVariables from child components whose IDs match
	 * the field names; a field with no matching component is left unset.
	 */
	protected Image taskStateImage;
	protected Label alertsCount;
	protected Label scheduledTime;
	protected Label executionTime;
	protected Label completionTime;
	protected Label elapsedTime;
	protected Label runningStatus;
	protected Label diskSafe;
	protected Label recoveryPointID;
	protected Label agent;
	protected Caption statusCaption;
	protected Label estimatedRestoreSize;
	protected Label estimatedObjectCount;
	protected Label bytesRestored;
	protected Label objectsRestored;
	protected Label objectsFailed;
	/**
	 * Rows whose visibility refresh switches on or off depending on which estimates the statistics
	 * hold.
	 */
	protected Row estimatedRestoreSizeRow;
	protected Row estimatedObjectCountRow;
	protected Label verboseRunningStatus;
	protected Label progressPercent;
	protected Progressmeter restoreProgressMeter;
	protected Label currentThroughput;
	protected Label averageThroughput;
	protected Label minThroughput;
	protected Label maxThroughput;
	protected Label sizeEstimate;
	protected Label transfer;

	/**
	 * currentThroughputRow is shown only while the task is running; sizeEstimateRow is hidden when
	 * there is no estimated size unless the spec asks for a size estimate.
	 */
	protected Row currentThroughputRow;
	protected Row sizeEstimateRow;

	/**
	 * Set by onCreate and replaced with the updated context on each refresh.
	 */
	protected TaskExecutionContext ctx;
	/**
	 * Must be set before refresh runs, because refresh reads the selected locale from it
	 * throughout.
	 */
	protected UserSessionSettings userSessionSettings;
	private static final String PROGRESS_BAR_LABEL_FORMAT = "( %s / %s )";

	@Override
	public void afterCompose() {
		// The parent's composition runs first, then this window's component fields and event
		// forwards are bound.
		super.afterCompose();
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	public void doAfterCompose(Page page) throws Exception {
	}

	/**
	 * Returns false, so the exception is not treated as handled by this window.
	 */
	public boolean doCatch(Throwable ex) throws Exception {
		return false;
	}

	public void doFinally() throws Exception {

	}

	@Override
	public void doInit(Page page, Map args) throws Exception {

	}

	@Override
	public void refresh() {
		// Rewiring at the start means refresh does not depend on afterCompose having bound the
		// fields first.
		org.zkoss.zk.ui.Components.wireVariables(this, this);
		org.zkoss.zk.ui.Components.addForwards(this, this);
		// Fetches the latest state of the same task run, so repeated refreshes show current
		// progress.
		ctx = TaskFacade.getUpdatedTaskExecutionContext(ctx);

		// Locale-aware formatter for counts, e.g. 12345 becomes 12,345 in an English locale and
		// 12.345 in a German one.
		final NumberFormat numberFormat = NumberFormat
				.getInstance(userSessionSettings.getSelectedLocale());

		taskStateImage
				.setSrc(TaskStateImageURLConverter.getImageURL(ctx.getState()));
		taskStateImage.setTooltiptext(TaskStateConverter.convert(
				ctx.getState(), userSessionSettings.getSelectedLocale()));

		alertsCount
				.setValue(ctx.getTaskAlertCollectionSize().toString());
		scheduledTime.setValue(ShortDateConverter.convertDate(
				ctx.getScheduledTime(), userSessionSettings.getSelectedLocale()));
		executionTime.setValue(ShortDateConverter.convertDate(
				ctx.getExecutionTime(), userSessionSettings.getSelectedLocale()));
		completionTime
				.setValue(ShortDateConverter.convertDate(ctx.getCompletionTime(),
						userSessionSettings.getSelectedLocale()));

		elapsedTime.setValue(EllapsedTimeConverter.getElapsedTimeString(ctx
				.getJobRunTime()));

		// The agent hostname is written only in multi-agent setups, only if the page has an agent
		// label, and only when the context has an agent; otherwise the label keeps its previous
		// value.
		if (FeatureUtil.hasMultipleAgents()) {
			if(agent!=null){
				Agent taskAgent = ctx.getAgent();
				if (ctx.getAgent() != null) {
					agent.setValue(taskAgent.getHostname());
				}
			}

		}

		// Disk safe, restore spec and statistics are read from the context's data map under fixed
		// keys and cast to their expected types.
		DiskSafePointer pointer = (DiskSafePointer) ctx
				.getContextData("diskSafeDetails");
		diskSafe.setValue(pointer.getDescription());

		FileRestoreSpec spec = (FileRestoreSpec) ctx
				.getContextData("fileRestoreSpec");
		recoveryPointID.setValue(Long.toString(spec.getRecoveryPointID()));

		FileRestoreStats stats = (FileRestoreStats) ctx
				.getContextData("fileRestoreStats");

		statusCaption.setImage(TaskStateImageURLConverter.getImageURL(ctx
				.getState()));
		if (stats != null) {
			// A missing size estimate hides both the estimated-size row and the estimate-time row.
			if (stats.getEstimatedRestoreSize() != null) {
				estimatedRestoreSizeRow.setVisible(true);
				estimatedRestoreSize.setValue(ByteSizeFormatter
						.getFriendlyString(stats.getEstimatedRestoreSize(),
								userSessionSettings.getSelectedLocale()));
			} else {
				estimatedRestoreSizeRow.setVisible(false);
				sizeEstimateRow.setVisible(false);
			}

			// This check comes after the block above, so a requested size estimate shows the
			// estimate-time row again even when no estimated size exists yet.
			if (spec.isEstimateRestoreSize()) {
				sizeEstimateRow.setVisible(true);
				sizeEstimate.setValue(EllapsedTimeConverterMillis
						.getFriendlyString(stats
								.getTimeElapsedForEstimateMillis(ctx)));
			}

			if (stats.getEstimatedObjectCount() != null) {
				estimatedObjectCountRow.setVisible(true);
				estimatedObjectCount.setValue(numberFormat.format(stats
						.getEstimatedObjectCount()));
			} else {
				estimatedObjectCountRow.setVisible(false);
			}

			// restore progress
			if (stats.canEstimateBytesProgress()) {
				// Gives the percentage of bytes restored against the estimate. For example, 250 MB
				// of 1000 MB gives 25.0. The meter takes the truncated int value, so 25.9 shows as
				// 25, while the label gets the full double.
				final Double progress = (new Double(stats.getTotalBytes()) / stats
						.getEstimatedRestoreSize().doubleValue()) * 100.0;
				restoreProgressMeter.setValue(progress.intValue());
				restoreProgressMeter.setVisible(true);
				progressPercent
						.setValue(PercentageConverter.getString(progress));
			} else {
				restoreProgressMeter.setVisible(false);
			}

			// While the task runs, current throughput and a verbose status are shown; once it
			// stops, the current-throughput row is hidden.
			if (ctx.isRunning()) {
				currentThroughput.setValue(ByteSizeFormatter
						.getFriendlyPerSecondString(
								Long.valueOf(stats.getLastPeriodBytesPerSecond()), userSessionSettings.getSelectedLocale()));
				currentThroughputRow.setVisible(true);
				verboseRunningStatus
						.setValue(VerboseRunningStatusStringConverter.getString(
								ctx, userSessionSettings.getSelectedLocale()));
			} else {
				currentThroughputRow.setVisible(false);
				// color restored green if succesful
				if ((stats.getEstimatedObjectCount() != null) && stats.getEstimatedObjectCount()
						.equals(stats.getTotalSuccessfulObjectCount())) {
					// Green when every estimated object was restored, e.g. an estimate of 40 with
					// 40 successful, or, with no estimate, when no object failed; otherwise the
					// style class is left as it was.
					objectsRestored.setSclass("r1-bold-green");
				} else if ((stats.getEstimatedObjectCount() == null) && (stats
						.getTotalFailedObjectCount().longValue() == 0L)) {
					objectsRestored.setSclass("r1-bold-green");
				}
			}

			bytesRestored.setValue(ByteSizeFormatter.getFriendlyString(
					Long.valueOf(stats.getTotalBytes()), userSessionSettings.getSelectedLocale()));
			objectsRestored.setValue(numberFormat.format(stats
					.getTotalSuccessfulObjectCount()));
			objectsFailed
					.setValue(numberFormat.format(stats
							.getTotalFailedObjectCount()));

			// The red style is only ever added here and never removed, so once set it stays
			// through later refreshes of this window.
			if (stats.getTotalFailedObjectCount() > 0L) {
				objectsFailed.setSclass("r1-bold-red");
			}

			// Min, max and average throughput and the transfer time are shown whether or not the
			// task is still running.
			minThroughput.setValue(ByteSizeFormatter
					.getFriendlyPerSecondString(Long.valueOf(stats.getMinBytesPerSecond()),
							userSessionSettings.getSelectedLocale()));
			maxThroughput.setValue(ByteSizeFormatter
					.getFriendlyPerSecondString(Long.valueOf(stats.getMaxBytesPerSecond()),
							userSessionSettings.getSelectedLocale()));
			averageThroughput
					.setValue(ByteSizeFormatter.getFriendlyPerSecondString(Long.valueOf(stats
							.getTotalBytesPerSecond()), userSessionSettings.getSelectedLocale()));
			transfer.setValue(EllapsedTimeConverterMillis
					.getFriendlyString(stats.getTimeElapsedForTransferMillis(ctx)));
		}

		// The running status is built from the context's message key and parameters in the
		// selected locale; this runs even when no statistics exist.
		final Msg runningStatusMsg = Msg.createMsg(userSessionSettings.getSelectedLocale(), ctx
				.getRunningStatusKey(), ctx.getRunningStatusParameters()
				.toArray(new Object[0]));
		runningStatus.setValue(runningStatusMsg.toString());
	}

	public void onCreate(Event evt) {
		// The context is handed over as the page attribute "ctx"; without it the window stays
		// empty and refresh is never called.
		TaskExecutionContext ctx = (TaskExecutionContext) getPage()
				.getAttribute("ctx");
		if (ctx == null) {
			return;
		}

		this.ctx = ctx;
		// Session settings are loaded before refresh, which needs the selected locale.
		userSessionSettings = SessionUtil.getUserSessionSettings();
		refresh();
	}
}

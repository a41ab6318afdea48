/*
 * Renders the summary of one data protection policy task run: task-level state, times, alert
 * count, agent and recovery point, then one button per device and a detail panel for the chosen
 * device. onCreate takes the context from the page attribute "ctx", refreshes it through
 * TaskFacade, loads the user's session settings and calls refresh. refresh redraws the task fields
 * and, when the policy stats list devices, runs refreshDeviceButtons (which may pick the selected
 * device) before updateSelectedDeviceInfo. updateSelectedDeviceInfo picks the stage panel and then
 * fills the performance and filesystem boxes. The inherited ctx and userSessionSettings fields and
 * selectedDeviceID are shared by all these methods, so the settings must be loaded before refresh
 * runs.
 */
package com.dalralin.backup.server.web.taskhistory.dpp;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceState;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.task.DataProtectionPolicyStats;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.ImageLabel;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.converter.ContentTypeAndIDConverter;
import com.dalralin.backup.server.web.converter.DPPAverageThroughputConverter;
import com.dalralin.backup.server.web.converter.DPPBlockScanRateConverter;
import com.dalralin.backup.server.web.converter.DPPBlockTransferTimeRemainingConverter;
import com.dalralin.backup.server.web.converter.DPPBlocksProcessedBlocksRemainingConverter;
import com.dalralin.backup.server.web.converter.DPPCompressionRatioConverter;
import com.dalralin.backup.server.web.converter.DPPCurrentThroughputConverter;
import com.dalralin.backup.server.web.converter.DPPDeltasReceivedConverter;
import com.dalralin.backup.server.web.converter.DPPDeltasReceivedOutOfConverter;
import com.dalralin.backup.server.web.converter.DPPMaxThroughputConverter;
import com.dalralin.backup.server.web.converter.DPPMinThroughputConverter;
import com.dalralin.backup.server.web.converter.DPPProgressPercentConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsButtonLabelConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsDetailImageURLConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsExcludeStageConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsExcludeStageImageURLConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsSnapshotStageConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsSnapshotStageImageURLConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsStateImageURLConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsStateLabelConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsTransferImageURLConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsTransferStageConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsTransferStageLabelConverter;
import com.dalralin.backup.server.web.converter.EllapsedTimeConverter;
import com.dalralin.backup.server.web.converter.EllapsedTimeConverterMillis;
import com.dalralin.backup.server.web.converter.FileSystemAllocatedBlocksConverter;
import com.dalralin.backup.server.web.converter.FileSystemFreeBlocksConverter;
import com.dalralin.backup.server.web.converter.FileSystemNumberOfBlocksConverter;
import com.dalralin.backup.server.web.converter.MountPointsListConverter;
import com.dalralin.backup.server.web.converter.PercentageConverter;
import com.dalralin.backup.server.web.converter.RecoveryPointTypeConverter;
import com.dalralin.backup.server.web.converter.RecoveryPointTypeImageURLConverter;
import com.dalralin.backup.server.web.converter.RunningStatusStringConverter;
import com.dalralin.backup.server.web.converter.ShortDateConverter;
import com.dalralin.backup.server.web.converter.TaskStateConverter;
import com.dalralin.backup.server.web.converter.TaskStateImageURLConverter;
import com.dalralin.backup.server.web.converter.VerboseRunningStatusStringConverter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Panel;
import org.zkoss.zul.Progressmeter;
import org.zkoss.zul.Row;
import org.zkoss.zul.Space;
import org.zkoss.zul.Vbox;

/**
 * Extends the generic task-history summary window and reads and replaces its ctx and
 * userSessionSettings fields; each update method formats values with the user's selected locale.
 */
public class SummaryWindow extends com.dalralin.backup.server.web.taskhistory.SummaryWindow {
	static final long serialVersionUID = 1L;
	public static final String SELECTED_DEVICE_PANEL_ID = "selectedDevicePanelID";
	public static final String TASK_STATUS_PANEL_ID = "taskStatusPanelID";
	public static final String DEVICES_GROUPBOX_ID = "devicesGroupBoxID";

	/**
	 * The component fields below are read but never assigned in this class, so they must be set
	 * before refresh or any update method runs; of them, refresh null-checks only agent.
	 */
	protected Image stateImage;
	protected Label alertsCount;
	protected Label scheduledTime;
	protected Label executionTime;
	protected Label completionTime;
	protected Label jobRunTime;
	protected Label createdOnTimestamp;
	protected Label agent;
	protected Label recoveryPointID;

	protected Label runningStatus;

	protected Groupbox devicesGroupbox;
	protected Hbox deviceButtonHbox;
	/**
	 * Unique ID of the device whose details fill the lower panel. It stays null until
	 * refreshDeviceButtons picks one or a device button is clicked, and while it is null the three
	 * device update methods return at once.
	 */
	protected String selectedDeviceID;

	protected Panel selectedDevicePanel;
	protected Caption groupboxCaption;
	protected ImageLabel deviceRunTime;

	protected ImageLabel snapshotStageImage;
	protected ImageLabel excludesStageImage;
	protected ImageLabel transferStageImage;

	protected Image mainStageIndicatorImage;
	protected Panel deviceStageProgressPanel;
	protected Label progressPercent;
	protected Panel progressPanel;
	protected Hbox progressHbox;
	protected Vbox progressImageVbox;
	protected Vbox progressVbox;
	protected Label verboseRunningStatus;
	protected Progressmeter progressMeter;

	protected Hbox replicaHbox;
	protected Image replicaTypeImage;
	protected Label transferTimeElapsed;
	protected Label transferTimeRemaining;
	protected Label transferDeltasReceived;
	protected Vbox blocksScannedVbox;
	protected Label blocksScanned;

	protected Vbox snapshotVbox;
	protected Label deviceSnapshotTimeElapsed;

	protected Vbox excludesVbox;
	protected Label deviceExcludesTimeElapsed;

	protected Hbox statsHbox;
	protected Groupbox performanceGroupbox;
	protected Row currentThroughputRow;
	protected Label currentThroughput;
	protected Label averageThroughput;
	protected Label totalBytes;
	protected Label maxThroughput;
	protected Label minThroughput;
	protected Row blockScanRateRow;
	protected Label blockScanRate;
	protected Row compressionRatioRow;
	protected Label compressionRatio;
	protected Label snapshotTimeElapsed;
	protected Label excludesTimeElapsed;

	protected Groupbox filesystemPropertiesGroupbox;
	protected Label mountPoints;
	protected Label diskUsage;
	protected Label freeBlocks;
	protected Label allocatedBlocks;
	protected Label numberOfBlocks;
	protected Label blockSize;
	protected Label contentType;
	protected Label devicePath;

	/**
	 * Spacers that are shown and hidden together with the replica, progress and stats sections
	 * they separate.
	 */
	protected Space statusReplicaDivider;
	protected Space replicaProgressDivider;
	protected Space progressStatsDivider;

	/**
	 * Used after this component is constructed by the ZK engine.
	 */
	@Override
	public void afterCompose() {
		// Does nothing beyond the parent's afterCompose; refresh calls this too, on every redraw.
		super.afterCompose();
	}

	/**
	 * Used after this component and all of its children are constructed by the
	 * ZK engine.
	 */
	public void doAfterCompose(final Page page) throws Exception {
	}

	/**
	 * Returns false, so this method claims no thrown exception as handled.
	 */
	public boolean doCatch(final Throwable ex) throws Exception {
		return false;
	}

	public void doFinally() throws Exception {
	}

	/**
	 * Called when the window is created.
	 */
	public void onCreate(final Event evt) {
		// The page attribute "ctx" carries the task execution context to show; without it the
		// window is left unpopulated and refresh is never called.
		TaskExecutionContext ctx = (TaskExecutionContext) getPage()
				.getAttribute("ctx");

		if (ctx == null) {
			return;
		}

		// Replaces the page's context with the one TaskFacade returns, and later methods read only
		// this field.
		this.ctx = TaskFacade.getUpdatedTaskExecutionContext(ctx);

		// Load the user's settings from the session
		this.userSessionSettings = SessionUtil.getUserSessionSettings();
		// Must follow the settings load, because refresh and every update it triggers read the
		// selected locale from userSessionSettings.
		this.refresh();
	}

	public String getSelectedDeviceID() {
		return selectedDeviceID;
	}

	public void setSelectedDeviceID(String selectedDeviceID) {
		this.selectedDeviceID = selectedDeviceID;
	}

	/**
	 * An event receiver for device buttons.
	 * 
	 * @param forwardEvent
	 */
	public void onDeviceButton(final ForwardEvent forwardEvent) {
		// getOrigin returns the click event that the button forwarded here through addForward, and
		// its target is the clicked component; anything that is not a Button is ignored.
		Component component = forwardEvent.getOrigin().getTarget();
		if (component == null || !(component instanceof Button)) {
			return;
		}
		Button button = (Button) component;

		// The "deviceID" attribute was set on the button when refreshDeviceButtons created it.
		this.selectedDeviceID = (String) button.getAttribute("deviceID");
		// Redraws only the device panel from the context loaded by the last refresh; the context
		// itself is not fetched again here.
		updateSelectedDeviceInfo();
	}

	// Updates the selected device information frame
	protected void updateSelectedDeviceInfo() {
		// With no context or no device chosen yet, the device panel is left unchanged.
		if (ctx == null || selectedDeviceID == null) {
			return;
		}

		// devStat comes back null when the selected ID has no entry in the policy stats.
		DataProtectionPolicyStats stats = (DataProtectionPolicyStats) ctx
				.getContextData("dataProtectionPolicyStats");

		DataProtectionPolicyDeviceStats devStat = stats
				.getStatsForDevice(selectedDeviceID);
		// Without details, every device section is hidden first, including the snapshot, excludes
		// and progress boxes. The stage and progress checks below can show some of them again, so
		// these visibility settings are only defaults.
		if (devStat != null && devStat.isHasDetails()) {
			this.statusReplicaDivider.setVisible(true);
			this.replicaHbox.setVisible(true);
			this.replicaProgressDivider.setVisible(true);
			this.statsHbox.setVisible(true);
		} else {
			this.statusReplicaDivider.setVisible(false);
			this.replicaHbox.setVisible(false);
			this.snapshotVbox.setVisible(false);
			this.excludesVbox.setVisible(false);
			this.replicaProgressDivider.setVisible(false);
			this.progressHbox.setVisible(false);
			this.progressStatsDivider.setVisible(false);
			this.statsHbox.setVisible(false);
		}

		// A missing device leaves the panel with only the sections just hidden, and the
		// performance and filesystem boxes keep their last values.
		if (devStat == null) {
			return;
		}

		Locale locale = userSessionSettings.getSelectedLocale();
		// An error state stops the snapshot and excludes views from being picked below, so a
		// failed device can only show the replica view, and only when it has details.
		boolean isErrorState = devStat.getState() == DataProtectionPolicyDeviceState.ERROR;

		// Update the state
		this.groupboxCaption.setImage(DeviceStatsDetailImageURLConverter
				.getImageURL(devStat));
		// Tooltip gives the device state label, while the caption text uses the same label as the
		// device button.
		this.groupboxCaption.setTooltiptext(DeviceStatsStateLabelConverter
				.getLabel(devStat, locale));
		this.groupboxCaption.setLabel(DeviceStatsButtonLabelConverter.getLabel(
				devStat, locale));

		// Update the time elapsed for the device
		this.deviceRunTime.setValue(EllapsedTimeConverterMillis
				.getFriendlyString(devStat.getTimeElapsedForDeviceMilis(ctx)));

		// Update stage images
		this.snapshotStageImage
				.setSrc(DeviceStatsSnapshotStageImageURLConverter
						.getImageURL(devStat));
		this.snapshotStageImage.setTooltiptext(DeviceStatsSnapshotStageConverter
						.getLabel(locale, devStat));

		this.excludesStageImage
				.setSrc(DeviceStatsExcludeStageImageURLConverter
						.getImageURL(devStat));
		this.excludesStageImage.setTooltiptext(DeviceStatsExcludeStageConverter
				.getLabel(locale, devStat));

		this.transferStageImage.setSrc(DeviceStatsTransferImageURLConverter
				.getImageURL(devStat));
		this.transferStageImage.setTooltiptext(DeviceStatsTransferStageConverter
				.getLabel(locale, devStat));
		this.transferStageImage.setValue(DeviceStatsTransferStageLabelConverter
				.getLabel(devStat, locale));

		// Update the stage overall progress meter
		if (devStat.isProgressAvailable()) {
			this.progressHbox.setVisible(true);
			this.progressStatsDivider.setVisible(true);

			this.progressMeter.setValue(devStat.getProgress());

			this.mainStageIndicatorImage.setSrc(DeviceStatsDetailImageURLConverter
							.getImageURL(devStat));
			this.mainStageIndicatorImage.setTooltiptext(DeviceStatsStateLabelConverter
							.getLabel(devStat, locale));
			// Percent text and the verbose running status sit beside the meter; the status is
			// built from the whole task context, not from the device.
			this.progressPercent.setValue(DPPProgressPercentConverter
					.getString(devStat, locale));
			this.verboseRunningStatus
					.setValue(VerboseRunningStatusStringConverter.getString(
							ctx, locale));
		} else {
			this.progressHbox.setVisible(false);
			this.progressStatsDivider.setVisible(false);
		}

		// Update the stage specific info
		if (devStat.isHasStartedSnapshot() && !devStat.isHasFinishedSnapshot()
				&& !isErrorState) {
			// In snapshot stage
			updateSnapshotInfo(devStat);
		} else if (devStat.isHasStartedExcludes()
				&& !devStat.isHasFinishedExcludes() && !isErrorState) {
			// In excludes stage
			updateExcludesInfo(devStat);
		} else if (devStat.isHasDetails()) {
			// In replica stage
			updateReplicaInfo(devStat);
		}

		// Update info for the performance box
		refreshDevicePerformanceStats();

		// Update filesystem properties info box
		refreshFilesystemProperties();
	}

	// Updates the replica stage of a device
	protected void updateReplicaInfo(DataProtectionPolicyDeviceStats devStat) {
		// Only one of the three stage boxes is visible at a time; this method shows the replica
		// one.
		this.snapshotVbox.setVisible(false);
		this.excludesVbox.setVisible(false);
		this.replicaHbox.setVisible(true);
		Locale locale = userSessionSettings.getSelectedLocale();

		// Update the backup type image
		this.replicaTypeImage.setSrc(RecoveryPointTypeImageURLConverter
				.getImageURL(devStat.getBackupType()));
		// The backup type drives both the icon and its localized tooltip.
		this.replicaTypeImage.setTooltiptext(RecoveryPointTypeConverter
				.getString(devStat.getBackupType(), locale));

		// Update the backup time elapsed
		this.transferTimeElapsed.setValue(EllapsedTimeConverterMillis
				.getFriendlyString(devStat.getTotalTimeMilis()));

		// Update the backup time remaining
		this.transferTimeRemaining
				.setValue(DPPBlockTransferTimeRemainingConverter.getString(
						devStat, locale));

		// Checksum backups show received deltas and a blocks-processed counter. Other types show
		// deltas in "out of" form, and the blocks-scanned box is hidden because it has no value to
		// show for them.
		if (devStat.getBackupType() == RecoveryPointMembership.BackupType.CHECKSUM) {
			// Update the Checksum backup deltas
			this.transferDeltasReceived.setValue(DPPDeltasReceivedConverter
					.getString(devStat, locale));

			this.blocksScannedVbox.setVisible(true);
			this.blocksScanned
					.setValue(DPPBlocksProcessedBlocksRemainingConverter
							.getString(devStat, locale));
		} else {
			this.transferDeltasReceived
					.setValue(DPPDeltasReceivedOutOfConverter.getString(
							devStat, locale));

			this.blocksScannedVbox.setVisible(false);
		}
	}

	// Updates the snapshot stage of a device
	protected void updateSnapshotInfo(DataProtectionPolicyDeviceStats devStat) {
		// Snapshot view: shows only the snapshot box and its elapsed time, measured against the
		// current context.
		this.snapshotVbox.setVisible(true);
		this.excludesVbox.setVisible(false);
		this.replicaHbox.setVisible(false);

		this.deviceSnapshotTimeElapsed.setValue(EllapsedTimeConverterMillis
				.getFriendlyString(devStat.getTimeElapsedForSnapshotMilis(ctx)));
	}

	// Updates the excludes stage of a device
	protected void updateExcludesInfo(DataProtectionPolicyDeviceStats devStat) {
		// Excludes view: shows only the excludes box and its elapsed time.
		this.snapshotVbox.setVisible(false);
		this.excludesVbox.setVisible(true);
		this.replicaHbox.setVisible(false);

		this.deviceExcludesTimeElapsed
				.setValue(EllapsedTimeConverterMillis.getFriendlyString(devStat
						.getTimeElapsedForExcludesMilis(ctx)));
	}

	@Override
	public void refresh() {
		// Calls afterCompose on every redraw; here that only runs the parent's afterCompose.
		afterCompose();

		// Fetches the context again each time, so every field below reflects the state TaskFacade
		// returns now.
		ctx = TaskFacade.getUpdatedTaskExecutionContext(ctx);

		// Update values to show
		this.stateImage.setSrc(TaskStateImageURLConverter.getImageURL(ctx
				.getState()));
		this.stateImage.setTooltiptext(TaskStateConverter.convert(
				ctx.getState(), this.userSessionSettings.getSelectedLocale()));

		Integer totalTaskAlerts = ctx.getTaskAlertCollectionSize();
		// Shows the size of the task's alert collection as plain digits, without locale
		// formatting.
		this.alertsCount.setValue(totalTaskAlerts.toString());
		this.scheduledTime.setValue(ShortDateConverter.convertDate(
				ctx.getScheduledTime(),
				this.userSessionSettings.getSelectedLocale()));
		this.executionTime.setValue(ShortDateConverter.convertDate(
				ctx.getExecutionTime(),
				this.userSessionSettings.getSelectedLocale()));
		this.completionTime.setValue(ShortDateConverter.convertDate(
				ctx.getCompletionTime(),
				this.userSessionSettings.getSelectedLocale()));
		this.jobRunTime.setValue(EllapsedTimeConverter
				.getElapsedTimeString(ctx.getJobRunTime()));
		this.runningStatus.setValue(RunningStatusStringConverter
				.getRunningStatusString(ctx,
						this.userSessionSettings.getSelectedLocale()));
		// The agent hostname is shown only when multiple agents are enabled and an agent label
		// exists; a context without an agent keeps the label's earlier value.
		if (FeatureUtil.hasMultipleAgents() && agent!=null) {
			Agent taskAgent = this.ctx.getAgent();
			if (ctx.getAgent() != null) {
				this.agent.setValue(taskAgent.getHostname());
			}
		}

		// When the context carries no policy stats, the recovery point and device sections keep
		// whatever they showed before.
		DataProtectionPolicyStats stats = (DataProtectionPolicyStats) ctx
				.getContextData("dataProtectionPolicyStats");
		if (stats != null) {
			// Update Recovery Point ID
			if(stats.getRecoveryPointID() != null){
				// A missing recovery point ID or timestamp blanks its label instead of keeping an
				// old value.
				this.recoveryPointID.setValue(stats.getRecoveryPointID().toString());
			} else {
				this.recoveryPointID.setValue("");
			}

			// Update Recovery Point Created on timestamp
			if(stats.getCreatedOnTimestamp() != null){
				this.createdOnTimestamp.setValue(ShortDateConverter.convertDate(
						stats.getCreatedOnTimestamp(),
						this.userSessionSettings.getSelectedLocale()));
			} else {
				this.createdOnTimestamp.setValue("");
			}

			// The device sections are shown only when at least one device has stats.
			if (!stats.getDeviceStatsCollection().isEmpty()) {
				this.devicesGroupbox.setVisible(true);
				this.selectedDevicePanel.setVisible(true);

				// Buttons must be refreshed first, because that step may choose selectedDeviceID,
				// which updateSelectedDeviceInfo needs.
				refreshDeviceButtons();

				// Update selected device info
				updateSelectedDeviceInfo();				
			} else {
				// No devices are present
				this.devicesGroupbox.setVisible(false);
				this.selectedDevicePanel.setVisible(false);
			}		
		}
	}

	protected void refreshDeviceButtons() {
		DataProtectionPolicyStats stats = (DataProtectionPolicyStats) ctx
				.getContextData("dataProtectionPolicyStats");
		Locale locale = userSessionSettings.getSelectedLocale();

		// Repeats the emptiness check from refresh so the method can also be called on its own;
		// stats itself must be non-null here.
		if (stats.getDeviceStatsCollection().isEmpty()) {
			// No devices have been queued yet
			this.devicesGroupbox.setVisible(false);
			return;
		} else {
			// Devices listed
			this.devicesGroupbox.setVisible(true);
		}

		// First device in collection order that has a unique ID, whether its button is new or
		// already exists; used as the fallback selection.
		String firstDeviceIDInList = null;

		// Create map of what devices have already had buttons generated
		Map<String, Boolean> foundMap = new HashMap<String, Boolean>();
		// Starts every known device ID at false; existing buttons flip theirs to true so that only
		// the remaining devices get new buttons.
		for (String deviceID : stats.getDeviceStats().keySet()) {
			foundMap.put(deviceID, false);
		}

		// Update the buttons that have already been created
		List<Component> buttons = WebUtil.getChildrenByClass(devicesGroupbox,
				Button.class);
		// Existing buttons are relabelled in place, with their images and tooltips updated to the
		// latest device state, instead of being rebuilt.
		for (Component child : buttons) {
			Button button = (Button) child;
			String deviceID = (String) button.getAttribute("deviceID");

			DataProtectionPolicyDeviceStats devStat = stats
					.getStatsForDevice(deviceID);

			// Update device button state and image
			button.setLabel(DeviceStatsButtonLabelConverter.getLabel(devStat,
					locale));
			button.setImage(DeviceStatsStateImageURLConverter
					.getStateImageURL(devStat));
			button.setTooltiptext(DeviceStatsStateLabelConverter.getLabel(
					devStat, locale));

			// Mark device as already having had a button. No button for later.
			foundMap.put(deviceID, true);

			// Check if selected device should be updated to the first running
			// device in the list
			if (devStat.isRunning() && selectedDeviceID == null) {
				this.selectedDeviceID = devStat.getDevice().getUniqueID();
			}
		}

		// Create buttons for devices that are not already in list
		for (DataProtectionPolicyDeviceStats devStat : stats
				.getDeviceStatsCollection()) {
			if (devStat.getDevice() != null
					&& devStat.getDevice().getUniqueID() != null) {
				String deviceID = devStat.getDevice().getUniqueID();
				// A device still marked false has no button yet. The new button forwards clicks to
				// onDeviceButton and stores the deviceID attribute that handler reads.
				if (foundMap.get(deviceID) == false) {
					Button button = new Button();
					button.setLabel(DeviceStatsButtonLabelConverter.getLabel(
							devStat, locale));
					button.setImage(DeviceStatsStateImageURLConverter
							.getStateImageURL(devStat));
					button.setTooltiptext(DeviceStatsStateLabelConverter
							.getLabel(devStat, locale));
					button.setOrient("vertical");
					button.setStyle("font-size: smaller");
					button.setWidth("125px");
					button.addForward("onClick", this, "onDeviceButton");
					button.setAttribute("deviceID",
							deviceID);
					// Attaching to deviceButtonHbox adds the button to the window, after any
					// existing buttons there.
					button.setParent(this.deviceButtonHbox);
				}
				if (firstDeviceIDInList == null) {
					firstDeviceIDInList = devStat.getDevice().getUniqueID();
				}
			}
		}

		// Check to see if selected device should be updated
		if (selectedDeviceID == null) {
			selectedDeviceID = firstDeviceIDInList;
		}

		return;
	}

	// updates the device performance panel for a selected device
	protected void refreshDevicePerformanceStats() {
		// Same guards as updateSelectedDeviceInfo: no context, no selection, or no stats for the
		// device leaves the box unchanged.
		if (ctx == null || selectedDeviceID == null) {
			return;
		}

		DataProtectionPolicyStats stats = (DataProtectionPolicyStats) ctx
				.getContextData("dataProtectionPolicyStats");

		DataProtectionPolicyDeviceStats devStat = stats
				.getStatsForDevice(selectedDeviceID);
		if (devStat == null) {
			return;
		}
		Locale locale = userSessionSettings.getSelectedLocale();

		this.totalBytes
				.setValue(ByteSizeFormatter.getFriendlyString(devStat
						.getTotalBytes(), locale));

		// Current throughput
		if (ctx.isRunning()) {
			this.currentThroughputRow.setVisible(true);
			this.currentThroughput.setValue(DPPCurrentThroughputConverter
					.getString(devStat, locale));
		} else {
			this.currentThroughputRow.setVisible(false);
		}

		// Average throughput
		this.averageThroughput.setValue(DPPAverageThroughputConverter
				.getString(devStat, locale));

		// Max throughput
		this.maxThroughput.setValue(DPPMaxThroughputConverter.getString(
				devStat, locale));

		// Min throughput
		this.minThroughput.setValue(DPPMinThroughputConverter.getString(
				devStat, locale));

		// Block scan rate
		if (devStat.getBackupType() == RecoveryPointMembership.BackupType.CHECKSUM) {
			this.blockScanRateRow.setVisible(true);
			this.blockScanRate.setValue(DPPBlockScanRateConverter.getString(
					devStat, locale));
		} else {
			this.blockScanRateRow.setVisible(false);
		}

		// Compression ratio
		CompressionType compType = (CompressionType) ctx
				.getContextData("compressionType");
		if (compType == CompressionType.NONE) {
			this.compressionRatioRow.setVisible(false);
		} else {
			this.compressionRatioRow.setVisible(true);
			this.compressionRatio.setValue(DPPCompressionRatioConverter
					.getString(devStat, locale));
		}

		// Snapshot and excludes time elapsed
		this.snapshotTimeElapsed
				.setValue(EllapsedTimeConverterMillis.getFriendlyString(devStat
						.getTimeElapsedForSnapshotMilis(ctx)));
		this.excludesTimeElapsed
				.setValue(EllapsedTimeConverterMillis.getFriendlyString(devStat
						.getTimeElapsedForExcludesMilis(ctx)));
	}

	// updates the filesystem properties for a selected device
	protected void refreshFilesystemProperties() {
		if (ctx == null || selectedDeviceID == null) {
			return;
		}

		DataProtectionPolicyStats stats = (DataProtectionPolicyStats) ctx
				.getContextData("dataProtectionPolicyStats");

		DataProtectionPolicyDeviceStats devStat = stats
				.getStatsForDevice(selectedDeviceID);
		if (devStat == null) {
			return;
		}
		Locale locale = userSessionSettings.getSelectedLocale();

		// A device with no recorded filesystem properties returns here and leaves the filesystem
		// labels with their earlier values, which may belong to a device shown before.
		FileSystemProperties fsProps = devStat.getDevice()
				.getLastFileSystemProperties();
		if (fsProps == null) {
			return;
		}

		this.mountPoints.setValue(MountPointsListConverter.getString(fsProps
				.getMountPointsList()));

		// Disk usage is multiplied by 100 before formatting, so a stored value of 0.42 is passed
		// on as 42.0.
		this.diskUsage.setValue(PercentageConverter.getString(fsProps
				.getDiskUsage() * 100.0));

		this.freeBlocks.setValue(FileSystemFreeBlocksConverter.getString(
				fsProps, locale));

		this.allocatedBlocks.setValue(FileSystemAllocatedBlocksConverter
				.getString(fsProps, locale));

		this.numberOfBlocks.setValue(FileSystemNumberOfBlocksConverter
				.getString(fsProps, locale));

		// Block size goes through the same byte-size formatter as the device's total bytes.
		this.blockSize.setValue(ByteSizeFormatter.getFriendlyString(fsProps
				.getBlockSize(), locale));

		this.contentType.setValue(ContentTypeAndIDConverter.getString(devStat
				.getDevice(), locale));

		this.devicePath.setValue(devStat.getDevice().getLastDevicePath());
		// The device path is set as both the label text and its tooltip.
		this.devicePath.setTooltiptext(devStat.getDevice().getLastDevicePath());
	}
}

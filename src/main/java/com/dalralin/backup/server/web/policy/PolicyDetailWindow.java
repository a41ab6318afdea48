/*
 * Read-only detail view of one protection policy. setDPPInfo fills the labels at once, so
 * afterCompose must already have bound the label and row fields. Values are formatted through UI
 * converters, and rows for next run time, advanced options and compression are shown or hidden
 * from the data. Disk-safe details are fetched separately through DiskSafeFacade, with a second
 * call tried when the first fails. Errors are logged and shown in a message box.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.converter.CompressionLevelConverter;
import com.dalralin.backup.server.web.converter.CompressionTypeConverter;
import com.dalralin.backup.server.web.converter.FrequencyTypeConverter;
import com.dalralin.backup.server.web.converter.LongDateConverter;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Window;

public class PolicyDetailWindow extends Window implements AfterCompose {
	static final Logger logger = LoggerFactory
			.getLogger(PolicyDetailWindow.class);

	static final long serialVersionUID = 1L;
	protected DPPInfo dppInfo;
	protected Label policyName;
	protected Label policyDescription;
	protected Label policyFrequencyType;
	protected Label diskSafeDescription;
	protected Label diskSafeLocation;
	protected Label diskSafeCompressionType;
	protected Label diskSafeCompressionLevel;
	private Label agentHostname;
	private Label agentDescription;
	protected Label lastEditedOn;
	protected Label lastExecutionTime;
	protected Label nextExecutionTime;
	protected Row diskSafeCompressionTypeRow;
	protected Row diskSafeCompressionLevelRow;
	protected Row nextExecutionTimeRow;
	protected Label recoveryPointLimit;
	protected Groupbox advancedOptionsGroupbox;
	protected Row fullBlockScanRow;
	protected Row excludeVSSWritersRow;
	protected Row excludeKnownDiskSafesRow;

	public DPPInfo getDPPInfo() {
		return dppInfo;
	}

	/**
	 * Call only after afterCompose, because the fill step below uses the wired fields.
	 */
	public void setDPPInfo(DPPInfo dppInfo) {
		this.dppInfo = dppInfo;

		doSetDPPInfoValues();
	}

	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	protected void doSetDPPInfoValues() {
		this.policyName.setValue(this.dppInfo.getName());
		this.policyDescription.setValue(this.dppInfo.getDescription());

		this.recoveryPointLimit.setValue(this.dppInfo.getRecoveryPointLimit()
				.toString());
		// Agent labels are set only when multiple agents are supported and the policy has an
		// agent; otherwise they keep whatever they showed before.
		if (FeatureUtil.hasMultipleAgents()) {
			if (this.dppInfo.getAgent() != null) {
				this.agentHostname.setValue(this.dppInfo.getAgent()
						.getHostname());
				this.agentDescription.setValue(this.dppInfo.getAgent()
						.getDescription());
			}

		}

		this.policyFrequencyType.setValue(new FrequencyTypeConverter()
				.coerceToUi(this.dppInfo.getFrequencyType(),
						this.policyFrequencyType).toString());

		LongDateConverter dateConv = new LongDateConverter();

		this.lastEditedOn.setValue(dateConv.coerceToUi(
				this.dppInfo.getLastEditedOn(), this.lastEditedOn).toString());

		this.lastExecutionTime.setValue(dateConv.coerceToUi(
				this.dppInfo.getLastExecutionTime(), this.lastExecutionTime)
				.toString());

		// A policy of frequency NOW has no next run to show, so its row is hidden rather than
		// filled.
		if (this.dppInfo.getFrequencyType() != FrequencyType.NOW) {
			this.nextExecutionTime.setValue(dateConv.coerceToUi(
					this.dppInfo.getNextExecutionTime(), this.nextExecutionTime)
					.toString());

			this.nextExecutionTimeRow.setVisible(true);
		} else {
			this.nextExecutionTimeRow.setVisible(false);
		}
		// The advanced group appears if either flag is set, and each row inside follows its own
		// flag. For example, forceMD5 true with skipAllVSSWriters false shows the group with only
		// the full block scan row.
		if ((this.dppInfo.getForceMD5()) || (this.dppInfo.getSkipAllVSSWriters())) {
			this.fullBlockScanRow.setVisible(this.dppInfo.getForceMD5());

			this.excludeVSSWritersRow.setVisible(this.dppInfo
					.getSkipAllVSSWriters());
			this.advancedOptionsGroupbox.setVisible(true);
		} else {
			this.advancedOptionsGroupbox.setVisible(false);
		}

		DiskSafeData dsd = null;
		try {
			// If this load fails, the error is shown and a second call passes false as an extra
			// argument. If that also fails, the disk-safe labels are left unchanged.
			dsd = DiskSafeFacade.getDiskSafeData(this.dppInfo.getPointer());
		} catch (DiskSafeException e) {
			showErrorBox(e, "Errors.UI.could-not-load-disk-safe",
					this.dppInfo.getPointer().getDescription());

			try {
				dsd = DiskSafeFacade.getDiskSafeData(this.dppInfo.getPointer(),
						false);
			} catch (DiskSafeException e1) {
				return; // the error is shown: nothing to show of the disk safe
			}
		}

		this.diskSafeDescription.setValue(dsd.getDescription());
		this.diskSafeLocation.setValue(dsd.getLocation());

		// Both type and level must be non-null for either row to appear; with type NONE the type
		// row shows but the level row stays hidden.
		if ((dsd.getCompressionType() != null)
				&& (dsd.getCompressionLevel() != null)) {
			this.diskSafeCompressionType.setValue(new CompressionTypeConverter()
					.coerceToUi(dsd.getCompressionType(),
							this.diskSafeCompressionType).toString());

			this.diskSafeCompressionTypeRow.setVisible(true);

			if (dsd.getCompressionType() != CompressionType.NONE) {
				this.diskSafeCompressionLevel
						.setValue(new CompressionLevelConverter().coerceToUi(
								dsd.getCompressionLevel(),
								this.diskSafeCompressionLevel).toString());

				this.diskSafeCompressionLevelRow.setVisible(true);
			} else {
				this.diskSafeCompressionLevelRow.setVisible(false);
			}
		} else {
			this.diskSafeCompressionTypeRow.setVisible(false);
			this.diskSafeCompressionLevelRow.setVisible(false);
		}
	}

	/**
	 * Clears the busy indicator so it does not stay up under the dialog. The error is logged with
	 * or without the exception, and the plain or parameterised message lookup is chosen by whether
	 * params were passed.
	 */
	protected void showErrorBox(Throwable ex, String msgKey, Object... params) {
		Clients.showBusy(null, false);
		if (ex != null)
			logger.error(ex, msgKey, params);
		else
			logger.error(msgKey, params);
		String msg;
		if (params.length == 0)
			msg = ELFunctions.getMessage(msgKey);
		else {
			msg = ELFunctions.getMessageWithParams(msgKey, params);
		}
		// In this ZK API Messagebox.show can throw InterruptedException while waiting on the modal
		// dialog; the dialog's result is not used.
		try {
			Messagebox.show(msg, ELFunctions.getLabel("Labels.UI.error"), Messagebox.OK,
					Messagebox.ERROR);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}

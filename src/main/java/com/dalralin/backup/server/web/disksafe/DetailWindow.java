/*
 * Shows the read-only details of one disk safe cache entry in a modal window and opens related
 * detail windows from it. After composition wires the page's components to fields,
 * setDiskSafeCacheEntry binds the entry as the "data" bean for annotated bindings and then fills
 * the labels, either with formatted values or with an offline label. The three button handlers
 * open agent, volume and load-error windows, each reading the same cacheEntry field, so they
 * depend on setDiskSafeCacheEntry having been called first.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.component.BaseDetailWindow;
import com.dalralin.backup.server.web.component.ErrorMessageWindow;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.converter.CompressionLevelConverter;
import com.dalralin.backup.server.web.converter.DiskSafeDeltasConverter;
import com.dalralin.backup.server.web.converter.DiskSafeFreePagesConverter;
import com.dalralin.backup.server.web.converter.DiskSafePagesConverter;
import com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.util.LocalizedException;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Row;

public class DetailWindow extends BaseDetailWindow implements AfterCompose {

	static final long serialVersionUID = 1L;
	/**
	 * Height and width handed to the base class through getModalHeight and getModalWidth to size
	 * the modal window.
	 */
	static final Integer MODAL_HEIGHT = 600;
	static final Integer MODAL_WIDTH = 450;

	/**
	 * Set only by setDiskSafeCacheEntry; every click handler dereferences it without a null check.
	 */
	private SelectableDiskSafeCacheEntry cacheEntry;

	/**
	 * Labels and the row are assigned by name from the page in afterCompose and stay null until
	 * then.
	 */
	private Label size;
	private Label totalPageBytes;
	private Label totalEmptyPageBytes;
	private Label totalBlockBytes;
	private Label deviceCount;
	private Label recoveryPointCount;
	private Label compressionType;
	private Label compressionLevel;
	private Row compLevelRow;
	/**
	 * Created lazily on the first setDiskSafeCacheEntry call and reused afterwards.
	 */
	protected AnnotateDataBinder binder;

	public void afterCompose() {
		// wireVariables fills the fields from child components with matching ids, and addForwards
		// connects the onClick$name methods to those components; this must run before
		// setDiskSafeCacheEntry, which writes to the wired labels.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

	}

	public SelectableDiskSafeCacheEntry getDiskSafeCacheEntry() {
		return cacheEntry;
	}

	public void setDiskSafeCacheEntry(SelectableDiskSafeCacheEntry cacheEntry) {
		this.cacheEntry = cacheEntry;

		// Reusing one binder means a second entry is bound to the same binder instead of a new
		// binder being created for each call.
		if (binder == null)
			binder = new AnnotateDataBinder(this);
		// The page's annotated expressions read the entry as "data"; loadAll then pushes those
		// values into the components, even when the entry is null.
		binder.bindBean("data", this.cacheEntry);

		binder.loadAll();
		// With a null entry the binder is still loaded, but the labels set below keep their
		// previous text.
		if (cacheEntry != null) {
			// Real values are shown only when the entry is open, loaded and has no load exception;
			// any other case falls through to the offline branch.
			if (cacheEntry.getOpen() && cacheEntry.getLoaded() && !cacheEntry.hasLoadException()) {
				size.setValue(ByteSizeFormatter.getFriendlyString(cacheEntry.getSize()));
				deviceCount.setValue(cacheEntry.getDeviceCount().toString());
				recoveryPointCount.setValue(cacheEntry.getRecoveryPointCount().toString());
				compressionType.setValue(cacheEntry.getCompressionType().toString());
				// The level only means something when compression is on, so its row is hidden for
				// NONE.
				if (cacheEntry.getCompressionType() != CompressionType.NONE) {
					compressionLevel.setValue(CompressionLevelConverter.getString(cacheEntry.getCompressionLevel()));
					compLevelRow.setVisible(true);
				} else {
					compLevelRow.setVisible(false);
				}
				// When size stats are missing, the three byte labels are left as they were.
				if (cacheEntry.getDiskSafeData().getDiskSafeSizeStats() != null) {
					totalPageBytes.setValue(DiskSafePagesConverter.getString(cacheEntry.getDiskSafeData().getDiskSafeSizeStats(),
																				 userSessionSettings.getSelectedLocale()));
					totalEmptyPageBytes.setValue(DiskSafeFreePagesConverter.getString(cacheEntry.getDiskSafeData()
																							   .getDiskSafeSizeStats(),
																					  userSessionSettings.getSelectedLocale()));
					totalBlockBytes.setValue(DiskSafeDeltasConverter.getString(cacheEntry.getDiskSafeData().getDiskSafeSizeStats(),
																			   userSessionSettings.getSelectedLocale()));
				}
			} else {
				// Every value label gets the same localized offline text and the level row is
				// hidden.
				size.setValue(ELFunctions.getLabel("Labels.UI.offline"));
				deviceCount.setValue(ELFunctions.getLabel("Labels.UI.offline"));
				recoveryPointCount.setValue(ELFunctions.getLabel("Labels.UI.offline"));
				compressionType.setValue(ELFunctions.getLabel("Labels.UI.offline"));
				compressionLevel.setValue(ELFunctions.getLabel("Labels.UI.offline"));
				totalPageBytes.setValue(ELFunctions.getLabel("Labels.UI.offline"));
				totalEmptyPageBytes.setValue(ELFunctions.getLabel("Labels.UI.offline"));
				totalBlockBytes.setValue(ELFunctions.getLabel("Labels.UI.offline"));
				compLevelRow.setVisible(false);
			}
		}
	}

	@Override
	protected Integer getModalHeight() {
		return MODAL_HEIGHT;
	}

	@Override
	protected Integer getModalWidth() {
		return MODAL_WIDTH;
	}

	/**
	 * Builds the agent detail window from /Agent/detail.zul with no parent or arguments and shows
	 * it through the inherited doHighlighted.
	 */
	public void onClick$viewAgentButton(Event evt) {
		// Open agent details window
		com.dalralin.backup.server.web.agent.DetailWindow detailWindow = (com.dalralin.backup.server.web.agent.DetailWindow) Executions.createComponents("/Agent/detail.zul",
																																																										null,
																																																										null);
		detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
		// The agent is looked up again by id, so the window shows the entity manager's copy rather
		// than the cached agent object.
		Agent agent = EntityManagerFacade.find(Agent.class, cacheEntry.getAgent().getId());
		detailWindow.setAgent(new com.dalralin.backup.server.web.agent.Controller.SelectableAgent(agent));
		// The agent's description is the single parameter of the localized title.
		detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.agent-details-for",
																																																			agent.getDescription()));
		doHighlighted(detailWindow);
	}

	public void onClick$viewVolumeButton(Event evt) {
		// Open volume details window
		com.dalralin.backup.server.web.volume.DetailWindow detailWindow = (com.dalralin.backup.server.web.volume.DetailWindow) Executions.createComponents("/Volume/detail.zul",
																																																												 null,
																																																												 null);
		detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
		// The volume id comes from the entry's disk safe data, not from the entry itself.
		Volume volume = EntityManagerFacade.find(Volume.class, cacheEntry.getDiskSafeData().getVolume().getId());
		detailWindow.setVolume(new com.dalralin.backup.server.web.volume.Controller.SelectableVolume(volume));
		detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.volume-details-for",
																																																			 volume.getDescription()));
		doHighlighted(detailWindow);
	}

	public void onClick$viewLoadExceptionButton(Event evt) {
		// Without a load exception there is nothing to show, so the click is ignored.
		if (!cacheEntry.hasLoadException())
			return;

		String msg = null;
		LocalizedException ex = cacheEntry.getLoadException();
		// A key with no arguments uses the plain lookup; a key with, say, two arguments passes
		// both to getMessageWithParams.
		if (ex.getVarArgs().length == 0)
			msg = ELFunctions.getMessage(ex.getMsgKey());
		else
			msg = ELFunctions.getMessageWithParams(ex.getMsgKey(), ex.getVarArgs());

		// The window's primary cause is the localized message, and its list holds the strings from
		// BaseController.getLocalizedExceptionStrings for the same exception.
		ErrorMessageWindow window = (ErrorMessageWindow) Executions.createComponents("/error-msg.zul", null, null);
		window.setPrimaryCause(msg);
		window.setErrorMessages(new ListModelList(BaseController.getLocalizedExceptionStrings(ex)));
		window.setClosable(true);
		window.setMaximizable(true);
		window.doHighlighted();
	}
}

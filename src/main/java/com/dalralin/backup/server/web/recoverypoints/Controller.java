/*
 * Runs the recovery points page of a ZK web UI. It loads the recovery points of each open,
 * non-deleted disk safe the user may browse, handling one disk safe per echoed event, and keeps
 * two models: a full cached model and a filtered model that the listbox shows. It locks, unlocks
 * and merges single points or selected groups, and it also drives a file browser over one recovery
 * point that follows symbolic links, offers files for download and schedules file restores. Most
 * long actions are split in two. An on* handler shows a busy message and echoes an onDo* event,
 * which does the work and clears the busy state. Multi-point lock and unlock echo back and forth,
 * handling one queued point per round. State shared across these events lives in the dialog
 * fields, the session-scope filter, the desktop-scope full model and a page attribute that queues
 * disk safes still to load.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.FileSystemEntry;
import com.dalralin.backup.server.facade.TaskException;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FileBrowserConstants;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.ErrorMessage;
import com.dalralin.backup.server.web.component.ErrorMessagesWindow;
import com.dalralin.backup.server.web.component.ImageLabel;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Button;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Space;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Window;
import org.zkoss.zul.api.Checkbox;
import org.zkoss.zul.api.Listheader;

/**
 * The strings passed to Events.echoEvent name handler methods of this class. Renaming either side
 * silently breaks that step of its chain.
 */
public class Controller extends BaseController {
	static final long serialVersionUID = 1L;
	
	/**
	 * ZUL pages created through Executions.createComponents. Each result is cast to a specific
	 * window class, so the root of each page must be of that class.
	 */
	private static final String DETAIL_URL = "/RecoveryPoints/detail.zul";	
	private static final String BROWSE_URL = "/RecoveryPoints/browse.zul";	
	private static final String MERGE_URL = "/RecoveryPoints/merge.zul";
	private static final String MERGE_MANY_URL = "/RecoveryPoints/merge-many.zul";
	private static final String RESTORE_FILES_URL = "/RecoveryPoints/restore-files.zul";
	private static final String UNLOCK_URL = "/RecoveryPoints/unlock.zul";
	private static final String LOCK_URL = "/RecoveryPoints/lock.zul";
	private static final String UNLOCK_MANY_URL = "/RecoveryPoints/unlock-many.zul";
	private static final String LOCK_MANY_URL = "/RecoveryPoints/lock-many.zul";
	private static final String BASIC_FILTER_URL = "/RecoveryPoints/basic-filter.zul";
	private static final String ADVANCED_FILTER_URL = "/RecoveryPoints/advanced-filter.zul";
	private static final String ERROR_MSGS_URL = "/error-msgs.zul";
	
	/**
	 * Component ids. They are found by scanning the desktop's components, so each id must be
	 * unique on the desktop.
	 */
	private static final String RECOVERY_POINT_DETAILS_PANEL_ID = "recoveryPointDetailsPanel";
	private static final String RECOVERY_POINTS_LISTBOX_ID = "recoveryPointsListbox";
	private static final String FILE_BROWSER_LISTBOX_ID = "fileBrowserListbox";
	/**
	 * The filter lives in session scope, so it stays active for later loads in the same session.
	 * The unfiltered model lives in desktop scope, where the filter and clear-filter handlers
	 * fetch it again.
	 */
	private static final String LIST_FILTER_PARAM_KEY = "recoveryPointListFilter";
	private static final String LIST_MODEL_PARAM_KEY = "recoveryPointListModel";
	/**
	 * Keys in the user's stored data for the two page sizes. They are persisted only when the
	 * value changes.
	 */
	protected static final String RESULTS_PER_PAGE_KEY = "recoveryPointsPerPage";
	protected static final String BROWSER_RESULTS_PER_PAGE_KEY = "restoreBrowserEntriesPerPage";
	
	private static final Logger logger =LoggerFactory.getLogger(Controller.class);
	/**
	 * Guards getAllRecoveryPoints so the asynchronous load chain starts at most once per
	 * controller instance.
	 */
	private boolean loaded = false;
	
	/**
	 * recoveryPointsModel caches every loaded point. filteredRecoveryPointsModel holds the subset
	 * that passes the current filter and may be set as the listbox model.
	 */
	private ListModelList recoveryPointsModel;
	private ListModelList filteredRecoveryPointsModel;
	/**
	 * Created on the first error, so getErrorMsgs returns null until something fails.
	 */
	private ListModelList errorMsgModel;
	/**
	 * listWindow receives the echoed load-chain events. Each dialog field holds an open dialog
	 * from its setup handler to its confirm handler and is set back to null when that dialog is
	 * detached, so a late confirm throws IllegalStateException.
	 */
	private Window listWindow;
	private DetailWindow detailWindow;
	private BrowseWindow browseWindow;
	private SelectedRecoveryPointWindow mergeWindow;
	private SelectedRecoveryPointsWindow mergeManyWindow;	
	private SelectedRecoveryPointWindow unlockWindow;
	private SelectedRecoveryPointsWindow unlockManyWindow;
	private SelectedRecoveryPointWindow lockWindow;
	private SelectedRecoveryPointsWindow lockManyWindow;
	private FileRestoreWindow fileRestoreWindow;
	private BasicFilterWindow basicFilterWindow;
	private AdvancedFilterWindow advancedFilterWindow;

	/**
	 * Enabled and disabled by setButtonStates from the selection in the displayed model.
	 */
	private Button mergeSelectedButton;
	private Button lockSelectedButton;
	private Button unlockSelectedButton;
	private Checkbox selectAllCheckbox;
	/**
	 * The indicator is shown when an error is recorded, and the spacer next to it is hidden at the
	 * same moment.
	 */
	private Toolbarbutton errorMessageIndicator;
	private Space errorMessageIndicatorSpace;
	private ImageLabel ajaxStatus;
	/**
	 * Only the first recorded error pops up the message popup. Later errors only keep the
	 * indicator visible.
	 */
	private boolean firstError = true;
	private Popup errorMessagePopup;
	
	/**
	 * This comparator is not final. It orders by creation timestamp, oldest first, the same order
	 * as RP_DATE_ASC_COMPARATOR.
	 */
	protected static Comparator<RecoveryPointInfo> RP_DATE_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1,
				RecoveryPointInfo rp2) {
			return rp1.getRecoveryPoint().getCreatedOnTimestamp().
				compareTo(rp2.getRecoveryPoint().getCreatedOnTimestamp());
		}
	};
	
	protected static final Comparator<RecoveryPointInfo> RP_DATE_ASC_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1,
				RecoveryPointInfo rp2) {
			return rp1.getRecoveryPoint().getCreatedOnTimestamp().
				compareTo(rp2.getRecoveryPoint().getCreatedOnTimestamp());
		}
	};

	/**
	 * Swapping the arguments gives newest first. refreshRPDataModel uses this order for its
	 * initial sort.
	 */
	protected static final Comparator<RecoveryPointInfo> RP_DATE_DSC_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1,
				RecoveryPointInfo rp2) {
			return rp2.getRecoveryPoint().getCreatedOnTimestamp().
				compareTo(rp1.getRecoveryPoint().getCreatedOnTimestamp());
		}
	};
	
	/**
	 * Orders by recovery point id. The descending variant below swaps the operands.
	 */
	protected static final Comparator<RecoveryPointInfo> RP_ID_ASC_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1, RecoveryPointInfo rp2) {
			return rp1.getRecoveryPoint().getId().compareTo(rp2.getRecoveryPoint().getId());
		}
	};

	protected static final Comparator<RecoveryPointInfo> RP_ID_DSC_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1, RecoveryPointInfo rp2) {
			return rp2.getRecoveryPoint().getId().compareTo(rp1.getRecoveryPoint().getId());
		}
	};

	/**
	 * Compares lower-cased disk safe descriptions, so "Alpha" and "alpha" sort as equal. Each
	 * description must be non-null or toLowerCase throws.
	 */
	protected static final Comparator<RecoveryPointInfo> RP_DISKSAFE_ASC_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1, RecoveryPointInfo rp2) {
			return rp1.getDiskSafePointer().getDescription().toLowerCase().compareTo(rp2.getDiskSafePointer().getDescription().toLowerCase());
		}
	};
	
	protected static final Comparator<RecoveryPointInfo> RP_DISKSAFE_DSC_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1, RecoveryPointInfo rp2) {
			return rp2.getDiskSafePointer().getDescription().toLowerCase().compareTo(rp1.getDiskSafePointer().getDescription().toLowerCase());
		}
	};

	/**
	 * Uses the state value's own compareTo. Both rows must have a non-null state.
	 */
	protected static final Comparator<RecoveryPointInfo> RP_STATE_ASC_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1, RecoveryPointInfo rp2) {
			return rp1.getRecoveryPoint().getState().compareTo(rp2.getRecoveryPoint().getState());
		}
	};

	protected static final Comparator<RecoveryPointInfo> RP_STATE_DSC_COMPARATOR = new Comparator<RecoveryPointInfo>() {
		@Override
		public int compare(RecoveryPointInfo rp1, RecoveryPointInfo rp2) {
			return rp2.getRecoveryPoint().getState().compareTo(rp1.getRecoveryPoint().getState());
		}
	};
	
	/**
	 * One row of the recovery point list. It ties a recovery point to the disk safe pointer and
	 * metadata it was read from. Being a non-static inner class, each instance keeps a reference
	 * to its Controller.
	 */
	public class RecoveryPointInfo implements Serializable {
		static final long serialVersionUID = 1L;
		/**
		 * The selected flag backs the row checkbox. The newest flag is set by the loaders when the
		 * point equals the disk safe's latest recovery point.
		 */
		private Boolean selected = false;
		private DiskSafePointer diskSafePointer;
		private RecoveryPoint recoveryPoint;
		private DiskSafeMetaData diskSafeMetaData;
		private Boolean newest = false;
		
		/**
		 * Starts unselected and not newest. Callers mark the newest point afterwards.
		 */
		public RecoveryPointInfo(DiskSafePointer dsp, DiskSafeMetaData dsmd, RecoveryPoint rp) {
			this.diskSafePointer = dsp;
			this.diskSafeMetaData = dsmd;
			this.recoveryPoint = rp;
		}
		
		public Boolean getSelected() {
			return selected;
		}
		public void setSelected(Boolean selected) {
			this.selected = selected;
		}
		public DiskSafePointer getDiskSafePointer() {
			return diskSafePointer;
		}
		public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
			this.diskSafePointer = diskSafePointer;
		}
		public RecoveryPoint getRecoveryPoint() {
			return recoveryPoint;
		}
		public void setRecoveryPoint(RecoveryPoint recoveryPoint) {
			this.recoveryPoint = recoveryPoint;
		}
		public DiskSafeMetaData getDiskSafeMetaData() {
			return diskSafeMetaData;
		}
		public void setDiskSafeMetaData(DiskSafeMetaData diskSafeMetaData) {
			this.diskSafeMetaData = diskSafeMetaData;
		}
		public Boolean getNewest() {
			return newest;
		}
		public void setNewest(Boolean newest) {
			this.newest = newest;
		}
		/**
		 * Each count delegates to getMemberStateCount with one membership state.
		 */
		public Integer getErrorMemberCount() {
			return getMemberStateCount(RecoveryPointMembership.MemberState.ERROR);
		}
		public Integer getCompleteMemberCount() {
			return getMemberStateCount(RecoveryPointMembership.MemberState.COMPLETE);
		}
		public Integer getIncompleteMemberCount() {
			return getMemberStateCount(RecoveryPointMembership.MemberState.INCOMPLETE);
		}
		public Integer getDeletedMemberCount() {
			return getMemberStateCount(RecoveryPointMembership.MemberState.DELETED);
		}
		public Integer getDeletingMemberCount() {
			return getMemberStateCount(RecoveryPointMembership.MemberState.DELETING);
		}
		/**
		 * Counts memberships by a linear scan with identity comparison, and returns 0 when none
		 * match. For memberships COMPLETE, ERROR, COMPLETE, the complete count is 2 and the error
		 * count is 1.
		 */
		protected Integer getMemberStateCount(RecoveryPointMembership.MemberState memberState) {
			int count = 0;
			for (RecoveryPointMembership rpm : getRecoveryPoint().getRecoveryPointMemberships()) {
				if (rpm.getState() == memberState) {
					count += 1;
				}
			}
			return count;
		}
		/**
		 * Equality uses only the pointer id and the recovery point id, ignoring the selected and
		 * newest flags. A freshly built row for the same point therefore matches the cached one,
		 * which the indexOf-and-replace updates in the load and lock/unlock handlers rely on.
		 */
		public boolean equals(Object obj) {
			if((obj == null) || !(obj instanceof RecoveryPointInfo)) {
				return false;
			}
			RecoveryPointInfo info = (RecoveryPointInfo)obj;
			return diskSafePointer.getId().equals(info.getDiskSafePointer().getId()) &&
				recoveryPoint.getId().equals(info.getRecoveryPoint().getId());
		}
	}
	
  /**
   * Bean getters that give page expressions the static comparators, one ascending and one
   * descending per column.
   */
  public Comparator<RecoveryPointInfo> getRPIDAscComp() {
  	return RP_ID_ASC_COMPARATOR;
  }
  
  public Comparator<RecoveryPointInfo> getRPIDDscComp() {
  	return RP_ID_DSC_COMPARATOR;
  }

  public Comparator<RecoveryPointInfo> getRPDiskSafeAscComp() {
  	return RP_DISKSAFE_ASC_COMPARATOR;
  }
  
  public Comparator<RecoveryPointInfo> getRPDiskSafeDscComp() {
  	return RP_DISKSAFE_DSC_COMPARATOR;
  }

  public Comparator<RecoveryPointInfo> getRPDateAscComp() {
  	return RP_DATE_ASC_COMPARATOR;
  }
  
  public Comparator<RecoveryPointInfo> getRPDateDscComp() {
  	return RP_DATE_DSC_COMPARATOR;
  }
  
  public Comparator<RecoveryPointInfo> getRPStateAscComp() {
  	return RP_STATE_ASC_COMPARATOR;
  }
  
  public Comparator<RecoveryPointInfo> getRPStateDscComp() {
  	return RP_STATE_DSC_COMPARATOR;
  }
  
  /**
   * The file browser's comparators come from FileBrowserConstants and are exposed the same way.
   */
  public Comparator<FileSystemEntry> getAccessTimeAscComp() {
  	return FileBrowserConstants.ACCESS_TIME_ASC_COMPARATOR;
  }

  public Comparator<FileSystemEntry> getAccessTimeDscComp() {
  	return FileBrowserConstants.ACCESS_TIME_DSC_COMPARATOR;
  }

  public Comparator<FileSystemEntry> getFileNameAscComp() {
  	return FileBrowserConstants.FILE_NAME_ASC_COMPARATOR;
  }
  
  public Comparator<FileSystemEntry> getFileNameDscComp() {
  	return FileBrowserConstants.FILE_NAME_DSC_COMPARATOR;
  }
  
  public Comparator<FileSystemEntry> getModifyTimeAscComp() {
  	return FileBrowserConstants.MODIFY_TIME_ASC_COMPARATOR;
  }
  
  public Comparator<FileSystemEntry> getModifyTimeDscComp() {
  	return FileBrowserConstants.MODIFY_TIME_DSC_COMPARATOR;
  }
  
  public Comparator<FileSystemEntry> getSizeAscComp() {
  	return FileBrowserConstants.SIZE_ASC_COMPARATOR;
  }
  
  public Comparator<FileSystemEntry> getSizeDscComp() {
  	return FileBrowserConstants.SIZE_DSC_COMPARATOR;
  }
  
  public Comparator<String> getFileNameOnlyAscComp() {
  	return FileBrowserConstants.FILE_NAME_ONLY_ASC_COMPARATOR;
  }
  
  public Comparator<String> getFileNameOnlyDscComp() {
  	return FileBrowserConstants.FILE_NAME_ONLY_DSC_COMPARATOR;
  }

	/**
	 * Derives the three bulk-action buttons from the selected rows of the displayed model. Each
	 * flag, once true, disables its button.
	 */
	@SuppressWarnings("unchecked")
	protected void setButtonStates() {
		Listbox listbox = getRecoveryPointsListbox();
		ListModelList listModel = (ListModelList)listbox.getListModel();
		boolean mergeAll = false;
		boolean unlockAll = false;
		boolean lockAll = false;
		boolean anySelected = false;
		for(int x = 0; x < listModel.size(); x++) {
			RecoveryPointInfo info = (RecoveryPointInfo)listModel.get(x);
			// Rows that are not selected add nothing. Only anySelected and the three flags change.
			if(info.getSelected()) {
				anySelected = true;
				RecoveryPoint.RecoveryPointState state = info.getRecoveryPoint().getState();
				// Merge stays enabled only while every selected point is BACKUP_INTERRUPTED,
				// DELETE_INTERRUPTED or AVAILABLE. A null or any other state disables it.
				if(state == null || (state != RecoveryPoint.RecoveryPointState.BACKUP_INTERRUPTED &&
					state != RecoveryPoint.RecoveryPointState.DELETE_INTERRUPTED &&
					state != RecoveryPoint.RecoveryPointState.AVAILABLE)) {
					mergeAll = true;
				}
				// An AVAILABLE selection disables unlock. Any other state, including null,
				// disables lock. For example, one AVAILABLE and one LOCKED selection disables both
				// lock and unlock.
				if(state != null && state == RecoveryPoint.RecoveryPointState.AVAILABLE) {
					if(state != null && state != RecoveryPoint.RecoveryPointState.LOCKED) {
						unlockAll = true;
					}
				} else {
					lockAll = true;
				}
			}
			// Once all three flags are set, no later row can change the outcome.
			if(mergeAll && lockAll && unlockAll) {
				break;
			}
		}
		// With nothing selected, all three buttons are disabled whatever the flags say.
		mergeSelectedButton.setDisabled(anySelected ? mergeAll : true);
		lockSelectedButton.setDisabled(anySelected ? lockAll : true);
		unlockSelectedButton.setDisabled(anySelected ? unlockAll : true);
		// Clears the header checkbox after the last row is deselected by hand.
		if(!anySelected) {
			selectAllCheckbox.setChecked(false);
		}
	}
	
	/**
	 * A super user gets every open pointer. Other users get the open pointers of agents they hold
	 * browse permission on. Only isOpen is checked here, whereas the loaders also skip deleted
	 * pointers.
	 */
	public List<DiskSafePointer> getOpenDiskSafes() {
		List<DiskSafePointer> avail = new ArrayList<DiskSafePointer>();
		User currentUser = SessionUtil.getCurrentUser();
		if(currentUser.isSuperUser()) {
			List<DiskSafePointer> dsps = EntityManagerFacade.findAll(DiskSafePointer.class);
			for(DiskSafePointer dsp : dsps) {
				if(dsp.isOpen()) {
					avail.add(dsp);
				}
			}
		} else {
			// non super-user
			List<Agent> agents = UserFacade.getAgentsWithBrowsePermissions(currentUser);
			for(Agent agent : agents) {
				for(DiskSafePointer dsp : agent.getDiskSafePointerCollection()) {
					if(dsp.isOpen()) {
						avail.add(dsp);
					}
				}
			}
		}
		return avail;
	}
	
	/**
	 * Uses the same split as getOpenDiskSafes: all agents for a super user, otherwise the agents
	 * with browse permission.
	 */
	public List<Agent> getAgents() {
		List<Agent> agents = new ArrayList<Agent>();
		User currentUser = SessionUtil.getCurrentUser();
		if(currentUser.isSuperUser()) {
			agents.addAll(EntityManagerFacade.findAll(Agent.class));
		} else {
			agents.addAll(UserFacade.getAgentsWithBrowsePermissions(currentUser));
		}
		return agents;
	}
	
	@SuppressWarnings("unchecked")
	public void onSelectAllRecoveryPoints(CheckEvent evt) {
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
		Events.echoEvent("onDoSelectAllRecoveryPoints", evt.getTarget().getRoot(), new Boolean(evt.isChecked()).toString());
	}
	
	@SuppressWarnings("unchecked")
	public void onDoSelectAllRecoveryPoints(Event evt) {
		// Parses the echoed string back. Any value other than "true" (ignoring case) deselects.
		Boolean isChecked = Boolean.parseBoolean(evt.getData().toString());

		Listbox listbox = getRecoveryPointsListbox();
		ListModelList listModel = (ListModelList)listbox.getListModel();
		for(int x = 0; x < listModel.size(); x++) {
			RecoveryPointInfo info = (RecoveryPointInfo)listModel.get(x);
			// Do not allow deleted or deleting recovery points to be selected
			if(info.getRecoveryPoint().getState() != RecoveryPoint.RecoveryPointState.DELETED &&
				info.getRecoveryPoint().getState() != RecoveryPoint.RecoveryPointState.DELETING) {
				info.setSelected(isChecked);
				// Setting the same object back at its index makes the model notify the listbox so
				// that row is redrawn.
				listModel.set(x, info);
			}
		}
		
		setButtonStates();
		Clients.showBusy(null, false);
	}

	@SuppressWarnings("unchecked")
	public void onSelectRecoveryPoint(CheckEvent evt) {
		RecoveryPointInfo info = WebUtil.getRowBindingData(evt);
		((RecoveryPointInfo)recoveryPointsModel.get(recoveryPointsModel.indexOf(info))).setSelected(evt.isChecked());
		setButtonStates();
	}
	
	@SuppressWarnings("unchecked")
	protected void addErrorMessage(Exception ex, String errorMsg, Serializable...params) {
		ErrorMessage msg = new ErrorMessage(ex, errorMsg, params);
		if(errorMsgModel == null) {
			errorMsgModel = new ListModelList(new ArrayList());
		}
		errorMsgModel.add(msg);
		errorMessageIndicator.setVisible(true);
		errorMessageIndicatorSpace.setVisible(false);
		if(firstError) {
			errorMessagePopup.open(errorMessageIndicator, "before_start");
			firstError = false;
		}
	}
	
	public ListModel getErrorMsgs() {
		return errorMsgModel;
	}
	
	/**
	 * Closes the popup and opens a dialog over the accumulated messages.
	 */
	public void onShowErrorMessages() {
		errorMessagePopup.close();
		
		ErrorMessagesWindow window = (ErrorMessagesWindow)Executions.createComponents(ERROR_MSGS_URL, null, null);
		window.setErrorMessages(errorMsgModel);
		window.setMaximizable(true);
		window.doHighlighted();
	}
	
	@SuppressWarnings("unchecked")
	public void onDoLoadRecoveryPoints(Event evt) {
		LinkedList<DiskSafePointer> pointers = (LinkedList<DiskSafePointer>)page.getAttribute("loadDiskSafeList");
		// A missing attribute means a new load. The queue is filled with the open, non-deleted
		// pointers this user may browse, using the same super-user split as getOpenDiskSafes.
		if(pointers == null) {
			pointers = new LinkedList<DiskSafePointer>();
			User currentUser = SessionUtil.getCurrentUser();
			if(currentUser.isSuperUser()) {
				List<DiskSafePointer> dsps = EntityManagerFacade.findAll(DiskSafePointer.class);
				for(DiskSafePointer dsp : dsps) {
					if(dsp.isOpen() && !dsp.isDeleted()) {
						pointers.add(dsp);
					}
				}
			} else {
				// non super-user
				List<Agent> agents = UserFacade.getAgentsWithBrowsePermissions(currentUser);
				for(Agent agent : agents) {
					for(DiskSafePointer dsp : agent.getDiskSafePointerCollection()) {
						if(dsp.isOpen() && !dsp.isDeleted()) {
							pointers.add(dsp);
						}
					}
				}
			}
			page.setAttribute("loadDiskSafeList", pointers);
		}
		// element peeks at the head without removing it. onDoLoadFromDiskSafe does the pop after
		// the status text is shown.
		if(!pointers.isEmpty()) {
			DiskSafePointer next = pointers.element();
			ajaxStatus.setSrc(ELFunctions.getImageURL("enabled", "small"));
			ajaxStatus.setValue(ELFunctions.getMessageWithParams("Messages.UI.loading-recovery-points-from", next.getDescription()));
			// For two disk safes A and B the chain runs: peek A, pop and load A, peek B, pop and
			// load B. The queue is then empty and the attribute is cleared.
			Events.echoEvent("onDoLoadFromDiskSafe", listWindow, null);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onDoLoadFromDiskSafe(Event evt) {
		LinkedList<DiskSafePointer> pointers = (LinkedList<DiskSafePointer>)page.getAttribute("loadDiskSafeList");
		DiskSafePointer pointer = pointers.pop();
		// Open and deleted are checked again, since the pointer may have changed since the queue
		// was built.
		if(pointer.isOpen() && !pointer.isDeleted()) {
			File dsf = pointer.getDiskSafeFile();
			DiskSafeMetaData dsmd = null;
			try {
				// Each open of the metadata is paired with returnDiskSafe in the finally block,
				// including when reading fails.
				dsmd = DiskSafeManager.getInstance().openDiskSafe(dsf);
				RecoveryPoint newest = dsmd.getLatestRecoveryPoint();
				List<RecoveryPoint> rps = dsmd.getRecoveryPoints();
				RecoveryPointInfo rpi;
				int index;
				if(!rps.isEmpty()) {
					Listbox listbox = getRecoveryPointsListbox();
					ListModelList liveModel = (ListModelList)listbox.getModel();
					for(RecoveryPoint rp : rps) {
						rpi = new RecoveryPointInfo(pointer, dsmd, rp);
						// The newest flag is set by equality with the metadata's latest recovery
						// point.
						if(rp.equals(newest)) {
							rpi.setNewest(true);
						}

						// update the model used to cache all the recovery points
						index = recoveryPointsModel.indexOf(rpi);
						if(index != -1) {
							recoveryPointsModel.set(index, rpi);
						} else {
							recoveryPointsModel.add(rpi);
						}
						
						// check to see if the filter matches
						RecoveryPointListFilter filter = (RecoveryPointListFilter)sessionScope.get(LIST_FILTER_PARAM_KEY);
						if(filter != null && !filter.matches(rpi)) {
							continue;
						}

						// liveModel is the listbox's current model, possibly the filtered one.
						// Only rows that pass the filter are added to it.
						index = liveModel.indexOf(rpi);
						if(index != -1) {
							liveModel.set(index, rpi);
						} else {
							liveModel.add(rpi);
						}
					}
					// Re-sorts both models by the listbox's current sort header so appended rows
					// appear in the displayed order. A direction other than "ascending" uses the
					// descending comparator, and a header without a comparator leaves the order
					// alone.
					Listheader hdr = listbox.getSortedHeader();
					if(hdr != null) {
						boolean asc = hdr.getSortDirection().equals("ascending");
						Comparator comp = asc ? hdr.getSortAscending() : hdr.getSortDescending();
						if(comp != null) {
							liveModel.sort(comp, asc);
							recoveryPointsModel.sort(comp, asc);
						}
					}
					// Publishes the full cache so the filter handlers filter from all loaded
					// points.
					desktopScope.put(LIST_MODEL_PARAM_KEY, recoveryPointsModel);
				}
			} catch(MetaDataException ex) {
				addErrorMessage(ex, "Errors.UI.could-not-load-recovery-points-from-disk-safe", pointer.getDescription());
			} finally {
				if(dsmd != null) {
					DiskSafeManager.getInstance().returnDiskSafe(dsf, dsmd);
				}
			}
			// The status returns to inactive after each disk safe, whether it loaded or failed.
			ajaxStatus.setSrc(ELFunctions.getImageURL("neutral", "small"));
			ajaxStatus.setValue(ELFunctions.getLabel("Labels.UI.inactive"));
		}
		// More disk safes left means echoing back to the peek step. Otherwise the attribute is
		// cleared so the next load builds a fresh queue.
		if(!pointers.isEmpty()) {
			page.setAttribute("loadDiskSafeList", pointers);
			Events.echoEvent("onDoLoadRecoveryPoints", listWindow, null);
		} else {
			page.setAttribute("loadDiskSafeList", null);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void refreshRPDataModel() {
		List<RecoveryPointInfo> allRecoveryPoints = new ArrayList<RecoveryPointInfo>();
		// A disk safe that fails to load records an error and is skipped. The rest still load.
		for(Agent agent : EntityManagerFacade.findAll(Agent.class)) {
			Collection<DiskSafePointer> pointers = agent.getDiskSafePointerCollection();
			DiskSafeManager dsm = DiskSafeManager.getInstance();
			for(DiskSafePointer pointer : pointers) {
				if(pointer.isOpen() && !pointer.isDeleted()) {
					File dsf = pointer.getDiskSafeFile();
					DiskSafeMetaData dsmd = null;
					try {
						dsmd = dsm.openDiskSafe(dsf);
						RecoveryPoint newest = dsmd.getLatestRecoveryPoint();
						List<RecoveryPoint> rps = dsmd.getRecoveryPoints();
						RecoveryPointInfo rpi;
						if(!rps.isEmpty()) {
							for(RecoveryPoint rp : rps) {
								rpi = new RecoveryPointInfo(pointer, dsmd, rp);
								if(rp.equals(newest)) {
									rpi.setNewest(true);
								}
								allRecoveryPoints.add(rpi);
							}
						}
					} catch(MetaDataException ex) {
						addErrorMessage(ex, "Errors.UI.could-not-load-recovery-points-from-disk-safe", pointer.getDescription());
					} finally {
						if(dsmd != null) {
							dsm.returnDiskSafe(dsf, dsmd);
						}
					}
				}
			}
		}
		
		// Newest first across all disk safes.
		Collections.sort(allRecoveryPoints, RP_DATE_DSC_COMPARATOR);
		
		// use bindings list model to automatically update recovery points list
		recoveryPointsModel = new BindingListModelList(allRecoveryPoints, true);

		// keep a reference to the full list so the filter handlers can reach it
		desktopScope.put(LIST_MODEL_PARAM_KEY, recoveryPointsModel);
		
		// check to see if we have a filter to apply to the data model
		if(sessionScope.get(LIST_FILTER_PARAM_KEY) != null) {
			RecoveryPointListFilter filter = (RecoveryPointListFilter)sessionScope.get(LIST_FILTER_PARAM_KEY);
			filteredRecoveryPointsModel = new BindingListModelList(filter.filter(allRecoveryPoints), true);
		} else {
			// use bindings list model to automatically update recovery points list
			filteredRecoveryPointsModel = new BindingListModelList(allRecoveryPoints, true);
		}
	}

	@SuppressWarnings("unchecked")
	public ListModel getAllRecoveryPoints() {
		if(!loaded) {
			if(recoveryPointsModel == null) {
				recoveryPointsModel = new ListModelList();
			}
			if(filteredRecoveryPointsModel == null) {
				filteredRecoveryPointsModel = new ListModelList();
			}
			Events.echoEvent("onDoLoadRecoveryPoints", listWindow, null);
			loaded = true;
		}

		return recoveryPointsModel;
	}
	
	/**
	 * Called whenever the selected row of the recovery points Listbox changes;
	 * shows the details of the selected recovery point.
	 */
	public void onRecoveryPointSelected(SelectEvent evt) {
		// The handler supports single selection only. An empty selection would make
		// iterator().next() throw.
		Set<Listitem> selected = evt.getSelectedItems();
		if(selected.size() > 1) {
			throw new IllegalStateException("More than one recovery point is selected");
		}

		// selected.iterator().next() returns the selected (click) Listitem
		Listitem listitem = selected.iterator().next();
		RecoveryPointInfo recoveryPointInfo = (RecoveryPointInfo)listitem.getValue();
		
		Desktop desktop = evt.getPage().getDesktop();

		// The details panel is found by scanning the desktop's components. parent is reset to null
		// on every mismatch, so it is non-null after the loop only when the id was found.
		Component parent = null;
		for(Object obj : desktop.getComponents()) {
			parent = (Component)obj;
			if(parent.getId().equals(RECOVERY_POINT_DETAILS_PANEL_ID)) {
				break;
			} else {
				parent = null; 
			}
		}

		if(parent == null) {
			throw new IllegalArgumentException("Could not identify recovery point details panel");
		}

		// The panel must be a Center. Its old detail window is removed before the new one is
		// created inside it.
		Center center = (Center)parent;
		center.getChildren().clear();
		DetailWindow detailWindow = (DetailWindow)Executions.createComponents(DETAIL_URL, center, null);
		detailWindow.setRecoveryPointInfo(recoveryPointInfo);
	}
	
	/**
	 * Drops the session filter and shows the full cached model taken from desktop scope.
	 */
	public void onClearFilter() {
		sessionScope.remove(LIST_FILTER_PARAM_KEY);
		filteredRecoveryPointsModel = (ListModelList)desktopScope.get(LIST_MODEL_PARAM_KEY);
		getRecoveryPointsListbox().setModel(filteredRecoveryPointsModel);
	}

	/**
	 * The dialog is kept in a field so onBasicFilter and onDoBasicFilter can reach it.
	 */
	public void onBasicFilterSetup() {
		basicFilterWindow = (BasicFilterWindow)Executions.createComponents(BASIC_FILTER_URL, null, null);
		basicFilterWindow.setMaximizable(true);
		basicFilterWindow.doHighlighted();
	}
	
	@SuppressWarnings("unchecked")
	public void onBasicFilter() {
		if(basicFilterWindow == null) {
			throw new IllegalStateException("BasicFilterWindow object is not available");
		}
		// Validation runs before the busy overlay and the echo, so invalid input never reaches
		// onDoBasicFilter.
		basicFilterWindow.validate();
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
		Events.echoEvent("onDoBasicFilter", basicFilterWindow, null);
	}
	
	@SuppressWarnings("unchecked")
	public void onDoBasicFilter() {
		if(basicFilterWindow == null) {
			throw new IllegalStateException("BasicFilterWindow object is not available");
		}
		RecoveryPointListFilter filter = basicFilterWindow.getListFilter();
		// The filter is stored before it is applied, so points loaded later by
		// onDoLoadFromDiskSafe are filtered too.
		sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
		
		recoveryPointsModel = (ListModelList)desktopScope.get(LIST_MODEL_PARAM_KEY);
		if(recoveryPointsModel != null) {
			// Filters the inner list of the full cached model, so each new filter starts from all
			// points rather than from the previous filter's result. If no cached model exists yet,
			// the listbox keeps its model.
			List<RecoveryPointInfo> list = (List<RecoveryPointInfo>)recoveryPointsModel.getInnerList();
			List<RecoveryPointInfo> filtered = filter.filter(list);
			filteredRecoveryPointsModel = new BindingListModelList(filtered, true);
			getRecoveryPointsListbox().setModel(filteredRecoveryPointsModel);
		}
		
		Clients.showBusy(null, false);
		
		//TODO: do not blindly detach a window
		basicFilterWindow.detach();
		basicFilterWindow = null;
	}
	
	public void onAdvancedFilterSetup() {
		advancedFilterWindow = (AdvancedFilterWindow)Executions.createComponents(ADVANCED_FILTER_URL, null, null);
		advancedFilterWindow.setMaximizable(true);
		advancedFilterWindow.doHighlighted();
	}


	@SuppressWarnings("unchecked")
	public void onAdvancedFilter() {
		if(advancedFilterWindow == null) {
			throw new IllegalStateException("AdvancedFilterWindow object is not available");
		}
		advancedFilterWindow.validate();
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
		Events.echoEvent("onDoAdvancedFilter", advancedFilterWindow, null);
	}
	
	@SuppressWarnings("unchecked")
	public void onDoAdvancedFilter(){
		if(advancedFilterWindow == null) {
			throw new IllegalStateException("AdvancedFilterWindow object is not available");
		}
		RecoveryPointListFilter filter = advancedFilterWindow.getListFilter();
		sessionScope.put(LIST_FILTER_PARAM_KEY, filter);
		
		recoveryPointsModel = (ListModelList)desktopScope.get(LIST_MODEL_PARAM_KEY);
		if(recoveryPointsModel != null) {
			List<RecoveryPointInfo> list = (List<RecoveryPointInfo>)recoveryPointsModel.getInnerList();
			List<RecoveryPointInfo> filtered = filter.filter(list);
			filteredRecoveryPointsModel = new BindingListModelList(filtered, true);
			getRecoveryPointsListbox().setModel(filteredRecoveryPointsModel);			
		}

		Clients.showBusy(null, false);
		
		//TODO: do not blindly detach a window
		advancedFilterWindow.detach();
		advancedFilterWindow = null;
	}
	
	/**
	 * Opens the merge dialog for one row. The newest point of a disk safe cannot be merged, so the
	 * check reads the latest point from fresh metadata rather than trusting the row's cached
	 * newest flag.
	 */
	public void onMergeSetup(ForwardEvent evt) {
		RecoveryPointInfo recoveryPointInfo = WebUtil.getRowBindingData(evt);
		DiskSafeMetaData dsmd = null;
		DiskSafePointer pointer = recoveryPointInfo.getDiskSafePointer();
		try {
			dsmd = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
			RecoveryPoint newest = dsmd.getLatestRecoveryPoint();
			if(newest.getId().equals(recoveryPointInfo.getRecoveryPoint().getId())) {
				showErrorBox("Messages.UI.cannot-merge-latest-recovery-point");
				return;
			}
		} catch(MetaDataException e) {
			showErrorBox(e, "Errors.UI.could-not-load-disk-safe", pointer.getDescription());
			return;
		} finally {
			// The disk safe is returned here on every path, including the two early returns above.
			if(dsmd != null) {
				DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), dsmd);
			}
		}
		mergeWindow = (SelectedRecoveryPointWindow)Executions.createComponents(MERGE_URL, null, null);
		mergeWindow.setRecoveryPointInfo(recoveryPointInfo);
		mergeWindow.setMaximizable(true);
		mergeWindow.doHighlighted();
	}

	/**
	 * Shows the busy overlay first, then echoes the actual merge.
	 */
	public void onMergeRecoveryPoint(ForwardEvent evt) {
		if(mergeWindow == null) {
			throw new IllegalStateException("Merge window object is unavailable");
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(),"Messages.UI.scheduling-recovery-point-merge").toString(), true);
		Events.echoEvent("onDoMerge", mergeWindow, null);
	}

	/**
	 * Wraps the single id in a list. mergeRecoveryPoints then does the checks, the merge and the
	 * dialog cleanup.
	 */
	public void onDoMerge() {
		if(mergeWindow == null) {
			throw new IllegalStateException("Merge window object is unavailable");
		}
		RecoveryPointInfo rpInfo = mergeWindow.getRecoveryPointInfo();
		List<Long> recoveryPointIDs = new ArrayList<Long>();
		recoveryPointIDs.add(rpInfo.getRecoveryPoint().getId());
		mergeRecoveryPoints(rpInfo.getDiskSafePointer(), recoveryPointIDs);
	}
	
	/**
	 * Keeps the row in the unlock dialog until onUnlockRecoveryPoint and onDoUnlock confirm it.
	 */
	public void onUnlockSetup(ForwardEvent evt) {
		RecoveryPointInfo recoveryPointInfo = WebUtil.getRowBindingData(evt);
		unlockWindow = (SelectedRecoveryPointWindow)Executions.createComponents(UNLOCK_URL, null, null);
		unlockWindow.setRecoveryPointInfo(recoveryPointInfo);
		unlockWindow.setMaximizable(true);
		unlockWindow.doHighlighted();
	}
	
	@SuppressWarnings("unchecked")
	public void onUnlockRecoveryPoint() {
		if(unlockWindow == null) {
			throw new IllegalStateException("Unlock window object is unavailable");
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.unlocking-recovery-point").toString(), true);
		Events.echoEvent("onDoUnlock", unlockWindow, null);
	}

	/**
	 * Unlocks through the facade, then updates the in-memory state and re-sets the row so the list
	 * shows AVAILABLE without a reload.
	 */
	public void onDoUnlock() {
		if(unlockWindow == null) {
			throw new IllegalStateException("Unlock window object is unavailable");
		}
		RecoveryPointInfo rpInfo = unlockWindow.getRecoveryPointInfo();
		try {
			DiskSafeFacade.unlockRecoveryPoint(rpInfo.getDiskSafePointer(), rpInfo.getRecoveryPoint().getId());
			rpInfo.getRecoveryPoint().setState(RecoveryPoint.RecoveryPointState.AVAILABLE);
			Listbox listbox = getRecoveryPointsListbox();
			ListModelList listModel = (ListModelList)listbox.getListModel();
			// indexOf matches by pointer id and recovery point id, so the row must be in the
			// displayed model.
			listModel.set(listModel.indexOf(rpInfo), rpInfo);
		} catch(DiskSafeException ex) {
			// On failure the state is left unchanged and an error box is shown. The dialog is
			// still detached below.
			Clients.showBusy(null, false);
			showErrorBox(ex, "Messages.UI.could-not-unlock-recovery-point");
		}
		Clients.showBusy(null, false);
		
		//TODO: do not blindly detach a window
		unlockWindow.detach();
		unlockWindow = null;
	}
	
	@SuppressWarnings("unchecked")
	public void onUnlockSelectedSetup(Event event) {
		List<RecoveryPointInfo> rpInfos = new ArrayList<RecoveryPointInfo>();
		Listbox listbox = getRecoveryPointsListbox();
		for(int x = 0; x < listbox.getListModel().getSize(); x++) {
			RecoveryPointInfo info = (RecoveryPointInfo)listbox.getListModel().getElementAt(x);
			if(info.getSelected()) {
				rpInfos.add(info);
			}
		}

		// With no rows checked, no dialog opens and an error box is shown.
		if(rpInfos.isEmpty()) {
			showErrorBox("Errors.UI.no-locked-recovery-points-were-selected");
		} else {
			unlockManyWindow = (SelectedRecoveryPointsWindow)Executions.createComponents(UNLOCK_MANY_URL, null, null);
			unlockManyWindow.setMaximizable(true);
			unlockManyWindow.setSelectedRecoveryPoints(rpInfos);
			unlockManyWindow.doHighlighted();
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public void onUnlockSelectedRecoveryPoints(ForwardEvent event) {
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.unlocking-recovery-points"), true);
		Events.echoEvent("onDoUnlockRecoveryPoints", unlockManyWindow, null);
	}
	
	@SuppressWarnings("unchecked")
	public void onDoUnlockRecoveryPoints() {
		RecoveryPointInfo info = ((LinkedList<RecoveryPointInfo>)unlockManyWindow.getSelectedRecoveryPoints()).element();
		Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.unlocking-recovery-point-in-disk-safe", info.getRecoveryPoint().getId(), info.getDiskSafePointer().getDescription()), true);
		Events.echoEvent("onDoUnlockSelectedRecoveryPoint", unlockManyWindow, null);
	}

	@SuppressWarnings("unchecked")
	public void onDoUnlockSelectedRecoveryPoint(Event event) {
		RecoveryPointInfo info = ((LinkedList<RecoveryPointInfo>)unlockManyWindow.getSelectedRecoveryPoints()).pop();
		// Loads the pointer again by id instead of using the one held in the row.
		DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, info.getDiskSafePointer().getId());
		try {
			DiskSafeFacade.unlockRecoveryPoint(pointer, info.getRecoveryPoint().getId());
			info.getRecoveryPoint().setState(RecoveryPoint.RecoveryPointState.AVAILABLE);
			// A successful unlock also clears the row's checkbox, so the bulk buttons no longer
			// count it.
			info.setSelected(false);
			Listbox listbox = getRecoveryPointsListbox();
			ListModelList listModel = (ListModelList)listbox.getListModel();
			listModel.set(listModel.indexOf(info), info);
		} catch(DiskSafeException ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, "Messages.UI.could-not-unlock-recovery-point");
		}
		// An empty queue ends the chain: the dialog is detached and the overlay cleared. Otherwise
		// control goes back to the peek step.
		if(unlockManyWindow.getSelectedRecoveryPoints().isEmpty()) {
			
			//TODO: do not blindly detach a window
			unlockManyWindow.detach();
			unlockManyWindow = null;
			Clients.showBusy(null, false);
		} else {
			Events.echoEvent("onDoUnlockRecoveryPoints", unlockManyWindow, null);
		}
	}
	
	/**
	 * The lock dialog mirrors the unlock dialog. onLockRecoveryPoint and onDoLock follow the same
	 * two-phase pattern, with the state set to LOCKED.
	 */
	public void onLockSetup(ForwardEvent evt) {
		RecoveryPointInfo recoveryPointInfo = WebUtil.getRowBindingData(evt);
		lockWindow = (SelectedRecoveryPointWindow)Executions.createComponents(LOCK_URL, null, null);
		lockWindow.setRecoveryPointInfo(recoveryPointInfo);
		lockWindow.setMaximizable(true);
		lockWindow.doHighlighted();
	}
	
	@SuppressWarnings("unchecked")
	public void onLockRecoveryPoint() {
		if(lockWindow == null) {
			throw new IllegalStateException("Lock window object is unavailable");
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.locking-recovery-point").toString(), true);
		Events.echoEvent("onDoLock", lockWindow, null);
	}

	/**
	 * On success the row is re-set with LOCKED. On failure an error box is shown. Either way the
	 * dialog is detached.
	 */
	public void onDoLock() {
		if(lockWindow == null) {
			throw new IllegalStateException("Lock window object is unavailable");
		}
		RecoveryPointInfo rpInfo = lockWindow.getRecoveryPointInfo();
		try {
			DiskSafeFacade.lockRecoveryPoint(rpInfo.getDiskSafePointer(), rpInfo.getRecoveryPoint().getId());
			rpInfo.getRecoveryPoint().setState(RecoveryPoint.RecoveryPointState.LOCKED);
			Listbox listbox = getRecoveryPointsListbox();
			ListModelList listModel = (ListModelList)listbox.getListModel();
			listModel.set(listModel.indexOf(rpInfo), rpInfo);
		} catch(DiskSafeException ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, "Messages.UI.could-not-lock-recovery-point");
		}
		Clients.showBusy(null, false);
		
		//TODO: do not blindly detach a window
		lockWindow.detach();
		lockWindow = null;
	}
	
	@SuppressWarnings("unchecked")
	public void onLockSelectedSetup(Event event) {
		List<RecoveryPointInfo> rpInfos = new ArrayList<RecoveryPointInfo>();
		Listbox listbox = getRecoveryPointsListbox();
		for(int x = 0; x < listbox.getListModel().getSize(); x++) {
			RecoveryPointInfo info = (RecoveryPointInfo)listbox.getListModel().getElementAt(x);
			if(info.getSelected()) {
				rpInfos.add(info);
			}
		}

		if(rpInfos.isEmpty()) {
			showErrorBox("Errors.UI.no-available-recovery-points-were-selected");
		} else {
			lockManyWindow = (SelectedRecoveryPointsWindow)Executions.createComponents(LOCK_MANY_URL, null, null);
			lockManyWindow.setMaximizable(true);
			lockManyWindow.setSelectedRecoveryPoints(rpInfos);
			lockManyWindow.doHighlighted();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onLockSelectedRecoveryPoints(ForwardEvent event) {
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.locking-recovery-points"), true);
		Events.echoEvent("onDoLockRecoveryPoints", lockManyWindow, null);
	}

	@SuppressWarnings("unchecked")
	public void onDoLockRecoveryPoints() {
		RecoveryPointInfo info = ((LinkedList<RecoveryPointInfo>)lockManyWindow.getSelectedRecoveryPoints()).element();
		Clients.showBusy(ELFunctions.getMessageWithParams("Messages.UI.locking-recovery-point-in-disk-safe", info.getRecoveryPoint().getId(), info.getDiskSafePointer().getDescription()), true);
		Events.echoEvent("onDoLockSelectedRecoveryPoint", lockManyWindow, null);
	}
	
	@SuppressWarnings("unchecked")
	public void onDoLockSelectedRecoveryPoint(Event event) {
		RecoveryPointInfo info = ((LinkedList<RecoveryPointInfo>)lockManyWindow.getSelectedRecoveryPoints()).pop();
		DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, info.getDiskSafePointer().getId());
		try {
			DiskSafeFacade.lockRecoveryPoint(pointer, info.getRecoveryPoint().getId());
			info.getRecoveryPoint().setState(RecoveryPoint.RecoveryPointState.LOCKED);
			info.setSelected(false);
			Listbox listbox = getRecoveryPointsListbox();
			ListModelList listModel = (ListModelList)listbox.getListModel();
			listModel.set(listModel.indexOf(info), info);
		} catch(DiskSafeException ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, "Messages.UI.could-not-lock-recovery-point");
		}
		if(lockManyWindow.getSelectedRecoveryPoints().isEmpty()) {
			lockManyWindow.detach();
			lockManyWindow = null;
			Clients.showBusy(null, false);
		} else {
			Events.echoEvent("onDoLockRecoveryPoints", lockManyWindow, null);
		}
	}	
	
	@SuppressWarnings("unchecked")
	public void onMergeSelectedSetup(Event event) {
		List<RecoveryPointInfo> rps = new ArrayList<RecoveryPointInfo>();
		Listbox listbox = getRecoveryPointsListbox();
		ListModelList listModel = (ListModelList)listbox.getListModel();
		Map<DiskSafePointer, RecoveryPoint> newestRPs = new HashMap<DiskSafePointer, RecoveryPoint>();

		for(int x = 0; x < listModel.getSize(); x++) {
			RecoveryPointInfo info = (RecoveryPointInfo)listModel.getElementAt(x);
			if(info.getSelected()) {
				DiskSafePointer pointer = info.getDiskSafePointer();
				// Each distinct pointer key is opened once. Its latest point is cached in the map
				// for the remaining rows of the same disk safe.
				if(!newestRPs.containsKey(pointer)) {
					DiskSafeMetaData dsmd = null;
					try {
						dsmd = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
						RecoveryPoint newest = dsmd.getLatestRecoveryPoint();
						newestRPs.put(pointer, newest);
					} catch(MetaDataException e) {
						showErrorBox(e, "Errors.UI.could-not-load-disk-safe", pointer.getDescription());
						return;
					} finally {
						if(dsmd != null) {
							DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), dsmd);
						}
					}
				}
				// Compares by id with the cached latest point. The first match shows the error and
				// returns without opening the dialog.
				if(info.getRecoveryPoint().getId().equals(newestRPs.get(pointer).getId())) {
					showErrorBox("Messages.UI.cannot-merge-latest-recovery-point");
					return;
				} else {
					rps.add(info);
				}
			}
		}
		
		mergeManyWindow = (SelectedRecoveryPointsWindow)Executions.createComponents(MERGE_MANY_URL, null, null);
		mergeManyWindow.setMaximizable(true);
		mergeManyWindow.setSelectedRecoveryPoints(rps);
		mergeManyWindow.doHighlighted();
	}
	
	/**
	 * Shows the busy overlay, then echoes onDoMergeSelected.
	 */
	public void onMergeSelected() {
		if(mergeManyWindow == null) {
			throw new IllegalStateException("Merge many window object is not available");
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.scheduling-recovery-point-merge").toString(), true);
		Events.echoEvent("onDoMergeSelected", mergeManyWindow, null);
	}

	@SuppressWarnings("unchecked")
	public void onDoMergeSelected() {
		if(mergeManyWindow == null) {
			throw new IllegalStateException("Merge many window object is not available");
		}
		Listbox listbox;
		List<RecoveryPointInfo> rps = mergeManyWindow.getSelectedRecoveryPoints();
		// Groups the selected ids by disk safe so each disk safe gets one merge call. For example,
		// points 4 and 7 in A and 2 in B become A → [4, 7] and B → [2], giving two calls.
		Map<DiskSafePointer, List<Long>> pointerMap = new HashMap<DiskSafePointer, List<Long>>();
		for(RecoveryPointInfo info : rps) {
			DiskSafePointer pointer = info.getDiskSafePointer();
			Long rpID = info.getRecoveryPoint().getId();
			if(pointerMap.get(pointer) == null) {
				pointerMap.put(pointer, new ArrayList<Long>());
			}
			pointerMap.get(pointer).add(rpID);
		}
		// mergeRecoveryPoints detaches the dialog on its first call. The list was fetched
		// beforehand, so the loop still sees every group.
		for(DiskSafePointer pointer : pointerMap.keySet()) {
			List<Long> recoveryPointIDs = pointerMap.get(pointer);
			mergeRecoveryPoints(pointer, recoveryPointIDs);
		}
		listbox = getRecoveryPointsListbox();
		// Shows the full cached model again in place of any filtered one.
		listbox.setModel(recoveryPointsModel);
		Clients.showBusy(null, false);

		// Usually already detached by mergeRecoveryPoints. The null check covers that case.
		if(mergeManyWindow != null) {
			//TODO: do not blindly detach a window
			mergeManyWindow.detach();
			mergeManyWindow = null;
		}
	}
	
	/**
	 * Merges the given points of one disk safe, after checking that at least one point of the disk
	 * safe would remain.
	 */
	protected void mergeRecoveryPoints(DiskSafePointer pointer, List<Long> recoveryPointIDs) {
		DiskSafeMetaData dsmd = null;
		File dsf = pointer.getDiskSafeFile();
		try {
			dsmd = DiskSafeManager.getInstance().openDiskSafe(dsf);
			List<RecoveryPoint> rpList = dsmd.getRecoveryPoints();
			// The metadata is returned right after reading the list, and dsmd is nulled so the
			// finally block does not return it a second time.
			DiskSafeManager.getInstance().returnDiskSafe(dsf, dsmd);
			dsmd = null;
			// For a disk safe with 3 points, 3 ids give 3 − 3 = 0 and are refused, while 2 ids
			// pass. A disk safe with a single point is always refused.
			if(rpList.size() == 1 || rpList.size() - recoveryPointIDs.size() <= 0) {
				Clients.showBusy(null, false);
				showErrorBox("Errors.UI.at-least-one-recovery-point-must-remain");
				return;
			}
		} catch(MetaDataException ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, "Errors.UI.could-not-merge-recovery-points");
			return;
		} finally {
			if(dsmd != null) {
				DiskSafeManager.getInstance().returnDiskSafe(dsf, dsmd);
			}
		}

		try {
			// A failed merge shows an error. Any open merge dialog is still detached below.
			DiskSafeFacade.mergeRecoveryPoints(pointer, recoveryPointIDs);
		} catch(DiskSafeException ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, "Errors.UI.could-not-merge-recovery-points");
		}
		if(mergeWindow != null) {
			//TODO: do not blindly detach a window
			mergeWindow.detach();
			mergeWindow = null;
		}
		if(mergeManyWindow != null) {
			//TODO: do not blindly detach a window
			mergeManyWindow.detach();
			mergeManyWindow = null;
		}
		Clients.showBusy(null, false);
	}

	/**
	 * Reads the page size from the "itemsPerPage" intbox. It saves the size to the user's data
	 * only when it differs from the stored one, which avoids a database merge on each event.
	 */
	public void onListItemsPerPage(Event evt) {
		User user =  SessionUtil.getCurrentUser();
		Integer storedPerPage = user.getData(RESULTS_PER_PAGE_KEY);
		Integer itemsPerPage = ((Intbox)WebUtil.getComponentById(desktop, "itemsPerPage")).getValue();
		if(storedPerPage == null || !storedPerPage.equals(itemsPerPage)) {
			user.setData(RESULTS_PER_PAGE_KEY, itemsPerPage);
			try {
				EntityManagerFacade.merge(user);
			} catch(PersistenceException e) {
				showErrorBox(e, "Messages.UI.could-not-save-results-per-page-for-user");
			}
		}		
	}
	
	/**
	 * Same as onListItemsPerPage for the file browser's page size, read from
	 * "browserItemsPerPage".
	 */
	public void onBrowserItemsPerPage(Event evt) {
		User user =  SessionUtil.getCurrentUser();
		Integer storedPerPage = user.getData(BROWSER_RESULTS_PER_PAGE_KEY);
		Integer itemsPerPage = ((Intbox)WebUtil.getComponentById(desktop, "browserItemsPerPage")).getValue();
		if(storedPerPage == null || !storedPerPage.equals(itemsPerPage)) {
			user.setData(BROWSER_RESULTS_PER_PAGE_KEY, itemsPerPage);
			try {
				EntityManagerFacade.merge(user);
			} catch(PersistenceException e) {
				showErrorBox(e, "Messages.UI.could-not-save-results-per-page-for-user");
			}
		}
	}
	
	/**
	 * Scans all desktop components for the list's id on each call. If the id is not found, it
	 * throws IllegalArgumentException instead of returning null.
	 */
	protected Listbox getRecoveryPointsListbox() {
		Component listbox = null;
		for(Object obj : desktop.getComponents()) {
			listbox = (Component)obj;
			if(listbox.getId().equals(RECOVERY_POINTS_LISTBOX_ID)) {
				break;
			} else {
				listbox = null;
			}
		}
		if(listbox == null) {
			throw new IllegalArgumentException("Could not identify recovery points listbox");
		}
		return (Listbox)listbox;  
	}

	/**
	 * Opens the browser for one row and fills it with the root listing. The current path starts
	 * null, which updateFileSystemEntries turns into "" plus the separator.
	 */
	public void onBrowseSetup(ForwardEvent evt) {
		RecoveryPointInfo rpInfo = WebUtil.getRowBindingData(evt);
		browseWindow = (BrowseWindow)Executions.createComponents(BROWSE_URL, null, null);
		Agent agent = EntityManagerFacade.getReference(Agent.class, rpInfo.getDiskSafePointer().getAgent().getId());
		browseWindow.setRecoveryPointInfo(rpInfo);		
		// The separator comes from the recovery point itself. Each later path join and split uses
		// it.
		browseWindow.setPathSeparator(rpInfo.getRecoveryPoint().getPathSeparator());
		// Paging is reset only after a successful listing.
		updateFileSystemEntries();
		browseWindow.resetPaging();
		
		browseWindow.setMaximizable(true);
		browseWindow.doHighlighted();
	}
	
	@SuppressWarnings("unchecked")
	public void onSelectAllEntries(CheckEvent evt) {
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
		Events.echoEvent("onDoSelectAllEntries", evt.getTarget().getRoot(), new Boolean(evt.isChecked()).toString());
	}
	
	@SuppressWarnings("unchecked")
	public void onDoSelectAllEntries(Event evt) {
		Boolean isChecked = Boolean.parseBoolean(evt.getData().toString());

		Listbox listbox = (Listbox)WebUtil.getComponentById(desktop, FILE_BROWSER_LISTBOX_ID);
		ListModelList listModel = (ListModelList)listbox.getListModel();
		for(int x = 0; x < listModel.size(); x++) {
			FileBrowserEntry entry = (FileBrowserEntry)listModel.get(x);
			entry.setSelected(isChecked);
			listModel.set(x, entry);
		}
		// The directory map, not the listbox, is what onRestoreSelectedFilesSetup reads. Each
		// entry there must change too.
		for(FileBrowserEntryPtr entryPtr : browseWindow.getDirectoryEntries().values()) {
			entryPtr.setSelected(isChecked);
		}
		
		setBrowserButtonStates();
		Clients.showBusy(null, false);
	}

	@SuppressWarnings("unchecked")
	public void onSelectEntry(CheckEvent evt) {
		FileBrowserEntry info = WebUtil.getRowBindingData(evt);
		Listbox listbox = (Listbox)WebUtil.getComponentById(desktop, FILE_BROWSER_LISTBOX_ID);
		ListModelList listModel = (ListModelList)listbox.getListModel();
		FileBrowserEntry browserEntry = (FileBrowserEntry)listModel.get(listModel.indexOf(info));
		browserEntry.setSelected(evt.isChecked());
		// The map is keyed by file path, so the row's getFilePath must match a key or get returns
		// null.
		browseWindow.getDirectoryEntries().get(browserEntry.getFilePath()).setSelected(browserEntry.getSelected());		
		setBrowserButtonStates();
	}
	
	/**
	 * The restore button is enabled only when the window allows restore and at least one entry in
	 * the directory map is selected.
	 */
	protected void setBrowserButtonStates() {
		boolean anySelected = false;
		for(FileBrowserEntryPtr entryPtr : browseWindow.getDirectoryEntries().values()) {
			if(entryPtr.isSelected()) {
				anySelected = true;
			}
			if(anySelected) {
				break;
			}
		}

		if(!browseWindow.canRestore()) {
			browseWindow.getRestoreFilesButton().setDisabled(true);
		} else {
			browseWindow.getRestoreFilesButton().setDisabled(!anySelected);
		}
		
		// Clears the select-all box once nothing is selected.
		if(!anySelected) {
			browseWindow.getSelectAllCheckbox().setChecked(false);
		}
	}
	
	/**
	 * Opens a clicked directory or downloads a clicked file. It first joins the clicked name onto
	 * the current path.
	 */
	public void onFileBrowserEntryClicked(Event evt) {
		if(browseWindow == null) {
			throw new IllegalStateException("BrowseWindow object is not available");
		}
		FileBrowserEntry entry = WebUtil.getRowBindingData(evt);
		RecoveryPointInfo rpi = browseWindow.getRecoveryPointInfo();
		DiskSafePointer dsp = rpi.getDiskSafePointer();
		String fullPath;
		String currentPath = browseWindow.getCurrentPath();
		String pathSeparator = browseWindow.getPathSeparator();
		// With current path "/home" and entry "docs", the result is "/home/docs". With "/home/",
		// the separator is not doubled and the result is the same.
		if(currentPath != null && !currentPath.equals("")) {
			if(currentPath.endsWith(pathSeparator)) {
				fullPath = currentPath + entry.getFilePath();
			} else {
				fullPath = currentPath + pathSeparator + entry.getFilePath();
			}
		} else if(pathSeparator.equals("/") && !entry.getFilePath().equals("/")) {
			fullPath = pathSeparator + entry.getFilePath();
		} else if(pathSeparator.equals("/") && entry.getFilePath().equals("/")) {
			fullPath = pathSeparator;
		} else {
			// An empty path with any other separator uses the entry's name as the full path.
			fullPath = entry.getFilePath();
		}

		FsObject fsObj;
		try {
			fsObj = DiskSafeFacade.getFsObject(dsp, rpi.getRecoveryPoint().getId(), fullPath);
		} catch(DiskSafeException ex) {
			showErrorBox(ex, "Errors.UI.could-not-read-filesystem-for-path", fullPath);
			return;
		}
		// Follows symbolic links until it reaches a non-link. The set of visited paths stops a
		// chain that loops back on itself.
		Set<String> followed = new HashSet<String>();
		while(fsObj instanceof SymLink) {
			// add returns false for a path already seen, which ends the walk with an error.
			if(!followed.add(fullPath)) {
				// the links lead back to one already followed
				showErrorBox("Errors.UI.could-not-read-filesystem-for-path", fullPath);
				return;
			}
			try {
				fullPath = ((SymLink)fsObj).getLink();
				// A target not starting with "/" is resolved against the directory being browsed.
				// A link target "b" seen from "/home" becomes "/home/b".
				if(!fullPath.startsWith("/")) {
					fullPath = currentPath + pathSeparator + fullPath;
				}
				fsObj = DiskSafeFacade.getFsObject(dsp, rpi.getRecoveryPoint().getId(), fullPath);
			} catch(DiskSafeException ex) {
				showErrorBox(ex, "Errors.UI.could-not-read-filesystem-for-path", fullPath);
				return;
			}
		}
		// A directory is listed from the object already fetched, avoiding a second read. Paging is
		// reset only if the listing succeeded.
		if(fsObj instanceof Directory) {
			browseWindow.clearDirectoryEntries();
			browseWindow.setCurrentPath(fullPath);
			if(updateFileSystemEntries((Directory)fsObj)) {
				browseWindow.resetPaging();
			}
		} else {
			// this is a file, offer it for download
			openFileFromEntry(fullPath);
		}
	}
	
	/**
	 * Streams one file of the recovery point to the browser as a generic binary download.
	 */
	public void openFileFromEntry(String fullPath) {
		if(browseWindow == null) {
			throw new IllegalStateException("BrowseWindow object is not available");
		}
		RecoveryPointInfo rpi = browseWindow.getRecoveryPointInfo();
		DiskSafePointer dsp = rpi.getDiskSafePointer();
		List<String> pathTokens = RecoveryPoint.tokenizePath(fullPath);
		// The download name is the last token of the path. The path must yield at least one token.
		String fileName = pathTokens.get(pathTokens.size() - 1);
		FileDownloadInputStream fdis;

		try {
			fdis = new FileDownloadInputStream(dsp, rpi.getRecoveryPoint().getId(), fullPath);
		} catch(MetaDataException ex) {
			showErrorBox(ex, "Errors.UI.could-not-read-filesystem-for-path", fullPath);
			return;
		}
		Filedownload.save(fdis, "application/octet-stream", fileName);
	}

	@SuppressWarnings("unchecked")
	public void onUpOneDirectory(Event evt) {
		if(browseWindow.getCurrentPath() != null && browseWindow.getCurrentPath() != "") {
			String currentPath = browseWindow.getCurrentPath();
			String pathSeparator = browseWindow.getPathSeparator();
			String[] split;
			// String.split takes a regular expression, so a backslash separator has to be escaped
			// as "\\\\".
			if(pathSeparator.equals("\\")) {
				split = currentPath.split("\\\\");
			} else {
				split = currentPath.split(pathSeparator);
			}
			StringBuilder newPath = new StringBuilder("");
			// "/home/user/docs" splits into "", "home", "user", "docs" and becomes "/home/user/".
			// "/" splits into nothing and becomes "", which the listing then turns into "/".
			for(int x = 0; x < split.length - 1; x++) {
				newPath.append(split[x]).append(pathSeparator);
			}
			browseWindow.setCurrentPath(newPath.toString());
			browseWindow.clearDirectoryEntries();
			if(updateFileSystemEntries()) {
				browseWindow.resetPaging();
			}
		} else {
			return;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onOpenDirectoryFromPath(Event evt) {
		// pageScope "currentPath" is written only after a successful listing, so it holds the last
		// good path.
		String oldPath = (String)pageScope.get("currentPath");
		browseWindow.clearDirectoryEntries();
		if(updateFileSystemEntries()) {
			browseWindow.resetPaging();
		} else {
			// Restores the previous path and lists it again. The failed attempt has already shown
			// its error box.
			browseWindow.setCurrentPath(oldPath);
			if(updateFileSystemEntries()) {
				browseWindow.resetPaging();
			}
		}
	}
	
	/**
	 * Reloads the browse window's directory entries for its current path.
	 * 
	 * @return true if the update was successful
	 */
	@SuppressWarnings("unchecked")
	protected boolean updateFileSystemEntries() {
		return updateFileSystemEntries(null);
	}
	
	@SuppressWarnings("unchecked")
	protected boolean updateFileSystemEntries(Directory directory) {
		if(browseWindow == null) {
			throw new IllegalStateException("Browse window object is unavailable");
		}
		// A null path becomes "". The separator appended below then makes it the root.
		if(browseWindow.getCurrentPath() == null) {
			browseWindow.setCurrentPath("");
		}
		String currentPath = browseWindow.getCurrentPath();
		String pathSeparator = browseWindow.getPathSeparator();
		RecoveryPointInfo recoveryPointInfo = browseWindow.getRecoveryPointInfo();
		// The separator is appended to a local copy only. The window's path is unchanged, while
		// pageScope receives the form with the trailing separator.
		if(!currentPath.endsWith(pathSeparator)) {
			currentPath += pathSeparator;
		}
		Map<String, InodePtr> directoryEntries = null;
		// A failed read logs the error, shows an error box and returns false, leaving the window's
		// existing entries untouched.
		if(directory == null) {
			try {
				directoryEntries = DiskSafeFacade.getDirectoryEntriesFast(recoveryPointInfo.getDiskSafePointer(), recoveryPointInfo.getRecoveryPoint().getId(), currentPath);
			} catch(DiskSafeException e) {
				logger.error(e, "Errors.UI.could-not-read-filesystem-for-path", currentPath);
				showErrorBox("Errors.UI.could-not-read-filesystem-for-path", currentPath);
				return false;
			}
		} else {
			directoryEntries = directory.getInodePtrMap();
		}

		// Each inode pointer is wrapped in a FileBrowserEntryPtr, which carries the selection
		// flag. Entries are kept in a TreeMap ordered by BaseDirectory's default inode map sort.
		NavigableMap sortedEntries = new TreeMap<String, FileBrowserEntryPtr>(BaseDirectory.DEFAULT_INODE_PTR_MAP_SORT);
		
		for(String entry : directoryEntries.keySet()) {
			sortedEntries.put(entry, new FileBrowserEntryPtr(directoryEntries.get(entry)));
		}
		
		directoryEntries = null;

		pageScope.put("currentPath", currentPath);
		browseWindow.setDirectoryEntries(sortedEntries);
		return true;
	}
	
	/**
	 * Joins a directory entry onto the current path by the same rules as
	 * onFileBrowserEntryClicked, without following links. Null entries and non-directories are
	 * ignored.
	 */
	protected void openDirectoryFromEntry(FileSystemEntry selectedEntry) {
		if(selectedEntry != null && selectedEntry.getIsDirectory()) {
			String currentPath = browseWindow.getCurrentPath();
			String pathSeparator = browseWindow.getPathSeparator();
			if(currentPath != null && !currentPath.equals("")) {
				if(currentPath.endsWith(pathSeparator)) {
					browseWindow.setCurrentPath(currentPath + selectedEntry.getFilePath());
				} else {
					browseWindow.setCurrentPath(currentPath + pathSeparator + selectedEntry.getFilePath());
				}
			} else if(pathSeparator.equals("/") && !selectedEntry.getFilePath().equals("/")) {
				browseWindow.setCurrentPath(pathSeparator + selectedEntry.getFilePath());
			} else if(pathSeparator.equals("/") && selectedEntry.getFilePath().equals("/")) {
				browseWindow.setCurrentPath(pathSeparator);
			} else {
				browseWindow.setCurrentPath(selectedEntry.getFilePath());
			}
			if(updateFileSystemEntries()) {
				browseWindow.resetPaging();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onRestoreSelectedFilesSetup(Event evt) {
		if(browseWindow == null) {
			throw new IllegalStateException("Browse window object is not available");
		}
		List<String> entries = new ArrayList<String>();
		for(String fileName : browseWindow.getDirectoryEntries().keySet()) {
			if(browseWindow.getDirectoryEntries().get(fileName).isSelected()) {
				entries.add(fileName);
			}
		}

		fileRestoreWindow = (FileRestoreWindow)Executions.createComponents(RESTORE_FILES_URL, null, null);
		fileRestoreWindow.setMaximizable(true);
		fileRestoreWindow.setEntries(entries);
		fileRestoreWindow.setBasePath(browseWindow.getCurrentPath());
		fileRestoreWindow.setRecoveryPointInfo(browseWindow.getRecoveryPointInfo());
		UUID agentId = fileRestoreWindow.getRecoveryPointInfo().getDiskSafePointer().getAgent().getId();
		Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
		// ACL options are shown only when the agent, loaded again by id, reports the WINDOWS OS
		// type.
		fileRestoreWindow.showACLCheckboxes(agent.getAgentOSType() == Agent.AgentOSType.WINDOWS);
		fileRestoreWindow.doHighlighted();
	}
	
	/**
	 * Shows the busy overlay, then echoes onDoRestoreSelected.
	 */
	public void onRestoreSelected() {
		if(fileRestoreWindow == null) {
			throw new IllegalStateException("File restore window object is not available");
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.scheduling-file-restore").toString(), true);
		Events.echoEvent("onDoRestoreSelected", fileRestoreWindow, null);
	}

	/**
	 * Builds a FileRestoreSpec from the dialog's options and schedules it as a task for the disk
	 * safe's agent.
	 */
	public void onDoRestoreSelected(Event evt) {
		if(fileRestoreWindow == null) {
			throw new IllegalStateException("File restore window object is not available");
		}
		List<String> childTokens = new ArrayList<String>();
		for(String entry : fileRestoreWindow.getEntries()) {
			childTokens.add(entry);
		}
		UUID agentId = fileRestoreWindow.getRecoveryPointInfo().getDiskSafePointer().getAgent().getId();
		Agent agent = EntityManagerFacade.getReference(Agent.class, agentId);
		FileRestoreSpec spec = new FileRestoreSpec();
		spec.setBasePath(fileRestoreWindow.getBasePath());
		spec.setChildTokens(childTokens);
		spec.setRecoveryPointID(fileRestoreWindow.getRecoveryPointInfo().getRecoveryPoint().getId());
		spec.setEncryptNetwork(fileRestoreWindow.isEncryptNetwork());
		spec.setOverWriteExisting(fileRestoreWindow.isOverwriteExistingFiles());
		// The Windows flag is false when the agent has no OS type.
		spec.setWindows(agent.getAgentOSType() != null && agent.getAgentOSType() == Agent.AgentOSType.WINDOWS);
		spec.setUseAlternateLocation(fileRestoreWindow.isUseAlternateLocation());
		spec.setEstimateRestoreSize(fileRestoreWindow.isEstimateRestoreSize());
		spec.setRestoringNTFSACLs(fileRestoreWindow.isRestoreNTFSACLs());
		spec.setRestoringNTFSDACLs(fileRestoreWindow.isRestoreNTFSDACLs());
		spec.setRestoringNTFSSACLs(fileRestoreWindow.isRestoreNTFSSACLs());
		// The alternate location is copied only when the dialog chose to use it.
		if(spec.getUseAlternateLocation()) {
			spec.setAlternateLocation(fileRestoreWindow.getAlternateLocation());
		}
		RecoveryPointInfo recoveryPointInfo = fileRestoreWindow.getRecoveryPointInfo();
		try {
			// Success closes the overlay and shows a confirmation box. A TaskException closes it
			// and shows an error box instead.
			TaskFacade.scheduleRestore(agent, recoveryPointInfo.getDiskSafePointer(), spec);
			Clients.showBusy(null, false);
			try {
				Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.restore-scheduled"), ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
		} catch(TaskException ex) {
			Clients.showBusy(null, false);
			showErrorBox(ex, "Messages.UI.could-not-schedule-file-restore");
		}
		
		//TODO: do not blindly detach a window
		fileRestoreWindow.detach();
		fileRestoreWindow = null;
		
		//TODO: do not blindly detach a window
		browseWindow.detach();
		browseWindow = null;
	}
}

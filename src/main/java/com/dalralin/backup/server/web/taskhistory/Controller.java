/*
 * Drives a ZK task-history page: it lists task execution contexts one page at a time, narrows them
 * with basic or advanced filter windows, opens a detail panel whose page depends on the task's
 * class, cancels tasks and lets the user download details or log messages. Every list refresh,
 * whether from an event or from the push thread that doInit starts, goes through the
 * updateTaskListModel overloads. From there the list goes either to a parameterised query for
 * super users or to a hand-built query limited to permitted agents for other users, and then to
 * setTaskHistoryList. That method wraps each row in SelectableTaskExecutionContext, carries
 * checkbox state over from the old model and puts the new model on the listbox. Slow actions are
 * split into an onX handler that shows a busy overlay and echoes onDoX, which does the work and
 * clears the overlay.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskDataMap;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContextData;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.BasePushThread;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.ThreadUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.converter.TaskClassConverter;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.Initiator;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.api.Listheader;
import org.zkoss.zul.event.PagingEvent;

/**
 * Implements Initiator so that doInit runs before the page is composed, which is where the
 * server-push thread is started.
 */
public class Controller extends BaseController implements Initiator {

	static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(Controller.class);

	/**
	 * Starting refresh period in milliseconds for the push thread; onChangeTaskListRefresh
	 * replaces it later with the value from the seconds box.
	 */
	public static final int TASK_HISTORY_PUSH_REFRESH_MILIS = 5000;
	public final static String TASK_DETAILS_PANEL_ID = "taskDetailsPanel";
	public final static String TASK_LISTBOX_ID = "taskHistoryList";
	/**
	 * Task class to detail page URL. onTaskSelected throws for any class without an entry, and the
	 * key set is also the list of selectable task types.
	 */
	private static final Map<Class<? extends Task>, String> TASK_DETAIL_URL_MAP = new HashMap<Class<? extends Task>, String>();
	/**
	 * Task class to writer class for downloads. getSaveDetailWriter builds the writer
	 * reflectively, so each mapped class needs a public constructor taking a TaskExecutionContext.
	 */
	private static final Map<Class<? extends Task>, Class<? extends SaveDetailWriter>> TASK_DETAIL_SAVE_MAP = new HashMap<Class<? extends Task>, Class<? extends  SaveDetailWriter>>();

    protected static final String DPP_TASK_DETAIL_URL = "/TaskHistory/dpp/detail.zul";
    protected static final String FILE_RESTORE_TASK_DETAIL_URL = "/TaskHistory/filerestore/detail.zul";
    protected static final String MERGE_RP_TASK_DETAIL_URL = "/TaskHistory/mergerp/detail.zul";
    protected static final String VACUUM_TASK_DETAIL_URL = "/TaskHistory/vacuum/detail.zul";
	protected static final String CANCEL_TASK_URL = "/TaskHistory/cancel.zul";
	protected static final String BASIC_FILTER_URL = "/TaskHistory/basic-filter.zul";
	protected static final String ADVANCED_FILTER_URL = "/TaskHistory/advanced-filter.zul";
	private static final String LIST_FILTER_PARAM_KEY = "taskHistoryListFilter";
	/**
	 * Key in the user's stored data under which onChangeItemsPerPage keeps the chosen page size.
	 */
	protected static final String RESULTS_PER_PAGE_KEY = "tasksPerPage";
	private static final String LOG_MSGS_FILTER_PARAM_KEY = "logMsgsFilter";
	/**
	 * Key for the filter's query-parameter list. Filter handlers write it, the list updaters read
	 * it from the desktop and onClearFilter removes it.
	 */
	private static final String LIST_FILTER_PARAMS_KEY = "taskHistoryListFilterParams";
	/**
	 * Desktop attribute that holds the push thread's id, so later event handlers can find the
	 * thread again through ThreadUtil.
	 */
	private static final String PUSH_THREAD_ID_PARAM = "taskHistoryPushThreadID";
	/**
	 * Replaced with a new model on every refresh by setTaskHistoryList; it stays null until the
	 * first refresh runs.
	 */
	private BindingListModelList filteredTaskHistoryListModel;
	/**
	 * Set only in doInit. Event handlers do not use this field; they look the thread up by the id
	 * stored on the desktop.
	 */
	private TaskHistoryPushThread pushThread;
	protected ListModelList taskAlertModel;
	protected ListModelList taskLogMsgModel;
	/**
	 * Set when a row is selected. The alert model, log download and push refresh all read the
	 * selected context through it.
	 */
	protected DetailWindow detailWindow;

	/**
	 * Non-null only between a setup handler creating the dialog and the matching onDo handler
	 * detaching it. The onX and onDoX handlers throw IllegalStateException if it is null.
	 */
	protected SelectedTaskWindow cancelWindow = null;
	protected BasicFilterWindow basicFilterWindow = null;
	protected AdvancedFilterWindow advancedFilterWindow = null;
	protected Intbox taskListRefreshSeconds;
	protected Intbox itemsPerPage;
	protected Paging listPager;
	private boolean loaded = false;

	static {
        // Each task class registered here should also have a writer entry below; otherwise the
        // detail page opens but downloads fail.
        TASK_DETAIL_URL_MAP.put(DataProtectionPolicyTask.class, DPP_TASK_DETAIL_URL);
        TASK_DETAIL_URL_MAP.put(FileRestoreTask.class, FILE_RESTORE_TASK_DETAIL_URL);
        TASK_DETAIL_URL_MAP.put(MergeRecoveryPointsTask.class, MERGE_RP_TASK_DETAIL_URL);
        TASK_DETAIL_URL_MAP.put(VacuumTask.class, VACUUM_TASK_DETAIL_URL);

        TASK_DETAIL_SAVE_MAP.put(DataProtectionPolicyTask.class, com.dalralin.backup.server.web.taskhistory.dpp.SaveDetailWriter.class);
        TASK_DETAIL_SAVE_MAP.put(FileRestoreTask.class, com.dalralin.backup.server.web.taskhistory.filerestore.SaveDetailWriter.class);
        TASK_DETAIL_SAVE_MAP.put(MergeRecoveryPointsTask.class, com.dalralin.backup.server.web.taskhistory.mergerp.SaveDetailWriter.class);
        TASK_DETAIL_SAVE_MAP.put(VacuumTask.class, com.dalralin.backup.server.web.taskhistory.vacuum.SaveDetailWriter.class);
    }

	/**
	 * Represents a TaskExecutionContext and whether or not it is selected
	 *
	 * This class is here so that we can decorate any TaskExecutionContext that
	 * is selected and passed back to the calling method
	 */
	public class SelectableTaskExecutionContext implements Serializable {
		static final long serialVersionUID = 1L;
		/**
		 * Checkbox state for the row. It survives list refreshes because setTaskHistoryList copies
		 * it from the matching row of the old model.
		 */
		protected Boolean selected = false;
		protected TaskExecutionContext ctx = null;
		/**
		 * Captured once from the first context; setTaskExecutionContext does not update it.
		 */
		protected Class<? extends TaskExecutionContext> clazz;

		/**
		 * ctx must be non-null because its class is read straight away.
		 */
		public SelectableTaskExecutionContext(TaskExecutionContext ctx) {
			this.ctx = ctx;
			this.clazz = ctx.getClass();
		}

		public SelectableTaskExecutionContext(TaskExecutionContext ctx, Boolean selected) {
			this(ctx);
			this.selected = selected;
		}

		public Boolean getSelected() {
			return selected;
		}

		public void setSelected(Boolean selected) {
			this.selected = selected;
		}

		public UUID getId() {
			return this.ctx.getId();
		}

		public Agent getAgent() {
			return this.ctx.getAgent();
		}

		public void setAgent(Agent agent) {
			this.ctx.setAgent(agent);
		}

		/**
		 * Returns the message key describing the current running status of
		 * the task execution
		 *
		 * @return
		 */
		public String getRunningStatusKey() {
			return this.ctx.getRunningStatusKey();
		}

		public List<Serializable> getRunningStatusParameters() {
			return this.ctx.getRunningStatusParameters();
		}

		/**
		 * Returns state of the task
		 *
		 * @return
		 */
		public TaskState getState() {
			return this.ctx.getState();
		}

		public Map<String, TaskExecutionContextData> getData() {
			return this.ctx.getData();
		}

		public TaskInstance getTaskInstance() {
			return this.ctx.getTaskInstance();
		}

		public Task getTask() {
			return this.ctx.getTask();
		}

		public Collection<TaskAlert> getTaskAlertCollection() {
			return this.ctx.getTaskAlertCollection();
		}

		public Integer getTaskAlertCollectionSize() {
			return this.ctx.getTaskAlertCollectionSize();
		}

		public TaskSchedule getTaskSchedule() {
			return this.ctx.getTaskSchedule();
		}

		public Date getCompletionTime() {
			return this.ctx.getCompletionTime();
		}

		public Date getExecutionTime() {
			return this.ctx.getExecutionTime();
		}

		public Date getScheduledTime() {
			return this.ctx.getScheduledTime();
		}

		public Class<? extends Task> getTaskClass() {
			return this.ctx.getTaskClass();
		}

		public Boolean isShouldBeInScheduler() {
			return this.ctx.isShouldBeInScheduler();
		}

		/**
		 * Delegates to the context's isCanBeCanceled, which is spelt differently.
		 */
		public Boolean isCanBeCancelled() {
			return this.ctx.isCanBeCanceled();
		}

		public Long getJobRunTime() {
			return this.ctx.getJobRunTime();
		}

		public Integer getTaskPriority() {
			return this.ctx.getTaskPriority();
		}

		public String getVerboseRunningStatusKey() {
			return this.ctx.getVerboseRunningStatusKey();
		}

		public List<Serializable> getVerboseRunningStatusParameters() {
			return this.ctx.getVerboseRunningStatusParameters();
		}

		public TaskExecutionContext getTaskExecutionContext() {
			return this.ctx;
		}

		public void setTaskExecutionContext(TaskExecutionContext ctx) {
			this.ctx = ctx;
		}

		public Class<? extends TaskExecutionContext> getContextClass() {
			return this.clazz;
		}

		public TaskDataMap getTaskData() {
			return this.ctx.getTaskData();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof SelectableTaskExecutionContext)) {
				return false;
			} else {
				return this.ctx.getId().equals(((SelectableTaskExecutionContext)obj).getId());
			}
		}
	}

	/**
	 * Sorting comparators for the list's columns, one ascending and one descending per column,
	 * exposed through the getters below.
	 */
	private static final Comparator<SelectableTaskExecutionContext> STATE_DSC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> STATE_ASC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> ALERT_DSC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> ALERT_ASC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> TYPE_DSC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> TYPE_ASC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> NAME_DSC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> NAME_ASC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> SCHED_TIME_DSC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> SCHED_TIME_ASC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> EXEC_TIME_DSC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> EXEC_TIME_ASC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> END_TIME_DSC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> END_TIME_ASC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> ELAPSED_TIME_DSC_COMP;
	private static final Comparator<SelectableTaskExecutionContext> ELAPSED_TIME_ASC_COMP;

	static {
		STATE_DSC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				return o2.getState().compareTo(o1.getState());
			}
		};
		STATE_ASC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				return o1.getState().compareTo(o2.getState());
			}
		};
		ALERT_DSC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Compares isEmpty flags, where false sorts before true. Descending therefore puts
				// rows without alerts first; for example, a row with no alerts (true) comes before
				// one with two alerts (false).
				return Boolean.valueOf(o2.getTaskAlertCollection().isEmpty())
					.compareTo(Boolean.valueOf(o1.getTaskAlertCollection().isEmpty()));
			}
		};
		ALERT_ASC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Ascending puts rows that have alerts (isEmpty false) before rows that have none.
				return Boolean.valueOf(o1.getTaskAlertCollection().isEmpty())
					.compareTo(Boolean.valueOf(o2.getTaskAlertCollection().isEmpty()));
			}
		};
		TYPE_DSC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Orders by fully qualified class name, so the package name decides the order
				// before the simple name does.
				return o2.getTaskClass().getName().compareTo(o1.getTaskClass().getName());
			}
		};
		TYPE_ASC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				return o1.getTaskClass().getName().compareTo(o2.getTaskClass().getName());
			}
		};
		NAME_DSC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Descending name order puts rows with a null task instance or a null name after
				// rows that have a name; two null instances compare equal.
				if (o1.getTaskInstance() == null && o2.getTaskInstance() == null) {
					return 0;
				}
				if (o1.getTaskInstance() == null) {
					return 1;
				}
				if (o2.getTaskInstance() == null) {
					return -1;
				}
				if (o1.getTaskInstance().getName() == null) {
					return 1;
				}
				if (o2.getTaskInstance().getName() == null) {
					return -1;
				}
				return o2.getTaskInstance().getName().compareTo(o1.getTaskInstance().getName());
			}
		};
		NAME_ASC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Ascending name order puts rows with a null task instance or a null name first.
				if (o1.getTaskInstance() == null && o2.getTaskInstance() == null) {
					return 0;
				}
				if (o1.getTaskInstance() == null) {
					return -1;
				}
				if (o2.getTaskInstance() == null) {
					return 1;
				}
				if (o1.getTaskInstance().getName() == null) {
					return -1;
				}
				if (o2.getTaskInstance().getName() == null) {
					return 1;
				}
				return o1.getTaskInstance().getName().compareTo(o2.getTaskInstance().getName());
			}
		};
		SCHED_TIME_DSC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Descending puts contexts with no scheduled time first: o1 null gives -1, so o1
				// comes before any dated row.
				if (o1.getScheduledTime() == null && o2.getScheduledTime() == null) {
					return 0;
				}
				if (o1.getScheduledTime() == null) {
					return -1;
				}
				if (o2.getScheduledTime() == null) {
					return 1;
				}
				return o2.getScheduledTime().compareTo(o1.getScheduledTime());
			}
		};
		SCHED_TIME_ASC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Ascending puts contexts with no scheduled time last.
				if (o1.getScheduledTime() == null && o2.getScheduledTime() == null) {
					return 0;
				}
				if (o1.getScheduledTime() == null) {
					return 1;
				}
				if (o2.getScheduledTime() == null) {
					return -1;
				}
				return o1.getScheduledTime().compareTo(o2.getScheduledTime());
			}
		};
		EXEC_TIME_DSC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Same null handling as the scheduled-time pair: nulls first when descending, last
				// when ascending.
				if (o1.getExecutionTime() == null && o2.getExecutionTime() == null) {
					return 0;
				}
				if (o1.getExecutionTime() == null) {
					return -1;
				}
				if (o2.getExecutionTime() == null) {
					return 1;
				}
				return o2.getExecutionTime().compareTo(o1.getExecutionTime());
			}
		};
		EXEC_TIME_ASC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				if (o1.getExecutionTime() == null && o2.getExecutionTime() == null) {
					return 0;
				}
				if (o1.getExecutionTime() == null) {
					return 1;
				}
				if (o2.getExecutionTime() == null) {
					return -1;
				}
				return o1.getExecutionTime().compareTo(o2.getExecutionTime());
			}
		};
		END_TIME_DSC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Contexts that have not completed have no completion time, so they lead the
				// descending order and trail the ascending one.
				if (o1.getCompletionTime() == null && o2.getCompletionTime() == null) {
					return 0;
				}
				if (o1.getCompletionTime() == null) {
					return -1;
				}
				if (o2.getCompletionTime() == null) {
					return 1;
				}
				return o2.getCompletionTime().compareTo(o1.getCompletionTime());
			}
		};
		END_TIME_ASC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				if (o1.getCompletionTime() == null && o2.getCompletionTime() == null) {
					return 0;
				}
				if (o1.getCompletionTime() == null) {
					return 1;
				}
				if (o2.getCompletionTime() == null) {
					return -1;
				}
				return o1.getCompletionTime().compareTo(o2.getCompletionTime());
			}
		};
		ELAPSED_TIME_DSC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				// Compares the Long run times directly; unlike the time comparators there is no
				// null branch.
				return o2.getJobRunTime().compareTo(o1.getJobRunTime());
			}
		};
		ELAPSED_TIME_ASC_COMP = new Comparator<SelectableTaskExecutionContext>() {
			@Override
			public int compare(SelectableTaskExecutionContext o1, SelectableTaskExecutionContext o2) {
				return o1.getJobRunTime().compareTo(o2.getJobRunTime());
			}
		};
	}

	public Comparator<SelectableTaskExecutionContext> getStateAscComp() {
		return STATE_ASC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getStateDscComp() {
		return STATE_DSC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getAlertAscComp() {
		return ALERT_ASC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getAlertDscComp() {
		return ALERT_DSC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getTypeAscComp() {
		return TYPE_ASC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getTypeDscComp() {
		return TYPE_DSC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getNameAscComp() {
		return NAME_ASC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getNameDscComp() {
		return NAME_DSC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getSchedTimeAscComp() {
		return SCHED_TIME_ASC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getSchedTimeDscComp() {
		return SCHED_TIME_DSC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getExecTimeAscComp() {
		return EXEC_TIME_ASC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getExecTimeDscComp() {
		return EXEC_TIME_DSC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getEndTimeAscComp() {
		return END_TIME_ASC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getEndTimeDscComp() {
		return END_TIME_DSC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getElapsedTimeAscComp() {
		return ELAPSED_TIME_ASC_COMP;
	}

	public Comparator<SelectableTaskExecutionContext> getElapsedTimeDscComp() {
		return ELAPSED_TIME_DSC_COMP;
	}

	/**
	 * Required by Initiator; no work is needed after composition.
	 */
	public void doAfterCompose(Page page) throws Exception {
	}

	public void doInit(Page page, Object[] args) throws Exception {
	}

	/**
	 * Server push must be enabled on the desktop before the thread is started, because the thread
	 * pushes updates into that desktop. The thread id is stored so event handlers can reach the
	 * thread later.
	 */
	public void doInit(Page page, Map args) throws Exception {
        if (!page.getDesktop().isServerPushEnabled()) page.getDesktop().enableServerPush(true);
		this.pushThread = new TaskHistoryPushThread(page.getDesktop(), SessionUtil.getUserSessionSettings(), TASK_HISTORY_PUSH_REFRESH_MILIS);
        this.pushThread.start();
    	page.getDesktop().setAttribute(PUSH_THREAD_ID_PARAM, pushThread.getId());
    }

	public void onToggleRefreshTaskList(CheckEvent event) {
		// The lookup gives null once the thread is gone, and the toggle is then ignored.
		Long pushThreadID = (Long)desktop.getAttribute(PUSH_THREAD_ID_PARAM);
		TaskHistoryPushThread pushThread = (TaskHistoryPushThread)ThreadUtil.getThreadById(pushThreadID);
		if (pushThread != null) {
			pushThread.setUpdateTaskList(event.isChecked());
		}
	}
	
	public void onToggleRefreshTaskDetail(CheckEvent event) {
		Long pushThreadID = (Long)desktop.getAttribute(PUSH_THREAD_ID_PARAM);
		TaskHistoryPushThread pushThread = (TaskHistoryPushThread)ThreadUtil.getThreadById(pushThreadID);
		if (pushThread != null) {
			pushThread.setUpdateTaskDetail(event.isChecked());
		}
	}

	/**
	 * The Intbox holds seconds, so a value of 10 becomes a 10000 ms sleep between polls.
	 */
	public void onChangeTaskListRefresh(Event evt) {
		Integer rate = taskListRefreshSeconds.getValue();
		Long pushThreadID = (Long)desktop.getAttribute(PUSH_THREAD_ID_PARAM);
		TaskHistoryPushThread pushThread = (TaskHistoryPushThread)ThreadUtil.getThreadById(pushThreadID);
		if (pushThread != null) {
			pushThread.setSleepTimeInMillis(rate * 1000);
		}
	}

	/**
	 * Super users see every agent; other users see only the agents for which UserFacade grants
	 * task-history permission.
	 */
	public List<Agent> getAgents() {
		List<Agent> agents = new ArrayList<Agent>();
		User currentUser = SessionUtil.getCurrentUser();
		if (currentUser.isSuperUser()) {
			agents.addAll(EntityManagerFacade.findAll(Agent.class));
		} else {
			agents.addAll(UserFacade.getAgentsWithTaskHistoryPermissions(currentUser));
		}
		return agents;
	}

	/**
	 * Returns the model built by the last refresh, or null before the first one.
	 */
	public ListModelList getTaskHistoryListModel() {
		if (!loaded) {
			loaded = true;
		}
		return filteredTaskHistoryListModel;
	}

	public ListModelList getTaskTypeListModel() {
		// Task types come from the detail URL map's keys. HashMap iteration order is unspecified,
		// so the order of this list is too.
		return new ListModelList(TASK_DETAIL_URL_MAP.keySet());
	}

	/**
	 * Rebuilt from the open detail window's context on each call. With no detail window it returns
	 * whatever model was built last, which may be null.
	 */
	public ListModelList getTaskAlertModel() {
		if (detailWindow != null) {
			this.taskAlertModel = new ListModelList(detailWindow.getTaskExecutionContext().getTaskAlertCollection());
		}
		return this.taskAlertModel;
	}

	public void doRefreshTaskHistory() {
		updateTaskListModel();
	}

	public void onSelectAllTasks(CheckEvent evt) {
		// The busy overlay is shown first, and the real work is echoed as a separate event so the
		// overlay reaches the browser before the loop runs. The checked state travels as a string
		// and is parsed back in onDoSelectAllTasks.
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.processing"), true);
		Events.echoEvent("onDoSelectAllTasks", evt.getTarget().getRoot(), new Boolean(evt.isChecked()).toString());
	}

	public void onDoSelectAllTasks(Event evt) {
		Boolean isChecked = Boolean.parseBoolean(evt.getData().toString());
		Listbox listbox = getTaskListbox();
		ListModelList listModel = (ListModelList) listbox.getListModel();

		// Each element is set back into its own slot so the model reports a change and the row's
		// checkbox re-renders.
		for (int x = 0; x < listModel.size(); x++) {
			SelectableTaskExecutionContext info = (SelectableTaskExecutionContext)listModel.get(x);
			info.setSelected(isChecked);
			listModel.set(x, info);
		}
		setButtonStates();
		Clients.showBusy(null, false);
	}

	public void onSelectTask(CheckEvent evt) {
		// The event gives a new-looking wrapper; indexOf finds the model's own instance through id
		// equality, and the flag is set on that instance.
		SelectableTaskExecutionContext ctx = WebUtil.getRowBindingData(evt);
		ListModelList taskHistoryListModel = (ListModelList)getTaskListbox().getModel();
		((SelectableTaskExecutionContext)taskHistoryListModel.get(taskHistoryListModel.indexOf(ctx))).setSelected(evt.isChecked());
		setButtonStates();
	}

	protected void setButtonStates() {

	}

	public void onClearFilter() {
		// With no stored parameters, the updaters fall back to the default filter that only
		// excludes DUPLICATE contexts.
		desktopScope.remove(LIST_FILTER_PARAMS_KEY);
		updateTaskListModel();
	}

	public void onBasicFilterSetup() {
		// The filter dialog is created with no parent and shown highlighted; onBasicFilter and
		// onDoBasicFilter then operate on this instance.
		basicFilterWindow = (BasicFilterWindow) Executions.createComponents(BASIC_FILTER_URL, null, null);
		basicFilterWindow.setMaximizable(true);
		basicFilterWindow.doHighlighted();
	}

	public void onBasicFilter() {
		if (basicFilterWindow == null) {
			throw new IllegalStateException("BasicFilterWindow object is not available");
		}
		// Validation runs before the busy overlay, so invalid input fails without leaving the
		// overlay showing.
		basicFilterWindow.validate();
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
		Events.echoEvent("onDoBasicFilter", basicFilterWindow, null);
	}

	public void onDoBasicFilter() {
		if (basicFilterWindow == null) {
			throw new IllegalStateException("BasicFilterWindow object is not available");
		}
		List<QueryParameter<?>> params = basicFilterWindow.getQueryParameters();
		// The parameters are stored under LIST_FILTER_PARAMS_KEY, the key the list updaters read
		// from the desktop, so later paging and push refreshes keep the filter.
		desktopScope.put(LIST_FILTER_PARAMS_KEY, params);
		updateTaskListModel();
		Clients.showBusy(null, false);
		basicFilterWindow.detach();
		// Cleared so a later filter action without a new setup fails with IllegalStateException
		// rather than reusing a detached window.
		basicFilterWindow = null;
	}

	public void onAdvancedFilterSetup() {
		advancedFilterWindow = (AdvancedFilterWindow) Executions.createComponents(ADVANCED_FILTER_URL, null, null);
		advancedFilterWindow.setMaximizable(true);
		advancedFilterWindow.doHighlighted();
	}

	public void onAdvancedFilter() {
		if (advancedFilterWindow == null) {
			throw new IllegalStateException("AdvancedFilterWindow object is not available");
		}
		advancedFilterWindow.validate();
		Clients.showBusy(ELFunctions.getMessage("Messages.UI.filtering-list"), true);
		Events.echoEvent("onDoAdvancedFilter", advancedFilterWindow, null);
	}

	public void onDoAdvancedFilter() {
		if (advancedFilterWindow == null) {
			throw new IllegalStateException("AdvancedFilterWindow object is not available");
		}
		List<QueryParameter<?>> params = advancedFilterWindow.getQueryParameters();
		// Same flow as the basic filter; the advanced dialog only differs in how it builds the
		// parameters.
		desktopScope.put(LIST_FILTER_PARAMS_KEY, params);
		updateTaskListModel();
		Clients.showBusy(null, false);
		advancedFilterWindow.detach();
		advancedFilterWindow = null;
	}

	public void onCancelTaskSetup(ForwardEvent evt) {
		TaskExecutionContext ctx = ((SelectableTaskExecutionContext)WebUtil.getRowBindingData(evt)).getTaskExecutionContext();
		cancelWindow = (SelectedTaskWindow) Executions.createComponents(CANCEL_TASK_URL, null, null);

		String name;
		// The dialog shows the instance name when it is non-empty and otherwise a display string
		// for the task class.
		if (ctx.getTaskInstance() != null
			&& ctx.getTaskInstance().getName() != null
			&& ctx.getTaskInstance().getName().length() != 0)
		{
			name = ctx.getTaskInstance().getName();
		} else {
			name = TaskClassConverter.getString(ctx.getTaskClass());
		}

		cancelWindow.setSelectedid(ctx.getId());
		cancelWindow.setTaskName(name);
		cancelWindow.setMaximizable(true);
		cancelWindow.doHighlighted();
	}

	public void onCancelTask() {
		if (cancelWindow == null) {
			throw new IllegalStateException("CancelWindow object is not available");
		}
		Clients.showBusy(Msg.createMsg(SessionUtil.getSelectedLocale(), "Messages.UI.canceling-task").toString(), true);
		Events.echoEvent("onDoCancelTask", cancelWindow, null);
	}

	public void onDoCancelTask() {
		if (cancelWindow == null) {
			throw new IllegalStateException("CancelWindow object is not available");
		}
		boolean result = false;
		// Only the id stored in the dialog is carried over, so the context is fetched again by
		// that id.
		TaskExecutionContext ctx = EntityManagerFacade.getReference(TaskExecutionContext.class, cancelWindow.getSelectedid());
		// A null task means the scheduler holds no live task for this context.
		Task task = TaskSchedulerWrapper.getInstance().getTaskScheduler().getTask(ctx);
		String taskName = cancelWindow.getTaskName();
		// The busy overlay is cleared before any message box, because the boxes need user
		// interaction.
		Clients.showBusy(null, false);
		try {
			// Not running and not queued means the task already finished, so there is nothing to
			// cancel. A queued context with no live task still goes to cancelTask.
			if (task == null && !ctx.getState().equals(TaskState.QUEUED)) {
				Messagebox.show(
					ELFunctions.getMessageWithParams("Messages.UI.task-already-stopped", taskName),
					ELFunctions.getLabel("Labels.UI.error"),
					Messagebox.OK,
					Messagebox.NONE);
			} else if (task != null && task.hasInterruptSignal()) {
				// A task whose interrupt signal is already set is reported instead of being
				// cancelled a second time.
				Messagebox.show(
					ELFunctions.getMessageWithParams("Messages.UI.task-already-interrupted", taskName),
					ELFunctions.getLabel("Labels.UI.error"),
					Messagebox.OK,
					Messagebox.NONE);
			} else {
				result = TaskSchedulerWrapper.getInstance().getTaskScheduler().cancelTask(ctx);
				if (result) {
					Messagebox.show(
						ELFunctions.getMessageWithParams("Messages.UI.successfully-canceled-task", taskName),
						ELFunctions.getLabel("Labels.UI.success"),
						Messagebox.OK,
						Messagebox.NONE);
				}
				if (!result) {
					Messagebox.show(
						ELFunctions.getMessageWithParams("Messages.UI.failed-cancel-task", taskName),
						ELFunctions.getLabel("Labels.UI.error"),
						Messagebox.OK,
						Messagebox.NONE);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (cancelWindow != null) {
			cancelWindow.detach();
		}
		cancelWindow = null;
	}

	public void onSaveTaskDetails(Event evt) {
		TaskExecutionContext ctx = ((SelectableTaskExecutionContext)WebUtil.getRowBindingData(evt)).getTaskExecutionContext();
		// Fetched again so the writer sees the stored state of the context rather than the copy
		// held by the list row.
		ctx = EntityManagerFacade.find(ctx.getClass(), ctx.getId());
        SaveDetailWriter detailWriter = getSaveDetailWriter(ctx);
		InputStream is;
		try {
			is = detailWriter.getInputStream();
		} catch (IOException ex) {
			this.showErrorBox(ex, "Errors.UI.could-not-read-filesystem-for-path");
			return;
		}

		// The writer's stream is sent to the browser as plain text, under the name the writer
		// gives.
		Filedownload.save(is, "text/plain", detailWriter.getFilename());

	}

	public void onSaveTaskLogMessages(Event evt) {
		if (detailWindow == null) {
			throw new IllegalStateException("DetailWindow object is not available");
		}
		// Uses the context open in the detail panel rather than a list row, so a row must have
		// been selected first.
		TaskExecutionContext ctx = detailWindow.getTaskExecutionContext();
		ctx = EntityManagerFacade.find(ctx.getClass(), ctx.getId());
        SaveDetailWriter detailWriter = getSaveDetailWriter(ctx);
		InputStream is;
		try {
			is = detailWriter.getLogMsgsInputStream();
		} catch (IOException ex) {
			this.showErrorBox(ex, "Errors.UI.could-not-read-filesystem-for-path");
			return;
		}

		// The log download uses the same getFilename as the detail download.
		Filedownload.save(is, "text/plain", detailWriter.getFilename());

	}

    protected SaveDetailWriter getSaveDetailWriter(TaskExecutionContext ctx) {
        Class<? extends Task> taskClass = ctx.getTaskClass();
        // Lookup is by the exact task class; a subclass without its own entry is treated as
        // unmapped.
        Class<? extends SaveDetailWriter> writerClass = TASK_DETAIL_SAVE_MAP.get(taskClass);
        if (null == writerClass) {
            throw new IllegalArgumentException("No detail writer specified for " + taskClass);
        }
        // Every reflective failure is rethrown as an unchecked RuntimeException holding the cause.
        try {
            Constructor<? extends SaveDetailWriter> constructor = writerClass.getConstructor(TaskExecutionContext.class);
            return constructor.newInstance(ctx);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

	public void onTaskSelected(SelectEvent evt) {
		Set<Listitem> selected = evt.getSelectedItems();
		// The listbox is expected to report exactly one selected item.
		if (selected.size() > 1) {
			throw new IllegalStateException("More than one recovery point is selected");
		}

		Listitem listitem = selected.iterator().next();
		SelectableTaskExecutionContext ctx = (SelectableTaskExecutionContext)listitem.getValue();

        // The detail view reads the task context from the page attribute when it is created
        TaskExecutionContext updatedContext = TaskFacade.getUpdatedTaskExecutionContext(ctx.getTaskExecutionContext());

        Center center = (Center)WebUtil.getComponentById(desktop, TASK_DETAILS_PANEL_ID);
        if (center == null) {
            throw new IllegalArgumentException("Could not identify task details panel");
        }
        // Clears the centre panel so it holds only the newly selected task's detail page.
        center.getChildren().clear();

        center.getPage().setAttribute("ctx", updatedContext);
        // Stores the session's selected locale on the desktop before the detail page is created.
        desktop.setAttribute("locale", SessionUtil.getUserSessionSettings().getSelectedLocale());
		String taskURL = TASK_DETAIL_URL_MAP.get(ctx.getTaskClass());
		if (taskURL != null) {
			// The detail page becomes a child of the centre panel and is given the same updated
			// context.
			detailWindow = (DetailWindow) Executions.createComponents(taskURL, center, null);
			detailWindow.setTaskExecutionContext(updatedContext);
		} else {
			throw new IllegalArgumentException("No detail URL specified for class " + ctx.getTaskInstance().getTaskClass());
		}
	}

	// ------------------------------------------------------------------------
	// Simple Paging
	// ------------------------------------------------------------------------

	public void onTaskListPaging(PagingEvent evt) {
		// First row is active page times page size; for example, page 2 with 25 per page starts at
		// row 50.
		Intbox itemsPerPage = (Intbox)WebUtil.getComponentById(desktop, "itemsPerPage");
		updateTaskListModel(evt.getActivePage() * itemsPerPage.getValue());
	}

	public void onChangeItemsPerPage(Event evt) {
		// The list is refreshed first. The page size is then saved to the user only when it
		// differs from the stored value, so a failed merge shows an error but leaves the refreshed
		// list in place.
		updateTaskListModel();
		User user = SessionUtil.getCurrentUser();
		Integer storedPerPage = user.getData(RESULTS_PER_PAGE_KEY);
		Integer itemsPerPage = ((Intbox)WebUtil.getComponentById(desktop, "itemsPerPage")).getValue();
		if (storedPerPage == null || !storedPerPage.equals(itemsPerPage)) {
			user.setData(RESULTS_PER_PAGE_KEY, itemsPerPage);
			try {
				EntityManagerFacade.merge(user);
			} catch (PersistenceException ex) {
				showErrorBox(ex, "Messages.UI.could-not-save-results-per-page-for-user");
			}
		}
	}

	protected Listbox getTaskListbox() {
		return getTaskListbox(null);
	}

	protected Listbox getTaskListbox(Desktop desktop) {
		Component listbox = null;

		// A null desktop means the controller's own desktop; the push thread passes its desktop
		// explicitly.
		if (desktop == null) desktop = this.desktop;

		// Scans the desktop's components by id and stops at the first match. If nothing matches it
		// throws, so callers never get null.
		for (Object obj : desktop.getComponents()) {
			listbox = (Component)obj;
			if (listbox.getId().equals(TASK_LISTBOX_ID)) {
				break;
			} else {
				listbox = null;
			}
		}
		if (listbox == null) {
			throw new IllegalArgumentException("Could not identify task listbox");
		}

		return (Listbox)listbox;
	}

	/**
	 * This class will perform out-of band polling tasks on the Pushable, allowing it to pull updates from the server asynchronously
	 *
	 * You can change the current Pushable's sleep time in between checks through the sleepTime property
	 */
	public class TaskHistoryPushThread extends BasePushThread {
		/**
		 * Polls on a background thread. Each push refreshes the list and the open detail tab,
		 * subject to the two flags below.
		 */
		public TaskHistoryPushThread(Desktop desktop, UserSessionSettings userSessionSettings, Integer sleepTimeInMillis) {
			super(desktop, userSessionSettings, sleepTimeInMillis);
		}

		/**
		 * Reset at the end of each push; nothing shown reads it.
		 */
		protected Date lastPoll = new Date();
		/**
		 * Both flags start true and are flipped by the refresh checkboxes through
		 * onToggleRefreshTaskList and onToggleRefreshTaskDetail.
		 */
		protected boolean updateTaskList = true;
		protected boolean updateTaskDetail = true;

		public boolean isUpdateTaskDetail() {
			return updateTaskDetail;
		}

		public void setUpdateTaskDetail(boolean updateTaskDetail) {
			this.updateTaskDetail = updateTaskDetail;
		}

		public boolean isUpdateTaskList() {
			return updateTaskList;
		}

		public void setUpdateTaskList(boolean updateTaskList) {
			this.updateTaskList = updateTaskList;
		}

		/**
		 * Execute all our polling tasks in this method
		 */
		@Override
		protected void push() {
			// Uses the thread's own desktop and session user, because no request context exists on
			// this thread.
			if (updateTaskList) updateTaskListModel(desktop, userSessionSettings.getUser());
			DetailWindow dw = DetailWindow.getDetailWindow();
			TaskExecutionContext activeRowContext = null;
			if (dw != null) activeRowContext = dw.getTaskExecutionContext();
			if (updateTaskDetail && dw != null && activeRowContext != null) {
				// Must get the latest task context for us
				Tabbox detailTabbox = DetailWindow.getDetailTabbox();
				// The detail panel is refreshed only when a tab is selected, and only that tab is
				// updated, using a freshly read context.
				if (detailTabbox != null && detailTabbox.getSelectedTab() != null) {
					activeRowContext = TaskFacade.getUpdatedTaskExecutionContext(activeRowContext);
					dw.updatePushTabs(activeRowContext, detailTabbox.getSelectedTab().getId(), userSessionSettings);
				}
			}
			// After the list is rebuilt, the row matching the detail context is selected again so
			// the row in the detail panel stays highlighted. It is found by id through wrapper
			// equality.
			if (updateTaskList && activeRowContext != null) {
				// Update the listbox using the SelectableTaskExecutionContext
				Listbox listbox = getTaskListbox(desktop);
				if (listbox != null && activeRowContext != null) {
					ListModelList listModel = (ListModelList)listbox.getListModel();
					SelectableTaskExecutionContext sctx = new SelectableTaskExecutionContext(activeRowContext);
					if (listModel.contains(sctx)) {
						listbox.setSelectedIndex(listModel.indexOf(sctx));
					}
				}
			}
			lastPoll = new Date();
		}
	}

	/*
	 * List model updaters
	 */

	/**
	 * Updates list items within model w/current user and current desktop
	 */
	protected void updateTaskListModel() {
		// The overloads below all end up in the three-argument version. They work out the desktop,
		// the user and the first row from whatever the caller lacks.
		updateTaskListModel(desktop, SessionUtil.getCurrentUser());
	}

	/**
	 * Updates list items within model w/current user and current desktop
	 */
	protected void updateTaskListModel(int firstItem) {
		// The caller supplies the first row, as paging does from the event's active page.
		updateTaskListModel(firstItem, desktop, SessionUtil.getCurrentUser());
	}

	/**
	 * Updates list items within model w/current user in a non-current desktop
	 */
	protected void updateTaskListModel(Desktop desktop) {
		Paging listPager = (Paging)WebUtil.getComponentById(desktop, "listPager");
		Intbox itemsPerPage = (Intbox)WebUtil.getComponentById(desktop, "itemsPerPage");
		// Like the next overload, but it takes the user from the current session.
		updateTaskListModel(listPager.getActivePage() * itemsPerPage.getValue(), desktop, SessionUtil.getCurrentUser());
	}

	/**
	 * Updates list items within model w/specific user
	 */
	protected void updateTaskListModel(Desktop desktop, User currentUser) {
		Paging listPager = (Paging)WebUtil.getComponentById(desktop, "listPager");
		Intbox itemsPerPage = (Intbox)WebUtil.getComponentById(desktop, "itemsPerPage");
		// First row is pager page times page size; for example, page 0 always starts at row 0.
		updateTaskListModel(listPager.getActivePage() * itemsPerPage.getValue(), desktop, currentUser);
	}

	protected void updateTaskListModel(int firstItem, Desktop desktop, User currentUser) {
		// Super users query all contexts; other users are limited to the agents they may view.
		if (currentUser.isSuperUser()) {
			updateTaskListForSuperUser(firstItem, desktop);
		} else {
			updateTaskListForSubUser(firstItem, desktop, currentUser);
		}
	}

	@SuppressWarnings("unchecked")
	protected void updateTaskListForSuperUser(int firstItem, Desktop desktop) {
		Intbox itemsPerPage = (Intbox)WebUtil.getComponentById(desktop, "itemsPerPage");
		int maxResults = itemsPerPage.getValue();
		List<QueryParameter<?>> params = (List<QueryParameter<?>>)desktop.getAttribute(LIST_FILTER_PARAMS_KEY);
		List<TaskExecutionContext> contexts = null;
		Long totalCount = null;
		Listbox taskListbox = getTaskListbox(desktop);
		// Sort order comes from the sorted column's sortProperty attribute and direction. With no
		// sorted column it falls back to newest execution time first.
		Listheader listheader = taskListbox.getSortedHeader();
		String sortProperty = null;
		QueryOrderByType orderByType = null;
		if (listheader != null) {
			sortProperty = (String)listheader.getAttribute("sortProperty");
			orderByType = listheader.getSortDirection().equals("ascending")
				? QueryOrderByType.ASCENDING
				: QueryOrderByType.DESCENDING;
		} else {
			sortProperty = "executionTime";
			orderByType = QueryOrderByType.DESCENDING;
		}
		// With no filter stored, DUPLICATE contexts are still excluded.
		if (params == null) {
			params = new ArrayList<QueryParameter<?>>();
			params.add(new QueryParameter("state", "state", TaskState.DUPLICATE, QueryComparisonOperator.NOT_EQUAL));
		}
		// Counting uses the same parameters as the page query, so the pager's total matches the
		// filtered rows.
		totalCount = EntityManagerFacade.getEntityCount(TaskExecutionContext.class, QueryLogicalOperator.AND, params);
		// A sorted column without a sortProperty attribute gives null here, and the query then
		// runs without ordering.
		if (sortProperty == null) {
			contexts = EntityManagerFacade.findByQueryParameters(TaskExecutionContext.class, QueryLogicalOperator.AND, params, firstItem, maxResults);
		} else {
			contexts = EntityManagerFacade.findByQueryParameters(TaskExecutionContext.class, QueryLogicalOperator.AND, params, null, orderByType, sortProperty, firstItem, maxResults);
		}
		setTaskHistoryList(desktop, totalCount.intValue(), contexts);
	}

	@SuppressWarnings("unchecked")
	protected void updateTaskListForSubUser(int firstItem, Desktop desktop, User user) {
		// The user is reloaded so agent permissions reflect the store, not the possibly older copy
		// held by the session or push thread.
		user = EntityManagerFacade.find(User.class, user.getId());
		Paging listPager = (Paging)WebUtil.getComponentById(desktop, "listPager");
		Intbox itemsPerPage = (Intbox)WebUtil.getComponentById(desktop, "itemsPerPage");
		int maxResults = itemsPerPage.getValue();
		List<QueryParameter<?>> params = (List<QueryParameter<?>>)desktop.getAttribute(LIST_FILTER_PARAMS_KEY);
		Map<String, Object> queryParams = new HashMap<String, Object>();
		List<TaskExecutionContext> contexts = null;
		Long totalCount = null;
		if (params == null) {
			params = new ArrayList<QueryParameter<?>>();
			params.add(new QueryParameter("state", "state", TaskState.DUPLICATE, QueryComparisonOperator.NOT_EQUAL));
		}
		List<Agent> agents = UserFacade.getAgentsWithTaskHistoryPermissions(user);
		Iterator<Agent> iter = agents.iterator();
		// Builds an OR group of agent equalities with parameters agent1, agent2 and so on. For
		// example, two agents give "(<agent1 test> OR <agent2 test>)".
		StringBuilder aBuilder = new StringBuilder("(");
		int agentCount = 0;
		while (iter.hasNext()) {
			Agent agent = iter.next();
			String paramName = "agent"+(++agentCount);
			QueryParameter<Agent> p = new QueryParameter<Agent>("agent", paramName, agent, QueryComparisonOperator.EQUAL);
			aBuilder.append(p.getQueryText());
			queryParams.put(p.getParameterName(), agent);
			if (iter.hasNext()) {
				aBuilder.append(" OR ");
			}
		}
		// With no permitted agents the group becomes "(1 = 0)", so the query returns no rows and
		// the count is zero.
		if (agentCount == 0) {
			aBuilder.append("1 = 0"); // no agent: no task
		}
		aBuilder.append(")");
		Iterator<QueryParameter<?>> pIter = params.iterator();
		StringBuilder pBuilder = new StringBuilder();
		while (pIter.hasNext()) {
			QueryParameter<?> param = pIter.next();
			pBuilder.append(param.getQueryText());
			// Parameters with a null value add their query text but bind nothing.
			if (param.getValue() != null) {
				queryParams.put(param.getParameterName(), param.getValue());
			}
			if (pIter.hasNext()) {
				pBuilder.append(" AND ");
			}
		}
		// The filter clauses are joined with AND and then combined with the agent group.
		pBuilder.append(" AND ").append(aBuilder.toString());
		Listbox taskListbox = getTaskListbox(desktop);
		Listheader listheader = taskListbox.getSortedHeader();
		String sortProperty = null;
		QueryOrderByType orderByType = null;
		if (listheader != null) {
			sortProperty = (String)listheader.getAttribute("sortProperty");
			orderByType = listheader.getSortDirection().equals("ascending")
				? QueryOrderByType.ASCENDING
				: QueryOrderByType.DESCENDING;
		} else {
			sortProperty = "executionTime";
			orderByType = QueryOrderByType.DESCENDING;
		}
		StringBuilder query = new StringBuilder("SELECT x FROM TaskExecutionContext"+" AS x WHERE ");
		query.append(pBuilder.toString());
		// The sort property is added to the query text as a path on x; the direction is added only
		// for DESC, because ascending is the default.
		query.append(" ORDER BY x.").append(sortProperty);
		if (orderByType.equals(QueryOrderByType.DESCENDING)) {
			query.append(" DESC");
		}
		// The count shares the WHERE clause and parameter map with the page query but has no ORDER
		// BY.
		StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) FROM TaskExecutionContext AS x WHERE ");
		countQuery.append(pBuilder.toString());
		// The page is limited to maxResults rows starting at firstItem, as in the super-user path.
		contexts = EntityManagerFacade.findByQuery(query.toString(), queryParams, firstItem, maxResults);
		totalCount = (Long)EntityManagerFacade.getSingleResultForQuery(countQuery.toString(), queryParams);
		setTaskHistoryList(desktop, totalCount.intValue(), contexts);
	}

	protected void setTaskHistoryList(Desktop desktop, int totalCount, List<TaskExecutionContext> currentRows) {
		Paging listPager = (Paging)WebUtil.getComponentById(desktop, "listPager");
		// The total is set before the model is replaced, so the pager shows the page count for the
		// whole filtered result.
		listPager.setTotalSize(totalCount);

		List<SelectableTaskExecutionContext> filtered = new ArrayList<SelectableTaskExecutionContext>();

		// Get the old model to retain some selection information
		/* !+TODO: we could make it easier by just storing the selected data
		 * items within a private member rather than trying to pull it out of
		 * the model itself.... for example:
		 *
		 * private List<T> selectedItems = new ArrayList<T>()
		 *
		 * via CheckEvents on listboxes we should be pushing the selected data
		 * items into this list (careful to pay attention to the selected
		 * attribute). Then when this is called, you can simply iterate through
		 * the selectedItems list and for every element that isSelected(), add
		 * it and skip all the crap below. Push it into the filtered list, done.
		 *
		 * Maybe refactor in the future to simplify greatly?
		 */
		ListModelList oldModel = (ListModelList)getTaskListbox(desktop).getModel();
		// Each row gets a new wrapper. Its selected flag is copied from the old model's matching
		// row, matched by id, or defaults to false for rows not on the old page.
		for (TaskExecutionContext ctx : currentRows) {
			SelectableTaskExecutionContext selectable = new SelectableTaskExecutionContext(ctx);
			boolean selected = false;
			if (oldModel != null
				&& oldModel.contains(selectable))
			{
				selected = ((SelectableTaskExecutionContext)oldModel.get(oldModel.indexOf(selectable))).getSelected();
			}
			selectable.setSelected(selected);
			filtered.add(selectable);
		}
		// A new model replaces the old one on the listbox, and the field keeps it for
		// getTaskHistoryListModel.
		filteredTaskHistoryListModel = new BindingListModelList(filtered, true);
		getTaskListbox(desktop).setModel(filteredTaskHistoryListModel);
	}
}

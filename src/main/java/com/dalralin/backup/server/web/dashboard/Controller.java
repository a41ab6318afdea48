/*
 * Dashboard page controller that builds three refreshable panels, drives the getting-started
 * checklist and keeps both current from a background push thread. onCreate creates the alerts,
 * replications and disk-quota panels from their zul pages into the two portal columns, records
 * each in componentMap and refreshes it once, then enables server push and starts PushThread. Each
 * push cycle re-evaluates the checklist and refreshes every entry of componentMap, so that map is
 * shared between the page code that fills it and the thread that reads it. Checklist steps are
 * tested in a fixed order: disk safe, then policy, then a finished replica.
 */
package com.dalralin.backup.server.web.dashboard;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.BasePushThread;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import java.util.HashMap;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zkmax.zul.Portalchildren;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Panel;

public class Controller extends BaseController
{
	protected Logger logger = LoggerFactory.getLogger(Controller.class);
	
	static final long serialVersionUID = 1;
	
	/**
	 * Passed to PushThread as its sleep time in milliseconds between push cycles.
	 */
	static final int PUSH_REFRESH_MILIS = 1000;
	
	protected static final String DISK_SAFE_QUERY = "SELECT COUNT(*) FROM DiskSafePointer AS x";
	/**
	 * Counts task instances of one task class; bound to DataProtectionPolicyTask it counts the
	 * defined policies.
	 */
	protected static final String POLICY_QUERY = "SELECT COUNT(*) FROM TaskInstance AS x WHERE x.taskClass = :taskClass";
	/**
	 * Counts executions of a task class in a given state; bound to finished
	 * DataProtectionPolicyTask runs it tells whether any replica has completed.
	 */
	protected static final String REPLICA_QUERY = "SELECT COUNT(*) FROM TaskExecutionContext AS x WHERE x.taskClass = :taskClass AND x.state = :state";

	protected static final String HIGHLIGHT_STYLE = "background-color: yellow";
	protected static final String NEUTRAL_STYLE = "background-color: transparent";
	
	/**
	 * Maps a component key to the zul page it is created from; onCreate uses the same keys in
	 * componentMap.
	 */
	static final Map<String,String> COMPONENT_URL_MAP = new HashMap<String,String>();
	static
	{
		COMPONENT_URL_MAP.put("diskQuotas", "/Dashboard/disk-quotas.zul");	
		COMPONENT_URL_MAP.put("alertsTable", "/Dashboard/alerts-table.zul");
		COMPONENT_URL_MAP.put("replicationsTable", "/Dashboard/replications-table.zul");
	}
	protected Map<String,DashboardComponent> componentMap = new HashMap<String,DashboardComponent>(); 
	
	/*
     ********** Layout Management **********
     */
    protected Portalchildren portalChildrenWest;
    protected Portalchildren portalChildrenEast;
    /*
     ********** Layout Management **********
     */
    
	protected Panel gettingStartedPanel;
	protected Hbox createDiskSafeHbox;
	protected Hbox definePolicyHbox;
	protected Hbox waitForReplicaHbox;
	
	protected PushThread pushThread;
	
	public void onCreate()
	{										
		/*
		 * Alerts table
		 */
		DashboardComponent alertsTablePanel = (DashboardComponent) Executions.createComponents(COMPONENT_URL_MAP.get("alertsTable"), portalChildrenEast, null);
		componentMap.put("alertsTable", alertsTablePanel);
		alertsTablePanel.refresh();
		
		/*
		 * Replications Table
		 */
		DashboardComponent replicationsTablePanel = (DashboardComponent) Executions.createComponents(COMPONENT_URL_MAP.get("replicationsTable"), portalChildrenWest, null);
		componentMap.put("replicationsTable", replicationsTablePanel);
		replicationsTablePanel.refresh();
		
		/*
		 * Create Disk Quota's Panel
		 */
		DashboardComponent diskQuotasPanel = (DashboardComponent) Executions.createComponents(COMPONENT_URL_MAP.get("diskQuotas"), portalChildrenWest, null);
		componentMap.put("diskQuotas", diskQuotasPanel);
		diskQuotasPanel.refresh();

		updateGettingStartedPanel();
    
		// Push is enabled on the desktop before the push thread is created for it, and only when
		// it is not enabled already.
		if(!page.getDesktop().isServerPushEnabled())
        {
            page.getDesktop().enableServerPush(true);
        }
		
		com.dalralin.backup.server.web.configuration.Controller.activationCheck();
		
		// The thread gets the desktop and the current user's session settings, both taken here on
		// the page thread.
		pushThread = new PushThread(page.getDesktop(), SessionUtil.getUserSessionSettings(), PUSH_REFRESH_MILIS);
		pushThread.start();
	}
		
	public void onCreateDiskSafe(Event evt)
    {
    	com.dalralin.backup.server.web.disksafe.Controller ctrl = new com.dalralin.backup.server.web.disksafe.Controller();
    	ctrl.onCreateSetup();
    }
    
    public void onCreatePolicy(Event evt)
    {
    	// A policy needs a disk safe, so policy setup is refused with an error until at least one
    	// disk safe exists.
    	if(getNeedToCreateDiskSafe())
    	{
    		showErrorBox("Messages.UI.you-need-to-create-a-disk-safe-before-defining-a-policy");
    	}
    	else
    	{
    		com.dalralin.backup.server.web.policy.Controller ctrl = new com.dalralin.backup.server.web.policy.Controller();
    		ctrl.onCreateSetup();
    	}
    }
    
    public void onShowReplicaStatus(Event evt)
    {
    	// Checks run in checklist order, so a user lacking both a disk safe and a policy sees the
    	// disk-safe message first.
    	if(getNeedToCreateDiskSafe())
    	{
    		showErrorBox("Messages.UI.you-need-to-create-a-disk-safe-and-define-a-policy-before-checking-replica-status");
    	}
    	else if(getNeedToCreatePolicy())
    	{
    		showErrorBox("Messages.UI.you-need-to-create-a-policy-before-you-can-check-its-status");
    	}
    	else
    	{
    		Executions.sendRedirect("/TaskHistory");
    	}
    }
    
	public boolean getShowGettingStartedPanel()
	{
		// True while any checklist step is open; each getter runs its own count query on every
		// call.
		return getNeedToCreateDiskSafe() || getNeedToCreatePolicy() || getNeedToCompleteInitialReplica();
	}
	
	public boolean getNeedToCreateDiskSafe()
	{
		Long dsCount = (Long) EntityManagerFacade.getSingleResultForQuery(DISK_SAFE_QUERY);
		// The COUNT(*) result comes back as a Long, and a count of 0 means no disk safe exists
		// yet.
		return dsCount == 0;
	}
	
	public boolean getNeedToCreatePolicy()
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("taskClass", DataProtectionPolicyTask.class);
		Long policyCount = (Long) EntityManagerFacade.getSingleResultForQuery(POLICY_QUERY, params);
		return policyCount == 0;
	}
	
	public boolean getNeedToCompleteInitialReplica()
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("taskClass", DataProtectionPolicyTask.class);
		params.put("state", TaskState.FINISHED);
		Long completedReplicaCount = (Long) EntityManagerFacade.getSingleResultForQuery(REPLICA_QUERY, params);
		return completedReplicaCount == 0;
	}
	
	protected void updateGettingStartedPanel()
	{
		// Nothing is done when the page has no getting-started panel.
		if(gettingStartedPanel != null)
		{
			// Check each getting started item and highlight the correct box
			// If none apply, detach the started panel
			if(getNeedToCreateDiskSafe())
			{
				// Only the first unmet step is highlighted and the others are cleared; with a disk
				// safe but no policy, the next branch highlights definePolicyHbox instead.
				createDiskSafeHbox.setStyle(HIGHLIGHT_STYLE);
				definePolicyHbox.setStyle(NEUTRAL_STYLE);
				waitForReplicaHbox.setStyle(NEUTRAL_STYLE);
			}
			else if(getNeedToCreatePolicy())
			{
				createDiskSafeHbox.setStyle(NEUTRAL_STYLE);
				definePolicyHbox.setStyle(HIGHLIGHT_STYLE);
				waitForReplicaHbox.setStyle(NEUTRAL_STYLE);
			}
			else if(getNeedToCompleteInitialReplica())
			{
				createDiskSafeHbox.setStyle(NEUTRAL_STYLE);
				definePolicyHbox.setStyle(NEUTRAL_STYLE);
				waitForReplicaHbox.setStyle(HIGHLIGHT_STYLE);
			}
			else
			{
				// When all three steps are done the whole panel is detached rather than restyled.
				gettingStartedPanel.detach();
			}
		}
	}
	
	/**
	 * Background thread whose push step refreshes the dashboard using componentMap and the
	 * checklist fields of the enclosing controller.
	 */
	public class PushThread extends BasePushThread
	{
		public PushThread(Desktop desktop, UserSessionSettings userSessionSettings, Integer sleepTimeMillis)
		{
			super(desktop, userSessionSettings, sleepTimeMillis);
		}
		
		protected void push()
		{		
			/*
			 *  Update the getting started panel
			 */
			updateGettingStartedPanel();
			
			/*
			 * Refresh all components
			 */
			for(String key : componentMap.keySet())
			{
				// Every panel registered in onCreate is refreshed here, so a new panel only needs
				// an entry in componentMap to be kept current.
				DashboardComponent comp = componentMap.get(key);
				comp.refresh();
			}
		}
	}
}

/*
 * Adapts the generic task-history detail window to file-restore tasks. When a task execution
 * context is set, it reads the restore spec from the context data under "fileRestoreSpec". The
 * summary window is built inside the summary tab panel. The restored-files window is built lazily,
 * the first time its tab is selected. Pushed updates refresh only the window behind the currently
 * selected tab, which is looked up as a fellow by its ID.
 */
package com.dalralin.backup.server.web.taskhistory.filerestore;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;

public class DetailWindow extends com.dalralin.backup.server.web.taskhistory.DetailWindow
{
	static final long serialVersionUID = 1L;

	protected static final String SUMMARY_WINDOW_URL = "/TaskHistory/filerestore/summary.zul";
	protected static final String FILES_RESTORED_WINDOW_URL = "/TaskHistory/filerestore/files-restored.zul";
	
	public static final String FILES_RESTORED_TAB_ID = "filesRestoredTab";
	public static final String FILES_RESTORED_TAB_PANEL_ID = "filesRestoredTabPanel";
	public static final String FILES_RESTORED_WINDOW_ID = "filesRestoredWindow";
	
	protected SummaryWindow summaryWindow;
	
	protected FilesRestoredWindow filesRestoredWindow;
	
	protected FileRestoreSpec spec;
	
	public void afterCompose()
	{
		super.afterCompose();
	}
	
	public void setTaskExecutionContext( TaskExecutionContext ctx )
	{
		super.setTaskExecutionContext(ctx);
		// The cast expects the context data stored under "fileRestoreSpec" to be a
		// FileRestoreSpec; any other type fails here with a ClassCastException.
		spec = ((FileRestoreSpec) ctx.getContextData( "fileRestoreSpec" ) );
	}
	
	public SummaryWindow createSummaryWindow()
	{
		return (SummaryWindow) Executions.createComponents( SUMMARY_WINDOW_URL, getTabPanelByID( SUMMARY_TAB_PANEL_ID ), null );
	}
	
	public void onSelect$filesRestoredTab( Event evt )
	{
		// The null check makes sure the ZUL page is created only once per detail window, so later
		// selections of the tab only refresh the existing list.
		if(filesRestoredWindow == null)
		{
			filesRestoredWindow = ((FilesRestoredWindow) Executions.createComponents( FILES_RESTORED_WINDOW_URL, getTabPanelByID( FILES_RESTORED_TAB_PANEL_ID ), null ));
		}
		filesRestoredWindow.refresh();
	}
	
	protected void updatePushTabs( TaskExecutionContext ctx, String selectedDetailTabID, UserSessionSettings setting )
	{
		super.updatePushTabs(ctx, selectedDetailTabID, setting);
		//Summary
		if( SUMMARY_TAB_ID.equals( selectedDetailTabID ) )
		{
			summaryWindow = WebUtil.getFellowIfAnySafe( this, SUMMARY_WINDOW_ID, SummaryWindow.class );
			summaryWindow.refresh();
		}	
	
		//Files Restored
		if( FILES_RESTORED_TAB_ID.equals( selectedDetailTabID ) )
		{
			// The field is reassigned from the fellow found by ID, so a push refreshes whichever
			// restored-files window is attached to this detail window.
			filesRestoredWindow = WebUtil.getFellowIfAnySafe( this, FILES_RESTORED_WINDOW_ID, FilesRestoredWindow.class );
			filesRestoredWindow.refresh();
		}
	}
	
}

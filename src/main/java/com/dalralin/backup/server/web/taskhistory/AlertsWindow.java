/*
 * Fills the detail window's alerts grid with the alerts of its task execution context when the
 * alerts view is activated. The handler is bound through the wiring in afterCompose. Repeated
 * activations add only alerts the grid model does not yet hold.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Window;

/**
 *
 *  GUI Controller for the Alerts window.
 * 
 */
public class AlertsWindow extends Window implements AfterCompose
{
	static final long serialVersionUID = 1L;
	
	public static final String ALERTS_GRID_ID = "alertsGrid";	

	public void afterCompose()
	{		
		Components.wireVariables(this,this);
		Components.addForwards(this,this);
	}
	
	
	
	@SuppressWarnings("unchecked")
	public void onAlertsActivated(Event evt)
	{
		DetailWindow window = DetailWindow.getDetailWindow();
		
		TaskExecutionContext ctx = window.getTaskExecutionContext();
		// Reloads the context by id through the entity manager before its alert collection is
		// read.
		ctx = EntityManagerFacade.getReference(TaskExecutionContext.class, ctx.getId() );
		
		ListModelList listModel = (ListModelList) DetailWindow.getAlertsGrid().getListModel();
		
		for(TaskAlert alert : ctx.getTaskAlertCollection() )
		{
			// Membership uses the model's contains, so an alert already listed is not added twice.
			if(!listModel.contains(alert))
				listModel.add(alert);
		}		
	}

}

/*
 * Abstract base for ZK summary panels of one task execution, holding the execution context and the
 * user's session settings and leaving refresh to subclasses. After composition it wires child
 * components and event forwards to itself. As a page Initiator, doInit runs before the page is
 * built and republishes a ctx argument as a page attribute.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.web.session.UserSessionSettings;

import java.util.Map;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.util.Initiator;
import org.zkoss.zul.Window;

public abstract class SummaryWindow extends Window implements AfterCompose, Initiator {

	static final long serialVersionUID = 1;
	
	public static final String ELAPSED_TIME_LABEL_ID = "summaryElapsedTimeLabel";
	public static final String END_TIME_LABEL_ID = "summaryEndTimeLabel";
	public static final String ALERT_COUNT_LABEL_ID = "alertCountLabel";
	
	protected TaskExecutionContext ctx;
	protected UserSessionSettings userSessionSettings;
	
	public SummaryWindow() {
		
	}
	
	@Override
	public void afterCompose() {
        // Runs after the children exist so that lookups by id can find them when fields and
        // forwards are wired.
        Components.wireVariables(this, this);
        Components.addForwards(this, this);
	}
	
	public TaskExecutionContext getTaskExecutionContext() {
		return this.ctx;
	}
	
	public void setTaskExecutionContext(TaskExecutionContext ctx) {
		this.ctx = ctx;
	}
	
	public UserSessionSettings getUserSessionSettings() {
		return this.userSessionSettings;
	}

	public void setUserSessionSettings(UserSessionSettings userSessionSettings) {
		this.userSessionSettings = userSessionSettings;
	}
	
	@SuppressWarnings("unchecked")
	public void doInit(Page page, Map args) throws Exception {
		// Every argument is echoed to standard output; only the key equal to "ctx" is copied and
		// other keys are ignored.
		for (Object o: args.keySet()) {
			System.out.println(o + " " + args.get(o));
			if (o.equals("ctx"))
				page.setAttribute("ctx", args.get(o));
		}
	}
	
	public abstract void refresh();
}

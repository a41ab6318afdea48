/*
 * Contract for dashboard panels: a ZK panel the controller can refresh.
 */
package com.dalralin.backup.server.web.dashboard;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.api.Panel;

public interface DashboardComponent extends Panel, Component
{
	public void refresh();
}

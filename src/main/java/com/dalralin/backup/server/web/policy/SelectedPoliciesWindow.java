/*
 * Window that carries a set of chosen policies. setPolicies copies the given list into a new
 * LinkedList, so adding to or removing from the caller's list afterwards does not change it.
 */
package com.dalralin.backup.server.web.policy;

import java.util.LinkedList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Window;

public class SelectedPoliciesWindow extends Window implements AfterCompose {
	static final long serialVersionUID = 1L;
	protected LinkedList<Controller.SelectableDPPInfo> policies;

	public LinkedList<Controller.SelectableDPPInfo> getPolicies() {
		return policies;
	}

	public void setPolicies(List<Controller.SelectableDPPInfo> policies) {
		this.policies = new LinkedList(policies);
	}

	public void afterCompose() {
		Components.wireVariables(this, this);

		Components.addForwards(this, this);
	}
}

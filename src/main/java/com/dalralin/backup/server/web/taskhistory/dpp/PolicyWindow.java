package com.dalralin.backup.server.web.taskhistory.dpp;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Window;

/**
 * Root of /TaskHistory/dpp/policy.zul: the policy settings a backup ran with.
 */
public class PolicyWindow extends Window implements AfterCompose {
    static final long serialVersionUID = 1L;

    @Override
    public void afterCompose() {
        Components.wireVariables(this, this);
        Components.addForwards(this, this);
    }
}

/*
 * Base ZK window for detail views whose maximize action switches it between an embedded,
 * borderless layout and a floating highlighted dialog. It also holds the per-user session settings
 * set by its creator, and subclasses give the pixel size used when it floats.
 */
package com.dalralin.backup.server.web.component;

import com.dalralin.backup.server.web.session.UserSessionSettings;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zul.Window;

public abstract class BaseDetailWindow extends Window implements AfterCompose {

	static final long serialVersionUID = 1L;

	protected UserSessionSettings userSessionSettings;

	public UserSessionSettings getUserSessionSettings() {
		return userSessionSettings;
	}

	public void setUserSessionSettings(UserSessionSettings userSessionSettings) {
		this.userSessionSettings = userSessionSettings;
	}

	/**
	 * Maximize acts as a toggle: an embedded window becomes a bordered, closable, resizable
	 * dialog, and a floating one goes back to embedded only when its parent is a layout Center.
	 */
	public void onMaximize(Event evt) {
		if (getMode().equals("embedded")) {
			setSizable(true);
			setClosable(true);
			setBorder("normal");
			doHighlighted();
		} else if (getParent() instanceof Center) {
			setSizable(false);
			setClosable(false);
			setBorder("none");
			doEmbedded();
		}
	}

	/**
	 * The size comes from the target's own modal width and height; for example, 600 becomes
	 * "600px". Maximized is cleared before the size is set.
	 */
	protected void doHighlighted(BaseDetailWindow detailWindow) {
		detailWindow.setClosable(true);
		detailWindow.setSizable(true);
		detailWindow.setMaximizable(true);
		detailWindow.setMaximized(false);
		detailWindow.setWidth(detailWindow.getModalWidth() + "px");
		detailWindow.setHeight(detailWindow.getModalHeight() + "px");
		detailWindow.setBorder("normal");
		detailWindow.doHighlighted();
	}

	protected abstract Integer getModalHeight();
	protected abstract Integer getModalWidth();
}

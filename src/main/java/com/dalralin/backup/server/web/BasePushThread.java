/*
 * Keeps a ZK desktop updated from a background thread by looping until the desktop goes away: each
 * pass activates the desktop, calls the subclass's push() while it is active, deactivates it in a
 * finally block, then sleeps for sleepTimeInMillis. Subclasses only implement push(); the desktop,
 * settings and delay come from the constructor or setters.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.web.session.UserSessionSettings;

import org.zkoss.lang.Threads;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.DesktopUnavailableException;
import org.zkoss.zk.ui.Executions;

public abstract class BasePushThread extends Thread {
	

	protected UserSessionSettings userSessionSettings;
	protected Desktop desktop;
	protected Integer sleepTimeInMillis;
	

	public BasePushThread(Desktop d, UserSessionSettings settings, Integer millis) {
		this.desktop = d;
		this.userSessionSettings=settings;
		this.sleepTimeInMillis = millis;
	}
	
	public Desktop getDesktop() {
		return desktop;
	}

	public void setDesktop(Desktop desktop) {
		this.desktop = desktop;
	}

	public Integer getSleepTimeInMillis() {
		return sleepTimeInMillis;
	}

	public void setSleepTimeInMillis(Integer sleepTimeInMillis) {
		this.sleepTimeInMillis = sleepTimeInMillis;
	}
	

	public UserSessionSettings getUserSessionSettings() {
		return userSessionSettings;
	}

	public void setUserSessionSettings(UserSessionSettings userSessionSettings) {
		this.userSessionSettings = userSessionSettings;
	}
	

	
	/**
	 * Runs only while this thread holds the desktop activated, so an implementation may change UI
	 * components here; a runtime exception thrown from it is not caught by run and ends the thread
	 * once the desktop is deactivated.
	 */
	protected abstract void push();
	
	@Override
	public void run() {
		
		while (true) {
			try {
				// Throws DesktopUnavailableException when the desktop has been removed, which ends
				// the loop.
				Executions.activate(this.desktop);
				try {
					
					push();
					
				} finally {
					// The finally block releases the desktop even if push() fails, so other
					// requests for the desktop are not blocked.
					Executions.deactivate(this.desktop);
				}
				

			} catch (DesktopUnavailableException ex) {
				break;
			} catch (InterruptedException ex) {
				break;
			}
			// Sleeps only after deactivation, so the desktop is not held while the thread waits.
			Threads.sleep(this.sleepTimeInMillis);
		}
	}
}

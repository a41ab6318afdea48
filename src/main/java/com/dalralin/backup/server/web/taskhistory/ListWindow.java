/*
 * Task history list window that, after wiring its child components, applies the current user's
 * stored page size to the page-size box, the pager and the list, or ten items per page when
 * nothing is stored.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Window;

public class ListWindow extends Window implements AfterCompose {

	static final long serialVersionUID = 1L;
	private Listbox taskHistoryList;
	private Paging listPager;
	private Intbox itemsPerPage;
	private static final Integer DEFAULT_PAGE_SIZE = 10;

	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

		// Reads the stored per-page preference from the user found by the session user's ID. All
		// three controls get the same value, so the pager and the list agree on page boundaries.
		User user = EntityManagerFacade.find(User.class, SessionUtil.getCurrentUser().getId());
		Integer storedPerPage = user.getData(Controller.RESULTS_PER_PAGE_KEY);
		if (storedPerPage != null) {
			itemsPerPage.setValue(storedPerPage);
			listPager.setPageSize(storedPerPage);
			taskHistoryList.setPageSize(storedPerPage);
		} else {
			itemsPerPage.setValue(DEFAULT_PAGE_SIZE);
			listPager.setPageSize(DEFAULT_PAGE_SIZE);
			taskHistoryList.setPageSize(DEFAULT_PAGE_SIZE);
		}
	}

}

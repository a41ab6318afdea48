/*
 * Window around the paged policy list. afterCompose binds fields to child components, then reads
 * the user's stored "policiesPerPage" value, falling back to 10. It applies that value to the size
 * box, the pager and the listbox alike.
 */
package com.dalralin.backup.server.web.policy;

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
	private Listbox policyListbox;
	private Paging listPager;
	private Intbox itemsPerPage;
	private static final Integer DEFAULT_PAGE_SIZE = 10;

	public void afterCompose() {
		Components.wireVariables(this, this);

		Components.addForwards(this, this);

		// The user is fetched as an entity by the session user's id, because the stored preference
		// is read from that entity's data.
		User user = EntityManagerFacade.find(User.class, SessionUtil
				.getCurrentUser().getId());

		Integer lastPageSize = (Integer) user
				.getData("policiesPerPage");

		if (lastPageSize != null) {
			this.itemsPerPage.setValue(lastPageSize);

			this.listPager.setPageSize(lastPageSize);
			this.policyListbox.setPageSize(lastPageSize);
		} else {
			this.itemsPerPage.setValue(DEFAULT_PAGE_SIZE);

			this.listPager.setPageSize(DEFAULT_PAGE_SIZE);
			this.policyListbox.setPageSize(DEFAULT_PAGE_SIZE);
		}
	}
}

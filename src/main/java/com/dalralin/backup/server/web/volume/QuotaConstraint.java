/*
 * Rejects an empty quota field in the UI. A null value throws a WrongValueException with the
 * localized quota-cannot-be-empty message; any other value is expected to be a Double.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

public class QuotaConstraint implements Constraint {
	/* (non-Javadoc)
	 * @see org.zkoss.zul.Constraint#validate(org.zkoss.zk.ui.Component, java.lang.Object)
	 */
	@Override
	public void validate(Component comp, Object value)
			throws WrongValueException {
		if (value == null || ((Double) value).toString().trim().isEmpty()) {
			throw new WrongValueException(comp, 
					ELFunctions.getMessage("Messages.UI.quota-cannot-be-empty")  );
		}

	}
}

/*
 * Rejects a null value or a port outside 1 to 65535, both with the same localized message; any
 * non-null value must be an Integer or the cast throws ClassCastException.
 */
package com.dalralin.backup.server.web.component;

import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

public class PortNumberConstraint implements Constraint {

	@Override
	public void validate(Component comp, Object value) throws WrongValueException {
		if(value == null) {
			throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.port-number-must-be-an-integer"));
		}
		Integer port = (Integer)value;
		// The bounds are inclusive: 1 and 65535 pass, while 0 and 65536 fail.
		if(port < 1 || port > 65535) {
			throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.port-number-must-be-an-integer"));
			
		}
	}
}

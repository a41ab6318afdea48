/*
 * Rejects an empty password and, once the companion box in the same window holds text, requires
 * both boxes to match.
 */
package com.dalralin.backup.server.web.user;

import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Path;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class PasswordConstraint implements Constraint {

	@Override
	public void validate(Component comp, Object value) throws WrongValueException {
		if (value == null || ((String)value).trim().equals(""))
			throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.password-cannot-be-empty") );
		
		// Both boxes are reached by path from the enclosing window, so they must sit in the same
		// window as this component.
		Window window = (Window) WebUtil.getParentByClass(comp, Window.class);
		((Textbox)Path.getComponent(Path.getPath(window)+"/"+comp.getId())).setRawValue(value);
		
		String otherValue = null;
		// Any id other than "password" is compared against the "password" box.
		if (comp.getId().equals("password")){
			otherValue = ((Textbox)Path.getComponent(Path.getPath(window)+"/confirmPassword")).getRawText();
		}else {
			otherValue = ((Textbox)Path.getComponent(Path.getPath(window)+"/password")).getRawText();
		}
		
		// An empty companion box skips the match check, so the first box filled passes.
		if (otherValue != null && !otherValue.trim().equals("")){
			if (!value.toString().equals(otherValue)) throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.passwords-dont-match"));
		}//otherValue not empty
	}
}

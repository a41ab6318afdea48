/*
 * Checks the new-password and confirm-password fields of UserOptionsWindow: each must be
 * non-blank, and once the other field holds text, the two must match.
 */
package com.dalralin.backup.server.web.configuration;

import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Path;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Textbox;

public class NewPasswordConstraint
  implements Constraint
{
  public void validate(Component comp, Object value)
    throws WrongValueException
  {
    // Whitespace-only input counts as empty, but the match below compares the untrimmed text.
    if ((value == null) || (((String)value).trim().equals(""))) {
      throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.password-cannot-be-empty"));
    }

    UserOptionsWindow window = (UserOptionsWindow)WebUtil.getParentByClass(comp, UserOptionsWindow.class);

    // store the value being validated so the other field's check can compare against it
    ((Textbox)Path.getComponent(Path.getPath(window) + "/" + comp.getId())).setRawValue(value);

    String otherValue = null;
    // The same constraint serves both fields, and the component ID picks which one is the other;
    // for example, validating confirmPassword reads newPassword.
    if (comp.getId().equals("newPassword")) {
      otherValue = ((Textbox)Path.getComponent(Path.getPath(window) + "/confirmPassword")).getRawText();
    }
    else {
      otherValue = ((Textbox)Path.getComponent(Path.getPath(window) + "/newPassword")).getRawText();
    }

    // A blank other field is not compared, so typing abc into the new field passes until the
    // confirm field gets, say, abd, which then fails there with the mismatch message.
    if ((otherValue != null) && (!otherValue.trim().equals("")))
      if (!value.toString().equals(otherValue))
        throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.passwords-dont-match"));
  }
}

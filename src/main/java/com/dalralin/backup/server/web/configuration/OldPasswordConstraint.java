/*
 * Validates the old-password field of UserOptionsWindow: non-blank text must match the stored
 * password according to UserFacade.testPassword, and blank text is rejected only while the new or
 * confirm field holds text.
 */
package com.dalralin.backup.server.web.configuration;

import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

public class OldPasswordConstraint
  implements Constraint
{
  public void validate(Component comp, Object value)
    throws WrongValueException
  {
    if ((value != null) && (!((String)value).trim().equals(""))) {
      // The user comes from EntityManagerFacade.getDefaultUser, not from the window's username
      // field.
      User user = EntityManagerFacade.getDefaultUser();
      if (!UserFacade.testPassword(user, value.toString())) {
        throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.incorrect-password"));
      }
    }

    else
    {
      // an empty old password is only allowed when no new password is being set
      UserOptionsWindow window = (UserOptionsWindow)WebUtil.getParentByClass(comp, UserOptionsWindow.class);
      String confPass = window.getConfirmPassword();
      String newPass = window.getNewPassword();

      // Whitespace-only text in either field counts as empty; for example, a blank old password
      // with new password x fails here.
      if (((confPass != null) && (!confPass.trim().equals(""))) || ((newPass != null) && (!newPass.trim().equals("")))) {
        throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.password-cannot-be-empty"));
      }
    }
  }
}

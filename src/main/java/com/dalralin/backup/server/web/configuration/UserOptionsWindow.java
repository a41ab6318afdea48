/*
 * Holds the account form of a ZK window: a username plus old, new and confirm password text boxes,
 * wired by ID in afterCompose. OldPasswordConstraint and NewPasswordConstraint find this window
 * from a field and read or write its sibling boxes, so the IDs newPassword and confirmPassword
 * must stay as they are. validate collects the failures of all four boxes into one
 * WrongValuesException, so every bad field is flagged at once.
 */
package com.dalralin.backup.server.web.configuration;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class UserOptionsWindow extends Window implements AfterCompose {
	  static final long serialVersionUID = 1L;
	  protected Textbox username;
	  protected Textbox oldPassword;
	  protected Textbox newPassword;
	  protected Textbox confirmPassword;

	  public void afterCompose()
	  {
	    Components.wireVariables(this, this);
	    Components.addForwards(this, this);
	  }

	  public String getUsername() {
	    return this.username.getValue();
	  }

	  public void setUsername(String username) {
	    this.username.setValue(username);
	  }

	  public String getOldPassword() {
	    return this.oldPassword.getValue();
	  }

	  public void setOldPassword(String oldPassword) {
	    this.oldPassword.setValue(oldPassword);
	  }

	  public String getNewPassword() {
	    return this.newPassword.getValue();
	  }

	  public void setNewPassword(String newPassword) {
	    this.newPassword.setValue(newPassword);
	  }

	  /**
	   * OldPasswordConstraint reads this together with getNewPassword to decide whether a blank
	   * old password is allowed.
	   */
	  public String getConfirmPassword() {
	    return this.confirmPassword.getValue();
	  }

	  public void setConfirmPassword(String confirmPassword) {
	    this.confirmPassword.setValue(confirmPassword);
	  }

	  public void validate()
	  {
	    List<WrongValueException> exs = new ArrayList<>();
	    try {
	      this.username.getValue();
	    } catch (WrongValueException ex) {
	      exs.add(ex);
	    }

	    // Each box is read in its own try block, so one failure does not hide the others.
	    try {
	      this.oldPassword.getValue();
	    } catch (WrongValueException ex) {
	      exs.add(ex);
	    }

	    try {
	      this.newPassword.getValue();
	    } catch (WrongValueException ex) {
	      exs.add(ex);
	    }

	    try {
	      this.confirmPassword.getValue();
	    } catch (WrongValueException ex) {
	      exs.add(ex);
	    }

	    if (!exs.isEmpty())
	      throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
	  }
	}

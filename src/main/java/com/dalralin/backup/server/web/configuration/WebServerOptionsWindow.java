/*
 * Edits the HTTP and SSL listener settings in a ZK window: for each protocol, an enable checkbox,
 * a port and a connection limit, plus a keystore path for SSL. Each enable flag switches its
 * protocol's inputs between enabled and disabled, both when set from code through the setters and
 * when the user clicks the checkbox, which the forwarded onCheck$ methods handle. validate checks
 * only the inputs of enabled protocols and insists that at least one protocol stays on, throwing
 * all failures together as one WrongValuesException.
 */
package com.dalralin.backup.server.web.configuration;

import com.dalralin.backup.server.web.ELFunctions;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Path;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class WebServerOptionsWindow extends Window
  implements AfterCompose
{
  static final long serialVersionUID = 1L;
  protected Checkbox httpEnabled;
  protected Intbox httpPort;
  protected Intbox httpMaxConnections;
  protected Checkbox sslEnabled;
  protected Intbox sslPort;
  protected Intbox sslMaxConnections;
  protected Textbox sslKeystore;

  public Boolean getHttpEnabled()
  {
    return this.httpEnabled.isChecked();
  }

  /**
   * Unboxes its argument, so null throws NullPointerException; true enables the port and
   * connection-limit boxes, and false disables them.
   */
  public void setHttpEnabled(Boolean httpEnabled) {
    this.httpEnabled.setChecked(httpEnabled);
    if (!httpEnabled) {
      this.httpPort.setDisabled(true);
      this.httpMaxConnections.setDisabled(true);
    }
    else {
      this.httpPort.setDisabled(false);
      this.httpMaxConnections.setDisabled(false);
    }
  }

  public Integer getHttpPort() {
    return this.httpPort.getValue();
  }

  public void setHttpPort(Integer httpPort) {
    this.httpPort.setValue(httpPort);
  }

  public Integer getHttpMaxConnections() {
    return this.httpMaxConnections.getValue();
  }

  public void setHttpMaxConnections(Integer httpMaxConnections) {
    this.httpMaxConnections.setValue(httpMaxConnections);
  }

  public Boolean getSslEnabled() {
    return this.sslEnabled.isChecked();
  }

  /**
   * Same pattern as setHttpEnabled, also covering the keystore box.
   */
  public void setSslEnabled(Boolean sslEnabled) {
    this.sslEnabled.setChecked(sslEnabled);
    if (!sslEnabled) {
      this.sslPort.setDisabled(true);
      this.sslMaxConnections.setDisabled(true);
      this.sslKeystore.setDisabled(true);
    }
    else {
      this.sslPort.setDisabled(false);
      this.sslMaxConnections.setDisabled(false);
      this.sslKeystore.setDisabled(false);
    }
  }

  public Integer getSslPort() {
    return this.sslPort.getValue();
  }

  public void setSslPort(Integer sslPort) {
    this.sslPort.setValue(sslPort);
  }

  public Integer getSslMaxConnections() {
    return this.sslMaxConnections.getValue();
  }

  public void setSslMaxConnections(Integer sslMaxConnections) {
    this.sslMaxConnections.setValue(sslMaxConnections);
  }

  public String getSslKeystore() {
    return this.sslKeystore.getValue();
  }

  public void setSslKeystore(String sslKeystore) {
    this.sslKeystore.setValue(sslKeystore);
  }

  public void afterCompose()
  {
    Components.wireVariables(this, this);
    Components.addForwards(this, this);
  }

  public void onCheck$httpEnabled(Event e)
  {
    // The checkbox is looked up by ID under the event target's path rather than taken from the
    // field, and its new state drives both boxes.
    Checkbox checkbox = (Checkbox)Path.getComponent(Path.getPath(e.getTarget()) + "/httpEnabled");
    this.httpPort.setDisabled(!checkbox.isChecked());
    this.httpMaxConnections.setDisabled(!checkbox.isChecked());
  }

  public void onCheck$sslEnabled(Event e)
  {
    // Looks up the SSL checkbox the same way; unchecking it disables the port, connection limit
    // and keystore together.
    Checkbox checkbox = (Checkbox)Path.getComponent(Path.getPath(e.getTarget()) + "/sslEnabled");
    this.sslPort.setDisabled(!checkbox.isChecked());
    this.sslMaxConnections.setDisabled(!checkbox.isChecked());
    this.sslKeystore.setDisabled(!checkbox.isChecked());
  }

  public void validate() {
    List<WrongValueException> exs = new ArrayList<>();
    // Boxes of a disabled protocol are skipped, so stale or invalid values there do not block
    // saving; for example, HTTP off and SSL on with a bad SSL port yields one error.
    if (this.httpEnabled.isChecked())
    {
      try {
        this.httpPort.getValue();
      } catch (WrongValueException ex) {
        exs.add(ex);
      }

      try {
        this.httpMaxConnections.getValue();
      } catch (WrongValueException ex) {
        exs.add(ex);
      }

    }

    if (this.sslEnabled.isChecked())
    {
      try {
        this.sslPort.getValue();
      } catch (WrongValueException ex) {
        exs.add(ex);
      }

      try {
        this.sslMaxConnections.getValue();
      } catch (WrongValueException ex) {
        exs.add(ex);
      }

      try {
        this.sslKeystore.getValue();
      } catch (WrongValueException ex) {
        exs.add(ex);
      }

    }

    // Both checkboxes get the same message, so both are marked when neither protocol is enabled.
    if ((!(this.sslEnabled.isChecked())) && (!(this.httpEnabled.isChecked()))) {
      exs.add(new WrongValueException(this.httpEnabled, ELFunctions.getMessage("Messages.UI.at-least-one-protocol-must-be-enabled")));

      exs.add(new WrongValueException(this.sslEnabled, ELFunctions.getMessage("Messages.UI.at-least-one-protocol-must-be-enabled")));
    }

    // Errors from both protocol groups and from the protocol rule are thrown together, in the
    // order they were collected.
    if (!exs.isEmpty())
      throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
  }
}

/*
 * Holds the data for a manual activation dialog: an ID string and a server description kept as
 * plain properties, plus a read-only text box wired from the page. validate reports any constraint
 * failure of that text box as a grouped exception.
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

public class ManualActivationWindow extends Window implements AfterCompose
{
  static final long serialVersionUID = 1L;
  private String uuidStr;
  private String serverDescription;
  private Textbox licenseInfo;

  public String getUuidStr()
  {
    return this.uuidStr;
  }

  public void setUuidStr(String uuidStr) {
    this.uuidStr = uuidStr;
  }

  public String getServerDescription() {
    return this.serverDescription;
  }

  public void setServerDescription(String serverDescription) {
    this.serverDescription = serverDescription;
  }

  /**
   * Public setter through which ZK's wiring in afterCompose can fill the private licenseInfo
   * field.
   */
  public void setLicenseInfo(Textbox licenseInfo) {
    this.licenseInfo = licenseInfo;
  }

  public void afterCompose()
  {
    Components.wireVariables(this, this);
    Components.addForwards(this, this);
    // Must come after wiring, since licenseInfo is null until then.
    this.licenseInfo.setReadonly(true);
  }

  public Textbox getLicenseInfo() {
    return this.licenseInfo;
  }

  public void validate() { List<WrongValueException> exs = new ArrayList<>();
    try {
      // getValue throws WrongValueException when the box's input fails its constraint; the value
      // itself is discarded.
      this.licenseInfo.getValue();
    } catch (WrongValueException ex) {
      exs.add(ex);
    }

    if (!exs.isEmpty())
      throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
  }
}

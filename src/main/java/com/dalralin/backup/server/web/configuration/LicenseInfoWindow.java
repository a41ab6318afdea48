/*
 * Displays read-only license details in a ZK window: after composition, the labels and the button
 * whose IDs match the field names are wired in, and callers then push text into them through the
 * setters. Each label setter needs afterCompose to have run first, because the fields stay null
 * until wiring.
 */
package com.dalralin.backup.server.web.configuration;

import java.util.Locale;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.Window;

public class LicenseInfoWindow extends Window implements AfterCompose {
	  static final long serialVersionUID = 1L;
	  protected Label licenseKeyStatus;
	  protected Label licenseKeyExpireDate;
	  protected Label maxAgentsAllowed;
	  protected Label productType;
	  protected Label licenseType;
	  protected Label licenseKey;
	  protected Button activationButton;

	  /**
	   * Unlike the other setters, this one tolerates a missing button, so it does nothing before
	   * wiring or on a page without one.
	   */
	  public void setActivationButtonText(String text){
	    if (activationButton != null)
	      activationButton.setLabel(text);
	  }
	  public void afterCompose()
	  {
	    Components.wireVariables(this, this);
	    Components.addForwards(this, this);
	  }

	  public void setMaxAgentsAllowed(String value) {
	    this.maxAgentsAllowed.setValue(value);
	  }

	  public void setLicenseType(String value) {
	    this.licenseType.setValue(value);
	  }

	  public void setProductType(String value) {
	    this.productType.setValue(value);
	  }

	  public void setLicenseKey(String value) {
	    this.licenseKey.setValue(value);
	  }

	  public void setLicenseKeyStatus(String licenseKeyStatus) {
	    this.licenseKeyStatus.setValue(licenseKeyStatus);
	  }

	  public void setLicenseKeyExpireDate(String licenseKeyExpireDate) {
	    this.licenseKeyExpireDate.setValue(licenseKeyExpireDate);
	  }

	  /**
	   * The locale is not used; the call only repeats the wiring done in afterCompose.
	   */
	  public void refresh(Locale locale)
	  {
	    Components.wireVariables(this, this);
	    Components.addForwards(this, this);
	  }
	}

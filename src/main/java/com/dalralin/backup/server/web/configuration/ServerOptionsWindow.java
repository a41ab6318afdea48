/*
 * Edits the server quotas and the task-history limit in a ZK window. The soft and hard quotas are
 * percentages held by two sliders, each with a label echoing its position, and the getters and
 * setters go through the sliders rather than the two quota Intbox fields. The scroll handlers,
 * bound by addForwards through their onScroll$ names, push the other slider so that after each
 * move the hard quota is at most the soft one.
 */
package com.dalralin.backup.server.web.configuration;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Slider;
import org.zkoss.zul.Window;

public class ServerOptionsWindow extends Window
  implements AfterCompose
{
  static final long serialVersionUID = 1L;
  protected Intbox softQuota;
  protected Intbox hardQuota;
  protected Intbox taskHistoryLimit;
  protected Slider softQuotaSlider;
  protected Label softQuotaLabel;
  protected Slider hardQuotaSlider;
  protected Label hardQuotaLabel;

  public Integer getSoftQuota()
  {
    return this.softQuotaSlider.getCurpos();
  }

  /**
   * Requires a non-null value, since toString is called on it, and a wired slider and label.
   */
  public void setSoftQuota(Integer softQuota) {
    this.softQuotaSlider.setCurpos(softQuota);
    this.softQuotaLabel.setValue(softQuota.toString() + "%");
  }

  public Integer getHardQuota() {
    return this.hardQuotaSlider.getCurpos();
  }

  public void setHardQuota(Integer hardQuota) {
    this.hardQuotaSlider.setCurpos(hardQuota);
    this.hardQuotaLabel.setValue(hardQuota.toString() + "%");
  }

  public Integer getTaskHistoryLimit() {
    return this.taskHistoryLimit.getValue();
  }

  public void setTaskHistoryLimit(Integer taskHistoryLimit) {
    this.taskHistoryLimit.setValue(taskHistoryLimit);
  }

  public void afterCompose()
  {
    Components.wireVariables(this, this);
    Components.addForwards(this, this);
  }

  public void onScroll$softQuotaSlider(Event evt)
  {
    int currPos = this.softQuotaSlider.getCurpos();
    this.softQuotaLabel.setValue(Integer.toString(currPos) + "%");

    // keep the hard quota below the soft quota
    if (currPos < this.hardQuotaSlider.getCurpos()) {
      int newPos;
      if (currPos > 0) {
        newPos = currPos - 1;
      }
      else {
        newPos = 0;
      }
      this.hardQuotaSlider.setCurpos(newPos);
      this.hardQuotaLabel.setValue(Integer.toString(newPos) + "%");
    }
  }

  public void onScroll$hardQuotaSlider(Event evt)
  {
    int currPos = this.hardQuotaSlider.getCurpos();
    this.hardQuotaLabel.setValue(Integer.toString(currPos) + "%");

    // keep the soft quota above the hard quota
    if (currPos > this.softQuotaSlider.getCurpos()) {
      int newPos;
      if (currPos < 100) {
        newPos = currPos + 1;
      }
      else {
        newPos = 100;
      }
      this.softQuotaSlider.setCurpos(newPos);
      this.softQuotaLabel.setValue(Integer.toString(newPos) + "%");
    }
  }

  public void validate()
  {
    List<WrongValueException> exs = new ArrayList<>();
    try
    {
      // Only the task-history limit is checked, and the quota sliders carry no constraint here.
      // getValue throws WrongValueException when the box's input fails its constraint.
      this.taskHistoryLimit.getValue();
    } catch (WrongValueException ex) {
      exs.add(ex);
    }

    if (!exs.isEmpty())
      throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
  }
}

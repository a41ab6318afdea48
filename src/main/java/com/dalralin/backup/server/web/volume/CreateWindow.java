package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.converter.ByteUnit;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * Form for a new volume. Fields are wired by component id, and handlers named "onX$id" receive
 * that component's events.
 */
public class CreateWindow extends Window implements AfterCompose {

  static final long serialVersionUID = 1L;

  protected Textbox name;

  protected Textbox description;

  protected Textbox volumePath;

  protected Combobox quotaType;
  protected Doublebox softQuotaValue;
  protected Combobox softQuotaUnit;
  protected Label softDeltasLabel;

  protected Doublebox hardQuotaValue;
  protected Combobox hardQuotaUnit;
  protected Label hardDeltasLabel;

  protected Combobox users;
  protected Grid usersGrid;
  /**
   * Starting models for the grids. getUsers and getGroups read whatever model the grid currently
   * holds, not these fields, so a model replaced on the grid is the one that counts.
   */
  protected ListModelList usersModel = new BindingListModelList(new ArrayList(), true);

  protected Combobox groups;
  protected Grid groupsGrid;
  protected ListModelList groupsModel = new BindingListModelList(new ArrayList(), true);

  /**
   * Must run before any handler or getter, since every field used below is filled here by
   * component id.
   */
  public void afterCompose() {
    Components.wireVariables(this, this);
    Components.addForwards(this, this);
  }

  /**
   * Types come back in enum declaration order. The init handler selects index 0, so the first
   * declared type is the default.
   */
  public List<VolumeQuotaType> getQuotaTypes() {
    ArrayList<VolumeQuotaType> types = new ArrayList<VolumeQuotaType>();

    for (VolumeQuotaType t : VolumeQuotaType.values()) {
      types.add(t);
    }
    return types;
  }

  public String getName() {
    return name.getValue();
  }

  public String getDescription() {
    return description.getValue();
  }

  public String getVolumePath() {
    return volumePath.getValue();
  }

  public VolumeQuotaType getQuotaType() {
    Comboitem item = quotaType.getSelectedItem();
    return item != null ? (VolumeQuotaType) item.getValue() : null;
  }

  /**
   * Returns bytes, e.g. 1.5 with a unit of 1024 bytes gives 1536.0. DELTA_COUNT quotas are counts
   * and come back as entered.
   */
  public Double getSoftQuota() {

    Double value = this.softQuotaValue.getValue();

    // a zero quota needs no unit conversion
    if (value == 0 || getQuotaType() == VolumeQuotaType.DELTA_COUNT) {
      return value;
    }
    // The unit combo always has a selection here because its init handler selects index 0.
    ByteUnit unit = (ByteUnit) softQuotaUnit.getSelectedItem().getValue();
    return value * unit.getNumberOfBytes().longValue();
  }

  public Double getHardQuota() {

    Double value = this.hardQuotaValue.getValue();
    // a zero quota needs no unit conversion
    if (value == 0 || getQuotaType() == VolumeQuotaType.DELTA_COUNT) {
      return value;
    }
    ByteUnit unit = (ByteUnit) hardQuotaUnit.getSelectedItem().getValue();
    return value * unit.getNumberOfBytes().longValue();
  }

  /**
   * Returns the grid model's backing list, so rows added or removed later show up in it.
   */
  public List<User> getUsers() {
    return ((ListModelList) this.usersGrid.getModel()).getInnerList();
  }

  public ListModel getUsersModel() {
    return this.usersModel;
  }

  public List<Group> getGroups() {
    return ((ListModelList) this.groupsGrid.getModel()).getInnerList();
  }

  public ListModel getGroupsModel() {
    return this.groupsModel;
  }

  /**
   * Selection waits until the items are rendered, since before then there is no item to select.
   */
  public void onInitRenderLater$quotaType(Event evt) {
    quotaType.setSelectedIndex(0);
  }

  public void onInitRenderLater$softQuotaUnit(Event evt) {
    this.softQuotaUnit.setSelectedIndex(0);
  }

  public void onInitRenderLater$hardQuotaUnit(Event evt) {
    this.hardQuotaUnit.setSelectedIndex(0);
  }

  /**
   * Delta counts carry no byte unit, so the unit combos give way to the delta labels.
   */
  public void onChange$quotaType(Event evt) {
    Comboitem item = this.quotaType.getSelectedItem();
    if (item == null) {
      return;
    }
    VolumeQuotaType type = (VolumeQuotaType) item.getValue();
    if (type == VolumeQuotaType.DELTA_COUNT) {
      this.softQuotaUnit.setVisible(false);
      softDeltasLabel.setVisible(true);
      this.hardQuotaUnit.setVisible(false);
      hardDeltasLabel.setVisible(true);
    }
    else {
      this.softQuotaUnit.setVisible(true);
      softDeltasLabel.setVisible(false);
      this.hardQuotaUnit.setVisible(true);
      hardDeltasLabel.setVisible(false);
    }
  }

  public void onOK$users(Event evt) {
    this.addUser(evt);
  }

  public void onClick$addUserButton(Event evt) {
    this.addUser(evt);
  }

  /**
   * Does nothing without a selection. A user already listed, by equals, is not added twice. The
   * grid shows once it has a row.
   */
  @SuppressWarnings("unchecked")
  protected void addUser(Event evt) {
    if (users.getSelectedItem() == null) {
      return;
    }
    User user = (User) this.users.getSelectedItem().getValue();

    ListModelList usersModel = (ListModelList) this.usersGrid.getModel();
    if (!usersModel.contains(user)) {
      usersModel.add(user);
    }

    usersGrid.setVisible(true);
  }

  /**
   * Hides the grid again once its last row is removed, the reverse of addUser.
   */
  public void onClick$removeUserButton(Event evt) {
    User user = WebUtil.getRowBindingData(evt);
    ListModelList usersModel = (ListModelList) this.usersGrid.getModel();
    if (usersModel.contains(user)) {
      usersModel.remove(user);
    }

    if (usersModel.isEmpty()) {
      this.usersGrid.setVisible(false);
    }
  }

  public void onOK$groups(Event evt) {
    this.addGroup(evt);
  }

  public void onClick$addGroupButton(Event evt) {
    this.addGroup(evt);
  }

  @SuppressWarnings("unchecked")
  protected void addGroup(Event evt) {
    if (groups.getSelectedItem() == null) {
      return;
    }
    Group group = (Group) this.groups.getSelectedItem().getValue();

    ListModelList groupsModel = (ListModelList) this.groupsGrid.getModel();
    if (!groupsModel.contains(group)) {
      groupsModel.add(group);
    }

    groupsGrid.setVisible(true);
  }

  public void onClick$removeGroupButton(Event evt) {
    Group group = WebUtil.getRowBindingData(evt);
    ListModelList groupsModel = (ListModelList) this.groupsGrid.getModel();
    if (groupsModel.contains(group)) {
      groupsModel.remove(group);
    }

    if (groupsModel.isEmpty()) {
      this.groupsGrid.setVisible(false);
    }
  }

  /**
   * Reading each value runs its constraint. Failures are gathered and thrown together so every bad
   * field is flagged at once.
   */
  public void validate() {
    List<WrongValueException> exs = new ArrayList<WrongValueException>();

    try {
      this.name.getValue();
    }
    catch (WrongValueException ex) {
      exs.add(ex);
    }

    try {
      this.description.getValue();
    }
    catch (WrongValueException ex) {
      exs.add(ex);
    }
    try {
      this.volumePath.getValue();
    }
    catch (WrongValueException ex) {
      exs.add(ex);
    }
    try {
      this.softQuotaValue.getValue();
    }
    catch (WrongValueException ex) {
      exs.add(ex);
    }
    try {
      this.hardQuotaValue.getValue();
    }
    catch (WrongValueException ex) {
      exs.add(ex);
    }
    // Compared only when every field read cleanly. Both sides are in the same base, e.g. soft 2 GB
    // against hard 1 GB fails.
    if (exs.isEmpty()) {
      if (getHardQuota() < getSoftQuota()) {
        exs.add(new WrongValueException(this.softQuotaValue, ELFunctions.getMessage("Messages.UI.hard-quota-must-be-larger-than-soft-quota")));
      }
    }
    if (!exs.isEmpty()) {
      throw new WrongValuesException(exs.toArray(new WrongValueException[0]));
    }
  }

}

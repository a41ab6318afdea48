/*
 * Fills the volume form inherited from CreateWindow with an existing volume so it can be edited.
 * setVolume copies name, description, path, quota type, and soft and hard quotas scaled to a
 * display unit into the wired fields. It also fills the users and groups grids. List boxes may
 * have no rendered items when setVolume runs, so the onInitRenderLater handlers repeat the quota
 * type and unit selection after rendering. With no volume set, those handlers select the first
 * item instead. DescriptionConstraint reads getVolume to leave this volume out of its duplicate
 * check.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.converter.ByteUnit;
import com.dalralin.backup.server.web.volume.Controller.SelectableVolume;

import java.util.ArrayList;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.ListModelList;

public class EditWindow extends CreateWindow {

  static final long serialVersionUID = 1L;

  /**
   * Stays null until setVolume is called; the render handlers branch on that.
   */
  protected SelectableVolume volume;

  @Override
  public void afterCompose() {
    // This override replaces the inherited afterCompose and does not call super.
    Components.wireVariables(this, this);
    Components.addForwards(this, this);
  }

  public SelectableVolume getVolume() {
    return volume;
  }

  public void setVolume(SelectableVolume volume) {
    this.volume = volume;

    // The null checks skip any field that has not been wired yet.
    if (this.name != null) {
      this.name.setValue(volume.getName());
    }

    if (this.description != null) {
      this.description.setValue(volume.getDescription());
    }

    if (this.volumePath != null) {
      this.volumePath.setValue(volume.getVolumePath());
    }

    if (this.quotaType != null) {

      VolumeQuotaType type = volume.getVolumeQuotaType();
      // Selection happens only if items already exist; otherwise onInitRenderLater$quotaType makes
      // it later.
      if (this.quotaType.getItemCount() > 0) {
        ListModelList listModel = (ListModelList) this.quotaType.getModel();

        for (int x = 0; x < listModel.size(); x++) {
          if (((VolumeQuotaType) listModel.get(x)).equals(type)) {
            this.quotaType.setSelectedIndex(x);
            break;
          }
        }

      }

      // For DELTA_COUNT the unit lists are hidden and the deltas labels are shown; every other
      // quota type shows the unit lists.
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

    if (this.softQuotaValue != null && this.softQuotaUnit != null) {

      // The quota's unit and its scaled value both come from ByteSizeFormatter, so the number
      // entered is read in the selected unit.
      ByteUnit softQuotaScale = ByteSizeFormatter.getDisplayUnit(volume.getSoftQuota());
      if (this.softQuotaUnit.getItemCount() > 0) {
        ListModelList listModel = (ListModelList) this.softQuotaUnit.getModel();
        for (int x = 0; x < listModel.size(); x++) {
          if (((ByteUnit) listModel.get(x)).equals(softQuotaScale)) {
            this.softQuotaUnit.setSelectedIndex(x);
            break;
          }
        }
      }

      Double softQuotaValue = ByteSizeFormatter.getDisplayBytes(volume.getSoftQuota());
      this.softQuotaValue.setValue(softQuotaValue);
    }

    if (this.hardQuotaValue != null && this.hardQuotaUnit != null) {

      ByteUnit hardQuotaScale = ByteSizeFormatter.getDisplayUnit(volume.getHardQuota());

      if (this.hardQuotaUnit.getItemCount() > 0) {

        ListModelList listModel = (ListModelList) this.hardQuotaUnit.getModel();
        for (int x = 0; x < listModel.size(); x++) {
          if (((ByteUnit) listModel.get(x)).equals(hardQuotaScale)) {
            this.hardQuotaUnit.setSelectedIndex(x);
            break;
          }
        }
      }

      Double hardQuotaValue = ByteSizeFormatter.getDisplayBytes(volume.getHardQuota());
      this.hardQuotaValue.setValue(hardQuotaValue);
    }

    // An empty volume hides the grid and still sets an empty model, so rows from an earlier volume
    // do not stay visible.
    if (!volume.getUsers().isEmpty()) {
      this.usersGrid.setVisible(true);
      this.usersGrid.setModel(new BindingListModelList(new ArrayList(volume.getUsers()), true));
    }
    else {
      this.usersGrid.setVisible(false);
      this.usersGrid.setModel(new BindingListModelList(new ArrayList(), true));
    }

    if (!volume.getGroups().isEmpty()) {
      this.groupsGrid.setVisible(true);
      this.groupsGrid.setModel(new BindingListModelList(new ArrayList(volume.getGroups()), true));
    }
    else {
      this.groupsGrid.setVisible(false);
      this.groupsGrid.setModel(new BindingListModelList(new ArrayList(), true));
    }

  }

  /**
   * Runs once the list box has rendered; the first equal entry is selected, and if none matches
   * the selection is left as it was.
   */
  @Override
  public void onInitRenderLater$quotaType(Event evt) {

    if (this.volume != null) {
      VolumeQuotaType type = volume.getVolumeQuotaType();

      ListModelList listModel = (ListModelList) this.quotaType.getModel();
      for (int x = 0; x < listModel.size(); x++) {
        if (((VolumeQuotaType) listModel.get(x)).equals(type)) {
          this.quotaType.setSelectedIndex(x);
          break;
        }
      }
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
    else {
      // A form without a volume starts on the first quota type.
      quotaType.setSelectedIndex(0);
    }

  }

  @Override
  public void onInitRenderLater$softQuotaUnit(Event evt) {
    if (this.volume != null) {
      ByteUnit softQuotaScale = ByteSizeFormatter.getDisplayUnit(volume.getSoftQuota());
      ListModelList listModel = (ListModelList) this.softQuotaUnit.getModel();
      for (int x = 0; x < listModel.size(); x++) {
        if (((ByteUnit) listModel.get(x)).equals(softQuotaScale)) {
          this.softQuotaUnit.setSelectedIndex(x);
          // If no unit matches, the loop finishes and the selection is left unchanged.
          return;
        }
      }
    }
    else {
      this.softQuotaUnit.setSelectedIndex(0);
    }
  }

  @Override
  public void onInitRenderLater$hardQuotaUnit(Event evt) {
    if (this.volume != null) {
      ByteUnit hardQuotaScale = ByteSizeFormatter.getDisplayUnit(volume.getHardQuota());
      ListModelList listModel = (ListModelList) this.hardQuotaUnit.getModel();
      for (int x = 0; x < listModel.size(); x++) {
        if (((ByteUnit) listModel.get(x)).equals(hardQuotaScale)) {
          this.hardQuotaUnit.setSelectedIndex(x);
          return;
        }
      }
    }
    else {
      // A form without a volume starts on the first unit, the same as the soft quota list.
      this.hardQuotaUnit.setSelectedIndex(0);
    }
  }

}

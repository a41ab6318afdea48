/*
 * Shows the details of one volume in a 600 by 600 modal window. setVolume binds the volume, its
 * VolumeCache entry and one disk-safe cache entry per pointer into an AnnotateDataBinder, then
 * loads them into the view. The two state checkboxes rebuild that disk-safe list from a fresh
 * database load and keep only the entries that the "open" filter accepts. Row buttons open nested
 * detail windows for a disk safe, group or user, and each loads its entity by id first.
 * afterCompose must run first, because it wires the checkbox fields. setVolume must also run
 * before any checkbox handler, because it creates the binder that the handlers use.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.cache.DiskSafeCache;
import com.dalralin.backup.server.cache.DiskSafeCacheEntry;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.component.BaseDetailWindow;
import com.dalralin.backup.server.web.disksafe.DiskSafeListFilter;
import com.dalralin.backup.server.web.filter.BooleanFilter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.Checkbox;

public class DetailWindow extends BaseDetailWindow implements AfterCompose {

  static final long serialVersionUID = 1L;

  /**
   * getModalHeight and getModalWidth return these fixed sizes to the base window.
   */
  static final Integer MODAL_HEIGHT = 600;
  static final Integer MODAL_WIDTH = 600;

  /**
   * Filled by name through wireVariables in afterCompose; events on them reach the matching
   * onCheck$ methods through addForwards.
   */
  protected Checkbox diskSafeStateOpen;
  protected Checkbox diskSafeStateClosed;

  /**
   * Source of the volume id that updateDiskSafesListFilter uses to reload from the database.
   */
  protected Controller.SelectableVolume volume;

  /**
   * Created once, on the first setVolume call, then reused by later calls and by the filter
   * refresh.
   */
  protected AnnotateDataBinder binder;

  public void afterCompose() {
    // Without these calls the checkbox fields stay null and no onCheck$ or onClick$ handlers
    // receive events.
    Components.wireVariables(this, this);
    Components.addForwards(this, this);

  }

  public void setVolume(Controller.SelectableVolume volume) {
    this.volume = volume;

    VolumeCacheEntry vce = VolumeCache.getInstance().getCacheEntry(volume.getVolume());

    List<com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry> cacheEntries = new ArrayList<com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry>();
    // The first list holds every disk safe, unfiltered; filtering only happens once a checkbox
    // changes.
    for (DiskSafePointer diskSafePointer : volume.getDiskSafePointers()) {
      DiskSafeCacheEntry dsce = DiskSafeCache.getInstance().getCacheEntry(diskSafePointer);
      cacheEntries.add(new com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry(dsce));
    }

    // Reusing an existing binder keeps the same view bindings when setVolume is called again.
    if (this.binder == null) {
      this.binder = new AnnotateDataBinder(this);
    }
    this.binder.bindBean("volume", this.volume);
    this.binder.bindBean("vce", vce);
    this.binder.bindBean("diskSafes", cacheEntries);
    // The bound beans only reach the components after loadAll.
    this.binder.loadAll();

  }

  public void onCheck$diskSafeStateOpen(Event evt) {
    this.updateDiskSafesListFilter();
  }

  public void onCheck$diskSafeStateClosed(Event evt) {
    this.updateDiskSafesListFilter();
  }

  protected void updateDiskSafesListFilter() {

    DiskSafeListFilter filter = new DiskSafeListFilter();

    BooleanFilter enabledFilter = new BooleanFilter();
    // The closed checkbox controls whether false values of "open" are allowed, and the open
    // checkbox controls whether true values are allowed.
    enabledFilter.setAllowFalse(this.diskSafeStateClosed.isChecked());
    enabledFilter.setAllowTrue(this.diskSafeStateOpen.isChecked());
    filter.addPropertyFilter("open", enabledFilter);
    // The volume is fetched again by id, so the list reflects the stored pointers rather than the
    // ones held by this.volume.
    Volume v = EntityManagerFacade.find(Volume.class, this.volume.getId());

    List<com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry> cacheEntries = new ArrayList<com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry>();
    for (DiskSafePointer diskSafePointer : v.getDiskSafePointers()) {
      com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry ce = new com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry(
          DiskSafeCache.getInstance().getCacheEntry(diskSafePointer));
      // Entries that the filter rejects are dropped, and a new list replaces the bound "diskSafes"
      // bean.
      if (filter.matches(ce)) {
        cacheEntries.add(ce);
      }
    }

    this.binder.bindBean("diskSafes", cacheEntries);
    // Rebinding alone does not refresh the view; loadAll pushes the filtered list to the
    // components.
    this.binder.loadAll();
  }

  @Override
  protected Integer getModalHeight() {
    return MODAL_HEIGHT;
  }

  @Override
  protected Integer getModalWidth() {
    return MODAL_WIDTH;
  }

  public void onClick$diskSafeDetailButton(Event evt) {
    // The entry comes from the data bound to the row whose button was clicked.
    com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry cacheEntry = WebUtil.getRowBindingData(evt);

    com.dalralin.backup.server.web.disksafe.DetailWindow detailWindow = (com.dalralin.backup.server.web.disksafe.DetailWindow) Executions.createComponents(
        "/DiskSafe/detail.zul", null, null);
    detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
    // The pointer is loaded again by id, and its description becomes the new window's title.
    DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, cacheEntry.getDiskSafePointer().getId());
    DiskSafeCacheEntry dsce = DiskSafeCache.getInstance().getCacheEntry(pointer);
    detailWindow.setDiskSafeCacheEntry(new com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry(dsce));
    detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.disk-safe-details-for", pointer.getDescription()));
    // The nested window is shown from this window, and the title is set before it is shown.
    this.doHighlighted(detailWindow);
  }

  public void onClick$groupDetailButton(Event evt) {
    Group group = WebUtil.getRowBindingData(evt);

    com.dalralin.backup.server.web.group.DetailWindow detailWindow = (com.dalralin.backup.server.web.group.DetailWindow) Executions.createComponents(
        "/Group/detail.zul", null, null);
    detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
    // The group from the row is replaced by a reference loaded by id before it is wrapped and
    // shown.
    group = EntityManagerFacade.getReference(Group.class, group.getId());

    com.dalralin.backup.server.web.group.Controller.SelectableGroup sgrp = new com.dalralin.backup.server.web.group.Controller.SelectableGroup(group);

    detailWindow.setGroup(sgrp);
    detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.group-details-for", group.getName()));
    this.doHighlighted(detailWindow);
  }

  public void onClick$userDetailButton(Event evt) {
    User user = WebUtil.getRowBindingData(evt);

    com.dalralin.backup.server.web.user.DetailWindow detailWindow = (com.dalralin.backup.server.web.user.DetailWindow) Executions.createComponents(
        "/User/detail.zul", null, null);
    detailWindow.setUserSessionSettings(SessionUtil.getUserSessionSettings());
    // As with groups, the user is loaded again by id, and its username fills the title.
    user = EntityManagerFacade.getReference(User.class, user.getId());
    com.dalralin.backup.server.web.user.Controller.SelectableUser susr = new com.dalralin.backup.server.web.user.Controller.SelectableUser(user);
    detailWindow.setUser(susr);
    detailWindow.setTitle(ELFunctions.getLabelWithParams("Labels.UI.user-details-for", user.getUsername()));
    this.doHighlighted(detailWindow);
  }
}

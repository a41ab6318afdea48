/*
 * Dashboard panel showing free space and quota status for each storage disk, with an error
 * indicator for disks that could not be checked. refresh reads the hard and soft quota
 * percentages, stores them and a queue of storage disk paths as page-scope attributes, then
 * handles one disk per pair of echoed events: onUpdateStorageDisk shows which disk is being
 * checked, and onDoUpdateStorageDisk pops that disk, adds or replaces its row in the listbox model
 * and echoes again while paths remain. Failures are collected in errorMsgModel, which the error
 * window is given.
 */
package com.dalralin.backup.server.web.dashboard;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.component.ErrorMessage;
import com.dalralin.backup.server.web.component.ErrorMessagesWindow;
import com.dalralin.backup.server.web.component.ImageLabel;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.nat.NativeDisk;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Panel;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Space;
import org.zkoss.zul.Toolbarbutton;

public class DiskQuotasPanel extends Panel implements AfterCompose, DashboardComponent
{
	static final long serialVersionUID = 1;
	
	
	protected Listbox diskQuotasListbox;
	
	protected Toolbarbutton errorMessageIndicator;
	protected Space errorMessageIndicatorSpace;
	
	protected ImageLabel ajaxStatus;
	protected Popup errorMessagePopup;
	/**
	 * Cleared after the first error so the popup opens on its own just once per panel; later
	 * errors only add to the list.
	 */
	protected boolean firstError = true;
	protected ListModelList errorMsgModel = new ListModelList();
	
	/**
	 * Sorts rows by path using plain String ordering, which is case-sensitive.
	 */
	private static final Comparator<QuotaInfo> QUOTA_INFO_COMPARATOR = new Comparator<QuotaInfo>()
    {
        @Override
        public int compare(QuotaInfo o1, QuotaInfo o2)
        {
            return o1.getPath().compareTo(o2.getPath());
        }

    };
	
	/**
	 * One listbox row: a snapshot of a disk's sizes taken from NativeDisk plus the quota
	 * percentages in force when it was built.
	 */
	public class QuotaInfo implements Serializable
	{
		static final long serialVersionUID = 1;
			
		private QuotaInfo()
		{
			
		}
		
		public QuotaInfo(NativeDisk nativeDisk, Integer softQuota, Integer hardQuota)
		{
			this();
			this.capacityBytes = nativeDisk.getCapacityBytes();
			this.deviceName = nativeDisk.getDevice();
			this.freeBytes = nativeDisk.getFreeBytes();
			this.path = nativeDisk.getPath();
			this.type = nativeDisk.getType();
			this.usageBytes = nativeDisk.getUsageBytes();		
			this.softQuota = softQuota;
			this.hardQuota = hardQuota;
		}
		
		public String getDeviceName()
		{
			return deviceName;
		}

		public void setDeviceName(String deviceName)
		{
			this.deviceName = deviceName;
		}

		public String getPath()
		{
			return path;
		}

		public void setPath(String path)
		{
			this.path = path;
		}

		public Long getCapacityBytes()
		{
			return capacityBytes;
		}

		public void setCapacityBytes(Long capacityBytes)
		{
			this.capacityBytes = capacityBytes;
		}

		public Long getFreeBytes()
		{
			return freeBytes;
		}

		public void setFreeBytes(Long freeBytes)
		{
			this.freeBytes = freeBytes;
		}

		public Long getUsageBytes()
		{
			return usageBytes;
		}

		public void setUsageBytes(Long usageBytes)
		{
			this.usageBytes = usageBytes;
		}

		public Double getPercFree()
		{
			// Free space as a percentage of capacity; 150 bytes free of 1000 gives 15.0.
			return (freeBytes.doubleValue() / capacityBytes.doubleValue()) * 100;
		}

		public Boolean getOverSoftQuota()
		{
			// Quotas are minimum free-space percentages: a disk is over quota when its free share
			// falls below them, so 15.0 percent free against a soft quota of 20 is over.
			return getPercFree() < softQuota;
		}
		
		public Boolean getOverHardQuota()
		{
			return getPercFree() < hardQuota;
		}
		
		public Long getSoftQuotaLimit()
		{
			// Free-byte threshold for the soft quota; a capacity of 1000 bytes at a quota of 20
			// gives 200.
			return new Double(capacityBytes * (softQuota / 100.0)).longValue();
		}
		
		public Long getBytesLeftTillSoftQuota()
		{
			// Goes negative once the quota is passed; 150 free bytes minus a 200-byte limit gives
			// -50.
			return freeBytes - getSoftQuotaLimit();
		}
		
		public Long getHardQuotaLimit()
		{
			return new Double(capacityBytes * (hardQuota / 100.0)).longValue();
		}
		
		public Long getBytesLeftTillHardQuota()
		{
			return freeBytes - getHardQuotaLimit();
		}
								
		@Override
		public boolean equals(Object obj)
		{
			if(obj == null)
			{
				return false;
			}
			
			if(!(obj instanceof QuotaInfo))
			{
				return false;
			}
			else
			{
				// Rows are identified by device name, ignoring case, so a fresh snapshot of the
				// same device finds and replaces its old row.
				return ((QuotaInfo)obj).deviceName.toLowerCase().equals(deviceName.toLowerCase());
			}
		}

		protected Boolean overSoftQuota = false;
		protected Boolean overHardQuota = false;
		
		protected String deviceName;
		protected String path;
		protected Long capacityBytes;
		protected Long freeBytes;
		protected Long usageBytes;
		
		protected Integer type;
		
		protected Integer softQuota;
		protected Integer hardQuota;
	}
	
	public void afterCompose()
	{
		Components.wireVariables(this, this);
    	Components.addForwards(this, this);
	}
	
	@Override
	public void refresh()
	{
		updateDiskQuotas();
	}
	
	protected void updateDiskQuotas()
	{
		// Grab the config values
		Integer hardQuota;
		Integer softQuota;
		
		try
		{
			ServerProperties serverProps = ServerFacade.getServerProperties();
			hardQuota = serverProps.getHardQuota();
			softQuota = serverProps.getSoftQuota();
		}
		catch(IOException ex)
		{
			// Without quota values no row can be judged, so the refresh stops here and the
			// existing rows stay as they are.
			ex.printStackTrace();
			return;
		}
		
		// Copied into a LinkedList so the event handlers can use it as a queue, removing one path
		// per disk checked.
		LinkedList<String> storageDiskPaths = new LinkedList<String>(ServerFacade.getStorageDiskPaths());
		setAttribute("storageDiskPaths", storageDiskPaths, PAGE_SCOPE);
		setAttribute("hardQuota", hardQuota, PAGE_SCOPE);
		setAttribute("softQuota", softQuota, PAGE_SCOPE);

		// The model is created once and reused, so rows survive between refreshes and are updated
		// in place.
		ListModelList model = (ListModelList) diskQuotasListbox.getModel();
		if(model == null)
		{
			model = new ListModelList();
			diskQuotasListbox.setModel(model);
		}
		
		// Show that we are doing something
		Events.echoEvent("onUpdateStorageDisk", this, null);
	}
	
	public void onUpdateStorageDisk(Event evt)
	{
		LinkedList<String> storageDiskPaths = (LinkedList<String>) getAttribute("storageDiskPaths", PAGE_SCOPE);
		// A missing or empty queue ends the cycle without touching the status label.
		if(storageDiskPaths == null || storageDiskPaths.isEmpty())
		{
			return;						
		}
		
		// element only reads the head; the path is removed later in onDoUpdateStorageDisk.
		String storageDiskPath = storageDiskPaths.element();
		ajaxStatus.setSrc(ELFunctions.getImageURL("enabled", "small"));
		ajaxStatus.setValue(ELFunctions.getMessageWithParams("Messages.UI.checking-disk-quotas-on", storageDiskPath));
				
		// Echo another event to do the dirty work, which isn't quick
		Events.echoEvent("onDoUpdateStorageDisk", this, null);
	}
	
	public void onDoUpdateStorageDisk(Event e)
	{		
		LinkedList<String> storageDiskPaths = (LinkedList<String>) getAttribute("storageDiskPaths", PAGE_SCOPE);
		// Removes the path that onUpdateStorageDisk just showed, so each echo pair handles exactly
		// one disk.
		String storageDiskPath = storageDiskPaths.pop();

		Integer hardQuota = (Integer) getAttribute("hardQuota", PAGE_SCOPE);
		Integer softQuota = (Integer) getAttribute("softQuota", PAGE_SCOPE);
		NativeDiskCacheEntry cacheEntry = null;
		
		try
		{
			cacheEntry = NativeDiskCache.getInstance().getCacheEntry(storageDiskPath);
		}
		catch(CacheUpdateException ex)
		{
			// Add to error messages
			addErrorMessage(ex, "Messages.UI.could-not-check-quotas-on", storageDiskPath);
		}
		
		if(cacheEntry != null)
		{
			// An entry that is not loaded and has no load exception adds neither a row nor an
			// error.
			if(cacheEntry.getLoaded() && !cacheEntry.hasLoadException())
			{
				NativeDisk disk = cacheEntry.getNativeDisk();				
								
				ListModelList model = (ListModelList) diskQuotasListbox.getModel();
				
				// See if we have this object in here already
				QuotaInfo qi = new QuotaInfo(disk, softQuota, hardQuota);
				int index = model.indexOf(qi);
				if(index != -1)
				{
					// There is already an item here
					model.set(index, qi);
				}
				else
				{
					model.add(qi);
				}
				
				// Sorted after every change so rows stay in ascending path order whether the disk
				// was added or replaced.
				model.sort(QUOTA_INFO_COMPARATOR, true);
			}
			else if(cacheEntry.hasLoadException())
			{
				Exception ex = cacheEntry.getLoadException();
				
				// Add to error messages
				addErrorMessage(ex, "Messages.UI.could-not-check-quotas-on", storageDiskPath);
			}
		}
		
		ajaxStatus.setSrc(ELFunctions.getImageURL("neutral", "small"));
		ajaxStatus.setValue(ELFunctions.getLabel("Labels.UI.inactive"));
		
		// With paths A and B, A is popped and B remains, so another round runs; after B the queue
		// is empty and the cycle stops.
		if(!storageDiskPaths.isEmpty())
		{
			// Do this all over again
			Events.echoEvent("onUpdateStorageDisk", this, null);
		}
	}
	
	protected void addErrorMessage(Exception ex, String errorMsg, Serializable ... varargs)
	{
		ErrorMessage msg = new ErrorMessage(ex,errorMsg, varargs);
				
		// A null model is replaced by an empty one before the message is appended.
		if(errorMsgModel == null)
		{
			errorMsgModel = new ListModelList(new ArrayList());

		}
		errorMsgModel.add(msg);
		
		errorMessageIndicator.setVisible(true);
		// The indicator button takes the place of its spacer once there is an error to show.
		errorMessageIndicatorSpace.setVisible(false);
		
		if(firstError)
		{
			errorMessagePopup.open(errorMessageIndicator, "before_start");
			firstError = false;
		}
	}
	
	public void onClick$errorMessageIndicator()
	{
		errorMessagePopup.close();
		
		ErrorMessagesWindow window = (ErrorMessagesWindow) Executions.createComponents("/error-msgs.zul", null, null);
		window.setErrorMessages(errorMsgModel);
		window.setMaximizable(true);
		
		// Make sure it isn't minimized
		window.doHighlighted();
	}
}

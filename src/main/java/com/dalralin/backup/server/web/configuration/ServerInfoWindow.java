/*
 * Shows server and JVM details in a ZK window. Version and build date are set by callers, while
 * refreshSystemDetails reads the operating system properties, heap and non-heap memory from the
 * platform memory bean, the processor count and the physical memory from the running JVM. That
 * method runs once in afterCompose with the session's locale and again on each refresh call with
 * the given locale, so byte sizes are reformatted for that locale. Every label is reached through
 * wired fields, so none of the setters may run before afterCompose.
 */
package com.dalralin.backup.server.web.configuration;

import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Locale;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Label;
import org.zkoss.zul.Window;

public class ServerInfoWindow extends Window
  implements AfterCompose
{
  static final long serialVersionUID = 1L;
  protected Label serverVersion;
  protected Label serverBuildDate;
  protected Label osName;
  protected Label osArch;
  protected Label osVersion;
  protected Label maxConfiguredHeap;
  protected Label processorsDetected;
  protected Label physicalMemoryFree;
  protected Label physicalMemoryTotal;
  protected Label heapInit;
  protected Label heapMax;
  protected Label heapCommitted;
  protected Label heapUsed;
  protected Label nonHeapInit;
  protected Label nonHeapMax;
  protected Label nonHeapCommitted;
  protected Label nonHeapUsed;

  public void afterCompose()
  {
    Components.wireVariables(this, this);
    Components.addForwards(this, this);
    // Must follow wiring, because refreshSystemDetails writes into the wired labels.
    refreshSystemDetails(SessionUtil.getSelectedLocale());
  }

  public void setServerVersion(String serverVersion)
  {
    this.serverVersion.setValue(serverVersion);
  }

  public void setServerBuildDate(String serverBuildDate) {
    this.serverBuildDate.setValue(serverBuildDate);
  }

  public void refresh(Locale locale)
  {
    Components.wireVariables(this, this);
    Components.addForwards(this, this);

    refreshSystemDetails(locale);
  }

  protected void refreshSystemDetails(Locale locale) {
    this.osName.setValue(System.getProperty("os.name"));

    this.osArch.setValue(System.getProperty("os.arch"));

    this.osVersion.setValue(System.getProperty("os.version"));

    Runtime runtime = Runtime.getRuntime();

    // Runtime.maxMemory is the largest heap the JVM will attempt to use, shown as a readable size
    // in the given locale.
    this.maxConfiguredHeap.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(runtime.maxMemory()), locale));

    this.processorsDetected.setValue(Integer.toString(runtime.availableProcessors()));

    MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();

    MemoryUsage nonHeap = memoryMXBean.getNonHeapMemoryUsage();

    this.heapInit.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(heap.getInit()), locale));

    // MemoryUsage reports -1 for max when it is undefined, and that value is passed to the
    // formatter unchanged; the same holds for the non-heap max below.
    this.heapMax.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(heap.getMax()), locale));

    this.heapCommitted.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(heap.getCommitted()), locale));

    this.heapUsed.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(heap.getUsed()), locale));

    this.nonHeapInit.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(nonHeap.getInit()), locale));

    this.nonHeapMax.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(nonHeap.getMax()), locale));

    this.nonHeapCommitted.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(nonHeap.getCommitted()), locale));

    this.nonHeapUsed.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(nonHeap.getUsed()), locale));

    // The cast to the com.sun extension interface gives access to the physical memory sizes; on a
    // JVM whose bean does not implement it, the cast throws ClassCastException.
    OperatingSystemMXBean osMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

    this.physicalMemoryFree.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(osMXBean.getFreePhysicalMemorySize()), locale));

    this.physicalMemoryTotal.setValue(ByteSizeFormatter.getFriendlyString(Long.valueOf(osMXBean.getTotalPhysicalMemorySize()), locale));
  }
}

package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a backup run did: per device stats (by device unique ID) and the recovery point it made.
 */
public class DataProtectionPolicyStats implements Serializable {

    static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, DataProtectionPolicyDeviceStats> deviceStats =
            new LinkedHashMap<String, DataProtectionPolicyDeviceStats>();
    private Long recoveryPointID;
    private Date createdOnTimestamp;

    public DataProtectionPolicyStats() {
    }

    void addDeviceStats(DataProtectionPolicyDeviceStats stats) {
        deviceStats.put(stats.getDevice().getUniqueID(), stats);
    }

    /** The stats of a device, or null when the run did not touch it. */
    public DataProtectionPolicyDeviceStats getStatsForDevice(String deviceUniqueId) {
        return deviceStats.get(deviceUniqueId);
    }

    public Collection<DataProtectionPolicyDeviceStats> getDeviceStatsCollection() {
        return deviceStats.values();
    }

    public Map<String, DataProtectionPolicyDeviceStats> getDeviceStats() {
        return deviceStats;
    }

    public Long getRecoveryPointID() {
        return recoveryPointID;
    }

    void setRecoveryPointID(Long recoveryPointID) {
        this.recoveryPointID = recoveryPointID;
    }

    public Date getCreatedOnTimestamp() {
        return createdOnTimestamp;
    }

    void setCreatedOnTimestamp(Date createdOnTimestamp) {
        this.createdOnTimestamp = createdOnTimestamp;
    }
}

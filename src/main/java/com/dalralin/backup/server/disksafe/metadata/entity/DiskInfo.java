/*
 * Holds the disk facts recorded for a device: sector count, sector size and serial number, set
 * only through the constructor; all three stay null when built with no arguments.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

/**
 * What is known of the disk under a device: its sectors and serial number.
 */
public class DiskInfo implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Boxed, so an unknown value is null rather than 0.
     */
    private Long numberOfSectors;
    private Long sectorSize;
    private String serialNumber;

    public DiskInfo() {
    }

    public DiskInfo(Long numberOfSectors, Long sectorSize, String serialNumber) {
        this.numberOfSectors = numberOfSectors;
        this.sectorSize = sectorSize;
        this.serialNumber = serialNumber;
    }

    public Long getNumberOfSectors() {
        return numberOfSectors;
    }

    public Long getSectorSize() {
        return sectorSize;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}

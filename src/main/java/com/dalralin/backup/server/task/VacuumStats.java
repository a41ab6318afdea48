package com.dalralin.backup.server.task;

import java.io.Serializable;

/**
 * What a vacuum did: disk space before and after, and the blocks (pages) no recovery point used that it
 * deleted, with their bytes and the rate.
 */
public class VacuumStats implements Serializable {

    static final long serialVersionUID = 1L;

    private Long bytesBeforeVacuum;
    private Long bytesAfterVacuum;
    private long pagesToCheck;
    private long pagesChecked;
    private final Throughput freed = new Throughput();

    public VacuumStats() {
    }

    void start(long bytesBefore, long pagesToCheck) {
        this.bytesBeforeVacuum = bytesBefore;
        this.pagesToCheck = pagesToCheck;
        freed.start();
    }

    void addChecked(long freedBytes) {
        pagesChecked++;
        if (freedBytes >= 0) {
            freed.add(freedBytes, 1);
        }
    }

    void end(long bytesAfter) {
        freed.end();
        this.bytesAfterVacuum = bytesAfter;
    }

    public Long getBytesBeforeVacuum() {
        return bytesBeforeVacuum;
    }

    public Long getBytesAfterVacuum() {
        return bytesAfterVacuum;
    }

    /** The pages (blocks) deleted. */
    public Long getTotalPages() {
        return freed.getUnits();
    }

    /** The bytes of the pages deleted. */
    public Long getTotalUnCompressedBytes() {
        return freed.getBytes();
    }

    public Long getTotalBytesPerSecond() {
        return freed.getBytesPerSecond();
    }

    public Long getTotalPagesPerSecond() {
        return freed.getUnitsPerSecond();
    }

    public boolean isProgressAvailable() {
        return pagesToCheck > 0;
    }

    public double getProgressPercent() {
        return pagesToCheck <= 0 ? 0.0 : Math.min(1.0, (double) pagesChecked / pagesToCheck);
    }

    public int getProgress() {
        return (int) Math.round(getProgressPercent() * 100);
    }
}
